/*
 * Asks the user to allow location and Bluetooth access in an untitled, transparent dialog with an
 * accept button and a cancel button. A flag given to getInstance switches the accept label from
 * the allow text to the settings text. Each button reports to the optional listener and then
 * dismisses the dialog.
 */
package ru.zalmevia.mobile.patient.ktg.sonomed;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.zalmevia.mobile.patient.R;

/**
 * Диалог запроса разрещения на местоположение и BT
 */
public class AllowLocationBlePermissionDialog extends DialogFragment {

    public static String TAG = "AllowLocationBlePermissionDialog";
    private OnAcceptBtnClickListener mOnAcceptBtnClickListener;
    /**
     * When true, the accept button shows the settings string instead of the allow string. It
     * changes only the label, not which callback the button reports.
     */
    private boolean mIsDisabledPermissions;

    public interface OnAcceptBtnClickListener {
        void onAcceptBtnClicked();
        void onCancelBtnClicked();
    }

    public static AllowLocationBlePermissionDialog getInstance(OnAcceptBtnClickListener listener,
                                                               boolean isDisabledPermissions) {
        AllowLocationBlePermissionDialog dialog = new AllowLocationBlePermissionDialog();
        dialog.mOnAcceptBtnClickListener = listener;
        dialog.mIsDisabledPermissions = isDisabledPermissions;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.allow_location_ble_permission_dialog, container, false);

        TextView allowButton = rootView.findViewById(R.id.allow_btn);
        // For example, getInstance(listener, true) shows the settings label, yet a click still
        // goes to onAcceptBtnClicked. The listener must tell the two cases apart itself.
        if (mIsDisabledPermissions) {
            allowButton.setText(getString(R.string.settings));
        } else {
            allowButton.setText(getString(R.string.allow_btn));
        }
        allowButton.setOnClickListener(v -> {
            // The listener may be null, in which case the button only closes the dialog.
            if (mOnAcceptBtnClickListener != null) {
                mOnAcceptBtnClickListener.onAcceptBtnClicked();
            }
            dismiss();
        });

        rootView.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            if (mOnAcceptBtnClickListener != null) {
                mOnAcceptBtnClickListener.onCancelBtnClicked();
            }
            dismiss();
        });

        return rootView;
    }
}
