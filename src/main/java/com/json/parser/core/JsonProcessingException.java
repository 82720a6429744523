/*
 * An IOException that carries an optional JsonLocation, which getMessage appends to the message
 * text.
 */
package com.json.parser.core;

import java.io.IOException;

public class JsonProcessingException extends IOException {
	protected JsonLocation location;

	protected JsonProcessingException(String msg, JsonLocation loc, Throwable rootCause) {
		super(msg);
		// Skipping null leaves the cause unset, so initCause can still be called later.
		if (rootCause != null) initCause(rootCause);
		location = loc;
	}

	protected JsonProcessingException(String msg, JsonLocation loc) {
		this(msg, loc, null);
	}

	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null)
			msg = "N/A";
		JsonLocation loc = location;
		if (loc != null) {
			StringBuilder sb = new StringBuilder(100);
			sb.append(msg);
			if (loc != null) {
				sb.append('\n');
				sb.append(" at ");
				sb.append(loc.toString());
			}
			msg = sb.toString();
		}

		return msg;
	}

	public String toString() {
		return new StringBuilder().append(getClass().getName()).append(": ").append(getMessage()).toString();
	}

}
