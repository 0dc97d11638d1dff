/*
 * Builds label text that starts with an inline icon: a verified badge before a user name, or a tag
 * icon before a tag name. Each method covers placeholder characters with an ImageSpan of a
 * drawable scaled to 80 percent of the TextView's line height, then appends a space and the text.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.zallevex.snap.R;

public class VerifiedTagSpans {

    public static SpannableStringBuilder buildVerifiedName(Context context, TextView tv, String name) {
        SpannableStringBuilder builder = new SpannableStringBuilder("认证");
        // For example, a line height of 50 px gives an icon height of 40.
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.verified), 0, (int) (tv.getLineHeight() * 0.8));
        // The span end, 2, must equal the placeholder's length so the icon covers all of it;
        // exclusive bounds keep the appended text out of the span.
        builder.setSpan(new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE), 0, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ");
        builder.append(name);

        return builder;
    }

    public static SpannableStringBuilder buildTagLabel(Context context, TextView tv, String tagName) {
        SpannableStringBuilder builder = new SpannableStringBuilder("#");
        Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.play_tag_label), 0, (int) (tv.getLineHeight() * 0.8));
        builder.setSpan(new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE), 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ");
        builder.append(tagName);

        return builder;
    }

}
