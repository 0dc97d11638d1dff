package com.zallevex.snap.mention;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

/**
 * Handles "@user" mentions in an EditText:
 * deletion of an entire "@user" and a hook for typed "@".
 */
public abstract class AtMentionWatcher implements TextWatcher {
    
    private EditText editText;
    private MentionSpan currentSpan;
    
    public AtMentionWatcher(EditText editText) {
        this.editText = editText;
    }
    
    /*
     * Record the mention-span around to-be-removed text snippet.
     * NOTE: We will only record when single char deletion (backspace) occurs.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d("AtTextWatcher", "beforeTextChanged: " + s + ";" + start + ";" + count + ";" + after);
        
        // Only a single-char delete (backspace) arms whole-mention removal; selections and pastes
        // do not.
        if ( count == 1 && after == 0 ) {
            // Iterate over all spans.
            Editable text = editText.getText();
            MentionSpan[] spans = text.getSpans(start, start + count, MentionSpan.class);
            // Picks the innermost mention among nested spans covering the deleted char.
            if ( spans != null ) {
                
                int textLen = text.length();
                
                // Keep the span lying inside the range of the previously picked one.
                int startMin = 0;
                int endMax = textLen;
                for ( MentionSpan span : spans ) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    // Each accepted span must lie within the last one, so the span found last that
                    // fits wins.
                    if (spanStart >= startMin && spanEnd <= endMax) {
                        currentSpan = span;
                        startMin = spanStart;
                        endMax = spanEnd;
                    }
                }
            }
        }
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d("AtTextWatcher", "onTextChanged: " + s + ";" + start + ";" + before + ";" + count);
        
        // Fires for a single typed "@" only; "@@" or "a@" in one change do not match.
        if (s.subSequence(start, start + count).toString().equals("@")) {
            // User typed "@" in text body.
            onAtTyped();
        }
    }
    
    /*
     * Delete the whole recorded mention-span text when one of its chars was deleted.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Log.d("AtTextWatcher", "afterTextChanged: " + s);
        
        // This replace triggers the watcher again; currentSpan is cleared after, so reentry may
        // delete again.
        if (currentSpan != null) {
            Editable text = editText.getText();
            int start = text.getSpanStart(currentSpan);
            int end = text.getSpanEnd(currentSpan);
            // -1 means the span was already removed from the text.
            if (start >= 0 && end >= 0) {
                text.replace(start, end, "");
            }
            currentSpan = null;
        }
        
        // Remove stale/obsolete spans from text.
        removeStaleSpans(editText);
        
    }
    
    /*
     * Remove stale/obsolete mention-spans from text.
     * 
     * A mention span becomes stale when its covered text 
     * no longer reads "@" followed by the span's name.
     * Only the span is removed; the text stays.
     */
    private void removeStaleSpans(EditText editText) {
        Editable text = editText.getText();
        MentionSpan[] spans = text.getSpans(0, editText.length(), MentionSpan.class);
        if (spans != null && spans.length > 0) {
            for (MentionSpan span : spans) {
                // If a span got detached mid-loop, the -1 positions make subSequence throw.
                CharSequence name = text.subSequence(editText.getText().getSpanStart(span), editText.getText().getSpanEnd(span)).toString();
                // Example: a span over "@Tom" named "Tom" stays; after a char is deleted, "@To" no
                // longer matches.
                if (!name.equals("@" + span.getName())) {
                    text.removeSpan(span);
                }
            }
        }
    }
    
    /**
     * To be implemented by subclasses.
     * Default implementation does nothing.
     */
    protected void onAtTyped() {}
    
}
