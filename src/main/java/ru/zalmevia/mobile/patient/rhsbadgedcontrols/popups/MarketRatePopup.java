/*
 * Shows the popup_market_rate layout inside the shared popup frame and always hands true to the
 * positive-click listener.
 */
package ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups;

import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.popups.base.BasePopup;

public class MarketRatePopup extends BasePopup<Boolean> {

    @Override
    protected int getViewId() {
        return R.layout.popup_market_rate;
    }

    @Override
    protected Boolean collectData() {
        return true;
    }
}
