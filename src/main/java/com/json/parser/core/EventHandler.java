/*
 * Declares the callbacks a consumer implements to receive JSON parse events, one for each kind of
 * Jackson token: object and array bounds, field names and scalar values.
 */
package com.json.parser.core;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Because of the explicit import, JsonParseException here means Jackson's class, not the one in
 * this package.
 */
public interface EventHandler {
	public abstract void onStartObject(JsonToken token) throws IOException, JsonParseException;

	public abstract void onStartArray(JsonToken token, int count) throws IOException, JsonParseException;

	public abstract void onEndObject(JsonToken token) throws IOException, JsonParseException;

	public abstract void onEndArray(JsonToken token, int count) throws IOException, JsonParseException;

	public abstract void onFieldName(JsonToken token) throws IOException, JsonParseException;

	public abstract void onString(JsonToken token) throws IOException, JsonParseException;

	public abstract void onNumber(JsonToken token) throws IOException, JsonParseException;

	public abstract void onBoolean(JsonToken token) throws IOException, JsonParseException;
}
