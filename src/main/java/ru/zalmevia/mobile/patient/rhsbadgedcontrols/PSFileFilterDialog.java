/*
 * A dialog for choosing how files are ordered. A radio group picks the key (date, size or
 * extension), and two buttons pick ascending or descending. Building the dialog in the constructor
 * also shows it once and pre-checks the radio that matches the initial filter. A sort button
 * records the direction and asks the PSFileManager given to show to re-sort, unless the choice
 * equals the initial one. It then reports the choice to the listener and closes the dialog. close
 * also drops the listener, so a later show needs a new one.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.files.PSFileManager;

public class PSFileFilterDialog {

    /**
     * Source-retained, so these constants only guide lint; the fields and the constructor accept
     * any int or String.
     */
    @IntDef({FilterType.DATETIME, FilterType.SIZE, FilterType.EXTENSION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FilterType {
        int DATETIME = 1;
        int SIZE = 2;
        int EXTENSION = 3;
    }

    @StringDef({SortType.ASCENDING, SortType.DESCENDING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortType {
        String ASCENDING = "ASCENDING";
        String DESCENDING = "DESCENDING";
    }

    public interface EventListener {
        void onFilterSelected(int filter, String sort);
    }

    private Dialog mDialog;
    private Context mContext;
    private RadioGroup mRadioGroup;
    private RadioButton mDateRadioButton;
    private RadioButton mSizeRadioButton;
    private RadioButton mTypeRadioButton;

    private Button mAscendingButton;
    private Button mDescendingButton;

    @FilterType
    private int mFilterType;
    /**
     * Baseline captured at construction. sortFiles skips re-sorting when the chosen pair equals
     * the baseline and mInitialSortType.
     */
    private int mInitialFilterType;

    @SortType
    private String mSortType;
    private String mInitialSortType;

    private PSFileManager mFileManager;
    private EventListener mListener;

    public PSFileFilterDialog(Context context) {
        // 0 and the empty string match no constant, so no radio starts checked. No choice can
        // equal this baseline either, because the buttons only ever set ASCENDING or DESCENDING.
        this(context, 0, "");
    }

    public PSFileFilterDialog(Context context, int initialFilterType, String initialSortType) {
        mContext = context;
        mFilterType = mInitialFilterType = initialFilterType;
        mSortType = mInitialSortType = initialSortType;
        init();
    }

    public void show() {
        mDialog.show();
    }

    public void show(PSFileManager fileManager, EventListener listener) {
        // Replaces any earlier manager and listener. The no-argument show keeps the current ones,
        // which after close means no listener.
        mFileManager = fileManager;
        mListener = listener;
        mDialog.show();
    }

    public void close() {
        if (mDialog != null) {
            mListener = null;
            mDialog.dismiss();
        }
    }

    private void init() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(true);
        mDialog.setContentView(R.layout.dialog_filter_file);

        // Copies the current window attributes and makes the dialog full width with wrapped
        // height. The dialog is shown here, before the attributes are applied, so constructing
        // this object displays it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        if (window != null) {
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mDialog.show();
            mDialog.getWindow().setAttributes(params);
        }

        mRadioGroup = (RadioGroup) mDialog.findViewById(R.id.filter_dialog_radio_group);
        mDateRadioButton = (RadioButton) mDialog.findViewById(R.id.filter_dialog_dateTime_radio);
        mSizeRadioButton = (RadioButton) mDialog.findViewById(R.id.filter_dialog_size_radio);
        mTypeRadioButton = (RadioButton) mDialog.findViewById(R.id.filter_dialog_type_radio);
        mAscendingButton = (Button) mDialog.findViewById(R.id.filter_dialog_ascending_button);
        mDescendingButton = (Button) mDialog.findViewById(R.id.filter_dialog_descending_button);

        setListeners();
        setActiveFilter();
    }

    private void setListeners() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each checked radio maps to its FilterType; any other id leaves mFilterType
                // unchanged.
                if (checkedId == R.id.filter_dialog_dateTime_radio) {
                    mFilterType = FilterType.DATETIME;
                }
                if(checkedId == R.id.filter_dialog_size_radio) {
                    mFilterType = FilterType.SIZE;
                }
                if (checkedId == R.id.filter_dialog_type_radio) {
                    mFilterType = FilterType.EXTENSION;
                }
            }
        });

        mAscendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSortType = SortType.ASCENDING;
                sortFiles(mFilterType, mSortType);
            }
        });

        mDescendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSortType = SortType.DESCENDING;
                sortFiles(mFilterType, mSortType);
            }
        });
    }

    private void setActiveFilter() {
        // A filter value that matches no case checks nothing, and mFilterType keeps that value
        // until the user picks a radio.
        switch (mFilterType) {
            case FilterType.DATETIME:
                mDateRadioButton.setChecked(true);
                break;
            case FilterType.SIZE:
                mSizeRadioButton.setChecked(true);
                break;
            case FilterType.EXTENSION:
                mTypeRadioButton.setChecked(true);
                break;
        }
    }

    private void sortFiles(int filterType, String sortType) {
        // Example: with baseline (SIZE, ASCENDING), choosing Size then Ascending skips the
        // manager, while Date then Ascending calls it with (DATETIME, ASCENDING). The listener is
        // told in both cases, and then close clears it.
        if (mFileManager != null && !(sortType.equals(mInitialSortType) && filterType == mInitialFilterType)) {
            mFileManager.sortFiles(filterType, sortType);
        }

        if (mListener != null) {
            mListener.onFilterSelected(filterType, sortType);
        }

        close();
    }
}
