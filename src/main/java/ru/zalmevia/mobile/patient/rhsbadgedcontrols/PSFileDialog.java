/*
 * A modal chooser that offers gallery, camera and, optionally, folder as file sources, built on a
 * plain Dialog. The dialog and its views are created in the constructor, so each show call reuses
 * the same instance. show binds the click handlers to the given callback and then displays the
 * dialog. Each button dismisses the dialog before calling its callback with the stored Context.
 * The theme value selects only the title background and, for any value except 3, green icons.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ru.zalmevia.mobile.patient.R;

public class PSFileDialog {

    private Dialog mDialog;
    /**
     * The one-argument constructor sets -1, which takes the non-3 branch of setupTheme.
     */
    private int mTheme;
    private Context mContext;

    private TextView mTitleTextView;

    private LinearLayout mButtonsContainerLayout;
    private ImageButton mGalleryButton;
    private ImageButton mCameraButton;

    private RelativeLayout mFolderButtonContainerLayout;
    private ImageButton mFolderButton;

    public interface FileDialogEvent {
        void onGalleryClick(Context context);
        void onCameraClick(Context context);
        void onFolderClick(Context context);
    }

    public PSFileDialog(Context context) {
        this(context, -1);
    }

    public PSFileDialog(Context context, int theme) {
        mContext = context;
        mTheme = theme;
        init();
    }

    public void show(FileDialogEvent dialogEvent) {
        show(dialogEvent, false);
    }

    public void show(final FileDialogEvent dialogEvent, boolean disableFolderButton) {
        // With a null callback, the buttons keep whatever handlers an earlier show installed, and
        // the folder row's visibility is left unchanged.
        if (dialogEvent != null) {
            mGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    dialogEvent.onGalleryClick(mContext);
                }
            });

            mCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    dialogEvent.onCameraClick(mContext);
                }
            });

            // Hiding the folder container and lowering the weight sum from 3 to 2 lets the two
            // remaining buttons fill the row.
            if (disableFolderButton) {
                mFolderButtonContainerLayout.setVisibility(View.GONE);
                mButtonsContainerLayout.setWeightSum(2);
            } else {
                mFolderButtonContainerLayout.setVisibility(View.VISIBLE);
                mButtonsContainerLayout.setWeightSum(3);
                mFolderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                        dialogEvent.onFolderClick(mContext);
                    }
                });
            }
        }

        mDialog.show();
    }

    public void close() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void disableCameraButton() {
        if (mCameraButton != null) {
            disableItem(mCameraButton);
        }
    }

    public void disableFolderButton() {
        // Disables both the gallery and the folder buttons, and only when both were found in the
        // layout.
        if (mGalleryButton != null && mFolderButton != null) {
            disableItem(mGalleryButton);
            disableItem(mFolderButton);
        }
    }

    private void init() {
        // Everything is built here once; findViewById runs against the content set just above, so
        // that order must be kept.
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.dialog_choose_file);

        mTitleTextView = (TextView) mDialog.findViewById(R.id.titleTextView);
        mGalleryButton = (ImageButton) mDialog.findViewById(R.id.galleryImageView);
        mCameraButton = (ImageButton) mDialog.findViewById(R.id.cameraImageView);
        mFolderButton = (ImageButton) mDialog.findViewById(R.id.folderImageView);
        mFolderButtonContainerLayout = (RelativeLayout) mDialog.findViewById(R.id.folderButtonContainer);
        mButtonsContainerLayout = (LinearLayout) mDialog.findViewById(R.id.buttonsContainer);

        setupTheme(mTheme);
    }

    private void setupTheme(int theme) {
        Drawable drawableBackground;
        // Any theme other than 3 gets the doctor timestamp colour and green icons; 3 gets the
        // patient timestamp colour and keeps the icons from the layout.
        if (theme != 3) {
            drawableBackground = ResourcesCompat.getDrawable(mContext.getResources(), R.color.colorChatMessageDoctorTimeStamp, null);
            mGalleryButton.setImageResource(R.drawable.ic_gallery_green);
            mCameraButton.setImageResource(R.drawable.ic_camera_green);
            mFolderButton.setImageResource(R.drawable.ic_folder_green);
        } else {
            drawableBackground = ResourcesCompat.getDrawable(mContext.getResources(),R.color.colorChatMessagePatientTimeStamp, null);
        }
        mTitleTextView.setBackground(drawableBackground);
    }

    /**
     * Clears both enabled and clickable. Nothing in this class sets them back, so the change lasts
     * for the life of this dialog.
     */
    private void disableItem(View item) {
        item.setEnabled(false);
        item.setClickable(false);
    }
}
