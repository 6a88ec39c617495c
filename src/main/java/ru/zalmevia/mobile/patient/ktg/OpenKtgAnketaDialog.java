/*
 * Shows an untitled dialog with a transparent background. Its text is the title passed to
 * getInstance, and its one button runs the caller's callback and then closes the dialog. The title
 * and callback are held only in instance fields set by the factory, and the view reads them when
 * it is built.
 */
package ru.zalmevia.mobile.patient.ktg;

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
 * Диалог для записи по данным КТГ для перехода к анкете пациента
 */
public class OpenKtgAnketaDialog extends DialogFragment {

    private OnGoToAnketaClickListener mOnGoToAnketaClickListener;
    private String mTitle;

    public interface OnGoToAnketaClickListener {
        void onGoToAnketa();
    }

    /**
     * The listener must not be null, because the button handler calls it without a check.
     */
    public static OpenKtgAnketaDialog getInstance(String title, OnGoToAnketaClickListener listener) {
        OpenKtgAnketaDialog dialog = new OpenKtgAnketaDialog();
        dialog.mOnGoToAnketaClickListener = listener;
        dialog.mTitle = title;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog cannot dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_ktg_anketa_dialog, container, false);

        rootView.findViewById(R.id.go_to_anketa).setOnClickListener(view -> {
            // The callback runs before dismiss, so the caller acts while the dialog is still on
            // screen.
            mOnGoToAnketaClickListener.onGoToAnketa();
            dismiss();
        });

        TextView titleView = rootView.findViewById(R.id.open_ktg_anketa_dialog_text);
        titleView.setText(mTitle);

        return rootView;
    }
}
