package com.json.parser.core;

import com.json.parser.core.c_2;
import com.json.parser.core.d_2;

import java.io.IOException;

/**
 * One callback for each kind of JSON token. The array start and end callbacks also receive an int
 * count.
 */
public interface EventHandler {
	public abstract void onStartObject(d_2 token) throws IOException, c_2;

	public abstract void onStartArray(d_2 token, int count) throws IOException, c_2;

	public abstract void onEndObject(d_2 token) throws IOException, c_2;

	public abstract void onEndArray(d_2 token, int count) throws IOException, c_2;

	public abstract void onFieldName(d_2 token) throws IOException, c_2;

	public abstract void onString(d_2 token) throws IOException, c_2;

	public abstract void onNumber(d_2 token) throws IOException, c_2;

	public abstract void onBoolean(d_2 token) throws IOException, c_2;
}
