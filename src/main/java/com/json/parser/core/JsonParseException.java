package com.json.parser.core;

import com.json.parser.core.g;

public final class JsonParseException extends JsonProcessingException {
	protected transient g parser;

	/**
	 * A null parser gives a null location. Otherwise the location comes from jp.e().
	 */
	public JsonParseException(g jp, String msg) {
		super(msg, jp == null ? null : jp.e());
		parser = jp;
	}

	public JsonParseException(g jp, String msg, Throwable rootCause) {
		super(msg, jp == null ? null : jp.e(), rootCause);
		parser = jp;
	}
}
