/*
 * Shows one user agreement, chosen by type and locale, as a title above a WebView. showActivity
 * passes the two values as intent extras, and onCreate reads them back. When both are present,
 * loadAgreement shows a hand-controlled preloader and requests the agreement through CifromedAPI.
 * On success the result is stored in mAgreement, and fillData fills the colour, font and size
 * placeholders in its HTML body, inserts a font-face rule and loads the page. On failure an error
 * dialog is shown. In both cases the preloader is dismissed and taken out of hand control.
 */
package ru.zalmevia.mobile.patient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.zalmevia.mobile.patient.api.RHSEvents.OnRequestEntityComplete;
import ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile.UserAgreement;
import ru.zalmevia.mobile.patient.api.RHSResponseObject;
import ru.zalmevia.mobile.patient.network.CifromedAPI;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSCommonUtils;
import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSDialogUtils;

public class ActivityAgreement extends AppCompatActivity {

    /**
     * Both values are needed: if either is missing, the screen still opens but no request is made.
     */
    public static void showActivity(final Context context,
            final String type, final String locale) {
        Intent intent = new Intent(context, ActivityAgreement.class);
        intent.putExtra(AGREEMENT_TYPE, type);
        intent.putExtra(CURRENT_LOCALE, locale);
        context.startActivity(intent);
    }

    private Button mConfirmButton;
    private WebView mWebView;
    private TextView mTitle;
    private UserAgreement mAgreement;
    private String mAgreementType;
    private String mLocale;

    /**
     * These extra keys are shared by showActivity and onCreate.
     */
    private static final String AGREEMENT_TYPE = "AGREEMENT_TYPE";
    private static final String CURRENT_LOCALE = "CURRENT_LOCALE";
    /**
     * These markers in the agreement body are replaced by fillData with the theme colour, the
     * bundled font's name and the text size.
     */
    private final static String FONT_SIZE_PLACEHOLDER = "#replace_to_set_font-size";
    private final static String FONT_FAMILY_PLACEHOLDER = "#replace_to_set_font-family";
    private final static String COLOR_PLACEHOLDER = "#replace_to_set_color";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = (WebView) findViewById(R.id.user_agreement_webView);
        mTitle = (TextView) findViewById(R.id.user_agreement_title_textView);

        // Without extras, both fields stay null and loadAgreement does nothing.
        if (getIntent().getExtras() != null) {
            mAgreementType = getIntent().getExtras().getString(AGREEMENT_TYPE);
            mLocale = getIntent().getExtras().getString(CURRENT_LOCALE);
        }

        // Toolbar elevation only exists from Lollipop on, so a separate shadow view is shown on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View v = findViewById(R.id.toolbarShadow);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        loadAgreement();
    }

    private void loadAgreement() {
        if (mAgreementType != null && mLocale != null) {
            // Hand control is switched on before showing the preloader and switched off in both
            // callbacks after die(), so every outcome returns the shared preloader to its default
            // mode.
            CifromedAPI.setPreloader();
            CifromedAPI.getPreloader().setIsHandControl(true);
            CifromedAPI.getPreloader().showDialog(this);


            CifromedAPI.getInstance(this).UserProfile().GetUserAgreement(mAgreementType, mLocale, new OnRequestEntityComplete<UserAgreement>() {
                @Override
                public void OnSuccess(RHSResponseObject response, UserAgreement result) {
                    super.OnSuccess(response, result);
                    mAgreement = result;
                    // The page is filled before the preloader is dismissed.
                    fillData();
                    CifromedAPI.getPreloader().die();
                    CifromedAPI.getPreloader().setIsHandControl(false);
                }

                @Override
                public void OnFail(RHSResponseObject response, final String exception) {
                    super.OnFail(response, exception);
                    PSDialogUtils.doShowErrorFromResult(ActivityAgreement.this, exception);
                    CifromedAPI.getPreloader().die();
                    CifromedAPI.getPreloader().setIsHandControl(false);
                }
            });

        }
    }

    private void fillData() {
        // This runs only from the success callback, and a null result leaves the title and page
        // empty.
        if (mAgreement != null) {
            String strColor;
            String strSize;

            mTitle.setText(mAgreement.Title);

            int textColor = getResources().getColor(R.color.colorUserAgreement);
            // Masks off the alpha byte and formats the RGB value as hex without leading zeros, so
            // 0xFF0A1B2C becomes "a1b2c".
            strColor = Integer.toHexString(textColor & 0xFFFFFF);
            // The sp dimension is converted to pixels and inserted into the body as a bare number.
            int textSize = PSCommonUtils.convertSpToPixels(R.dimen.user_agreement_text_size, this);

            // String.replace swaps every occurrence of a marker, and a body without a marker is
            // left unchanged at that step.
            mAgreement.Body = mAgreement.Body.replace(COLOR_PLACEHOLDER, strColor);
            mAgreement.Body = mAgreement.Body.replace(FONT_FAMILY_PLACEHOLDER, "myFont");
            mAgreement.Body = mAgreement.Body.replace(FONT_SIZE_PLACEHOLDER, String.valueOf(textSize));

            StringBuilder sb = new StringBuilder(mAgreement.Body);

            // Inject the bundled font declaration at a fixed offset of the body
            if (sb.length() >= 7) {
                sb.insert(7, "@font-face {font-family:myFont;src: url('file:///android_asset/fonts/muller_regular.otf')}");
            }

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.startsWith("http://")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else
                        return false;
                }
            });

            // mAgreement.Body keeps the placeholder replacements but not the font rule, which
            // exists only in the text loaded here.
            mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
        }
    }

}
