/*
 * Shows the terms of use in a WebView and decides which version to display. If Prefs already holds
 * a version, showTerms uses it directly. Otherwise getLastVersionFromServer fetches the terms list
 * on a background thread, picks the newest version whose agreement is required, stores it in Prefs
 * and hands it to the UI thread. Both paths build the page address by filling the version and
 * language into a server-supplied template. If no version is found or the network call fails, a
 * bundled string resource is rendered as HTML instead.
 */
package com.tordefen.mobile.settingsmodule;

import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(resName = "activity_cobra_terms")
public class CobraTermsActivity extends CobraBaseActivity {

    private static final String TAG = CobraTermsActivity.class.getSimpleName();

    @ViewById(resName = "main_layout") LinearLayout mainLayout;

    @ViewById public AppToolbar settings_logintoolbar;

    @ViewById WebView webTerms;

    @ViewById ImageView terms_applogo;


    @SuppressWarnings("static-access")
    @AfterViews public void initViews() {

        settings_logintoolbar.configure(this, false);
        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));
        terms_applogo.setImageBitmap(appConfig().getAppLogo());

        showTerms();

    }

    /**
     * Looks up the driver id of the currently selected contract for the server terms request. Any
     * failure, including a contract that is not a ContractFleet, is logged and yields an empty
     * string, as does a null contract.
     */
    private String retrieveDriveId(){
        String returnValue = "";
        try{
            ContractFleet contract = (ContractFleet)appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if(contract != null) {
                returnValue = contract.driverId;
            }
        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return returnValue;
    }

    /**
     * Only a non-empty stored version takes the direct path; otherwise the server lookup runs on a
     * background thread.
     */
    private void showTerms(){
        if(isThereATermsVersion()){
            String version = getTemsVersion();
            String language = getLanguage();
            String url = composeUrl(version, language);
            Log.d("SETTINGS TOU","URL: " + url);
            showTermsPage(url);
        }else{
            getLastVersionFromServer();
        }
    }

    /**
     * Only entries whose agreeToTermsRequired is "yes", in any case, count; among them the latest
     * dateCreated wins, and because of >= a later entry in the list wins a tie. For example, with
     * qualifying v1, a later qualifying v3, and a non-qualifying v2 dated latest of all, v3 is
     * chosen. An entry missing any of the five keys read throws JSONException and is skipped while
     * the loop continues.
     */
    @Background
    public void getLastVersionFromServer(){
        try{
            String lastTermsVersion = "";
            Date lastTermsDate = null;
            String driveId = retrieveDriveId();
            JSONArray termsList = this.appLib.getServerLib().getFLEETLastTerms(driveId);
            if(termsList != null){
                for (int i = 0; i < termsList.length(); i++) {
                    try {
                        JSONObject termObj = termsList.getJSONObject(i);

                        String jid = termObj.getString("id");
                        String jversion = termObj.getString("version");
                        String jdate = termObj.getString("dateCreated");
                        String jactive = termObj.getString("active");
                        String jagreeToTermsRequired = termObj.getString("agreeToTermsRequired");
                        // A date that fails to parse stays null; such an entry is taken only while
                        // lastTermsDate is still null, and the next qualifying entry then replaces
                        // it because lastTermsDate remains null.
                        Date date = null;
                        try{
                            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'");
                            date = myFormat.parse(jdate);
                        }catch (ParseException ex){
                            Log.d(TAG, ex.getLocalizedMessage(), ex);
                        }

                        Log.d(TAG, "obj: " + termObj.toString());
                        //check agree is yes - must be required YES and check by date
                        if( !TextUtils.isEmpty(jagreeToTermsRequired) && jagreeToTermsRequired.toLowerCase().equals("yes")
                                && (
                                (lastTermsDate == null) ||
                                        (date!=null && date.getTime() >= lastTermsDate.getTime())
                        )
                                ){
                            lastTermsDate = date;
                            lastTermsVersion = jversion;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
            }
            // Storing the chosen version lets showTerms take the direct path on the next visit
            // without calling the server.
            if(!TextUtils.isEmpty(lastTermsVersion)) {
                Prefs.getAppPrefs().setLastTermOfUseAvailable(lastTermsVersion);
            }

            if(!TextUtils.isEmpty(lastTermsVersion)) {
                showTermsFromServer(lastTermsVersion);
            }else{
                showTermsPageLocal();
            }
        }catch(CobraNetworkException ex){
            Log.d(TAG, ex.getLocalizedMessage(), ex);
            showTermsPageLocal();
        }
    }

    @UiThread
    public void showTermsFromServer(String version){
        String language = getLanguage();
        String url = composeUrl(version, language);
        showTermsPage(url);
    }

    /**
     * Fills the [[version]] and [[language]] placeholders of the server's terms address template;
     * for example, version 2 and language de replace both tokens in place. Any exception, such as
     * a null template, is logged and leaves an empty address.
     */
    private String composeUrl(String version, String language){
        String returnValue = "";

        try{
            String url = appLib.getServerLib().getFLEET_TERMS();
            url = url.replace("[[version]]", version).replace("[[language]]", language);
            returnValue = url;

        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return returnValue;
    }

    private boolean isThereATermsVersion(){
        boolean returnValue = false;

        String version = getTemsVersion();
        if(!TextUtils.isEmpty(version)){
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Starts from the device locale's language and replaces it with the app's current language
     * code, lower-cased, when appLib supplies a non-empty one. An exception keeps whatever value
     * had been reached, which may be empty.
     */
    private String getLanguage(){
        String language = "";

        try{
            language = getResources().getConfiguration().locale.getLanguage();

            if(appLib != null && !TextUtils.isEmpty(appLib.getCurrentLanguageCode())){
                language = appLib.getCurrentLanguageCode().toLowerCase();
            }

        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return language;
    }

    /**
     * Reads the version saved by getLastVersionFromServer; an exception yields an empty string,
     * which isThereATermsVersion treats as no version.
     */
    private String getTemsVersion(){
        String returnValue = "";

        try{
            returnValue = Prefs.getAppPrefs().getLastTermOfUseAvailable();
        }catch (Exception ex){
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        return returnValue;
    }

    /**
     * JavaScript is disabled for the page. A load error replaces the page with its error
     * description as plain text. An SSL error cancels the load and shows a fixed message instead.
     */
    @UiThread
    public void showTermsPage(String url){
        webTerms.getSettings().setJavaScriptEnabled(false);

        webTerms.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webTerms.loadData(description, "text/plain", "utf-8");
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                webTerms.loadData("Security Error", "text/plain", "utf-8");
            }
        });


        webTerms.loadUrl(url);
    }


    /**
     * Fallback when no server version is usable: the bundled terms string is wrapped in an HTML
     * body, and each newline becomes a br tag so its line breaks survive HTML rendering. The same
     * error handling as showTermsPage is installed.
     */
    @UiThread
    public void showTermsPageLocal(){
        webTerms.getSettings().setJavaScriptEnabled(false);

        webTerms.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webTerms.loadData(description, "text/plain", "utf-8");
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                webTerms.loadData("Security Error", "text/plain", "utf-8");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        String message1 = this.getString(R.string.corba_terms_of_use);
        message1 = "<html><head></head><body>"+ message1.replaceAll("\n", "<br>") + "</body></html>";
        webTerms.loadDataWithBaseURL(null, message1, "text/html; charset=UTF-8", null,null);
    }
}
