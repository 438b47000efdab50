/*
 * Configures a WebView so in-app links are routed to native screens, dialers, mail, store pages or
 * other apps, and only web links stay in the view. shouldOverrideUrlLoading is the main
 * dispatcher: it checks the HTTPS-only resource flag, can append the login name, then picks a
 * branch by URL prefix. Before loading web URLs it calls setCookies to attach device and session
 * cookies. For path links to attendees that are not stored locally, it fetches the attendee on a
 * background thread. resultHandler then opens the target held in the shared pendingTarget field.
 */
package com.melvovio.app.modules.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppPrefs.UserSession;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.AttendeeSync;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DatabaseHelper.Database;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.LinkUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.Localization.Strings;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.ConfirmDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalLinkWebViewClient extends WebViewClient {

    FragmentActivity activity;
    BaseFragment host;
    /**
     * Set only by the three-argument constructor; when true, shouldOverrideUrlLoading adds the
     * logged-in user's login name to each URL.
     */
    private boolean appendUserLogin = false;
    private boolean initialLoad = true;
    /**
     * Both flags are set in onReceivedError and are public so the owning screen can read them;
     * nothing in this class clears them.
     */
    public boolean loadFailed = false;
    public boolean errorPageShown = false;
    /**
     * Target resolved from the last path link. It is shared with the background sync thread and
     * resultHandler, which read it after shouldOverrideUrlLoading has returned.
     */
    Navigator.PathTarget pendingTarget;

    // Utility method to wrap the given fragment in a new HTML document
    public static String wrapHtml(String html) {
        String wrapped = "";

        wrapped += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
        wrapped += "<html><head>";
        wrapped += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />";
        wrapped += "</head>";
        wrapped += "<body>";
        wrapped += html;
        wrapped += "</body></html>";

        return wrapped;
    }

    public ExternalLinkWebViewClient(FragmentActivity activity, BaseFragment host) {
        this.activity = activity;
        this.host = host;
    }

    public ExternalLinkWebViewClient(FragmentActivity activity, BaseFragment host, boolean appendUserLogin) {
        this.activity = activity;
        this.host = host;
        this.appendUserLogin = appendUserLogin;
    }

    public void setCookies(String url) {
        // Cookies are scoped to the app record's cookie domain, looked up by Logger.appId. Without
        // an activity there is no context for the device id or session.
        if (activity == null) return;

// Add udid and user id to cookies
        long time;
        String hash;
        DataRecord app = Database.find("app", "id", Logger.appId);
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        String domain = app.getString("cookiedomain");
        String osCookie = "os=android; path=/; domain=" + domain;
        String defaultCookie = "path=/; domain=" + domain;
        String udidCookie = "udid=" + DeviceUtils.getUdid(activity) + "; path=/; domain=" + domain;

        if (UserSession.isLoggedIn(activity)) {
            // Seconds rather than milliseconds, so 5,250 ms gives a tc_myuser_time of 5. The same
            // value goes into the hash so both cookies match.
            time = System.currentTimeMillis() / 1000;

            String c1 = "tc_myuser_id=" + UserSession.getUserId(activity) + "; path=/; domain=" + domain;
            String c2 = "tc_myuser_time=" + time + "; path=/; domain=" + domain;
            // The hash is computed from the user id, a fixed string and the same timestamp, so the
            // cookie trio id, time and hash stays consistent.
            hash = DisplayUtils.hash(UserSession.getUserId(activity) + "SALT_PLACEHOLDER" + time);
            String c3 = "tc_myuser_hash=" + hash + "; path=/; domain=" + domain;

            cookieManager.setCookie(url, c1);
            cookieManager.setCookie(url, c2);
            cookieManager.setCookie(url, c3);
        }

        cookieManager.setCookie(url, osCookie);
        cookieManager.setCookie(url, defaultCookie);
        cookieManager.setCookie(url, udidCookie);

        // Pushes the cookies set above to persistent storage through the legacy sync manager
        // created at the start of this method.
        CookieSyncManager.getInstance().sync();
    }

    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // In HTTPS-only builds, any non-HTTPS subresource replaces the whole page with the
        // localized warning. The empty base64 data URL is exempt because loadDataWithBaseURL loads
        // it.
        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)) {
            if (!url.startsWith("https://") && !url.equals("data:text/html;charset=utf-8;base64,")) {
                view.loadDataWithBaseURL("", wrapHtml(Strings.get("security_label_https_required")), "text/html", "utf-8", "");
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)) {
            // Same HTTPS-only check once a page finishes. about:blank is exempt here instead of
            // the data URL.
            if (!url.startsWith("https://") && !url.equals("about:blank")) {
                view.loadDataWithBaseURL("", wrapHtml(Strings.get("security_label_https_required")), "text/html", "utf-8", "");
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Display error page
        view.loadUrl("file:///android_asset/errorpage.html");
        // Both flags become true together and stay true for the life of this client.
        loadFailed = true;
        errorPageShown = true;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Display error message
        ConfirmDialog.ConfirmListener confirm = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View vw, ConfirmDialog dialog) {
                handler.proceed();
                dialog.dismiss();
            }
        };
        ConfirmDialog.NegativeListener negative = new ConfirmDialog.NegativeListener() {
            @Override
            public void onNegative(View vw, ConfirmDialog dialog) {
                handler.cancel();
                dialog.dismiss();
            }
        };

        AlertDialogs.show(activity, false, Strings.get("general_alert_ssl_verification_failed"), "", Strings.get("general_alert_button_yes"), Strings.get("general_alert_button_no"), confirm, negative);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Cleared on every navigation, so a stale target from an earlier link is never reused by
        // the path branch.
        pendingTarget = null;


        if(activity.getApplicationContext().getResources().getBoolean(R.bool.webviewHttpsOnly)) {
            if (!url.startsWith("https://")) {
                view.loadDataWithBaseURL("", wrapHtml(Strings.get("security_label_https_required")), "text/html", "utf-8", "");
                view.getSettings().setBuiltInZoomControls(false);
                view.getSettings().setDisplayZoomControls(false);
                // Returning true stops the WebView from loading the non-HTTPS URL, leaving the
                // warning page shown.
                return true;
            }
        }

        if (appendUserLogin) {
            if (UserSession.isLoggedIn(activity)) {
                String username = UserSession.getLoginName(activity);
                try {
                    // Picks "&" or "?" by whether a query already exists, so "a?x=1" becomes
                    // "a?x=1&set_userloginname=…" and "a" becomes "a?set_userloginname=…".
                    url += (url.contains("?") ? "&" : "?") + "set_userloginname=" + URLEncoder.encode(username, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Returning false hands the request back to the WebView, which loads its own URL, so
            // the appended parameter is not used for these two cases.
            if (url.contains("opennativelauncher")) {
                return false;
            }
            if (url.contains("submitted=1")) {
                return false;
            }
            initialLoad = false;
        }

        // Store links open externally, and the activity finishes whether the launch succeeds,
        // finds no handler or throws anything else.
        if (url.contains("market://") || url.contains("//play.google.com/store/apps")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (android.content.ActivityNotFoundException e) {
                activity.finish();
                return true;
            } catch (Throwable t) {
                activity.finish();
                return true;
            }
            activity.finish();
            return true;
        }
        else if (url.startsWith("tel:")) {
            // Strips the scheme so "tel:123" passes "123" to the dialer helper.
            String numberOnly = url.replaceFirst("tel:", "");
            IntentUtils.dial(activity, numberOnly, host);
            return true;
        }
        else if (url.startsWith("mailto:")) {
            String emailAddress = url.replaceFirst("mailto:", "");
            IntentUtils.mail(activity, emailAddress);
            return true;
        }
        else if (url.startsWith("path:") || url.startsWith("http://path:")) {
            String pathLink = url.replace("http://path:", "");
            pathLink = pathLink.replace("path:", "");
            pendingTarget = LinkUtils.findTarget(activity, pathLink);
            // Unresolvable path links are consumed silently so the WebView never tries to load
            // them.
            if (pendingTarget == null) return true;

            // Fetches first only for an attendee target whose id has no local row while the
            // current event still needs syncing. Otherwise it navigates at once.
            if (pendingTarget.type.equals(Navigator.TYPE_ATTENDEE) &&
                    Database.count("attendees", "id", pendingTarget.intent.getStringExtra("id")) == 0 &&
                    EventUtils.isSyncNeeded(Event.current().getId())
                    ) {
                host.progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("eventid", Event.current().getId()));
                        params.add(new BasicNameValuePair("attendeeid", pendingTarget.intent.getStringExtra("id")));
                        String result = ApiClient.get("attendees/get", params, activity);
                        try {
                            // An empty response skips parsing, but the message is still sent below
                            // so the progress dialog is always dismissed.
                            if (!result.isEmpty()) {
                                JSONObject k = new JSONObject(result);
                                JSONObject jsonresult = k.getJSONObject("data");
                                JSONArray dataJSON = jsonresult.getJSONArray("attendees");
                                for (int i = 0; i < dataJSON.length(); i++) {
                                    // Each attendee is saved in its own try, so one bad record
                                    // does not stop the rest.
                                    try {
                                        AttendeeSync.save(dataJSON.getJSONObject(i), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        resultHandler.sendEmptyMessage(0);
                    }
                }).start();
                // Navigation happens later in resultHandler, so the access check below is skipped
                // for this case.
                return true;
            } else {
                Navigator.open(activity, pendingTarget.intent, pendingTarget.type, pendingTarget.requestCode);
            }

            // After navigating, a protected path the user cannot access also opens the
            // protected-content flow in the host's container.
            if (LinkUtils.isPathLink(pathLink)) {
                if (!UserSession.canAccess(activity, LinkUtils.getPathName(pathLink))) {
                    UserSession.openProtected(activity, host, LinkUtils.getPathName(pathLink), host.getContainerId());
                }
            }
            return true;
        }
        else if (url.startsWith("tweet:")) {
            IntentUtils.tweet(activity, url.replace("tweet:", ""));
            return true;
        }
        else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Cookies are set before the load so the first request to the URL already carries
            // them.
            setCookies(url);
            view.loadUrl(url);
            return true;
        }

        try {
            // Any other scheme goes to whichever app can view it. If none exists, the error is
            // only logged, and the URL is still reported as handled.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Created when the client is constructed, so messages run on that thread's looper. The sync
     * thread uses it to return to that thread for dialog and navigation work.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (host.progressDialog != null && host.progressDialog.isShowing()) {
                host.progressDialog.dismiss();
            }
            // Reads pendingTarget at delivery time, so it relies on no other navigation resetting
            // the field while the fetch runs.
            Navigator.open(activity, pendingTarget.intent, pendingTarget.type, pendingTarget.requestCode);
        }
    };

    /**
     * Public alias for setCookies, letting callers attach cookies before loading a URL themselves.
     */
    public void syncCookies(String url){
        setCookies(url);
    }
}
