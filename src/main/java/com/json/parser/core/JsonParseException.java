package com.json.parser.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;

public final class JsonParseException extends JsonProcessingException {
	protected transient JsonParser parser;

	/**
	 * A null parser gives a null location. Otherwise the location comes from jp.getCurrentLocation().
	 */
	public JsonParseException(JsonParser jp, String msg) {
		super(msg, jp == null ? null : jp.getCurrentLocation());
		parser = jp;
	}

	public JsonParseException(JsonParser jp, String msg, Throwable rootCause) {
		super(msg, jp == null ? null : jp.getCurrentLocation(), rootCause);
		parser = jp;
	}
}
