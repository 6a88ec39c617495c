/*
 * Holds per-row selection state next to a model that does not change. wrapModelList builds one
 * wrapper per model, in list order, and all of them share the given mode flag and listener. This
 * class only stores the listener and does not call it, so rows report changes through
 * getSelectionListener.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases;

import java.util.ArrayList;

/**
 * Wraps a model for a list whose rows can be selected. Each wrapper carries the row's selection
 * state and the listener the row reports selection changes to.
 */
public class SelectableModelWrapper<T> {
    private final T mModel;
    /**
     * Starts false, so every new wrapper is unselected until setIsSelected is called.
     */
    private boolean mIsSelected;
    private boolean mIsSelectableMode;
    private final SelectionListener<T> mSelectionListener;

    public SelectableModelWrapper(T model, boolean isSelectableMode, SelectionListener<T> selectionListener) {
        mModel = model;
        mIsSelectableMode = isSelectableMode;
        mSelectionListener = selectionListener;
    }

    /**
     * An empty list gives an empty list, null models are wrapped like any other, and a null list
     * throws NullPointerException in the loop.
     */
    public static <T> ArrayList<SelectableModelWrapper<T>> wrapModelList(ArrayList<T> models, boolean isSelectableMode, SelectionListener<T> selectionListener) {
        ArrayList<SelectableModelWrapper<T>> wrappers = new ArrayList<>();
        for (T model : models) {
            wrappers.add(new SelectableModelWrapper<>(model, isSelectableMode, selectionListener));
        }
        return wrappers;
    }

    public T getModel() {
        return mModel;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public boolean isSelectableMode() {
        return mIsSelectableMode;
    }

    public void setIsSelectableMode(boolean isSelectableMode) {
        mIsSelectableMode = isSelectableMode;
    }

    public SelectionListener<T> getSelectionListener() {
        return mSelectionListener;
    }

    public interface SelectionListener<T> {
        void OnSelectionChanged(SelectableModelWrapper<T> wrapper, boolean isSelected);
    }
}
