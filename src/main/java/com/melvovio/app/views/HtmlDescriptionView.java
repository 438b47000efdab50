/*
 * Shows an HTML snippet in a WebView inside a container that starts 410 pixels tall and can grow
 * to fit the whole page. setup inflates the layout, configures the WebView, registers this object
 * as a JavaScript bridge and loads the wrapped HTML. When the page finishes loading, the web
 * client runs script that reports the body height back through setContentHeight. That call decides
 * whether the expand button and gradient appear, and it hides the progress bar. The button asks
 * the page for its height, and the page answers through expand, which animates the container's
 * layout height; collapse animates it back.
 */
package com.melvovio.app.views;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.IntentUtils;

public class HtmlDescriptionView extends ConstraintLayout {

    private ProgressBar progressBar;
    private View gradient;
    ImageButton expandButton;
    private WebView webView;
    /**
     * Raw HTML as last supplied; setup and setHtml turn the &#34; entity into a double quote
     * before loading it.
     */
    private String html;
    /**
     * Held so the web client can open http and https links with this context.
     */
    private Context context;

    /**
     * Faded out once the content height is known, revealing the loaded page beneath it.
     */
    private View overlay;

    public HtmlDescriptionView(Context context) {
        super(context);
        this.context = context;
        // Placeholder content for the context-only constructor until setHtml replaces it.
        this.html = "<p>This is an <b>HtmlDescriptionView</b></p>";
        // The height is in pixels; collapse animates the container back to this same 410.
        setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
        setup();
    }

    /**
     * Page script measures the body height in CSS pixels and passes it to collapse, which animates
     * to 410 whatever the measured value is.
     */
    final void requestCollapse() {
        webView.loadUrl("javascript:AventriJSInterface.collapse(document.body.getBoundingClientRect().height);");
    }

    /**
     * Starts the round trip: page script measures the body and calls expand, which does the actual
     * resize on the UI thread.
     */
    final void requestExpand() {
        webView.loadUrl("javascript:AventriJSInterface.expand(document.body.getBoundingClientRect().height);");
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void setup() {
        // Turn escaped double quotes back into plain quotes
        html = html.replace("&#34;", "\"");

        // Inflating with this view as root attaches the layout's children to it and returns it, so
        // the lookups below find them.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.html_description_view, this);
        webView = rootView.findViewById(R.id.webview);
        expandButton = rootView.findViewById(R.id.expand);
        gradient = rootView.findViewById(R.id.gradient);
        progressBar = rootView.findViewById(R.id.progressbar);
        overlay = rootView.findViewById(R.id.overlay);

        // Consuming only ACTION_MOVE stops the WebView scrolling its own content, while taps still
        // reach it so links keep working.
        webView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        // Consuming long presses keeps them from starting the WebView's default long-press
        // handling.
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);

        webView.setWebViewClient(new DescriptionWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setDefaultFontSize(14);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        // Each setting is applied only on the API levels where the method exists or has an effect.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(0);
        }

        if (Build.VERSION.SDK_INT < 18) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // JavaScript must be on both for the javascript: URLs and for the bridge; every
        // @JavascriptInterface method here becomes callable from page script under this name.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "AventriJSInterface");

        webView.loadDataWithBaseURL(null,
                wrapHtml(html),
                "text/html",
                "utf-8",
                null);
        Log.v("FRD_LOADING", "Html loaded");

        // Only expansion is wired to the button.
        expandButton.setOnClickListener(v -> requestExpand());
    }

    /**
     * Non-static inner class, so it reads the outer view's context field when opening links.
     */
    class DescriptionWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v("FRD_LOADING", "pageFinished");
            // The height reported right after load may come before layout has settled, so the
            // pre-draw listener below reports it again once the WebView has a nonzero content
            // height.
            view.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // getContentHeight is in CSS pixels and stays 0 until the content has been
                    // laid out.
                    int height = view.getContentHeight();
                    Log.v("FRD_LOADING", "pageFinished > preDraw - height: " + height);
                    if (height != 0) {
                        view.loadUrl("javascript:AventriJSInterface.setContentHeight(document.body.getBoundingClientRect().height);");
                        observer.removeOnPreDrawListener(this);
                    }
                    // Returning false cancels each draw pass while the listener is attached,
                    // including the pass in which it is removed.
                    return false;
                }
            });

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is handed off and true keeps the WebView on the description; a null
            // URL is ignored but still blocked.
            if (url != null) {
                // Schemes other than http and https go to openUrl with the WebView's context; web
                // links go to openExternalUrl with the stored context.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    IntentUtils.openUrl(view.getContext(), url);
                } else {
                    IntentUtils.openExternalUrl(context, url);
                }
            }
            return true;
        }
    }

    /**
     * Called from page script on a bridge thread, so all view work is posted to the UI thread; the
     * height argument is not read.
     */
    @JavascriptInterface
    public void collapse(float height2) {
        webView.post(() -> {
            // For example, from 1030 down to 410 over one second; each frame writes the value into
            // the layout params and requests a new layout.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(getHeight(), 410).setDuration(1000);
            valueAnimator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                getLayoutParams().height = value;
                requestLayout();
            });
            valueAnimator.addListener(new CollapseListener(this));

            // The set gives the height animator an accelerate-decelerate curve; the gradient fade
            // and the button rotation run alongside it for the same second.
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(valueAnimator);
            set.start();

            AlphaAnimation gradientAnimation = new AlphaAnimation(0.0f, 1.0f);
            gradientAnimation.setDuration(1000);
            gradientAnimation.setFillAfter(true);
            gradient.startAnimation(gradientAnimation);

            // Turns the button from 180 back to 0 degrees around its centre, undoing expand's
            // rotation; fill-after keeps the end state.
            RotateAnimation rotateAnimation = new RotateAnimation(180, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            expandButton.startAnimation(rotateAnimation);
        });
    }

    @JavascriptInterface
    public void expand(float height) {
        webView.post(() -> {
            int animateFrom = getHeight();
            // Keeps the container's non-WebView space and swaps the WebView's height for its full
            // content height in device pixels. E.g. container 410, WebView 380, content 500 CSS px
            // at density 2: 410 - 380 + 1000 = 1030.
            int animateTo = animateFrom - webView.getHeight() + (int) (webView.getContentHeight() * this.getResources().getDisplayMetrics().density);
            ValueAnimator valueAnimator =
                    ValueAnimator.ofInt(animateFrom, animateTo)
                            .setDuration(1000);
            valueAnimator.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                getLayoutParams().height = value;
                requestLayout();
            });
            valueAnimator.addListener(new ExpandListener(this));

            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.play(valueAnimator);
            set.start();

            // Fill-after holds the gradient at alpha 0 and the button at 180 degrees after the
            // animations end.
            AlphaAnimation gradientAnimation = new AlphaAnimation(1.0f, 0.0f);
            gradientAnimation.setDuration(1000);
            gradientAnimation.setFillAfter(true);
            gradient.startAnimation(gradientAnimation);

            RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            expandButton.startAnimation(rotateAnimation);
        });
    }

    /**
     * Can arrive twice per load, once from onPageFinished and once from the pre-draw listener;
     * each call reapplies the visibility and replays the overlay fade.
     */
    @JavascriptInterface
    public void setContentHeight(final float height) {
        Log.v("FRD_LOADING", "setContentHeight - " + height);
        webView.post(() -> {
            int currentContainerHeight = getHeight();
            // Converts CSS pixels to device pixels. E.g. at density 2, 140 gives 280, below 300,
            // so the button and gradient are hidden; 160 gives 320, so they are shown.
            int viewHeight = (int) Math.floor(height * webView.getContext().getResources().getDisplayMetrics().density);

            final AlphaAnimation overlayAnimation = new AlphaAnimation(1.0f, 0.0f);
            overlayAnimation.setDuration(1000);
            overlayAnimation.setFillAfter(true);

            if (viewHeight < 300) {
                Log.v("FRD_LOADING", "viewHeight <= currentContainerHeight");
                // This code already runs on the UI thread through webView.post; posting to the
                // main looper again defers the visibility changes to a later message.
                new Handler(Looper.getMainLooper()).post((Runnable) () -> {
                    expandButton.setVisibility(View.GONE);
                    gradient.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // The overlay fades from opaque to clear and, with fill-after, stays clear.
                    overlay.startAnimation(overlayAnimation);
                    Log.v("FRD_LOADING", "view post, progressbar hidden");
                });
            } else {
                Log.v("FRD_LOADING", "viewHeight currentContainerHeight ELSE");
                new Handler(Looper.getMainLooper()).post((Runnable) () -> {
                    expandButton.setVisibility(View.VISIBLE);
                    gradient.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    overlay.startAnimation(overlayAnimation);
                    Log.v("FRD_LOADING", "view post ELSE, progressbar hidden");
                });
            }
        });
    }

    /**
     * If setup has not run yet, as with the AttributeSet constructors, it is run now and does the
     * quote replacement and load itself. Otherwise the same replacement is applied here and the
     * page is reloaded, which fires onPageFinished and setContentHeight again.
     */
    public void setHtml(String html) {
        this.html = html;
        if (webView == null) {
            setup();
        } else {
            this.html = this.html.replace("&#34;", "\"");
            webView.loadDataWithBaseURL(null, wrapHtml(this.html), "text/html", "utf-8", null);
        }
    }

    /**
     * Builds a full document: a viewport meta tag so the page width follows the device, three font
     * faces tried first as installed fonts and then as relative files, and a 36px body font that
     * drops to 16px when the viewport is at most 768px wide.
     */
    private String wrapHtml(String content) {
        String formattedHtml = "";

        formattedHtml += "<html><head>";
        formattedHtml += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />";
        formattedHtml += "<style>@font-face\n" +
                "{\n" +
                "    font-family: 'Geomanist-Regular';\n" +
                "    src: local('Geomanist-Regular'),url('Geomanist-Regular.otf') format('opentype');\n" +
                "}\n" +
                "@font-face\n" +
                "{\n" +
                "    font-family: 'Geomanist-Light';\n" +
                "    src: local('Geomanist-Light'),url('Geomanist-Light.otf') format('opentype');\n" +
                "}\n" +
                "@font-face\n" +
                "{\n" +
                "    font-family: 'Geomanist-Medium-Italic';\n" +
                "    src: local('Geomanist-Medium-Italic'),url('Geomanist-Medium-Italic.otf') format('opentype');\n" +
                "}\n" +
                "body\n" +
                "{\n" +
                "    font-family: 'Geomanist-Regular';\n" +
                "    font-size: 36px; \n" +
                "}\n" +
                "@media only screen and (device-width: 768px),\n" +
                "       only screen and (max-width: 768px) {\n" +
                "body {\n" +
                "     font-size: 16px;\n" +
                " }\n" +
                "}\n" +
                "</style>";
        formattedHtml += "</head>";
        formattedHtml += "<body>";
        // Content is inserted without escaping, so it must already be HTML; non-breaking space
        // characters become the &nbsp; entity.
        formattedHtml += content.replace("\u00A0", "&nbsp;");
        formattedHtml += "</body></html>";

        return formattedHtml;
    }

    /**
     * Like the context-only constructor but loads the given HTML straight away.
     */
    public HtmlDescriptionView(Context context, String html) {
        super(context);
        this.context = context;
        this.html = html;
        setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
        setup();
    }

    /**
     * The constructors used for inflation from XML skip setup, so the WebView and child views
     * exist only after setHtml is called.
     */
    public HtmlDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
    }

    public HtmlDescriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 410));
    }
}
