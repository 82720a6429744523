/*
 * An immutable value that records a point in a JSON source: the source reference, byte and char
 * offsets, line and column, with -1 meaning unknown.
 */
package com.json.parser.core;

import java.io.Serializable;

public final class JsonLocation implements Serializable {
	/**
	 * The field is transient, so a deserialized copy has a null source, which toString prints as
	 * UNKNOWN.
	 */
	final transient Object sourceRef;
	final long byteOffset;
	final long charOffset;
	final int lineNr;
	final int columnNr;

	public static final JsonLocation NA = new JsonLocation("N/A", -1L, -1L, -1, -1);

	/**
	 * Leaves both offsets at -1, as NA does for every number.
	 */
	public JsonLocation(Object srcRef, int lineNr, int colNr) {
		this(srcRef, -1L, -1L, lineNr, colNr);
	}

	public JsonLocation(Object srcRef, long totalBytes, long totalChars, int lineNr, int colNr) {
		sourceRef = srcRef;
		byteOffset = totalBytes;
		charOffset = totalChars;
		this.lineNr = lineNr;
		columnNr = colNr;
	}

	/**
	 * Offsets are left out, so NA prints as [Source: N/A; line: -1, column: -1].
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder(80);
		sb.append("[Source: ");
		if (sourceRef == null)
			sb.append("UNKNOWN");
		else
			sb.append(sourceRef.toString());

		sb.append("; line: ");
		sb.append(lineNr);
		sb.append(", column: ");
		sb.append(columnNr);
		sb.append(']');
		return sb.toString();
	}

	public final int hashCode() {
		int hash = sourceRef != null ? sourceRef.hashCode() : 1;
		hash ^= lineNr;
		hash += columnNr;
		hash ^= (int) charOffset;
		hash += (int) byteOffset;
		return hash;
	}


	public final boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		if (!(obj instanceof JsonLocation))
			return false;

		JsonLocation otherLocation = (JsonLocation) obj;
		if (sourceRef == null) {
			if (otherLocation.sourceRef != null)
				return false;
		} else if (!sourceRef.equals(otherLocation.sourceRef))
			return false;
		// Compares the same five fields that hashCode mixes, so equal locations hash alike.
		return lineNr == otherLocation.lineNr && columnNr == otherLocation.columnNr && charOffset == otherLocation.charOffset && byteOffset == otherLocation.byteOffset;
	}
}
