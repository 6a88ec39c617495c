/*
 * Asks the user to allow call permissions in a dialog with no title and two buttons. Each button
 * reports to an optional listener and then closes the dialog. The flag passed to getInstance
 * changes only the allow button's label: the settings text when permissions are disabled, the
 * allow text otherwise. The listener gets the same callback either way, so it must decide what the
 * press means.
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

public class AllowCallPermissionDialog extends DialogFragment {

    public static String TAG = "AllowCallPermissionDialog";
    private boolean mIsDisabledPermissions;

    private OnAcceptBtnClickListener mOnAcceptBtnClickListener;

    /**
     * The listener and flag live only in fields, not in arguments. A dialog rebuilt by the system
     * therefore has a null listener and a false flag, and shows the allow label.
     */
    public static AllowCallPermissionDialog getInstance(OnAcceptBtnClickListener listener, boolean isDisabledPermissions) {
        AllowCallPermissionDialog allowCallPermissionDialog = new AllowCallPermissionDialog();
        allowCallPermissionDialog.mOnAcceptBtnClickListener = listener;
        allowCallPermissionDialog.mIsDisabledPermissions = isDisabledPermissions;
        return allowCallPermissionDialog;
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
        View rootView = inflater.inflate(R.layout.allow_call_permission_dialog, container, false);
        TextView allowBtn = rootView.findViewById(R.id.allow_btn);
        if (mIsDisabledPermissions) {
            allowBtn.setText(getString(R.string.settings));
        } else {
            allowBtn.setText(getString(R.string.allow_btn));
        }
        // The listener is called before dismiss, so it runs while the fragment is still attached.
        allowBtn.setOnClickListener(view -> {
            if (mOnAcceptBtnClickListener != null) {
                mOnAcceptBtnClickListener.onAcceptBtnClicked();
            }
            dismiss();
        });
        // Cancel informs the listener, but closing by back press or an outside tap calls neither
        // method, since no cancel or dismiss hook is overridden.
        rootView.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            if (mOnAcceptBtnClickListener != null) {
                mOnAcceptBtnClickListener.onCancelBtnClicked();
            }
            dismiss();
        });
        return rootView;
    }

    public interface OnAcceptBtnClickListener {
        void onAcceptBtnClicked();
        void onCancelBtnClicked();
    }
}
