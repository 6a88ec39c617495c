/*
 * Shows agreement text supplied by the caller in a dialog with no title, offering continue and
 * cancel. Only continue reaches the listener, through its single callback, and then closes. Cancel
 * closes without any callback, so the caller learns of a refusal only by never being called.
 */
package ru.zalmevia.mobile.patient.createrequest;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.zalmevia.mobile.patient.R;

public class MidDepositTermsOfAgreementDialog extends DialogFragment {

    public static String TAG = "MidDepositTermsOfAgreementDialog";

    private OnAcceptTermsBtnClickListener mOnAcceptTermsBtnClickListener;
    private String mTextOfAgreement;

    /**
     * The text and listener are kept in fields, not arguments. After the system recreates the
     * dialog both are null: the text view shows nothing and continue just closes.
     */
    public static MidDepositTermsOfAgreementDialog getInstance(String textOfAgreement, OnAcceptTermsBtnClickListener listener) {
        MidDepositTermsOfAgreementDialog midDepositTermsOfAgreementDialog = new MidDepositTermsOfAgreementDialog();
        midDepositTermsOfAgreementDialog.mOnAcceptTermsBtnClickListener = listener;
        midDepositTermsOfAgreementDialog.mTextOfAgreement = textOfAgreement;
        return midDepositTermsOfAgreementDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mid_deposit_terms_of_agreement_dialog, container, false);
        // The listener runs before dismiss, while the fragment is still attached.
        rootView.findViewById(R.id.continue_btn).setOnClickListener(view -> {
            if (mOnAcceptTermsBtnClickListener != null) {
                mOnAcceptTermsBtnClickListener.onAcceptBtnClicked();
            }
            dismiss();
        });
        rootView.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            dismiss();
        });
        ((TextView) rootView.findViewById(R.id.agreement_text)).setText(mTextOfAgreement);
        // The text is set on every view creation from the stored field, after both buttons are
        // wired.
        return rootView;
    }

    public interface OnAcceptTermsBtnClickListener {
        void onAcceptBtnClicked();
    }
}
