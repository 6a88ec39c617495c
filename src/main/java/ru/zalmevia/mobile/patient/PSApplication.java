/*
 * Application subclass that, at process start, stores itself as a static instance and optionally
 * activates AppMetrica analytics and push. It then registers the bundled fonts and builds the
 * Dagger application component. The static getters return state set in onCreate, so they are
 * meaningful only after it has run. getApi records the calling activity and passes it to
 * CifromedAPI to obtain the API client. Each concrete subclass supplies the analytics key, client
 * identity and feature switches through the abstract methods.
 */
package ru.zalmevia.mobile.patient;

import android.app.Activity;
import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.di.ApplicationComponent;
import ru.zalmevia.mobile.patient.di.DaggerApplicationComponent;
import ru.zalmevia.mobile.patient.di.module.AndroidModule;
import ru.zalmevia.mobile.patient.di.module.NetworkModule;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.interfaces.RHSApiProvider;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFontUtils;
import ru.zalmevia.mobile.patient.ui.common.AnalyticsHelper;

public abstract class PSApplication extends Application implements RHSApiProvider {
	private static final String TAG = "PSApplication";

	private static PSApplication psApplication;
	/**
	 * Last activity handed to getApi or setCurrentActivity; it is null until one of them runs.
	 */
	private Activity mCurrentActivity = null;
	/**
	 * Static, so it is shared across the process; onCreate creates it only while it is still null.
	 */
	private static ApplicationComponent applicationComponent;
	// Класс для отправки метрик
	private final AnalyticsHelper analyticsHelper = new AnalyticsHelper();


	@Override public void onCreate() {
		super.onCreate();

		// Set before the later steps so that code they reach can already call getInstance.
		psApplication = this;

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Analytics and push start only in builds where this flag is on, and the key comes from
		// the subclass.
		if (BuildConfig.ANALYTICS_ENABLED) {
			// Creating an extended library configuration.
			YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(getAppMetricaKey())
					.handleFirstActivationAsUpdate(false) // True - не шлём события о первом запуске, false - шлём.
					.build();
			// Initializing the AppMetrica SDK.

			YandexMetrica.activate(this, config);
			// Automatic tracking of user activity.
			YandexMetrica.enableActivityAutoTracking(this);

			//Инциализация яндекс пушей
			YandexMetricaPush.init(getApplicationContext());

		}

		// Each call passes a typeface name and an asset font path to PSFontUtils; SERIF and
		// DEFAULT both use the regular font.
		PSFontUtils.setDefaultFont(this, "SERIF", "fonts/muller-regular.otf");
		PSFontUtils.setDefaultFont(this, "SANS_SERIF", "fonts/muller-medium.otf");
		PSFontUtils.setDefaultFont(this, "DEFAULT", "fonts/muller-regular.otf");
		PSFontUtils.setDefaultFont(this, "MONOSPACE", "fonts/muller-light.otf");
		PSFontUtils.setDefaultFont(this, "DEFAULT_BOLD", "fonts/muller-bold.otf");
		PSFontUtils.setDefaultFont(this, "ROUBLE", "fonts/rouble2.ttf");

		// The null check keeps a single component per process instead of building a new one.
		if (applicationComponent == null) {
			applicationComponent = createApplicationComponent();
		}
	}

	public static PSApplication getInstance() {
		return psApplication;
	}

	public static ApplicationComponent getApplicationComponent() {
		return applicationComponent;
	}

	/**
	 * Reads through the static instance, so calling it before onCreate throws a
	 * NullPointerException.
	 */
	public static AnalyticsHelper getAnalyticsHelper() {
		return psApplication.analyticsHelper;
	}

	private ApplicationComponent createApplicationComponent() {
		return DaggerApplicationComponent.builder()
				.androidModule(new AndroidModule(this))
				.networkModule(new NetworkModule())
				.build();
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public AnalyticsHelper getAnalyticsHelperInstance() {
		return this.analyticsHelper;
	}

	@Override
	public RHSJavaApi getApi(Activity activity) {
		setCurrentActivity(activity);
		return CifromedAPI.getInstance(getCurrentActivity());
	}

	/**
	 * Read by onCreate for AppMetrica, and only when analytics are enabled.
	 */
	public abstract String getAppMetricaKey();

	/**
	 * The remaining abstract members are per-build identifiers and feature switches that each
	 * subclass supplies.
	 */
	public abstract String getClientPlatform();

	public abstract Integer getClientType();

	public abstract String getAppVersion();

	public abstract Boolean isShowMedicalTestsInfo();

	public abstract Boolean isOnlySpecialists();

	public abstract Boolean isUseEsiaLogin();

	public abstract Boolean isUseRateConsultation();

	public abstract Boolean forDoctis();

	public abstract Boolean isMultiUsers();

	public abstract Boolean isGrownupsAndChildrenFilter();

	public abstract Boolean isShowCoronaVirus();

	public abstract Boolean isFoodFessional();

	public abstract boolean isShowDisclaimerFirstConsultation();
	public abstract Boolean isUseDataTab();

	public abstract Boolean isShowPromotionBanners();

	public abstract void launchFoodDiaryActivity();

}
