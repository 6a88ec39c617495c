/*
 * A dialog-width panel for typing a short message of at most MAX_SYMBOLS characters, with a live
 * "typed of allowed" counter and a success panel that can replace the input. The layout id and
 * initViewVariables override hooks of the base view; initViewVariables configures the message
 * field so that every edit passes through updateState. updateState notifies the optional
 * InputListener, switches the typeface and rewrites the counter, while the Done or Next keyboard
 * action clears focus and calls onInputDone. After sending, a caller reads getMessage and calls
 * showSuccessMessage, which hides the input panel and the keyboard.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSCustomView;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSSmsView extends PSCustomView {

    /**
     * In milliseconds, and used as both the appearing duration and the appearing start delay, so
     * an appearing child waits 500 ms and then animates for 500 ms.
     */
    private static final int TRANSITION_DURATION = 500;
    /**
     * Applied as the field's length limit and printed as the second number of the counter.
     */
    private final int MAX_SYMBOLS = 40;
    private InputListener mListener;
    private View mInputContainer;
    private View mSuccessContainer;
    private PSInputControl mMessageField;
    private TextView mSymbolCounterField;

    public PSSmsView( Context context ) {

        super( context );
    }

    public PSSmsView( Context context, AttributeSet attrs ) {

        super( context, attrs );
    }

    public PSSmsView( Context context, AttributeSet attrs, int defStyleAttr ) {

        super( context, attrs, defStyleAttr );
    }

    @Override
    protected int getCustomViewLayoutId() {

        return R.layout.sms_view;
    }

    @Override
    protected void initViewVariables( View view ) {

        // Width comes from the sms_dialog_width dimension, truncated to whole pixels, and height
        // wraps the content.
        ViewGroup.LayoutParams layoutParams =
            new ViewGroup.LayoutParams( (int) getResources().getDimension( R.dimen.sms_dialog_width ), ViewGroup.LayoutParams.WRAP_CONTENT );
        setLayoutParams( layoutParams );

        // 16 dp is converted to pixels and used as top and bottom padding only, leaving no
        // horizontal padding.
        int verticalPadding = PSCommonUtils.convertDpToPixels( 16 );
        setPadding( 0, verticalPadding, 0, verticalPadding );

        mInputContainer = view.findViewById( R.id.input_container_view );
        mSuccessContainer = view.findViewById( R.id.success_container_view );

        mSymbolCounterField = (TextView) view.findViewById( R.id.symbol_counter_field );

        mMessageField = (PSInputControl) view.findViewById( R.id.sms_message_field );
        mMessageField.setMaxLenght( MAX_SYMBOLS );
        mMessageField.setImeOptions( EditorInfo.IME_ACTION_DONE );
        mMessageField.setDialogMode( true );
        mMessageField.getEditTextInput().setHint( getContext().getString( R.string.sms_dialog_input_hint ) );
        mMessageField.setTextInputVisible( true );
        mMessageField.setImeActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Both Next and Done are handled, although the field asks for Done; returning true
                // consumes the action, and any other action returns false so default handling
                // still runs.
                if( actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ) {

                    mMessageField.clearFocus();

                    if( mListener != null ) {

                        mListener.onInputDone();
                    }

                    return true;
                }

                return false;
            }
        } );
        // Plain single-line text with the filter variation, a capital letter at the start of each
        // sentence and no keyboard suggestions.
        mMessageField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );

        mMessageField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {

                // The length is read after the edit is applied, so the counter shows the final
                // text length, for example 12 after typing "Please, call".
                updateState( s.length() );
            }
        } );

        // All changes animate over 500 ms. Appearing children start only after the 500 ms delay,
        // so the success panel shows up after the input panel has gone. Siblings shift at once
        // when something disappears.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration( TRANSITION_DURATION );
        layoutTransition.setDuration( LayoutTransition.APPEARING, TRANSITION_DURATION );
        layoutTransition.setStartDelay( LayoutTransition.APPEARING, TRANSITION_DURATION );
        layoutTransition.setStartDelay( LayoutTransition.CHANGE_DISAPPEARING, 0 );
        setLayoutTransition( layoutTransition );

        // Draws the initial "0 of 40" counter and the empty-field typeface; the listener hears
        // this 0 only if one is already set.
        updateState( 0 );
    }

    public void setListener( InputListener listener ) {

        mListener = listener;
    }

    public String getMessage() {

        return mMessageField.getText();
    }

    /**
     * With the layout transition above, the input panel collapses first and the success panel
     * fades in after the delay.
     */
    public void showSuccessMessage() {

        mInputContainer.setVisibility( GONE );
        mSuccessContainer.setVisibility( VISIBLE );

        PSCommonUtils.hideSoftKeyboard( mMessageField );
    }

    public PSInputControl getInputField() {

        return mMessageField;
    }

    /**
     * For a length of 12, the listener receives 12, the typeface becomes serif and the counter is
     * formatted with 12 and 40; for 0 the typeface is monospace, which applies while the hint is
     * showing.
     */
    private void updateState( int textLength ) {

        if( mListener != null ) {

            mListener.onTextLengthChanged( textLength );
        }

        if( textLength > 0 ) {

            mMessageField.getEditTextInput().setTypeface( Typeface.SERIF );
        } else {

            mMessageField.getEditTextInput().setTypeface( Typeface.MONOSPACE );
        }

        // The mask resource must take two integer arguments in this order: the current length,
        // then the limit.
        String counterText = String.format( getContext().getString( R.string.sms_symbols_count_mask ), textLength, MAX_SYMBOLS );
        mSymbolCounterField.setText( counterText, TextView.BufferType.EDITABLE );
    }

    /**
     * onTextLengthChanged follows every edit; onInputDone follows the Done or Next keyboard
     * action.
     */
    public interface InputListener {

        void onTextLengthChanged( int length );
        void onInputDone();
    } // InputListener interface
} // PSSmsView class
