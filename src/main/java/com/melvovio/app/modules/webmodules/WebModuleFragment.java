/*
 * Shows one URL in a WebView, configured by fragment arguments that WebModuleIntentBuilder writes
 * and onCreateView reads before it builds the client, applies settings and loads the page. Back
 * presses walk the WebView history and close the fragment when the history is exhausted or reduced
 * to placeholder entries. Links can be diverted into new overlay instances of this class. onPause
 * and onResume share scrollY and paused, so a page reloaded on return gets its scroll position
 * back and becomes visible again in onPageFinished. The options menu holds a loading spinner,
 * shown while progress is below 100 and hidden when a page finishes, plus an optional close item.
 */
package com.melvovio.app.modules.webmodules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.webview.ExternalLinkWebViewClient;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppState;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.ViewUtils;

public class WebModuleFragment<T extends WebModuleFragment> extends BaseFragment {

    /**
     * Every extra starts at a default: links load inline, no close button, back buttons shown, no
     * refresh, white background. Each with/hide method overwrites extras on the same Intent and
     * returns this for chaining. build returns that same Intent object.
     */
    public static class WebModuleIntentBuilder {
        private Intent intent;

        public WebModuleIntentBuilder(Context context, Class clazz, String url) {
            intent = new Intent(context, clazz);
            intent.putExtra("url", url);
            intent.putExtra("links_open_overlay", false);
            intent.putExtra("show_close_button", false);
            intent.putExtra("show_back_button", true);
            intent.putExtra("overlay_back_button", true);
            intent.putExtra("refresh_when_back_from_overlay", false);
            intent.putExtra("backgroundcolor", Color.WHITE);
        }

        public WebModuleIntentBuilder withLauncherId(String launcherId) {
            intent.putExtra("launcherid", launcherId);
            return this;
        }

        /**
         * Turns off the back, forward and home buttons together.
         */
        public WebModuleIntentBuilder hideNavBar() {
            intent.putExtra("show_back_button", false);
            intent.putExtra(BaseFragment.SHOW_FORWARD_BUTTON, false);
            intent.putExtra("homebutton", false);
            return this;
        }

        public WebModuleIntentBuilder withCloseButton() {
            intent.putExtra("show_close_button", true);
            return this;
        }

        public WebModuleIntentBuilder withRefreshOnBack() {
            intent.putExtra("refresh_when_back_from_overlay", true);
            return this;
        }

        public WebModuleIntentBuilder withLinksInOverlay() {
            intent.putExtra("links_open_overlay", true);
            return this;
        }

        public WebModuleIntentBuilder withoutOverlayBackButton() {
            intent.putExtra("overlay_back_button", false);
            return this;
        }

        public WebModuleIntentBuilder withBackgroundColor(int backgroundColor) {
            intent.putExtra("backgroundcolor", backgroundColor);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    /**
     * Page loaded in onCreateView; also the target passed to setCookies.
     */
    private String url;
    private String launcherId;
    private boolean linksOpenOverlay;
    private boolean showCloseButton;
    private boolean showBackButton;
    private WebView webView;
    private WebModuleFragment.ModuleWebViewClient webClient;
    /**
     * URL reached by the previous back navigation; onBackPressed compares against it to detect
     * landing on the same page twice.
     */
    private String lastUrl;
    /**
     * True only when a close button is shown and the back button is hidden.
     */
    private boolean closeOnBack;
    private boolean overlayBackButton;
    private boolean refreshWhenBackFromOverlay;
    private int backgroundColor;
    /**
     * False from onCreate and true from the first onPause onward; onResume and onPageFinished use
     * it to tell a return apart from the first start.
     */
    private boolean paused;
    /**
     * Saved in onPause and reapplied after every finished load while it is above zero.
     */
    private int scrollY = 0;
    /**
     * Null until onCreateOptionsMenu runs, which is why both web clients check it.
     */
    private MenuItem loadingItem;

    @Override
    public boolean onBackPressed() {
        // The checks run in a fixed order: a failed load first, then closeOnBack, then the WebView
        // history.
        if (webClient == null || webView == null)
            return false;
        // we have a fail load
        if (webClient.loadFailed == true) {
            // The flag is reset so that the next back press uses the normal history handling.
            webClient.loadFailed = false;
            return super.onBackPressed();
        }
        // overlay needs to be closed when pressing back
        if (closeOnBack == true) {
            Navigator.closeFragment(this);
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();

            WebBackForwardList history = webView.copyBackForwardList();
            // At index 0 there is nothing further back, so the close checks are skipped.
            if (history.getCurrentIndex() > 0) {
                // current entry is enclosed by two empty data pages: close instead
                if (3 == history.getSize()
                        && 1 == history.getCurrentIndex()
                        && "data:text/html;charset=utf-8;base64,".equals(history.getItemAtIndex(0).getUrl())
                        && "data:text/html;charset=utf-8;base64,".equals(history.getItemAtIndex(2).getUrl()))
                {
                    Navigator.closeFragment(this);
                    return true;
                } else {
                    String currentUrl = history.getCurrentItem().getUrl();
                    if (!StringUtils.isEmpty(currentUrl)) {
                        if (StringUtils.isEmpty(lastUrl)) {
                            lastUrl = currentUrl;
                        } else {
                            // same page again with a short history: close
                            if (currentUrl.equals(lastUrl) && 2 >= history.getSize()) {
                                Navigator.closeFragment(this);
                                return true;
                            }
                            lastUrl = currentUrl;
                        }
                    }
                }
            }
            // Reports the press as not consumed while the client shows its error page.
            return !webClient.errorPageShown;
        }
        // With no WebView history left, the fragment closes.
        Navigator.closeFragment(this);
        return false;
    }
    
    /**
     * Reads the fragment's paused, scrollY, loadingItem, linksOpenOverlay and overlayBackButton
     * fields directly.
     */
    class ModuleWebViewClient extends ExternalLinkWebViewClient {

        public ModuleWebViewClient(FragmentActivity context, BaseFragment parentFragment) {
            super(context, parentFragment);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // After any pause, each finished load makes the view visible again, undoing the
            // INVISIBLE that onPause sets when refreshing.
            if (paused) {
                view.setVisibility(View.VISIBLE);
            }

            if (loadingItem != null)
                loadingItem.setVisible(false);

            if (scrollY > 0)
                view.setScrollY(scrollY);
            ViewUtils.setTitle((TCActivity) WebModuleFragment.this.getActivity(), view.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null)
                return false;

            // A URL on the app's base URL gets the nonavbar flag appended once; for example, "…/p"
            // becomes "…/p?nonavbar" and "…/p?a=1" becomes "…/p?a=1&nonavbar". The changed URL
            // only reaches the overlay intent or the super call.
            if (url.contains(UrlUtil.getBaseUrl(WebModuleFragment.this.getContext())))
                if (!(url.contains("?nonavbar") || url.contains("&nonavbar")))
                    url += (url.contains("?") ? "&nonavbar" : "?nonavbar");

            // With overlay links on, http and https URLs open a new activity that hosts this class
            // with a close button, and returning true stops this view from loading them. Other
            // schemes fall through to the base client.
            if (linksOpenOverlay == true && (url.startsWith("http://") || url.startsWith("https://"))) {
                WebModuleIntentBuilder intentBuilder = new WebModuleIntentBuilder(WebModuleFragment.this.getContext(), WebModuleFragment.class, url);
                if (!overlayBackButton)
                    intentBuilder.hideNavBar();
                intentBuilder.withCloseButton();
                Navigator.openScreen(WebModuleFragment.this.getActivity(), intentBuilder.build(), WebModuleFragment.class.getCanonicalName(),
                        "", Navigator.ScreenType.Activity, true);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference is what makes the download listener's null check return early
        // once the view is gone.
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            scrollY = webView.getScrollY();

            // Hides the stale page until onResume reloads it and onPageFinished shows it again.
            if (refreshWhenBackFromOverlay)
                webView.setVisibility(View.INVISIBLE);
        }

        paused = true;
    }

    @Override
    public void onResume() {
        // The first resume follows onCreate with paused false, so it does not trigger a reload.
        if (paused == true) {
            if (true == refreshWhenBackFromOverlay) {
                webView.reload();
            }
        }

        super.onResume();

        // launcherId only gates the call; the tracked value is read again from the arguments.
        if (launcherId != null)
            Analytics.Tracker.trackEvent("launcher", getArguments().getString("launcherid", null));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web_module, null, false);

        if (rootView == null)
            return null;

        Bundle extras = getArguments();
        // Without arguments, the layout is returned with no WebView setup and the fields keep
        // their defaults.
        if (extras == null)
            return rootView;

        url = extras.getString("url");
        launcherId = extras.getString("launcherid");
        linksOpenOverlay = extras.getBoolean("links_open_overlay");
        showCloseButton = extras.getBoolean("show_close_button");
        showBackButton = extras.getBoolean("show_back_button");
        refreshWhenBackFromOverlay = extras.getBoolean("refresh_when_back_from_overlay");
        // Missing keys read as false or 0; a color of 0 is fully transparent. The builder always
        // writes these keys.
        backgroundColor = extras.getInt("backgroundcolor");

        // This combination comes from the builder's withCloseButton together with hideNavBar, as
        // overlay links use it.
        if (showCloseButton && !showBackButton)
            closeOnBack = true;
        else
            closeOnBack = false;

        overlayBackButton = extras.getBoolean("overlay_back_button");

        webClient = new WebModuleFragment.ModuleWebViewClient(getActivity(), this);
        // Cookies are set before loadUrl below, so the first request carries them.
        webClient.setCookies(url);

        webView = (WebView) rootView.findViewById(R.id.webview);
        if (null == webView)
            return rootView;

        webView.setBackgroundColor(backgroundColor);

        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        // A MIME type containing "pdf", such as "application/pdf", goes to IntentUtils.openPdf,
        // and back handling then leaves the page that started the download. Any other type goes to
        // an external ACTION_VIEW activity after AppState.externalIntentOpened is set.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (null == webView)
                return;

            if (mimeType.contains("pdf")) {
                IntentUtils.openPdf(getContext(), downloadUrl);
                onBackPressed();
            } else {
                AppState.externalIntentOpened.set(true);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(downloadUrl));
                startActivity(i);
            }
        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);

        // Only shows the spinner while progress is below 100; onPageFinished is what hides it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (loadingItem == null)
                    return;

                if (newProgress < 100) {
                    loadingItem.setVisible(true);
                }
            }
        });

        // The client is set before loadUrl so that the first load already goes through its URL
        // handling and onPageFinished.
        webView.setWebViewClient(webClient);
        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 0x01 is the close item added in onCreateOptionsMenu; the event still goes on to super
        // afterwards.
        if (item.getItemId() == 0x01) {
            Navigator.closeFragment(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked and loadingItem stays null.
        setHasOptionsMenu(true);
        setNavigationEnabled(true);

        paused = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item 0x02 is a disabled, always-shown action item whose view is an indeterminate spinner
        // tinted with navigationColor; it starts out visible.
        loadingItem = menu.add(Menu.NONE, 0x02, Menu.NONE, Localization.Strings.get("general_alert_message_loading"));
        ProgressBar progress = new ProgressBar(getContext());
        // Size and padding are raw pixel values, not dp.
        progress.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        progress.setPadding(24, 0, 24, 0);
        progress.getIndeterminateDrawable().setColorFilter(Localization.Strings.getColor("navigationColor"), android.graphics.PorterDuff.Mode.SRC_IN);
        loadingItem.setActionView(progress);
        loadingItem.setEnabled(false);
        loadingItem.setVisible(true);
        loadingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The close item exists only when the show_close_button argument was true.
        if (showCloseButton == true) {
            MenuItem close = menu.add(Menu.NONE, 0x01, Menu.NONE, Localization.Strings.get("general_alert_button_close"));

            close.setIcon(R.drawable.ad_close_x);

            close.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
