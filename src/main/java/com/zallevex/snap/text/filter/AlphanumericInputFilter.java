/*
 * Rejects an entire insertion when any of its characters lies outside ASCII A–Z, a–z and 0–9;
 * pasting "ab-1" inserts nothing, while "ab1" is kept because null means accept unchanged.
 */
package com.zallevex.snap.text.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphanumericInputFilter implements InputFilter {
    
    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; ++i) {
            char ch = source.charAt(i);
            if ('A' <= ch && ch <= 'Z') continue;
            if ('a' <= ch && ch <= 'z') continue;
            if ('0' <= ch && ch <= '9') continue;
            return "";
        }
        return null;
    }
    
}
