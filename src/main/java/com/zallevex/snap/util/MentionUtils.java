/*
 * Converts between the server's mention markup, [userId=@name], and MentionSpan-decorated text.
 * parseMentionsStyled wraps each markup match in a span, then rewrites the span's text to @name.
 * spansToMarkup reverses this before sending, and extractMentionIds collects only the ids. The
 * same pattern string appears in both parsers, so the two must change together.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.zallevex.snap.mention.MentionSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionUtils {

    /**
     * extract the user_id from markup, and mention span
     *
     * @param context     context
     * @param msgWithMark the message markup like [user_id=@name] from server
     * @return the span contains mention
     */
    public static Spannable parseMentions(Context context, String msgWithMark) {
        return parseMentionsStyled(context, msgWithMark, false);
    }

    public static Spannable parseMentionsStyled(Context context, String msgWithMark, boolean secondaryTextColor) {
        SpannableStringBuilder result = null;
        if (msgWithMark != null) {
            // Both parts must be non-empty and exclude whitespace, brackets, = and @. [42=@amy]
            // matches with id 42 and name amy, while [42=@] and [a b=@c] do not match.
            Pattern pattern = Pattern.compile("\\[([^\\s\\[\\]=@]+)=@([^\\s\\[\\]=@]+)\\]");
            Matcher matcher = pattern.matcher(msgWithMark);
            String userId;
            String name;
            result = new SpannableStringBuilder(msgWithMark);
            while (matcher.find()) {
                userId = matcher.group(1);
                name = matcher.group(2);
                // Spans are set on the original offsets before any replacement shifts the text.
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
                result.setSpan(new MentionSpan(context, userId, name, secondaryTextColor),
                        matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // replace the content of spans
            MentionSpan[] spans = result.getSpans(0, result.length(), MentionSpan.class);
            if (spans != null && spans.length > 0) {
                for (MentionSpan span : spans) {
                    // Start and end are read anew for each span because earlier replacements shift
                    // later offsets. Example: "[42=@amy] hi" becomes "@amy hi".
                    result.replace(result.getSpanStart(span), result.getSpanEnd(span), "@" + span.getName());
                }
            }
        }
        // null for null input, not an empty Spannable.
        return result;
    }

    /**
     * Collects group 1, the id part of each markup; returns null for null input.
     */
    public static List<String> extractMentionIds(String msgWithMark) {
        List<String> ids = new ArrayList<>();
        if (msgWithMark != null) {
            Pattern pattern = Pattern.compile("\\[([^\\s\\[\\]=@]+)=@([^\\s\\[\\]=@]+)\\]");
            Matcher matcher = pattern.matcher(msgWithMark);
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        } else {
            ids = null;
        }
        return ids;
    }

    public static String spansToMarkup(Spannable spannable) {
        // Works on a copy, so the caller's Spannable keeps its text and spans.
        SpannableStringBuilder message = new SpannableStringBuilder(spannable);
        // restore [user-id=@name]
        MentionSpan[] spans = message.getSpans(0, spannable.length(), MentionSpan.class);
        if (spans != null && spans.length > 0) {
            for (MentionSpan span : Arrays.asList(spans)) {
                // The name comes from the span, not the covered text, so edits to the visible
                // @name are discarded in the markup.
                message.replace(message.getSpanStart(span), message.getSpanEnd(span), String.format("[%s=@%s]", span.getUserId(), span.getName()));
                message.removeSpan(span);
            }
        }
        return message.toString();
    }

}
