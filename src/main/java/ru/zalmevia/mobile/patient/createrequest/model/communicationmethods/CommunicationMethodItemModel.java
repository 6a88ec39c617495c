/*
 * Mutable row state for the communication-method list: the method shown and whether it is
 * selected, which starts false and is flipped by the adapter on click.
 */
package ru.zalmevia.mobile.patient.createrequest.model.communicationmethods;

public class CommunicationMethodItemModel {
    private CommunicationMethodEnum mMethod;
    private boolean mIsSelected = false;

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public CommunicationMethodEnum getMethod() {
        return mMethod;
    }

    public void setMethod(CommunicationMethodEnum method) {
        this.mMethod = method;
    }
}
