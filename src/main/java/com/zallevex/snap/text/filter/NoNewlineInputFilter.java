/*
 * Drops a whole insertion that contains a newline, since (?s) lets .* span lines; pasting "a\nb"
 * inserts nothing.
 */
package com.zallevex.snap.text.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class NoNewlineInputFilter implements InputFilter {
    
    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return source.subSequence(start, end).toString().matches("(?s).*\n.*") ? "" : null;
    }
    
}
