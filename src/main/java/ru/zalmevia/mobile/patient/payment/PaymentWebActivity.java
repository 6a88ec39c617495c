/*
 * Shows a payment page in a WebView and waits for it to navigate to a custom redirect scheme. The
 * launching intent carries the page URL, a consultation event name, a date and a from-request
 * flag, and onCreate reads them. When the page requests the redirect URL, the event is published
 * to the shared event manager and the request list screen is opened with the date and flag. A
 * chrome client mirrors page load progress in a progress bar.
 */
package ru.zalmevia.mobile.patient.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.zalmevia.mobile.patient.ActivityRequestList;
import ru.zalmevia.mobile.patient.R;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEvent;
import ru.zalmevia.mobile.patient.ui.common.ConsultationEventManager;

public class PaymentWebActivity extends AppCompatActivity {

    private static final String TAG = "PaymentWebActivity";

    /**
     * Prefix matched against every navigation; any URL starting with it ends the payment flow
     * instead of being loaded.
     */
    private static final String REDIRECTED_URL = "doctis://payment_redirect";

    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_DATE = "EXTRA_DATE";
    private static final String EXTRA_FROM_REQUEST = "EXTRA_FROM_REQUEST";
    private static final String EXTRA_CONSULTATION_CREATE_EVENT = "EXTRA_CONSULTATION_CREATE_EVENT";

    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The event is stored by enum name, so consultationEvent must be non-null here; onCreate turns
     * the name back into a constant with valueOf.
     */
    public static Intent createIntent(Context context, String url,
                                      ConsultationEvent consultationEvent,
                                      long date, boolean fromRequest) {
        return new Intent(context, PaymentWebActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_CONSULTATION_CREATE_EVENT, consultationEvent.name())
                .putExtra(EXTRA_DATE, date)
                .putExtra(EXTRA_FROM_REQUEST, fromRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_web);

        bindViews();

        final String url = getIntent().getStringExtra(EXTRA_URL);
        long date = getIntent().getLongExtra(EXTRA_DATE, -1);
        boolean fromRequest = getIntent().getBooleanExtra(EXTRA_FROM_REQUEST, false);
        // valueOf throws if the extra is missing or is not a constant name, so the activity must
        // be started through createIntent.
        ConsultationEvent consultationEvent = ConsultationEvent.valueOf(
                getIntent().getStringExtra(EXTRA_CONSULTATION_CREATE_EVENT));

        // Toolbar navigation closes the screen without publishing the event.
        toolbar.setNavigationOnClickListener(v -> finish());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith(REDIRECTED_URL)) {
                    ConsultationEventManager.INSTANCE.setEvent(consultationEvent);
                    Intent intent = ActivityRequestList
                            .createIntentAfterConsultationCreate(PaymentWebActivity.this,
                                    date,
                                    fromRequest);
                    startActivity(intent);
                    // Returning true keeps the WebView from loading the redirect scheme itself;
                    // this activity stays on the back stack because finish is not called.
                    return true;

                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress < 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.loadUrl(url);
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
    }
}
