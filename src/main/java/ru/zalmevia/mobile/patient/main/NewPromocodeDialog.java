/*
 * Shows a promocode in a dialog. getInstance stores the description and the code in the fragment
 * arguments, so they survive re-creation of the fragment. onCreateDialog builds a window with no
 * title and a transparent background. onCreateView renders the description as HTML and wires a
 * button that copies the code to the clipboard and closes the dialog.
 */
package ru.zalmevia.mobile.patient.main;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.main_event.LastPromocodeModel;

public class NewPromocodeDialog extends DialogFragment {


    public static String TAG = "NewPromocodeDialog";

    private static final String ARG_DESCRIPTION = "description_text";
    private static final String ARG_CODE = "code";

    /**
     * getInstance reads the model without a null check, so lastPromocode must not be null.
     */
    public static NewPromocodeDialog getInstance(LastPromocodeModel lastPromocode) {
        NewPromocodeDialog instance = new NewPromocodeDialog();
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTION, lastPromocode.getDescriptionText());
        args.putCharSequence(ARG_CODE, lastPromocode.getCode());
        instance.setArguments(args);
        return instance;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_promocode_dialog, container, false);
        TextView description = view.findViewById(R.id.description);
        // Html.fromHtml turns markup in the stored description into styled text before it is
        // displayed.
        description.setText(Html.fromHtml(getArguments().getString(ARG_DESCRIPTION)));
        view.findViewById(R.id.copy_promocode).setOnClickListener(view1 -> {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService( Context.CLIPBOARD_SERVICE);
            // The clip label is fixed; the clip text is the code read back from the arguments
            // rather than from the model.
            ClipData clip = ClipData.newPlainText("Promocode", getArguments().getCharSequence(ARG_CODE));
            clipboard.setPrimaryClip(clip);
            // Dismissing right after copying closes the dialog in one tap.
            dismiss();
        });
        return view;
    }

}
