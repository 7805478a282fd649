/*
 * Shows a sign-in page in a WebView inside a dialog and reports the outcome through AuthCallback.
 * RedirectClient keeps navigation inside the WebView and intercepts any URL that starts with
 * redirectUri. For NEXT_CLOUD it reads user and password pairs from that URL. For OAUTH it reads
 * the query and fragment: an error cancels or fails, a code starts TokenTask, and anything else is
 * returned as is. TitleChromeClient also starts TokenTask when a page title carries code=.
 * TokenTask POSTs the code to tokenUrl and hands the token fields to onSuccess. onCreate must
 * build the progress dialog and layouts before setUpWebView starts loading, because the callbacks
 * use them.
 */
package com.velvatra.esfile.fileexplorer.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class AuthDialog extends Dialog {
    private Activity activity;
    private AuthType authType;
    private WebView webView;
    private String url;
    private String tokenUrl;
    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private AuthCallback callback;
    /**
     * True from the moment a code is taken from a page title until TokenTask finishes. While it is
     * true, onPageFinished leaves the progress dialog showing.
     */
    private boolean codeReceived;
    /**
     * Created in onCreate before the first page load, which is why the WebView callbacks and
     * TokenTask can use it without a null check.
     */
    private ProgressDialog progressDialog;
    /**
     * Both paddings are computed from screen density in onCreate before setUpWebView applies them.
     */
    private int horizontalPadding;
    private int verticalPadding;
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;
    private static final Logger LOGGER = FileLog.logFor(AuthDialog.class);

    /**
     * On success the Bundle holds token fields from TokenTask, the parsed redirect parameters for
     * OAUTH without a code, or user and password for NEXT_CLOUD.
     */
    public interface AuthCallback {
        void onCancelled();

        void onError(AuthException authException);

        void onSuccess(Bundle bundle);
    }

    /**
     * Picks how the redirect URL is parsed and whether the first load sends the OCS-APIREQUEST
     * header and a custom user agent.
     */
    public enum AuthType {
        OAUTH,
        NEXT_CLOUD
    }

    /**
     * Width is always scaled from the screen's short side over a 480–800 dp range, and height from
     * the long side over 800–1280 dp, each capped at the screen size. At 1080x2400 px and density
     * 3 (360 by 800 dp), both scales are 1, so the window is full screen. At 1600x2560 px and
     * density 2, both scales are 0.5, giving 800x1280 px.
     */
    public static void sizeWindow(Context context, Window window) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int longSide = width < height ? height : width;
        int layoutWidth = Math.min(computeScaledSize(width < height ? width : height, displayMetrics.density, 480, 800), displayMetrics.widthPixels);
        window.setLayout(layoutWidth, Math.min(computeScaledSize(longSide, displayMetrics.density, 800, 1280), displayMetrics.heightPixels));
    }

    // Full size up to minDp, shrinking linearly to half size at maxDp and beyond.
    public static int computeScaledSize(int pixels, float density, int minDp, int maxDp) {
        double scale;
        // Example: 1280 px at density 2 is 640 dp; with minDp 480 and maxDp 800, scale = 0.5 +
        // 160/320 × 0.5 = 0.75, so the result is 960 px.
        int dp = (int) (((float) pixels) / density);
        if (dp <= minDp) {
            scale = 1.0d;
        } else if (dp < maxDp) {
            scale = 0.5d + (((double) (maxDp - dp)) / ((double) (maxDp - minDp))) * 0.5d;
        } else {
            scale = 0.5d;
        }
        return (int) (((double) pixels) * scale);
    }

    /**
     * Sets a cancel listener, so a cancel such as the back key reports onCancelled; a plain
     * dismiss() does not invoke that listener.
     */
    public static AuthDialog createOAuth(Activity activity, String url, String tokenUrl, String clientId, String clientSecret, String redirectUri, final AuthCallback authCallback) {
        AuthDialog cloudDialog = new AuthDialog(activity, AuthType.OAUTH, url, tokenUrl, clientId, clientSecret, redirectUri, authCallback);
        cloudDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                authCallback.onCancelled();
            }
        });
        return cloudDialog;
    }

    public AuthDialog(Activity activity, AuthType authType, String url, String tokenUrl, String clientId, String clientSecret, String redirectUri, final AuthCallback authCallback) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        CookieSyncManager.createInstance(activity);
        this.authType = authType;
        this.url = url;
        this.callback = authCallback;
        this.codeReceived = false;
        this.activity = activity;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;
        // The WebView is only created here; it is configured and loaded in setUpWebView from
        // onCreate. Its override swallows a NullPointerException from the base focus handler so it
        // does not propagate.
        this.webView = new WebView(getContext()) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                try {
                    super.onWindowFocusChanged(hasWindowFocus);
                } catch (NullPointerException unused) {
                }
            }
        };
    }

    /**
     * doInBackground runs the HTTP exchange off the main thread, while onPreExecute and
     * onPostExecute run on the main thread and touch the dialogs. The code is passed as the first
     * argument to execute.
     */
    private class TokenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            // Dialog windows are shown or dismissed only while the host activity is not finishing.
            if (!AuthDialog.this.activity.isFinishing()) {
                AuthDialog.this.progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... codes) {
            try {
                return requestToken(AuthDialog.this.tokenUrl, AuthDialog.this.clientId, AuthDialog.this.clientSecret, codes[0], AuthDialog.this.redirectUri);
            } catch (IOException unused) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Clears the flag before anything else, so later page loads can hide the progress
            // dialog again.
            AuthDialog.this.codeReceived = false;
            if (!AuthDialog.this.activity.isFinishing()) {
                AuthDialog.this.progressDialog.dismiss();
            }
            JsonObject json = response == null ? null : new GsonBuilder().create().fromJson(response, JsonObject.class);
            if (json != null) {
                AuthDialog.LOGGER.severe("RESULT received");
                Bundle bundle = new Bundle();
                // Each field is copied only when present as a JSON primitive and is stored as a
                // string, so an expires_in of 3600 becomes "3600".
                JsonPrimitive accessToken = primitive(json, "access_token");
                if (accessToken != null) {
                    bundle.putString("access_token", accessToken.getAsString());
                }
                JsonPrimitive refreshToken = primitive(json, "refresh_token");
                if (refreshToken != null) {
                    bundle.putString("refresh_token", refreshToken.getAsString());
                }
                JsonPrimitive expiresIn = primitive(json, "expires_in");
                if (expiresIn != null) {
                    bundle.putString("expires_in", expiresIn.getAsString());
                }
                AuthDialog.this.callback.onSuccess(bundle);
            } else {
                // An I/O failure, a null result from requestToken or an empty body all end here.
                AuthDialog.this.callback.onError(new AuthException("retrieve token error"));
            }
            // The dialog closes after the callback has run, whether it succeeded or failed.
            if (!AuthDialog.this.activity.isFinishing()) {
                AuthDialog.this.dismiss();
            }
        }

        /**
         * Returns null for a missing key, a JSON null, an object or an array.
         */
        private JsonPrimitive primitive(JsonObject json, String key) {
            JsonElement element = json.get(key);
            return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
        }

        /**
         * POSTs a form to tokenUrl with client_id, client_secret, code, redirect_uri and
         * grant_type=authorization_code. An IOException propagates and becomes null in
         * doInBackground. Returns null when the response fails or has no body.
         */
        String requestToken(String tokenUrl, String clientId, String clientSecret, String code, String redirectUri) throws IOException {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
            // The fields are sent as multipart/form-data, not URL-encoded.
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart("client_id", clientId);
            formBuilder.addFormDataPart("client_secret", clientSecret);
            formBuilder.addFormDataPart("code", code);
            formBuilder.addFormDataPart("redirect_uri", redirectUri);
            formBuilder.addFormDataPart("grant_type", "authorization_code");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(tokenUrl);
            requestBuilder.method("POST", formBuilder.build());
            // A blocking call, allowed here because requestToken runs only from doInBackground.
            Response response = clientBuilder.build().newCall(requestBuilder.build()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        }
    }

    private class TitleChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            AuthDialog.LOGGER.fine("Receive Title: " + title);
            if (title != null) {
                // A title containing code= hands the code to the token task, blanks the page and
                // sets codeReceived, which stops onPageFinished from hiding the progress dialog.
                if (title.contains("code=")) {
                    // Takes the text after the first code= up to the next &. For example, "Success
                    // code=abc&state=s" starts TokenTask with "abc".
                    new TokenTask().execute(title.substring(title.indexOf("code=") + "code=".length()).split("&")[0]);
                    AuthDialog.this.webView.loadData("", "text/html", "utf-8");
                    AuthDialog.this.codeReceived = true;
                } else if (title.contains("error=")) {
                    // An error= title is reported as a cancel, not an error.
                    AuthDialog.this.callback.onCancelled();
                    AuthDialog.this.dismiss();
                }
            }
        }
    }

    private class RedirectClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            // The WebView starts INVISIBLE and is made VISIBLE here, so it stays hidden until a
            // page has finished loading.
            AuthDialog.this.webView.setVisibility(View.VISIBLE);
            // Once a page has finished loading, the progress dialog is hidden unless a
            // title-delivered code is being exchanged.
            if (!AuthDialog.this.activity.isFinishing() && !AuthDialog.this.codeReceived && AuthDialog.this.progressDialog.isShowing()) {
                AuthDialog.this.progressDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            super.onPageStarted(view, pageUrl, favicon);
            // Each page load shows the progress dialog again.
            if (!AuthDialog.this.activity.isFinishing()) {
                AuthDialog.this.progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // This overload is the one invoked for main-frame load failures; it reports the
            // description, code and URL and closes the dialog.
            AuthDialog.this.callback.onError(new AuthException(description, errorCode, failingUrl));
            AuthDialog.this.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String loadingUrl) {
            AuthDialog.LOGGER.fine("Redirect URL received");
            // A prefix match, so any path or parameters after redirectUri still count as the
            // redirect; the WebView never loads the redirect target itself.
            if (loadingUrl.startsWith(AuthDialog.this.redirectUri)) {
                if (AuthDialog.this.authType == AuthType.NEXT_CLOUD) {
                    try {
                        // For example, redirectUri followed by "x&user:u1&password:p1" yields
                        // user=u1 and password=p1. Anything before the first & is dropped, and a
                        // missing pair gives onError.
                        Bundle bundle = parseQueryPart(loadingUrl);
                        if (bundle.get("user") == null || bundle.get("password") == null) {
                            AuthDialog.this.callback.onError(new AuthException("NextCloud invalid redirect uri format"));
                        } else {
                            AuthDialog.this.callback.onSuccess(bundle);
                        }
                    } catch (Exception unused) {
                        AuthDialog.this.callback.onError(new AuthException("NextCloud invalid redirect uri format"));
                    }
                } else {
                    Bundle params = parseUrlParams(loadingUrl);
                    // error is checked first and error_type only when error is absent. The two
                    // access-denied values map to onCancelled, and any other value maps to onError
                    // with that text.
                    String string = params.getString("error");
                    if (string == null) {
                        string = params.getString("error_type");
                    }
                    if (string == null) {
                        if (params.containsKey("code")) {
                            // Starting the exchange and closing the dialog happen together.
                            // TokenTask later reports the result and dismisses again if the
                            // activity is still alive.
                            new TokenTask().execute(params.getString("code"));
                            AuthDialog.this.dismiss();
                            return true;
                        }
                        // With neither an error nor a code, the parsed parameters themselves are
                        // the result, for example tokens delivered in the fragment.
                        AuthDialog.this.callback.onSuccess(params);
                    } else if (string.equals("access_denied") || string.equals("OAuthAccessDeniedException")) {
                        AuthDialog.this.callback.onCancelled();
                    } else {
                        AuthDialog.this.callback.onError(new AuthException(string));
                    }
                }
                AuthDialog.this.dismiss();
                return true;
            }
            // Every other URL is loaded into this same WebView, so no navigation leaves the dialog
            // for an external browser.
            AuthDialog.this.webView.loadUrl(loadingUrl);
            return true;
        }

        /**
         * Splits on & and then on the first =. A pair without = gets an empty value.
         */
        public Bundle parseQueryBundle(String query) {
            Bundle bundle = new Bundle();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    // A later duplicate key overwrites an earlier one. For example, "a=1&b&a=2"
                    // gives a="2" and b="". The single-argument decode uses the platform default
                    // charset.
                    bundle.putString(URLDecoder.decode(parts[0]), parts.length > 1 ? URLDecoder.decode(parts[1]) : "");
                }
            }
            return bundle;
        }

        /**
         * Same as parseQueryBundle, but pairs use ':'.
         */
        public Bundle parseColonBundle(String query) {
            Bundle bundle = new Bundle();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split(":", 2);
                    bundle.putString(URLDecoder.decode(parts[0]), parts.length > 1 ? URLDecoder.decode(parts[1]) : "");
                }
            }
            return bundle;
        }

        public Bundle parseQueryPart(String value) {
            // indexOf(38) finds the first '&'. With no '&' the result is an empty Bundle.
            int indexOf = value.indexOf(38);
            return parseColonBundle(indexOf < 0 ? null : value.substring(indexOf + 1));
        }

        public Bundle parseUrlParams(String value) {
            // indexOf(35) finds '#' and lastIndexOf(63) finds the last '?' before it. For example,
            // "R?code=x&state=s#token=t" gives code, state and token. putAll lets a fragment key
            // replace a query key with the same name.
            int indexOf = value.indexOf(35);
            String fragment = indexOf < 0 ? null : value.substring(indexOf + 1);
            if (indexOf >= 0) {
                value = value.substring(0, indexOf);
            }
            int lastIndexOf = value.lastIndexOf(63);
            String query = lastIndexOf < 0 ? null : value.substring(lastIndexOf + 1);
            Bundle parseQueryBundle = parseQueryBundle(query);
            parseQueryBundle.putAll(parseQueryBundle(fragment));
            return parseQueryBundle;
        }
    }

    private void setUpWebView() {
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(new RedirectClient());
        this.webView.setWebChromeClient(new TitleChromeClient());
        // JavaScript is enabled before the first load so the sign-in page can run its scripts.
        this.webView.getSettings().setJavaScriptEnabled(true);

        try {
            if (this.authType == AuthType.NEXT_CLOUD) {
                this.webView.getSettings().setUserAgentString("File manager plus (" + Build.MODEL + ")");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("OCS-APIREQUEST", "true");
                this.webView.loadUrl(this.url, headers);
            } else {
                this.webView.loadUrl(this.url);
            }
        } catch (SecurityException unused) {
        }
        this.webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setSaveFormData(false);
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The view stays INVISIBLE until onPageFinished reveals it.
        this.webView.setVisibility(View.INVISIBLE);
        this.contentLayout.addView(this.webView);
        this.contentLayout.setBackgroundColor(-1);
        FrameLayout frameLayout = this.rootLayout;
        int horizontal = this.horizontalPadding;
        int vertical = this.verticalPadding;
        // The root layout's own background shows in this padding around contentLayout.
        frameLayout.setPadding(horizontal, vertical, horizontal, vertical);
        this.rootLayout.setBackgroundColor(-2013265920);
        this.rootLayout.addView(this.contentLayout);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must exist before setUpWebView, whose page-start callback shows it.
        this.progressDialog = new ProgressDialog(getContext());
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setMessage(getContext().getString(R.string.loading));
        // Requested before setContentView, as Dialog requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.rootLayout = new FrameLayout(getContext());
        getWindow().setGravity(Gravity.CENTER);
        sizeWindow(getContext(), getWindow());
        float density = getContext().getResources().getDisplayMetrics().density;
        // At density 3 this gives 48 px vertically and 24 px horizontally.
        this.verticalPadding = (int) (16.0f * density);
        this.horizontalPadding = (int) (8.0f * density);
        this.contentLayout = new LinearLayout(getContext());
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        setUpWebView();
        // SOFT_INPUT_ADJUST_RESIZE: the window resizes when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(this.rootLayout);
    }
}
