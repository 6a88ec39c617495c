/*
 * Builds an API client whose configuration carries the context and the spinner dialog class used
 * as loader. Before building, it pushes the stored token, a fixed locale and the app type into
 * static configuration. It also registers a static listener that persists each changed token back
 * to preferences.
 */
package ru.zalmevia.mobile.patient.network;

import android.content.Context;

import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration;
import ru.zalmevia.mobile.patient.api.RHSJavaApi;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token;
import ru.zalmevia.mobile.patient.bases.PSPreferences;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.PSSpinnerDialog;

public class CifromedAPI extends RHSJavaApi {

	public CifromedAPI(RHSConfiguration configuration) {
		super(configuration);
	}

	public static CifromedAPI getInstance(final Context context) {
		final RHSConfiguration configuration = new RHSConfiguration();

		configuration.setContext(context);
		configuration.setLoaderClass(PSSpinnerDialog.class);

		Token token = PSPreferences.getToken(context);

		configureLocale();

		RHSConfiguration.setToken(token);

		RHSConfiguration.setAppType("patientApp");

		final CifromedAPI psAPi = new CifromedAPI(configuration);

		// The listener captures the context passed here and writes each new token to preferences,
		// so later getInstance calls read it back.
		RHSJavaApi.setOnChangeTokenListener(new RHSJavaApi.OnTokenChangeEvent() {
			@Override
			public void OnChange(Token token) {
				PSPreferences.setToken(context, token);
            }
		});

		return psAPi;
	}

	/**
	 * Always sets and returns the same language tag.
	 */
	public static String configureLocale(){
		RHSConfiguration.setSelectedLanguage("ru-RU");

		return "ru-RU";
	}

}
