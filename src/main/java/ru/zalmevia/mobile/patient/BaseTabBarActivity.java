/*
 * Base for screens that share a bottom tab bar: a subclass calls initTabBar with its own tab
 * constant once its layout with R.id.tab_bar is in place. initTabBar builds the items, wires
 * navigation, highlights the current tab and loads the requests badge. Tapping an inactive tab
 * starts its screen with FLAG_ACTIVITY_REORDER_TO_FRONT, and counter updates from the parent class
 * refresh the badge from preferences.
 */
package ru.zalmevia.mobile.patient;

import android.content.Intent;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Counters.CounterPatientModel;
import ru.zalmevia.mobile.patient.createrequest.ActivityChooseDoctorSpeciality;
import ru.zalmevia.mobile.patient.createrequest.CreateRequestActivity;
import ru.zalmevia.mobile.patient.profile.ActivityProfileData;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBar;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSTabBarItem;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.bases.PSPreferences;
import ru.zalmevia.mobile.patient.specializations.SpecializationsActivity;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent;

public class BaseTabBarActivity extends BaseChangeProfileActivity {

    /**
     * Values passed to initTabBar to mark the current tab; any other value leaves every tab
     * inactive.
     */
    public static final int REQUESTS = 0;
    public static final int DOCTORS = 1;
    public static final int WRITE = 2;
    public static final int MAIN = 3;
    public static final int DATA = 5;

    protected PSTabBar mTabBar;

    private PSTabBarItem mButtonMain;
    private PSTabBarItem mButtonRequests;
    private PSTabBarItem mButtonDoctors;
    private PSTabBarItem mButtonWrite;
    private PSTabBarItem mButtonData;

    protected void initTabBar(int current) {

        this.mTabBar = findViewById(R.id.tab_bar);

        // Without a tab_bar view in the layout, the method does nothing else and the button fields
        // stay null.
        if (this.mTabBar != null) {

            this.mButtonMain = new PSTabBarItem(this, getString(R.string.tabbar_main), R.drawable.ic_home_tapbar, R.drawable.ic_home_tapbar_active, null);
            this.mButtonRequests = new PSTabBarItem(this, getString(R.string.tabbar_requests), R.drawable.ic_treatment_tapbar, R.drawable.ic_treatment_tapbar_active, null);
            this.mButtonDoctors = new PSTabBarItem(this, getString(R.string.tabbar_doctors), R.drawable.ic_doctors_tapbar, R.drawable.ic_doctors_tapbar_active, null);
            this.mButtonWrite = new PSTabBarItem(this, getString(R.string.tabbar_new_request), R.drawable.ic_write_tapbar, R.drawable.ic_write_tapbar_active, null);
            this.mButtonData = new PSTabBarItem(this, getString(R.string.tabbar_data), R.drawable.ic_data_tapbar, R.drawable.ic_data_tapbar_active, null);

            this.mTabBar.addButton(this.mButtonMain);
            // All five items are built, but the data tab is placed in the bar only when the
            // application enables it. The resulting order is Main, Data, Write, Requests, Doctors.
            if (PSApplication.getInstance().isUseDataTab())
                this.mTabBar.addButton(this.mButtonData);
            this.mTabBar.addButton(this.mButtonWrite);
            this.mTabBar.addButton(this.mButtonRequests);
            this.mTabBar.addButton(this.mButtonDoctors);

            this.setClickListeners();
            this.setActiveButton(current);
            this.reloadCountersFromPreferences();
        }

    }

    protected PSTabBar getTabBar() { return this.mTabBar; }

    @Override
    protected void updateCounters(CounterPatientModel model) {
        // The parent handles the new counters first, then the badge value is re-read from
        // preferences.
        super.updateCounters(model);
        this.reloadCountersFromPreferences();
    }

    private void reloadCountersFromPreferences() {

        // Only the requests item shows a count, and only in tmbTabBar mode; updateMoreButton is
        // then called on the bar after the count is set.
        if (this.mTabBar != null && this.mTabBar.getBarMode() == PSTabBar.BarMode.tmbTabBar) {
            this.mButtonRequests.setCounter(PSPreferences.getRequestsCount(this));
            this.mTabBar.updateMoreButton();
        }
    }

    private void setClickListeners() {

        // Each listener ignores taps on the already active tab. REORDER_TO_FRONT brings an
        // existing instance of the target screen forward instead of stacking a new one.
        this.mButtonRequests.setOnClickListener(v -> {
            if (!mButtonRequests.isActive()) {
                Intent intent = ActivityRequestList.createIntent(this, 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        this.mButtonDoctors.setOnClickListener(v -> {
            if (!mButtonDoctors.isActive()) {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.TAB_DOCTORLIST);
                Intent intent = SpecializationsActivity.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        this.mButtonWrite.setOnClickListener(v -> {

            if (!mButtonWrite.isActive()) {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.TAB_WRITE);
                // When the app is limited to specialists, the request form opens directly and
                // without the reorder flag; otherwise the speciality chooser opens first.
                if (PSApplication.getInstance().isOnlySpecialists()) {
                    startActivity(CreateRequestActivity.createIntent(this, "EXTRA_IS_FROM_WRITE"));
                } else {
                    Intent intent = ActivityChooseDoctorSpeciality.createIntent(this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }
        });

        this.mButtonMain.setOnClickListener(v -> {
            if (!mButtonMain.isActive()) {
                Intent intent = ActivityMain.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // The data item gets a listener even when it was not added to the bar.
        this.mButtonData.setOnClickListener(v -> {
            if (!mButtonData.isActive()) {
                PSApplication.getInstance().getAnalyticsHelperInstance().dispatchEvent(AnalyticsEvent.TAB_DATA);
                Intent intent = ActivityProfileData.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
    }

    private void setActiveButton(int current) {
        switch (current) {
            case MAIN: this.mButtonMain.setActive(true); break;
            case REQUESTS: this.mButtonRequests.setActive(true); break;
            case DOCTORS: this.mButtonDoctors.setActive(true); break;
            case WRITE: this.mButtonWrite.setActive(true); break;
            case DATA: this.mButtonData.setActive(true); break;
        }
    }
}
