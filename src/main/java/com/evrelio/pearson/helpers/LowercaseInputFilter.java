/*
 * Lowercases typed or pasted text while keeping its spans, and returns null when the text has no
 * uppercase letters so the edit goes through unchanged.
 */
package com.evrelio.pearson.helpers;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Input filter for text fields that forces all letters to be lower case.
 */

public class LowercaseInputFilter implements InputFilter {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Scans only the inserted range; the first uppercase letter causes the whole range to be
        // lowercased, e.g. inserting aB yields ab.
        for (int i = start; i < end; i++) {
            if (Character.isUpperCase(source.charAt(i))) {
                char[] v = new char[end - start];
                TextUtils.getChars(source, start, end, v, 0);
                String s = new String(v).toLowerCase();

                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(s);
                    // Spans are copied from the source range to offset 0, so formatting on the
                    // inserted text survives.
                    TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                    return sp;
                } else {
                    return s;
                }
            }
        }

        return null; // keep original
    }
}
