/*
 * Shows an agreement in a dialog with no title and a transparent window, and reports acceptance to
 * a listener. getInstance stores the agreement, clinic id, patient id and listener in plain
 * fields. The accept button acts only while the terms checkbox is ticked; it then hands all three
 * values back and closes. The download row opens the agreement's file link with ACTION_VIEW, and
 * cancel simply closes.
 */
package ru.zalmevia.mobile.patient.createrequest;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.agreements.Agreement;

public class AgreementDialog extends DialogFragment {

    public static String TAG = "AgreementDialog";

    private OnAcceptAgreementClickListener mOnAcceptAGreementClickListener;
    private Agreement mAgreement;
    private String mClinicId;
    private Long mPatientId;

    /**
     * Every argument may be null. A null listener means accepting just closes the dialog, and a
     * null agreement makes onCreate dismiss at once.
     */
    public static AgreementDialog getInstance(Agreement agreement, String clinicId, Long patientId, OnAcceptAgreementClickListener listener) {
        AgreementDialog agreementDialog = new AgreementDialog();
        agreementDialog.mOnAcceptAGreementClickListener = listener;
        agreementDialog.mAgreement = agreement;
        agreementDialog.mClinicId = clinicId;
        agreementDialog.mPatientId = patientId;
        return agreementDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt by the system has lost the agreement and the listener, which live only in
        // fields: it closes, and the host asks again.
        if (mAgreement == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private View mDownloadOfertaContract;
    private TextView mOfertaFileSize;
    private CheckBox mAgreeOfertaTermsCheckbox;
    private TextView mAcceptBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_agreement, container, false);
        mDownloadOfertaContract = rootView.findViewById(R.id.download_oferta_contract);
        mOfertaFileSize = rootView.findViewById(R.id.oferta_file_size);
        mAgreeOfertaTermsCheckbox = rootView.findViewById(R.id.agree_oferta_terms_checkbox);
        mAcceptBtn = rootView.findViewById(R.id.accept_btn);
        // Clicks are ignored while the checkbox is unticked. The text colour from
        // updateAcceptButton is the only visible sign of that state.
        mAcceptBtn.setOnClickListener(v -> {
            if (isAllFieldsCorrect()) {
                if (mOnAcceptAGreementClickListener != null) {
                    mOnAcceptAGreementClickListener.onAcceptAgreement(mAgreement, mClinicId, mPatientId);
                }
                dismiss();
            }
        });
        // The colour is refreshed only when the checkbox changes, so before the first change the
        // button keeps the colour set in the layout.
        mAgreeOfertaTermsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> updateAcceptButton());
        mDownloadOfertaContract.setOnClickListener(v -> {
            // ACTION_VIEW leaves the choice of app to the system, and the dialog stays open
            // underneath it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAgreement.getFileLink())));
        });
        rootView.findViewById(R.id.cancel_btn).setOnClickListener(v -> dismiss());
        return rootView;
    }

    private void updateAcceptButton() {
        if (isAllFieldsCorrect()) {
            mAcceptBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.main_blue_color));
        } else {
            mAcceptBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_color));
        }
    }

    /**
     * Both the accept click and updateAcceptButton read this method, so any condition added here
     * gates the button and colours it together.
     */
    private boolean isAllFieldsCorrect() {
        return mAgreeOfertaTermsCheckbox.isChecked();
    }

    /**
     * Receives the same agreement, clinic id and patient id that were given to getInstance, and is
     * called just before the dialog dismisses.
     */
    public interface OnAcceptAgreementClickListener {
        void onAcceptAgreement(Agreement agreement, String clinicId, Long patientId);
    }
}
