/*
 * Runs an authorization-code login in a WebView and ends with a result Intent for the caller.
 * onCreate clears cookies and cache, shows a progress dialog and loads the authorization URL that
 * a subclass supplies. When the page redirects to MY_REDIRECT_URI, the code query parameter goes
 * to GetAccessTokenTask, which POSTs to the subclass's access URL and lets onJsonResponse handle a
 * reply that holds an access token. On success some upload types then refresh an athlete id before
 * the activity finishes; the user id or an error text is returned under the extras
 * intent_user_id_info and intent_error. Subclasses supply the URLs, display name, cookie URL and
 * upload type, and may override the request body, the response handling and the athlete-id step.
 */
package com.nordabex.myhomefit.Export.Upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordabex.myhomefit.Export.Upload.Runalyze.RunalyzeHelper;
import com.nordabex.myhomefit.Export.Upload.TrainingPeaks.TrainingPeaksHelper;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGetAccessTokenActivity extends Activity {

    /**
     * Key names used in OAuth form fields and JSON replies, shared as public constants.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String GRANT_TYPE = "grant_type";
    public static final String EXPIRES_AT = "expires_at";
    public static final String EXPIRES_IN = "expires_in";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String TOKEN = "token";
    public static final String HTTPS = "https";

    /**
     * Any page load whose URL starts with this prefix is treated as the end of the login and is
     * intercepted rather than loaded.
     */
    protected static final String MY_REDIRECT_URI = "https://www.sportapp.example/";
    protected static final String SCOPE = "scope";
    protected static final String READ = "read";
    protected static final String MESSAGE = "message";
    protected static final String WRITE = "write";
    protected static final String ERRORS = "errors";
    private static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String ACCEPT = "Accept";
    public static final String ACCEPT_APPLICATION_JSON = "application/json";

    protected static final String ACCEPT_APPLICATION = "accept_application";
    protected static final String ACTIVITY_READ_ALL = "activity:read_all";
    protected static final String ACTIVITY_WRITE = "activity:write";
    protected static final String APPROVAL_PROMPT = "approval_prompt";
    protected static final String APPS = "apps";
    protected static final String ATHLETE_PROFILE = "athlete:profile";
    protected static final String AUTHORIZATION_CODE = "authorization_code";
    protected static final String AUTHORIZE = "authorize";
    protected static final String AUTO = "auto";
    protected static final String CODE = "code";
    protected static final String FILE_WRITE = "file:write";
    protected static final String FORCE = "force";
    protected static final String MOBILE = "mobile";
    protected static final String PROFILE_READ_ALL = "profile:read_all";
    protected static final String REDIRECT_URI = "redirect_uri";
    protected static final String RESPONSE_TYPE = "response_type";
    protected static final String TOKEN_TYPE = "token_type";
    protected static final String WORKOUT_READ = "workout:read";

    /**
     * Taken from saved state when the activity is recreated, otherwise from the intent extra
     * intent_user_id_info; it is -1 if the extra is missing and stays 0 if there is no intent.
     */
    protected long userID;
    protected Context context;
    private ProgressDialog dialog;
    /**
     * Limits the progress-based dismissal to once: after the first page passes 50%, later shows of
     * the dialog are closed only by the finish handlers.
     */
    private boolean showDialog = true;

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String OAUTH = "oauth";
    public static final String V2 = "v2";

    /**
     * On API 22 and above, all cookies are removed and flushed to storage; older versions do the
     * same through CookieSyncManager, syncing at the end.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            MyLog.debug("Using clearCookies code for API >=" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            MyLog.debug("Using clearCookies code for API <" + String.valueOf(android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Added as a network interceptor, so it logs each network response, including each redirect
     * hop with its Location header, without changing the request.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            okhttp3.Response response = chain.proceed(request);

            MyLog.info("isRedirect=" + response.isRedirect());
            MyLog.info("responseCode=" + response.code() + " responseMessage= " + response.message());
            MyLog.info("redirectUri=" + response.header("Location"));
            return response;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps userID across recreation, because the intent extra is read only when there is no
        // saved state.
        outState.putLong(KEY_USER_ID, userID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("onCreate");
        context = this;
        if (savedInstanceState != null) {
            userID = savedInstanceState.getLong(KEY_USER_ID);
        } else {
            Intent intent = this.getIntent();
            if (intent != null) {
                userID = intent.getLongExtra("intent_user_id_info", -1);
            }
        }
        MyLog.info("UserID: " + userID);

        // The dialog cannot be cancelled, so the user cannot dismiss it while the login page is
        // still loading.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.accesstoken_dialog_title) + getName());
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            // This only logs whether cookies exist for the cookie URL; a failure here is logged
            // and ignored, since the cookies are cleared below anyway.
            String coockie = CookieManager.getInstance().getCookie(getCoockieURL());
            MyLog.info("Saved Cookies for " + getCoockieURL() + ": " + (coockie != null));
        } catch (Exception ex) {
            MyLog.error("");
        }

        // Cache, history and cookies are cleared before loading, so the login does not reuse a
        // previous session.
        WebView webView = new WebView(this);
        try {
            webView.clearCache(true);
            webView.clearHistory();
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }
        clearCookies(this);

        try {
            // just before loading the authorization url
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUserAgentString("MyHomeFIT");
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    MyLog.info("shouldOverrideUrlLoading: " + url);
                    // If the redirect carries no code parameter, getQueryParameter returns null
                    // and the task reports the user-cancel text.
                    if (url.startsWith(MY_REDIRECT_URI)) {
                        dialog.setMessage(getString(R.string.universaltext_please_wait));
                        if (!dialog.isShowing()) dialog.show();
                        String code = Uri.parse(url).getQueryParameter("code");
                        MyLog.info("we got the code: " + (code != null));
                        new GetAccessTokenTask(context, userID, new AccessTokenFinish() {
                            @Override
                            public void onFinished(boolean accessTokenOK, String accessTokenError) {
                                accessTokenFinished(accessTokenOK, accessTokenError);
                            }
                        }).execute(code);
                        // Returning true stops the WebView from loading the redirect URL itself.
                        return true;
                    }
                    return false;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    MyLog.info("onLoadResource: " + url);
                    // When the accept-application resource loads, the please-wait dialog is shown
                    // again while the provider moves on to the redirect.
                    if (url.startsWith(getAcceptApplicationUrl())) {
                        dialog.setMessage(getString(R.string.universaltext_please_wait));
                        if (!dialog.isShowing()) dialog.show();
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Only the first time the page reaches 50% closes the dialog; showDialog then
                    // stays false.
                    if (showDialog && dialog.isShowing() && progress >= 50) {
                        dialog.dismiss();
                        showDialog = false;
                    }
                }
            });

            MyLog.info("authorization url = " + getAuthorizationUrl());
            webView.loadUrl(getAuthorizationUrl());
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
            finish();
        }

        setContentView(webView);
    }

    /**
     * When the token succeeds and needUpdateAthleteId is true, the two upload types that have
     * helper tasks return early, and updateAthleteIDFinished later sets the result and finishes.
     * Every other case sets the result here, so for other types a true needUpdateAthleteId is not
     * acted on.
     */
    private void accessTokenFinished(boolean accessTokenOK, String accessTokenError) {
        MyLog.info("accessTokeniO: " + accessTokenOK);

        Intent intent = new Intent();

        if (accessTokenOK) {
            if (needUpdateAthleteId()) {
                if (uploadType() == UploadType.TRAININGPEAKS) {
                    new TrainingPeaksHelper.UpdateAthleteIdFromTrainingPeaksAsyncTask(context, userID, new TrainingPeaksHelper.onUpdateAthleteId() {
                        @Override
                        public void onFinished(boolean updateIdOK, String updateIdError) {
                            updateAthleteIDFinished(updateIdOK, updateIdError);
                        }
                    }).execute();
                    return;
                } else if (uploadType() == UploadType.RUNALYZE) {
                    new RunalyzeHelper.UpdateAthleteIdFromRunalyzeAsyncTask(context, userID, new RunalyzeHelper.onUpdateAthleteId() {
                        @Override
                        public void onFinished(boolean updateIdOK, String updateIdError) {
                            updateAthleteIDFinished(updateIdOK, updateIdError);
                        }
                    }).execute();
                    return;
                }
            }
            // The caller reads the same user id back on success; on failure only intent_error is
            // set.
            intent.putExtra("intent_user_id_info", userID);
            setResult(Activity.RESULT_OK, intent);
        } else {
            intent.putExtra("intent_error", accessTokenError);
            setResult(Activity.RESULT_CANCELED, intent);
        }
        if (dialog.isShowing()) dialog.dismiss();
        finish();
    }

    /**
     * Same result contract as accessTokenFinished; the athlete-id outcome alone decides between
     * RESULT_OK and RESULT_CANCELED.
     */
    private void updateAthleteIDFinished(boolean updateOK, String updateIdError) {
        MyLog.info("updateIO: " + updateOK);
        Intent intent = new Intent();

        if (updateOK) {
            intent.putExtra("intent_user_id_info", userID);
            setResult(Activity.RESULT_OK, intent);
        } else {
            intent.putExtra("intent_error", updateIdError);
            setResult(Activity.RESULT_CANCELED, intent);
        }
        if (dialog.isShowing()) dialog.dismiss();
        finish();
    }

    /**
     * The first URL the WebView loads; the provider is expected to redirect to MY_REDIRECT_URI
     * from it.
     */
    protected abstract String getAuthorizationUrl();

    protected abstract String getAcceptApplicationUrl();

    protected abstract UploadType uploadType();

    protected abstract String getName();

    interface AccessTokenFinish {
        void onFinished(boolean accessTokenOK, String accessTokenError);
    }

    /**
     * Called on the task's background thread once the reply holds an access token, and its return
     * value is the task's result. With this default, every token reply counts as a failure, and
     * the error text stays null.
     */
    protected boolean onJsonResponse(Context context, long userID, JSONObject json) {
        return false;
    }

    /**
     * Used only to log whether cookies exist before they are cleared.
     */
    protected abstract String getCoockieURL();

    /**
     * The URL POSTed to with the code; subclasses may put the code here or in the body.
     */
    protected abstract String getAccessUrl(String code);

    /**
     * A null return makes the task send an empty form body.
     */
    protected RequestBody getAccessUrlEncodedFormEntity(String code) {
        return null;
    }

    protected boolean needUpdateAthleteId() {
        return false;
    }


    /**
     * An inner class, so it calls the outer activity's getString, getAccessUrl and onJsonResponse
     * directly.
     */
    class GetAccessTokenTask extends AsyncTask<String, String, Boolean> {

        private final AccessTokenFinish callback;
        private Context mContext;
        private long mUserID;
        private String error;

        GetAccessTokenTask(Context context, long userID, AccessTokenFinish callback) {
            mContext = context;
            mUserID = userID;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onFinished(result, error);
            }
        }

        @Override
        protected Boolean doInBackground(String... code) {
            // BASIC level logs only the request and response lines, not the headers or bodies.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
                MyLog.info("HTTP-LOG: " + message);
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            final OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor)
                    .addNetworkInterceptor(new LoggingInterceptor())
                    .build();

            MyLog.info("code: " + (code[0] != null));
            // A null code ends the task before any request is made.
            if (code[0] == null) {
                // early exit
                error = getString(R.string.universaltext_user_cancel);
                return false;
            }

            String accessUrl = getAccessUrl(code[0]);

            MyLog.info("AccesUrl: " + accessUrl);
            RequestBody body = getAccessUrlEncodedFormEntity(code[0]);
            if (body == null) {
                MyLog.info("Add Empty Body");
                body = new FormBody.Builder().build();
            }

            // Always a POST sent as form-urlencoded, even when the body is empty.
            Request requests = new Request.Builder().url(accessUrl).header(CONTENT_TYPE, "application/x-www-form-urlencoded").post(body).build();

            // try-with-resources closes the response, and its body, on every path.
            try (okhttp3.Response response = client.newCall(requests).execute()) {
                MyLog.info("status: " + response.code());

                String serverResponse = response.body().string();

                JSONObject json = new JSONObject(serverResponse);
                // Only a reply with access_token reaches the subclass; otherwise the server's
                // message field, or a generic error text, becomes the error.
                if (json.has(ACCESS_TOKEN)) {
                    return onJsonResponse(context, mUserID, json);
                } else if (json.has(MESSAGE)) {
                    error = json.getString(MESSAGE);
                } else {
                    error = context.getString(R.string.universaltext_unknown_error);
                }
                return false;
            } catch (IOException | JSONException e) {
                error = e.getMessage();
                MyLog.error(e.getMessage());
            }

            return false;
        }
    }
}
