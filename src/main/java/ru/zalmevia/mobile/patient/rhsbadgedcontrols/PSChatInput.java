/*
 * A chat message input bar with a text field, a send button and an attach button, inflated from a
 * layout and added as one child. A text watcher toggles the buttons after every edit: send shows
 * once the text has a non-whitespace character, and attach shows only while it has none.
 * hideAttachBtn swaps in a watcher that drives the send button alone. Focus is handled by hand: a
 * touch released inside the field makes it focusable and focuses it, while the back key or
 * removeInputFocus makes it non-focusable.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.FileDialogEvent;

public class PSChatInput extends LinearLayout {

    private ImageView mSendMessageBtn;
    private TextView mMessageEditText;
    private ImageView mAttachFileBtn;

    private FileDialogEvent fileDialogEvent = new FileDialogEvent(260,
            259,
            258);

    private TextWatcher mDefaultTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // All whitespace is stripped before the check, so "  \n" counts as empty and shows
            // attach, while " hi " shows send.
            String trimmedText = getInputText().replaceAll("\\s+","");

            if (trimmedText.length() == 0) {
                mSendMessageBtn.setVisibility(View.GONE);
                mAttachFileBtn.setVisibility(View.VISIBLE);
            } else {
                mSendMessageBtn.setVisibility(View.VISIBLE);
                mAttachFileBtn.setVisibility(View.GONE);
            }

        }
    };

    private TextWatcher mDisabledAttachBtnWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same whitespace rule, but the attach button is never shown again.
            String trimmedText = getInputText().replaceAll("\\s+","");

            if (trimmedText.length() == 0) {
                mSendMessageBtn.setVisibility(View.GONE);
            } else {
                mSendMessageBtn.setVisibility(View.VISIBLE);
            }

        }
    };

    private Context mContext;

    public PSChatInput(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PSChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public PSChatInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }


    public String getInputText(){
        return mMessageEditText.getText().toString();
    }

    public void setInputText(String text){
        // Null is ignored and the current text stays; setText runs the watchers, so button
        // visibility follows the new text.
        if(text != null) mMessageEditText.setText(text);
    }


    public void setOnSendButtonClickEvent(OnClickListener listener){
        mSendMessageBtn.setOnClickListener(listener);
    }

    public void setOnAttachFileClickEvent(OnClickListener listener){
        mAttachFileBtn.setOnClickListener(listener);
    }

    public void setOnInputChangeListener(TextWatcher textWatcher){
        // Adds alongside the built-in watcher rather than replacing it.
        if(mMessageEditText != null) mMessageEditText.addTextChangedListener(textWatcher);
    }

    public void hideAttachBtn(){
        mAttachFileBtn.setVisibility(View.GONE);
        // Swapping watchers stops later edits from making the attach button visible again.
        mMessageEditText.removeTextChangedListener(mDefaultTextWatcher);
        mMessageEditText.addTextChangedListener(mDisabledAttachBtnWatcher);
    }

    public void removeInputFocus(){
        // The field stays non-focusable until a touch inside it is released, as dispatchTouchEvent
        // handles.
        mMessageEditText.setFocusable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect touchRect = new Rect();
        mMessageEditText.getHitRect(touchRect);
        // Focus is granted only on ACTION_UP inside the field's hit rectangle; the event is always
        // passed on, so the field still gets the tap.
        if (touchRect.contains((int)ev.getX(), (int)ev.getY())) {
            if (ev.getAction() == MotionEvent.ACTION_UP){
                mMessageEditText.setFocusableInTouchMode(true);
                mMessageEditText.requestFocus();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Makes the field non-focusable before the IME sees back, so it gives up focus and
            // needs a new tap to regain it; the event is not consumed.
            mMessageEditText.setFocusable(false);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    private void init(){
        // Inflated without a parent, so MATCH_PARENT width and WRAP_CONTENT height are set
        // explicitly before adding.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_chat_input_form, null);
        if (v != null){
            mMessageEditText = (TextView) v.findViewById(R.id.chat_send_message_edit_text);
            // The default watcher is attached before the buttons are looked up; it only touches
            // them on text changes, which come after init.
            configureListener();

            mSendMessageBtn = (ImageView) v.findViewById(R.id.chat_send_message_button);
            mAttachFileBtn = (ImageView) v.findViewById(R.id.chat_attach_file_button);

            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(v);
        }
    }

    private void configureListener(){
        if(mMessageEditText != null) mMessageEditText.addTextChangedListener(mDefaultTextWatcher);
    }

}
