/*
 * Shows the public Google terms of service page in a WebView, in the language stored in Prefs, or
 * in English when none is stored.
 */
package com.tordefen.mobile.settingsmodule;

import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(resName = "activity_google_terms")
public class GoogleTermsActivity extends CobraBaseActivity {

    @ViewById(resName = "webview")
    WebView google_webview;

    @ViewById
    public AppToolbar settings_logintoolbar;

    /**
     * Any selected menu item closes this screen before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @AfterViews public void initViews() {
        settings_logintoolbar.configure(this, false);
        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));

        String language_id = Prefs.getAppPrefs().getAppLanguage();

        // A null or empty stored language falls back to "en", so the address is never built with
        // an empty language segment.
        if(language_id == null || language_id.isEmpty()){
            language_id = "en";
        }

        String url = "https://www.google.com/intl/"+language_id+"/policies/terms";

        // Setting a plain WebViewClient keeps links followed from the page loading inside this
        // WebView instead of being handed to another app.
        WebViewClient webViewClient = new WebViewClient();
        google_webview.setWebViewClient(webViewClient);
        google_webview.loadUrl(url);
    }
}
