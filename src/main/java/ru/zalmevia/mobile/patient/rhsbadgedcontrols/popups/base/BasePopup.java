/*
 * Provides a reusable dialog frame. onCreateDialog inflates a shared base layout, nests the
 * subclass layout from getViewId into its container, wires the ok and cancel buttons, and builds
 * an AlertDialog whose cancel behaviour follows isCancelable. Callers open it with show, which
 * stores the listener that the button handlers notify before dismissing. Subclasses supply
 * collectData, whose value goes with the positive click, and may override onViewCreated to wire
 * extra views.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zalmevia.mobile.patient.R;

public abstract class BasePopup<T> extends DialogFragment {

    private View mBaseLayout;
    private View mView;
    private ViewGroup mContainer;
    public AlertDialog mDialog;
    public View mOkButton;
    public View mCancelButton;
    /**
     * Set by show and cleared in onDestroy, so the null checks skip callbacks that arrive after
     * destruction.
     */
    private BasePopupEvent mEventListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEventListener = null;
    }

    protected int getViewId(){
        return R.layout.view_base_popup;
    }

    protected int getPositiveButtonId(){
        return R.id.btn_ok;
    }

    protected int getNegativeButtonId(){
        return R.id.btn_cancel;
    }

    /**
     * collectData is called only when a listener is set, but the popup is dismissed either way.
     */
    protected void onPositiveButtonClick(View view){
        if (mEventListener != null){
            mEventListener.onPositiveClick(this, collectData());
        }
        hide();
    }

    protected void onNegativeButtonClick(View view){
        if (mEventListener != null){
            mEventListener.onNegativeClick(this);
        }
        hide();
    }

    protected void onViewCreated(View view){ }

    protected abstract T collectData();

    @Override
    public void onStart () {

        super.onStart();
        // mContainer is assigned in onCreateDialog, which runs before onStart, so it is non-null
        // whenever mDialog is; the window's default background is replaced with a transparent one.
        if (mDialog != null
                && mDialog.getWindow() != null
                && mDialog.getWindow().getAttributes() != null){
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mContainer.setLayoutParams(params);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        mBaseLayout = inflater.inflate(R.layout.view_base_popup, null);

        // For cancelable popups, a click on the base layout acts like the negative button: it
        // notifies the listener and dismisses.
        if (isCancelable()){
            mBaseLayout.setOnClickListener(this::onNegativeButtonClick);
        }

        mView = inflater.inflate(getViewId(), null);

        mContainer = mBaseLayout.findViewById(R.id.fl_container);
        mContainer.addView(mView);

        // Buttons are looked up from the base layout after the subclass view is nested in it, so
        // overridden ids can point into the subclass layout; an id that isn't found leaves the
        // field null and unwired.
        mOkButton = mBaseLayout.findViewById(getPositiveButtonId());
        if (mOkButton != null) {
            mOkButton.setOnClickListener(this::onPositiveButtonClick);
        }

        mCancelButton = mBaseLayout.findViewById(getNegativeButtonId());
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(this::onNegativeButtonClick);
        }

        mDialog = new AlertDialog.Builder(mBaseLayout.getContext())
                .setView(mBaseLayout)
                .setCancelable(isCancelable()).create();

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setCancelable(isCancelable());
        mDialog.setCanceledOnTouchOutside(isCancelable());

        // Consuming the back key for non-cancelable popups backs up setCancelable(false); all
        // other keys fall through.
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {

            if (!isCancelable() && keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
            return false;
        });

        // Runs after the buttons are wired and before the dialog is returned, so subclasses can
        // find and wire views in their own layout here.
        onViewCreated(mView);

        return mDialog;
    }

    public BasePopupEvent getEventListener(){
        return mEventListener;
    }

    public void show(@NonNull FragmentManager manager, @NonNull BasePopupEvent<T> eventListener) {

        // The listener is stored before super.show because the dialog and its click handlers are
        // only built later, when the fragment is added.
        mEventListener = eventListener;
        super.show(manager, null);
    }

    public void hide(){
        dismiss();
    }
}
