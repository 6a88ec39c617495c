/*
 * Shows the agreement layout as a popup that can't be closed by the back key or an outside tap. It
 * passes true with the positive click and forwards taps on the licence text to a listener that
 * must implement UserAgreementEvent.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups.base.BasePopup;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups.base.BasePopupEvent;

public class UserAgreementPopup extends BasePopup<Boolean> {

    @Override
    protected int getViewId() {
        return R.layout.popup_agreement;
    }

    @Override
    protected Boolean collectData() {
        return true;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);

        View mTvLcenceLink = view.findViewById(R.id.tv_licence);
        mTvLcenceLink.setOnClickListener((event) -> {
            // The stored listener is cast to UserAgreementEvent, so it must have been passed as
            // one, as the show overload below requires.
            if (getEventListener() != null) {
                ((UserAgreementEvent)getEventListener()).onAgreementClick(this);
            }
        });
    }

    public void show(FragmentManager manager, UserAgreementEvent eventListener) {
        super.show(manager, eventListener);
    }

    /**
     * Returning false makes BasePopup skip the backdrop tap handler, turn off cancel and
     * outside-touch dismissal, and swallow the back key.
     */
    @Override
    public boolean isCancelable() {
        return false;
    }

    public interface UserAgreementEvent extends BasePopupEvent<Boolean> {
        void onAgreementClick(UserAgreementPopup popup);
    }
}
