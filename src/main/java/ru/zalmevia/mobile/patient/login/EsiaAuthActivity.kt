/*
 * Runs a login through a web page in a WebView and swaps the credentials it returns for an app
 * access token. On Lollipop and later, onCreate clears all cookies and only then enables
 * JavaScript, attaches the clients and loads the companion url. When the page redirects to a url
 * starting with ESIA_DATA_PARAMS_IN_URL, the WebViewClient cuts esiaToken and esiaUserId out of it
 * and starts a repository request on the io scheduler. On success, the token is stored and
 * ActivitySign is shown. The request's Disposable is kept in a field so that a new redirect or
 * onDestroy can dispose of it.
 */
package ru.zalmevia.mobile.patient.login

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_esia_auth.*
import ru.zalmevia.mobile.patient.ActivitySign
import ru.zalmevia.mobile.patient.PSApplication
import ru.zalmevia.mobile.patient.R
import ru.zalmevia.mobile.patient.api.RHSConfigurations.RHSConfiguration
import ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth.Token
import ru.zalmevia.mobile.patient.bases.PSPreferences
import ru.zalmevia.mobile.patient.data.repository.DataRepository
import ru.zalmevia.mobile.patient.ui.common.AnalyticsEvent
import ru.zalmevia.mobile.patient.utils.ErrorHelper
import ru.zalmevia.mobile.patient.utils.RxHelper
import timber.log.Timber

class EsiaAuthActivity : AppCompatActivity() {

    /**
     * Filled by the inject call in onCreate, which comes before any WebView callback can use it.
     */
    @Inject
    lateinit var repository: DataRepository

    /**
     * Both fields are set from the redirect url just before they are passed to getTokenByEsiaAuth.
     */
    private var esiaToken: String? = null
    private var esiaUserId: String? = null

    /**
     * Holds the one pending token request, so only one runs at a time.
     */
    private var esiaAuthDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_esia_auth)

        PSApplication.getApplicationComponent().inject(this)

        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()

        // Below Lollipop, the web view is neither set up nor loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The web view is set up only after the old session cookies are cleared
            cookieManager.removeAllCookies { value ->
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        Timber.d("shouldOverrideUrlLoading")
                        if (url.startsWith(ESIA_DATA_PARAMS_IN_URL)) {
                            Timber.d("url.startsWith(ESIA_DATA_PARAMS_IN_URL)")
                            esiaToken = url.substringAfter("esiaToken=").substringBefore("&esiaUserId=")
                            esiaUserId = url.substringAfter("&esiaUserId=")
                            Timber.d("esiaToken received")
                            Timber.d("esiaUserId = $esiaUserId")
                            if (esiaToken != null && esiaUserId != null) {
                                // Disposes of any earlier request so a repeated redirect does not
                                // complete twice.
                                RxHelper.dispose(esiaAuthDisposable)
                                Timber.d("before request")
                                esiaAuthDisposable = repository.getTokenByEsiaAuth(esiaToken!!, esiaUserId!!)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ tokenByEsiaAuth: String? ->
                                            val params = HashMap<String, String>()
                                            params["method"] = "gosuslugi"
                                            // Sends the login-success event, tagged with method
                                            // "gosuslugi", before the token is saved.
                                            PSApplication.getInstance().analyticsHelperInstance.dispatchEventWithParams(AnalyticsEvent.LOGIN_SUCCESS, params)
                                            Timber.d("tokenByEsiaAuthModel received")
                                            val token = Token()
                                            token.access_token = tokenByEsiaAuth
                                            token.isSavedProfile = true
                                            // The same Token object is handed to RHSConfiguration
                                            // and then saved through PSPreferences with this
                                            // activity as context.
                                            RHSConfiguration.setToken(token)
                                            PSPreferences.setToken(this@EsiaAuthActivity, token)
                                            ActivitySign.showActivity(this@EsiaAuthActivity, 39)

                                        }) { error: Throwable ->
                                            ErrorHelper.handleError(this@EsiaAuthActivity, error, TAG)
                                        }
                            }
                        }
                        // The default WebViewClient returns false, so the WebView still loads the
                        // redirect url itself.
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        // The bar shows the current percentage while loading and is hidden once
                        // progress reaches 100.
                        if (newProgress < 100) {
                            progressBar.progress = newProgress
                            progressBar.visibility = View.VISIBLE
                        } else {
                            progressBar.visibility = View.GONE
                        }
                    }
                }
                webView.loadUrl(url)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending request so its callbacks cannot reach the destroyed activity.
        RxHelper.dispose(esiaAuthDisposable)
    }

    companion object {
        val TAG: String = EsiaAuthActivity::class.java.simpleName

        var url = "https://www.clinic.example/gosuslugi/"
        /**
         * Computed once, when the companion is initialized, so a later change to url does not
         * change this prefix.
         */
        var ESIA_DATA_PARAMS_IN_URL = url + "auth/?esiaToken="

        fun createIntent(context: Context): Intent {
            return Intent(context, EsiaAuthActivity::class.java)
        }
    }
}
