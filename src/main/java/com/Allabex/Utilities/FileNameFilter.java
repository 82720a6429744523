/*
 * Implements InputFilter: filter scans the inserted range with isIllegal and, only when something
 * illegal is found, builds a copy without those characters.
 */
package com.Allabex.Utilities;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Input filter that keeps characters that are not allowed in a file name out of a text field.
 * FileUtils.sanitizeFileName replaces the same characters.
 */
public class FileNameFilter implements InputFilter {

    /**
     * Each entry is a single character, and isIllegal looks only at its first char.
     */
    public static final String[] ILLEGAL_FILENAME_STRING_CHARS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|", "\n", "\r", "\t", "\0"};

    private static boolean isIllegal(char c) {
        for (String illegal : ILLEGAL_FILENAME_STRING_CHARS) {
            if (illegal.charAt(0) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the illegal characters from the typed or pasted text. Returns null (keep the text as it
     * is) when it has none.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The first pass avoids building a copy when nothing is illegal, so normal typing keeps
        // its spans.
        boolean allLegal = true;
        for (int i = start; i < end; i++) {
            if (isIllegal(source.charAt(i))) {
                allLegal = false;
                break;
            }
        }
        if (allLegal) {
            return null;
        }

        // For example, pasting "a/b:c" inserts "abc". The copy carries no spans from the source.
        SpannableStringBuilder filtered = new SpannableStringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!isIllegal(c)) {
                filtered.append(c);
            }
        }
        return filtered;
    }
}
