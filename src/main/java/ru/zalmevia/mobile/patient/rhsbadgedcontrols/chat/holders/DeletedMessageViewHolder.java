/*
 * Styles a chat row for a deleted message by changing the background and layout params of its
 * chat_message_text TextView. setMyMessage picks a sender-side background from a numeric message
 * type and leaves margins and gravity as they are. setAnswerMessage sets the opponent background,
 * then start-aligns the text with 16dp left and 70dp right margins. A recycled view keeps whatever
 * the previous bind set, so the caller decides which of the two methods runs on each bind.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.chat.holders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class DeletedMessageViewHolder extends RecyclerView.ViewHolder {
    private View mView;
    private TextView mMessageBackgound;

    public DeletedMessageViewHolder(View view) {
        super(view);
        mView = view;
        // Looked up once here; every later styling call works on this TextView, not on the row
        // root.
        mMessageBackgound = mView.findViewById(R.id.chat_message_text);
    }

    public void setMyMessage(Context context, int messageType) {
        Drawable messageBackground = null;
        // Types 1 and 3 share one drawable. Any value outside 0 to 3 leaves messageBackground
        // null, so the current background stays.
        switch (messageType) {
            case 0:
                messageBackground = ResourcesCompat.getDrawable(context.getResources(),R.drawable.bg_chat_doctor_message,null);
                break;
            case 1:
                messageBackground = ResourcesCompat.getDrawable(context.getResources(),R.drawable.bg_chat_doctor_spec_message,null);
                break;
            case 2:
                messageBackground = ResourcesCompat.getDrawable(context.getResources(),R.drawable.bg_chat_doctor_my_spec_message,null);
                break;
            case 3:
                messageBackground = ResourcesCompat.getDrawable(context.getResources(),R.drawable.bg_chat_doctor_spec_message,null);
                break;
        }
        if (messageBackground != null) mMessageBackgound.setBackground(messageBackground);
    }

    public void setAnswerMessage(Context context) {
        Drawable messageBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_opponent_message, null);
        mMessageBackgound.setBackground(messageBackground);
        setMargin(16, 0, 70, 0);
    }

    private void setMargin(int left, int top, int right, int bottom) {
        // The cast requires the TextView's parent to be a FrameLayout; any other parent type
        // throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMessageBackgound.getLayoutParams();
        layoutParams.leftMargin = PSCommonUtils.convertDpToPixels(left);
        layoutParams.topMargin =  PSCommonUtils.convertDpToPixels(top);
        layoutParams.rightMargin =  PSCommonUtils.convertDpToPixels(right);
        layoutParams.bottomMargin = PSCommonUtils.convertDpToPixels(bottom);
        layoutParams.gravity = Gravity.START;
        mMessageBackgound.setLayoutParams(layoutParams);
    }
}
