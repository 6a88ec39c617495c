/*
 * Renders one row of the file manager list from a PSFile and routes the user's actions back to it.
 * setData stores the file and either shows the loading or error overlay, or fills name, extension,
 * date, size, first tag and preview, then sets the selection controls and highlight. The listeners
 * are set up once in the constructor and all act on the file bound last, so setData must run
 * before any of them fires. Long-pressing the info area opens an inline editor for the base name:
 * Enter or Done saves it, and losing focus or pressing Back closes it.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.files;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDateUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSImageUtils;

public class PSFileManagerItem extends RelativeLayout {

    /**
     * Time in milliseconds during which further preview clicks are ignored after one is handled.
     */
    private final int    PREVIEW_CLICK_LOCK_DELAY = 333;
    private final int    mEditBackgroundColor;
    private final int    mBackgroundColor;
    // Flag indicating whether preview is locked after click (anti-spam)
    private static boolean sPreviewClickLocked;
    private        View    mPreviewContainer;
    private ImageView mIvPreview;
    private ImageView mIvDot;
    private FrameLayout mFlDotContainer;
    private View      mIvSelected;
    private View      mIvUnselected;
    private View      mErrorView;
    private View    mLoadingView;
    private View   mFileInfoView;
    private TextView   mTvName;
    private EditText   mEtEditableName;
    private TextView   mTvExtension;
    private TextView   mTvSize;
    private TextView   mTvDate;
    private TextView      mTvTags;
    private View          mViewDivider;
    /**
     * File bound by the latest setData call. Every listener and helper reads it, and it stays null
     * until the first bind.
     */
    private PSFile fileHolder;
    /**
     * When true, leaving name edit mode does not hide the soft keyboard.
     */
    private boolean       mAfterSearch;

    public PSFileManagerItem(Context context)
    {
        this(context, null);
    }

    public PSFileManagerItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PSFileManagerItem(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Both colors are resolved once here and reused when the row enters and leaves edit mode.
        mEditBackgroundColor = ContextCompat.getColor(getContext(), R.color.fileManagerItemBackgroundEditColor);
        mBackgroundColor = ContextCompat.getColor(getContext(), R.color.colorWhite);
        initLayout();
        initListeners();
    }

    public void setData(final PSFile psFile)
    {
        fileHolder = psFile;
        // Set on every bind, so the click stops loading of the file bound last.
        mLoadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                psFile.stopLoading();
            }
        });
        // LOADING and ERROR return early, so they skip the data, the selection controls and the
        // highlight. READY and EDIT differ only in whether the name
        // editor opens. An unknown state fills no data but still updates the controls below.
        switch (psFile.getState())
        {
            case "LOADING":
            {
                mErrorView.setVisibility(GONE);
                mLoadingView.setVisibility(VISIBLE);
                return;
            }
            case "READY":
            {
                mErrorView.setVisibility(GONE);
                mLoadingView.setVisibility(GONE);
                fillData();
                initPreviewImage();
                toggleNameEditMode(false);
                break;
            }
            case "ERROR":
            {
                mLoadingView.setVisibility(GONE);
                mErrorView.setVisibility(VISIBLE);
                return;
            }
            case "EDIT":
            {
                mErrorView.setVisibility(GONE);
                mLoadingView.setVisibility(GONE);
                fillData();
                initPreviewImage();
                toggleNameEditMode(true);
                break;
            }
            default:
            {
                break;
            }
        }
        // Fast deletion mode shows only the unselected icon, pinned to the end and stretched to
        // full height. A tap on it removes the file instead of selecting it, as handled in the
        // icon's click listener.
        if (psFile.isFastDeletionMode()) {
            mFlDotContainer.setVisibility(VISIBLE);
            mIvUnselected.setVisibility(VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.END;
            mIvUnselected.setLayoutParams(params);
            mIvSelected.setVisibility(INVISIBLE);
        } else if (!psFile.isSelectable()) {
            mFlDotContainer.setVisibility(GONE);
        } else {
            mFlDotContainer.setVisibility(VISIBLE);
            mIvDot.setVisibility(VISIBLE);
            if (!psFile.isSelectedMode()) {
                mIvUnselected.setVisibility(INVISIBLE);
                mIvSelected.setVisibility(INVISIBLE);
            } else {
                mIvUnselected.setVisibility(psFile.isSelected() ? INVISIBLE : VISIBLE);
                mIvSelected.setVisibility(!psFile.isSelected() ? INVISIBLE : VISIBLE);
                mIvDot.setVisibility(INVISIBLE);
            }
        }
        toggleHighlight(psFile.isHighlighted());
    }

    public void toggleNameEditMode(boolean isEdit)
    {
        // Edit mode opens only outside selection mode. A request to edit while selection mode is
        // on falls into the branch below and closes the editor.
        if (isEdit && !fileHolder.isSelectedMode()) {
            mTvName.setVisibility(INVISIBLE);
            mEtEditableName.setVisibility(VISIBLE);
            mEtEditableName.setText("");
            // Only the base name is edited, since the extension is shown in its own text view.
            // Appending after clearing puts the text in place before selectAll marks it for
            // replacement.
            String nameWithoutExt = PSFileUtils.getFileNameWithoutExt(fileHolder.getName(), fileHolder.getFileInfo().Extension);
            mEtEditableName.append(nameWithoutExt);
            mEtEditableName.requestFocus();
            mEtEditableName.selectAll();

            // The cast throws when the view's context is not an Activity. The exception is caught
            // and printed, and the keyboard is left as it was.
            try {
                PSCommonUtils.showSoftInput((Activity) getContext(), mEtEditableName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mFileInfoView.setBackgroundColor(mEditBackgroundColor);
        } else {
            mTvName.setVisibility(VISIBLE);
            mEtEditableName.setVisibility(GONE);
            mEtEditableName.clearFocus();
            // Rows marked as created after a search leave the keyboard as it is when their editor
            // closes.
            if (!mAfterSearch) {
                try {
                    PSCommonUtils.hideSoftKeyboard((Activity) getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The background goes back to the normal color only for unselected files. A selected
            // file keeps its current background.
            if (!fileHolder.isSelected()) {
                mFileInfoView.setBackgroundColor(mBackgroundColor);
            }
        }
    }

    public void showDivider(boolean show)
    {
        if (mViewDivider != null) {
            if (show) {
                mViewDivider.setVisibility(VISIBLE);
            } else {
                mViewDivider.setVisibility(GONE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Back is caught before the input method consumes it. Clearing focus triggers the focus
        // listener, which ends edit mode in both the file and the row.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mEtEditableName.clearFocus();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void isCreatedAfterSearch(boolean isAfterSearch)
    {
        mAfterSearch = isAfterSearch;
    }

    private void initLayout()
    {
        // Inflating with attachToRoot true makes the layout's views children of this row, so the
        // findViewById lookups below search its own subtree.
        LayoutInflater.from(getContext()).inflate(R.layout.view_file_manager_item, this, true);
        mPreviewContainer = findViewById(R.id.previewImageViewContainer);
        mIvPreview = (ImageView) findViewById(R.id.ivPreview);
        mIvDot = (ImageView) findViewById(R.id.ivDot);
        mIvSelected = findViewById(R.id.ivSelected);
        mIvUnselected = findViewById(R.id.ivUnselected);
        mFlDotContainer = (FrameLayout) findViewById(R.id.fmDotContainer);
        mErrorView = findViewById(R.id.file_error_view);
        mLoadingView = findViewById(R.id.file_loading_view);
        mFileInfoView = findViewById(R.id.fileInfoView);
        mTvName = (TextView) findViewById(R.id.tvName);
        mEtEditableName = (EditText) findViewById(R.id.etName);
        mTvExtension = (TextView) findViewById(R.id.tvExtension);
        mTvSize = (TextView) findViewById(R.id.tvSize);
        mTvDate = (TextView) findViewById(R.id.tvDate);
        mViewDivider = findViewById(R.id.viewDivider);
        mTvTags = (TextView) findViewById(R.id.tvTags);
    }

    private void initListeners()
    {
        // The lock is static, so a preview click on any row blocks preview clicks on every row for
        // 333 ms, until the posted runnable releases it.
        mPreviewContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (!sPreviewClickLocked) {
                    fileHolder.onPreviewClicked();

                    sPreviewClickLocked = true;

                    postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            sPreviewClickLocked = false;
                        }
                    }, PREVIEW_CLICK_LOCK_DELAY);
                }
            }
        });

        mIvDot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                initiateSelectionMode();
            }
        });

        mIvSelected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectItem(false);
            }
        });

        mIvUnselected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // In fast deletion mode the icon is disabled for 500 ms after a removal, so a
                // quick second tap cannot remove the file again.
                if (fileHolder.isFastDeletionMode()) {
                    mIvUnselected.setClickable(false);
                    fileHolder.removeFile();
                    postDelayed(() -> mIvUnselected.setClickable(true), 500);
                } else {
                    selectItem(true);
                }
            }
        });

        mFileInfoView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // The file decides whether edit mode may start. Returning its answer consumes the
                // long press only when the editor actually opens.
                boolean isEditMode = fileHolder.setIsEditMode(true);

                if (isEditMode) {
                    toggleNameEditMode(true);
                }

                return isEditMode;
            }
        });

        mEtEditableName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Saves on a hardware Enter key or on the Done action. Returning false leaves the
                // event unconsumed, so default handling still runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    saveFileName();
                }
                return false;
            }
        });

        mEtEditableName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus for any reason, Back included, ends edit mode both in the file and
                // on screen.
                if (!hasFocus) {
                    fileHolder.setIsEditMode(false);
                    toggleNameEditMode(false);
                }
            }
        });
    }

    /**
     * Sends a rename only for a non-empty name that differs from the current base name. An empty
     * or unchanged text just sets the state back to READY, and no rename is requested.
     */
    private void saveFileName()
    {
        String fileNameEdited = mEtEditableName.getText().toString();
        if (!fileNameEdited.isEmpty() && !fileNameEdited.equals(PSFileUtils.getFileNameWithoutExt(fileHolder.getName(), fileHolder.getFileInfo().Extension))) {
            fileHolder.changeFileName(fileNameEdited);
        } else {
            fileHolder.setState("READY");
        }
    }

    private void selectItem(boolean isSelected)
    {
        // The model is updated first, then the two icons are switched here directly, without
        // waiting for a new bind. The unselected icon is hidden with GONE, not INVISIBLE.
        fileHolder.setIsSelected(isSelected);
        mIvSelected.setVisibility(isSelected ? VISIBLE : INVISIBLE);
        mIvUnselected.setVisibility(isSelected ? GONE : VISIBLE);
    }

    /**
     * A dot tap enters selection mode and selects this file in one step. Unlike selectItem it
     * changes no views itself.
     */
    private void initiateSelectionMode()
    {
        fileHolder.setIsSelectedMode(true);
        fileHolder.setIsSelected(true);
    }

    private void fillData()
    {
        // Without a file or its info nothing is written, so the views keep whatever text they
        // showed before.
        if (fileHolder == null || fileHolder.getFileInfo() == null) {
            return;
        }

        String nameWithoutExt = PSFileUtils.getFileNameWithoutExt(fileHolder.getName(), fileHolder.getFileInfo().Extension);
        String query = fileHolder.getSearchQuery();
        // Marks the first case-insensitive match of the query in the base name. For the name
        // "Blood Test" and the query "test", indexOf gives 6 and the end is 6 + 4 = 10, so
        // characters 6 to 9 get the background color.
        if (query != null && !query.isEmpty()) {

            Spannable spannable = Spannable.Factory.getInstance().newSpannable(nameWithoutExt);
            String lowerCaseName = nameWithoutExt.toLowerCase();
            String lowerCaseQuery = query.toLowerCase();

            int startPos = lowerCaseName.indexOf(lowerCaseQuery);
            int endPos = startPos + query.length();

            // With no match, indexOf returns -1 and the name is shown without a span.
            if (startPos >= 0) {
                spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getContext(), R.color.filesSearchQueryBackgroundColor)),
                        startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mTvName.setText(spannable);
        } else {
            mTvName.setText(nameWithoutExt);
        }

        mTvExtension.setText(fileHolder.getExtension());

        // The stored date string is parsed and shown as day.month.year, such as 05.03.2021.
        Calendar calendar = PSDateUtils.dateStringToCalendar(fileHolder.getDate());
        String strDate = PSDateUtils.calendarToDateStringWithFormat(calendar, "dd.MM.yyyy");
        mTvDate.setText(strDate);

        String fileSize = PSFileUtils.getFormattedFileSize(fileHolder.getFileInfo().TotalSize);
        mTvSize.setText(fileSize);

        // Only the first tag is shown, in lower case. A missing list, an empty list or a null
        // first tag text hides the tag view.
        ArrayList<Pair<Integer, String>> medcards = fileHolder.getTags();
        if (medcards == null || medcards.size() == 0) {
            mTvTags.setVisibility(GONE);
        } else {
            String medcard = medcards.get(0).second;
            if (medcard != null) {
                medcard = medcard.toLowerCase();
                mTvTags.setText(medcard);
                mTvTags.setVisibility(VISIBLE);
            } else {
                mTvTags.setVisibility(View.GONE);
            }
        }
    }

    private void initPreviewImage()
    {
        Drawable drawable;

        // Reuse the cached drawable if present

        if (fileHolder.getPreviewDrawable() != null) {
            drawable = fileHolder.getPreviewDrawable();
        } else {
            // No cached drawable, pick one by file type

            switch (fileHolder.getFileType()) {
                case Unknown: {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_unknown_file);
                    break;
                }
                case Image: {
                    if (fileHolder.getPreviewFile() != null) {
                        drawable = Drawable.createFromPath(fileHolder.getPreviewFile().getPath());
                    } else {
                        drawable = null;
                    }
                    break;
                }
                case Text: {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_pdf_file);
                    break;
                }
                case Audio: {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_file);
                    break;
                }
                case Video: {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_video_file);
                    break;
                }
                default: {
                    drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_unknown_file);
                    break;
                }
            }
        }

        // The chosen drawable is cached on the file so later binds skip the lookup. For an image
        // without a preview file the cached value is null, so the next bind tries the lookup
        // again.
        fileHolder.setPreviewDrawable(drawable);

        // The drawable is turned into a bitmap, rounded, and only then set on the preview view.
        Bitmap roundedImage = PSImageUtils.roundImage(PSImageUtils.drawableToBitmap(drawable));

        mIvPreview.setImageBitmap(roundedImage);
    }

    /**
     * The four colors are resolved on each call. The highlight recolors the name, extension, size
     * and date, while the tag text keeps its color.
     */
    private void toggleHighlight(boolean highlight)
    {
        int fileManagerItemTitleHighlight = ContextCompat.getColor(getContext(), R.color.fileManagerItemTitleHighlight);
        int fileManagerItemInfoHighlight = ContextCompat.getColor(getContext(), R.color.fileManagerItemInfoHighlight);
        int fileManagerItemTitleUnhighlight = ContextCompat.getColor(getContext(), R.color.fileManagerItemTitleUnhighlight);
        int fileManagerItemInfoUnhighlight = ContextCompat.getColor(getContext(), R.color.fileManagerItemInfoUnhighlight);

        mTvName.setTextColor(!highlight ? fileManagerItemTitleUnhighlight : fileManagerItemTitleHighlight);
        mTvExtension.setTextColor(highlight ? fileManagerItemInfoHighlight : fileManagerItemInfoUnhighlight);
        mTvSize.setTextColor(highlight ? fileManagerItemInfoHighlight : fileManagerItemInfoUnhighlight);
        mTvDate.setTextColor(!highlight ? fileManagerItemInfoUnhighlight : fileManagerItemInfoHighlight);
    }
}
