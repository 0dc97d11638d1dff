/*
 * A clickable span that binds a stretch of text to one user id and display name; AtMentionWatcher
 * checks that the covered text still reads "@" plus getName and drops the span otherwise. A tap
 * opens UserDetailsActivity for that user, and drawing uses bold with one fixed color when
 * highlighted, or regular weight with another color otherwise, never underlined.
 */
package com.zallevex.snap.mention;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zallevex.snap.activity.UserDetailsActivity;

/**
 * A span uniquely referring to a certain user.
 */
public class MentionSpan extends ClickableSpan {
    
    private Context context;
    private String name;
    private String userId;
    private boolean highlighted;
    
    public MentionSpan(Context context, String userId, String name) {
        this(context, userId, name, false);
    }
    
    public MentionSpan(Context context, String userId, String name, boolean highlighted) {
        this.context = context;
        this.name = name;
        this.userId = userId;
        this.highlighted = highlighted;
    }
    
    @Override public void onClick(View widget) {
        // The user id travels as the "id" extra, the same key the push receiver uses when it opens
        // a user's details.
        context.startActivity(new Intent(context, UserDetailsActivity.class).putExtra("id", userId));
    }
    
    @Override public void updateDrawState(TextPaint ds) {
        if (highlighted) {
            ds.setFakeBoldText(true);
            ds.setColor(Color.parseColor("#eeeeee"));
        } else {
            ds.setFakeBoldText(false);
            ds.setColor(Color.parseColor("#ffd600"));
        }
        ds.setUnderlineText(false);
    }
    
    /**
     * Compared with the covered text minus its leading "@", so it must match the inserted text
     * exactly.
     */
    public String getName() {
        return name;
    }
    
    public String getUserId() {
        return userId;
    }
    
}
