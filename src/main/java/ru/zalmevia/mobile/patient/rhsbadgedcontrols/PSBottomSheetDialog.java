/*
 * Bottom sheet listing icon-and-caption rows that must be added before it is shown. addButton
 * inflates each row once and keeps it in mButtons. onCreateView puts those same view objects into
 * a new vertical LinearLayout, and onDestroy detaches them so a later view creation can add them
 * again. Each row dismisses the sheet before running its listener, and show() drops calls while
 * the fragment is added or within 500 ms of the last accepted call.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;

public class PSBottomSheetDialog extends BottomSheetDialogFragment {
    private boolean isShowBlocked;
    /**
     * The same views are reused each time the view is created; a View can have only one parent,
     * hence the detaching in onDestroy.
     */
    private List<View> mButtons = new ArrayList<>();

    /**
     * Returns a new instance on every call; rows must be added to that instance before show().
     */
    public static PSBottomSheetDialog getInstance() {
        return new PSBottomSheetDialog();
    }

    /**
     * Lets lint restrict the type argument of addButton to these three constants.
     */
    @StringDef({
            ButtonType.CAMERA,
            ButtonType.GALLERY,
            ButtonType.FOLDER
    })
    public @interface ButtonType {
        String CAMERA = "BUTTON_CAMERA";
        String GALLERY = "BUTTON_GALLERY";
        String FOLDER = "BUTTON_FILES";
    }

    public void addButton(Context context, int icon, String caption, final View.OnClickListener listener) {
        // Inflated without a parent; the row is attached later in onCreateView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_dialog_item, null);
        ImageView iconView = itemView.findViewById(R.id.bottom_sheet_item_icon);
        TextView captionText = itemView.findViewById(R.id.bottom_sheet_item_text);

        iconView.setImageResource(icon);
        captionText.setText(caption);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed first, so the row's action runs after closing has
                // started.
                dismiss();
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });

        mButtons.add(itemView);
    }

    public void addButton(Context context, @ButtonType String type, final View.OnClickListener listener) {
        String caption = "";
        int icon = 0;

        // A type outside the three cases keeps the empty caption and icon 0.
        switch (type) {
            case ButtonType.FOLDER:
                caption = context.getString(R.string.file_dialog_folder);
                icon = R.drawable.ic_guide_dialog;
                break;

            case ButtonType.CAMERA:
                caption = context.getString(R.string.file_dialog_camera);
                icon = R.drawable.ic_camera_dialog;
                break;

            case ButtonType.GALLERY:
                caption = context.getString(R.string.file_dialog_gallery);
                icon = R.drawable.ic_gallery_dialog;
                break;
        }

        addButton(context, icon, caption, listener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 4 dp of padding above and below the list of rows.
        root.setPadding(0, PSCommonUtils.convertDpToPixels(4), 0, PSCommonUtils.convertDpToPixels(4));
        root.setLayoutParams(params);
        // Without splitting, a second finger cannot press another row at the same time, so one
        // touch cannot trigger two actions.
        root.setMotionEventSplittingEnabled(false);

        for (View view : mButtons) {
            root.addView(view);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detach the button views so they can be added again on the next show
        for (View view : mButtons) {
            // Rows that were never attached are skipped.
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignore repeated show calls within a short interval
        if (!isAdded() && !isShowBlocked) {
            isShowBlocked = true;

            // Clears the block 500 ms later on the main looper; isAdded() covers the time the
            // sheet stays open.
            new Handler(Looper.getMainLooper()).postDelayed(() -> isShowBlocked = false, 500);

            super.show(manager, tag);
        }
    }
}
