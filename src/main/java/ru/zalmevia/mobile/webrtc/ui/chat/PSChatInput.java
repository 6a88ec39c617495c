/*
 * A message input bar made of an edit field and a send button, inflated from one layout and added
 * to this LinearLayout. A text watcher registered at init shows the send button only while the
 * text contains a non-whitespace character; hideAttachBtn swaps that watcher for a second one that
 * applies the same rule. Focus on the field is handled by hand: removeInputFocus and the back key
 * make the field unfocusable, and a tap that ends inside the field's bounds makes it focusable
 * again and requests focus. Callers attach send-click and text-change listeners through the public
 * setters.
 */
package ru.zalmevia.mobile.webrtc.ui.chat;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zalmevia.mobile.webrtc.R;

public class PSChatInput extends LinearLayout {

    /**
     * Kept from the constructor; the views are inflated with getContext() instead.
     */
    private Context mContext;
    private TextView mMessageEditText;
    private ImageView mSendMessageBtn;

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

    public String getInputText()
    {
        return mMessageEditText.getText().toString();
    }

    public void setInputText(String text)
    {
        // A null value is ignored and the current text is kept, while "" clears the field.
        if(text == null)
            return;

        mMessageEditText.setText(text);
    }

    public void setOnAttachFileClickEvent(View.OnClickListener listener)
    {
        if(listener == null)
            return;


    }

    /**
     * Replaces any earlier click listener on the send button; passing null removes it.
     */
    public void setOnSendButtonClickEvent(View.OnClickListener listener)
    {
        mSendMessageBtn.setOnClickListener(listener);
    }

    /**
     * Adds a watcher next to the built-in visibility watcher, so each call stacks another one.
     */
    public void setOnInputChangeListener(TextWatcher listener)
    {
        if(mMessageEditText == null)
            return;

        mMessageEditText.addTextChangedListener(listener);
    }

    /**
     * Unregisters the default watcher and registers the second one; calling this twice registers
     * the second watcher twice.
     */
    public void hideAttachBtn()
    {
        mMessageEditText.removeTextChangedListener(mDefaultTextWatcher);
        mMessageEditText.addTextChangedListener(mDisabledAttachBtnWatcher);
    }

    /**
     * Initialized as a field before the constructor body calls init(), so it already exists when
     * configureListener registers it.
     */
    private TextWatcher mDefaultTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String text = getInputText();

            // Whitespace is removed before the length check. For example, "  \n" becomes "" and
            // hides the button, while " a " becomes "a" and shows it.
            if (text.replaceAll("\\s+","").length() == 0) {

                mSendMessageBtn.setVisibility(View.GONE);
            } else
            {
                mSendMessageBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Making the field unfocusable also drops its focus. dispatchTouchEvent makes it focusable
     * again on the next tap inside it.
     */
    public void removeInputFocus()
    {
        mMessageEditText.setFocusable(false);
    }

    /**
     * Compares the touch point with the field's hit rectangle. On the finger-up event inside that
     * rectangle it turns touch focus back on, and it always passes the event on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        Rect EditText = new Rect();
        mMessageEditText.getHitRect(EditText);


        //set if focus is touch in editView
        if (EditText.contains((int) ev.getX(), (int) ev.getY())) {

            if(ev.getAction() == MotionEvent.ACTION_UP)
            {
                mMessageEditText.setFocusableInTouchMode(true);
                mMessageEditText.requestFocus();
            }

        }
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The back key is checked before the keyboard handles it, and the field is made
        // unfocusable so the next tap has to focus it again.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mMessageEditText.setFocusable(false);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Applies the same whitespace rule as the default watcher; it is used once hideAttachBtn has
     * swapped the watchers.
     */
    private  TextWatcher mDisabledAttachBtnWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String text = getInputText();
            if (text.replaceAll("\\s+","").length() == 0) {

                mSendMessageBtn.setVisibility(View.GONE);
            } else
            {
                mSendMessageBtn.setVisibility(View.VISIBLE);
            }
        }
    };

    private void init()
    {
        // The layout is inflated without a parent and added below with full width and wrapped
        // height.
        View sendMessageForm = inflate(getContext(),R.layout.view_chat_input_form,null);
        if(sendMessageForm != null)
        {
            mMessageEditText = sendMessageForm.findViewById(R.id.chat_send_message_edit_text);
            // The watcher is registered before the send button is looked up. It cannot fire in
            // between because no text changes, and until the first edit the button's visibility
            // comes from the layout.
            configureListener();

            mSendMessageBtn = sendMessageForm.findViewById(R.id.chat_send_message_button);


            sendMessageForm.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(sendMessageForm);
        }
    }

    private void configureListener()
    {
        if(mMessageEditText != null)
        {
            mMessageEditText.addTextChangedListener(mDefaultTextWatcher);
        }

    }
  }
