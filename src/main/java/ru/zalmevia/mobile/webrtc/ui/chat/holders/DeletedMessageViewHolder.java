/*
 * Binds a row for a deleted chat message by restyling one text view, which the constructor looks
 * up by id. setMyMessage picks a background from a position code. setAnswerMessage applies the
 * opponent background and pins the text to the start edge with fixed dp margins. Neither method
 * sets any text; only the background and, for answers, the layout params change.
 */
package ru.zalmevia.mobile.webrtc.ui.chat.holders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.zalmevia.mobile.webrtc.R;
import ru.zalmevia.mobile.webrtc.utils.PSCommonUtils;

public class DeletedMessageViewHolder extends RecyclerView.ViewHolder{

    private TextView mMessageBackgound;
    private View mView;

    public DeletedMessageViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
        // Looked up once so each bind reuses it; if the layout lacks chat_message_text, later
        // background calls throw on null.
        mMessageBackgound = itemView.findViewById(R.id.chat_message_text);
    }

    public void setMyMessage(Context context, int position){
        Drawable backgound = null;
        // Positions 1 and 3 map to the same drawable. Any value outside 0 to 3 leaves the
        // background null, so the row keeps its previous background.
        switch (position){
            case 0:
                backgound = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_doctor_message, null);
                break;
            case 1:
                backgound = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_doctor_spec_message, null);
                break;
            case 2:
                backgound = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_doctor_my_spec_message, null);
                break;
            case 3:
                backgound = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_doctor_spec_message, null);
                break;
        }

        if(backgound != null) {
            mMessageBackgound.setBackground(backgound);
        }
    }

    public void setAnswerMessage(Context context){
        Drawable backgound = ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_chat_opponent_message, null);
        mMessageBackgound.setBackground(backgound);
        setMargin(16,0,70,0);
    }

    private void setMargin(int left, int top, int right, int bottom) {
        // The cast requires the text view's parent to be a FrameLayout. Each margin is converted
        // from dp, e.g. 16 dp at density 2 gives 16*2+0.5 = 32.5, truncated to 32 px.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMessageBackgound.getLayoutParams();
        params.leftMargin = PSCommonUtils.convertDpToPixels(left);
        params.topMargin = PSCommonUtils.convertDpToPixels(top);
        params.rightMargin = PSCommonUtils.convertDpToPixels(right);
        params.bottomMargin = PSCommonUtils.convertDpToPixels(bottom);

        params.gravity = Gravity.START;
        // Setting the params back is what makes the changed margins and gravity take effect in the
        // next layout.
        mMessageBackgound.setLayoutParams(params);
    }
}
