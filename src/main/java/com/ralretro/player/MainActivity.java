/*
 * Hosts a single web app in a full-screen WebView and keeps native chrome in step with what the
 * page is doing. While the first page loads, a native splash covers the hidden WebView. The page
 * is revealed on its first paint or finish, and the splash switches to a retry screen on
 * main-frame failures or after a slow-load timeout. Links off the trusted https origin go to
 * external apps. A once-a-second poll while resumed inspects the page's video state to drive
 * keep-screen-on and immersive mode. Back presses are offered to the page before native history.
 */
package com.ralretro.player;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final String HOME = "https://app.example/";
    private static final String HOST = "app.example";
    private static final long SLOW_LOAD_MS = 18000L;

    private WebView web;
    private FrameLayout root;
    private ScrollView splash;
    private View full;
    private WebChromeClient.CustomViewCallback fullCallback;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    private final Handler playbackHandler = new Handler(Looper.getMainLooper());
    private boolean waitingForFirstPaint;
    private boolean failed;
    /**
     * Fires only if no paint has arrived and no failure was recorded since the last startHome. It
     * swaps the spinner splash for the retry variant; because failed is false, that variant shows
     * the "still connecting" text.
     */
    private final Runnable slowLoad = () -> {
        if (web != null && waitingForFirstPaint && !failed && !isFinishing()) showSplash(true);
    };
    private boolean inPlayer;
    private boolean resumed;
    /**
     * A self-rescheduling poll that runs while resumed. Returning early without reposting ends the
     * loop, and onPause also removes it.
     */
    private final Runnable playbackCheck = new Runnable() {
        @Override public void run() {
            if (!resumed || web == null) return;
            if (!trusted(web.getUrl()) || splash != null) {
                keepAwake(false);
                playerVisible(false);
            } else {
                // The script returns a bit mask: 1 if the player overlay is open and not hidden,
                // plus 2 if any video is playing with data beyond metadata. For example, an open
                // overlay with a paused video yields 1.
                web.evaluateJavascript("(function(){var opened=!!document.querySelector('#playerOverlay:not(.hidden):not([hidden])');var running=Array.prototype.some.call(document.querySelectorAll('video'),function(v){return !v.paused&&!v.ended&&v.readyState>1});return (opened?1:0)+(running?2:0)})()", value -> {
                    // The callback is asynchronous, so state is rechecked. A pause or a splash
                    // that arrived in the meantime must not switch the flags back on.
                    if (!resumed || web == null || splash != null) return;
                    // evaluateJavascript hands back the result as a JSON string, so the number
                    // arrives as text such as "3".
                    playerVisible("1".equals(value) || "3".equals(value));
                    keepAwake("2".equals(value) || "3".equals(value));
                });
            }
            playbackHandler.postDelayed(this, 1000L);
        }
    };

    private boolean isTV() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private void applySystemBars() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Bars are hidden for a fullscreen custom view, always on TV, and in landscape only while
        // the player overlay is showing and no splash covers it.
        boolean hide = full != null || isTV() || (landscape && inPlayer && splash == null);
        getWindow().getDecorView().setSystemUiVisibility(hide
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void keepAwake(boolean keep) {
        // The flag is only ever added while resumed, so a late poll callback cannot keep the
        // screen on in the background.
        if (keep && resumed) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void playerVisible(boolean visible) {
        // System UI flags are reapplied only on an actual change, since the poll calls this every
        // second.
        if (inPlayer != visible) {
            inPlayer = visible;
            applySystemBars();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebuilds the splash so the logo is resized for the new screen dimensions. The retry
        // variant is kept if a failure was recorded or a retry button is currently showing.
        if (splash != null) showSplash(failed || splash.findViewWithTag("retry") != null);
        applySystemBars();
    }

    private void startHome() {
        // Cancels any earlier timeout before re-arming it, so a retry never leaves two timers
        // running.
        playbackHandler.removeCallbacks(slowLoad);
        failed = false;
        waitingForFirstPaint = true;
        keepAwake(false);
        web.setVisibility(View.INVISIBLE);
        showSplash(false);
        // The timer is posted before loadUrl so that callbacks from the new load always find it
        // armed.
        playbackHandler.postDelayed(slowLoad, SLOW_LOAD_MS);
        web.loadUrl(HOME);
    }

    private void failPage() {
        // Guarded by failed so that repeated main-frame errors from one load rebuild the splash
        // only once. onPageStarted clears the flag for the next navigation.
        if (failed || web == null || isFinishing()) return;
        failed = true;
        waitingForFirstPaint = false;
        playbackHandler.removeCallbacks(slowLoad);
        keepAwake(false);
        web.setVisibility(View.INVISIBLE);
        showSplash(true);
    }

    private void revealPage(WebView view, String url) {
        // Ignores callbacks from other WebViews, loads already marked failed, untrusted URLs, and
        // URLs that no longer match the view's current URL, such as stale events after a redirect.
        if (view != web || failed || !trusted(url) || !url.equals(view.getUrl())) return;
        waitingForFirstPaint = false;
        playbackHandler.removeCallbacks(slowLoad);
        // Both onPageCommitVisible and onPageFinished reach this. Only the first call finds a
        // splash to remove, so later calls only clear the waiting state.
        if (splash != null) {
            hideSplash();
            view.setVisibility(View.VISIBLE);
            view.requestFocus();
        }
    }

    private int dp(float value) {
        // Converts density-independent units to pixels. At density 2.0, dp(26) gives 52.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable action(int color, boolean outlined) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(26));
        // Only the pressed and focused states get the white outline, which gives D-pad users a
        // visible focus ring.
        if (outlined) shape.setStroke(dp(3), Color.WHITE);
        return shape;
    }

    private void showSplash(boolean showAction) {
        // Always replaces any existing splash instead of stacking a second one over the WebView.
        hideSplash();
        splash = new ScrollView(this);
        splash.setFillViewport(true);
        splash.setBackgroundColor(0xff050608);
        splash.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER);
        block.setPadding(dp(18), dp(14), dp(18), dp(14));
        splash.addView(block, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The logo width is the smallest of 416dp, the screen width minus 48dp, and a share of the
        // height, but never below 80dp.
        int widthLimit = dp(416), minWidth = dp(80), screenLimit = screenWidth - dp(48);
        // At density 2 on a 1920x1080 landscape screen with the retry button: 1080×0.59 is 637,
        // which beats 832 and 1824, so the width is 637px.
        int imageWidth = Math.max(minWidth, Math.min(widthLimit, Math.min(screenLimit,
                (int) (screenHeight * (showAction ? 0.59f : 0.72f)))));
        ImageView brand = new ImageView(this);
        brand.setContentDescription("OneScreen");
        brand.setImageResource(R.drawable.brand);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The height keeps the 900:381 ratio. For a 637px width, 637×381/900 rounds to 270.
        block.addView(brand, new LinearLayout.LayoutParams(imageWidth, Math.round(imageWidth * 381f / 900f)));

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setMaxWidth(dp(420));
        message.setTextColor(Color.WHITE);
        message.setTextSize(16);
        message.setPadding(0, dp(8), 0, dp(18));
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Three states are possible: the loading tagline without a button, the failure text after
        // failPage, and the still-connecting text after the slow-load timeout.
        message.setText(!showAction ? "Your entertainment, all together."
                : failed ? "Unable to reach OneScreen. Check your connection."
                : "Still connecting. You can wait or try again.");
        block.addView(message, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button retry = null;
        if (showAction) {
            retry = new Button(this);
            retry.setTag("retry");
            retry.setAllCaps(false);
            retry.setText("Try again");
            retry.setTextSize(17);
            retry.setTextColor(Color.WHITE);
            retry.setMinHeight(dp(54));
            retry.setMinWidth(dp(208));
            retry.setPadding(dp(22), dp(10), dp(22), dp(10));
            retry.setTypeface(Typeface.DEFAULT_BOLD);
            // The first matching state wins, so the empty catch-all state must be added last.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, action(0xff920b24, true));
            states.addState(new int[]{android.R.attr.state_focused}, action(0xffcb0a28, true));
            states.addState(new int[]{}, action(0xffcf0c28, false));
            retry.setBackground(states);
            // Checks that a splash is still showing, so a click queued after the page was revealed
            // does not restart the load.
            retry.setOnClickListener(click -> {
                if (splash != null) startHome();
            });
            block.addView(retry, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            ProgressBar progress = new ProgressBar(this);
            progress.setContentDescription("Connecting to OneScreen");
            block.addView(progress, new LinearLayout.LayoutParams(dp(38), dp(38)));
        }

        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus is moved onto the button so a remote's center key can retry without navigating
        // first.
        if (retry != null) retry.requestFocus();
        applySystemBars();
    }

    private void hideSplash() {
        if (splash != null) {
            root.removeView(splash);
            splash = null;
        }
    }

    private void closeQuestion() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Close OneScreen?")
                .setNegativeButton("Stay", null)
                .setPositiveButton("Close", (d, which) -> finish())
                .show();
        // Initial focus goes to Stay, so a center press on a remote dismisses the dialog instead
        // of finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) applySystemBars();
    }

    /**
     * Accepts only https on the exact host, with no port or port 443. Any exception while parsing
     * yields false.
     */
    private boolean trusted(String value) {
        try {
            android.net.Uri uri = android.net.Uri.parse(value);
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return false;
            return uri.getPort() == -1 || uri.getPort() == 443;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns false only for trusted URLs, letting the WebView load them. Every other URL is
     * blocked in-app with true. https links go to an external handler, and other schemes are
     * dropped silently.
     */
    private boolean route(String value) {
        if (trusted(value)) return false;
        try {
            android.net.Uri uri = android.net.Uri.parse(value);
            if ("https".equals(uri.getScheme()))
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception exception) {
            // Reached when starting the external activity throws, for example when no app can
            // handle the link.
            Toast.makeText(this, "No browser available for this link.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Applied before any view exists so the first frame already has the right bars on TV.
        applySystemBars();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xff050608);
        setContentView(root);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(0xff050608);
        // Kept invisible until revealPage, so the splash is the only thing seen during loading.
        web.setVisibility(View.INVISIBLE);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // On TV the " Mobile" token is removed from the user agent, and a distinct marker is
        // appended on each device type.
        settings.setUserAgentString(isTV()
                ? settings.getUserAgentString().replace(" Mobile", "") + " OneScreenTV/1.0.4"
                : settings.getUserAgentString() + " OneScreen/1.0.4");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new PlayerClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture,
                                          Message result) {
                // Only windows opened by a user gesture are allowed.
                if (!gesture) return false;
                // This throwaway popup only captures its first navigation. It sends trusted URLs
                // to the main WebView, routes the rest externally, then destroys itself.
                final WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                        return shouldOverrideUrlLoading(view, req.getUrl().toString());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (trusted(url)) web.loadUrl(url);
                        else route(url);
                        popup.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                // Hands the popup to the WebView that asked for the window. Returning true tells
                // it a window was supplied.
                result.sendToTarget();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                          GeolocationPermissions.Callback callback) {
                // Untrusted origins are denied. The second argument to invoke is the grant, and
                // the third being false means the decision is not retained.
                if (!trusted(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are held until onRequestPermissionsResult answers
                    // under request code 21.
                    geoCallback = callback;
                    geoOrigin = origin;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 21);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view can be shown at a time. A second request is told right away
                // that it was hidden.
                if (full != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                full = view;
                fullCallback = callback;
                root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // Sets the flags directly instead of through applySystemBars, adding the layout
                // flags so the content draws under the hidden bars.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                hideFull();
            }
        });
        // Downloads are never handled in the app. https download URLs open externally, and other
        // schemes are ignored.
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            try {
                if ("https".equals(android.net.Uri.parse(url).getScheme()))
                    startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            } catch (Exception exception) {
                Toast.makeText(this, "Open the download page in your browser.",
                        Toast.LENGTH_LONG).show();
            }
        });
        startHome();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 21 && geoCallback != null) {
            // An empty results array, as when the request is interrupted, counts as a denial.
            geoCallback.invoke(geoOrigin, results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED, false);
            geoCallback = null;
        }
    }

    /**
     * Removes the view and restores the bars before notifying the page, and clears the callback so
     * it is called only once.
     */
    private void hideFull() {
        if (full == null) return;
        root.removeView(full);
        full = null;
        applySystemBars();
        if (fullCallback != null) {
            fullCallback.onCustomViewHidden();
            fullCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: leave fullscreen, then offer to close while a splash
        // shows, then let a trusted page handle it, then use native history.
        if (full != null) hideFull();
        else if (splash != null) closeQuestion();
        else if (trusted(web.getUrl())) {
            // The page may expose a back handler. Only an exact "true" result counts as handled,
            // and a missing handler or a thrown error falls through to native back.
            web.evaluateJavascript("(function(){try{return !!(window.OneScreenBack&&window.OneScreenBack())}catch(e){return false}})()", value -> {
                if (!"true".equals(value)) backNative();
            });
        } else backNative();
    }

    private void backNative() {
        if (web.canGoBack()) web.goBack();
        else closeQuestion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops the poll and clears keep-awake before pausing the WebView, so no stale callback
        // can turn keep-awake back on.
        playbackHandler.removeCallbacks(playbackCheck);
        keepAwake(false);
        if (web != null) {
            // Videos are paused explicitly, and cookies are flushed so the session survives if the
            // process is killed in the background.
            web.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null);
            web.onPause();
            CookieManager.getInstance().flush();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        applySystemBars();
        if (web != null) {
            web.onResume();
            // Removing before posting guarantees that only one poll loop runs after repeated
            // resumes.
            playbackHandler.removeCallbacks(playbackCheck);
            playbackHandler.post(playbackCheck);
        }
    }

    @Override
    protected void onDestroy() {
        playbackHandler.removeCallbacks(slowLoad);
        resumed = false;
        playbackHandler.removeCallbacks(playbackCheck);
        keepAwake(false);
        if (web != null) {
            // The WebView is detached from the layout before being destroyed.
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private final class PlayerClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only top-level navigations are routed. Subframes load whatever they request.
            return request.isForMainFrame() && route(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return route(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Resetting failed lets a new navigation be revealed and allows failPage to run again
            // for it. The poll restores the player state after the page loads.
            failed = false;
            playerVisible(false);
            keepAwake(false);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            revealPage(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            revealPage(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) failPage();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse response) {
            // Only 5xx responses on the main frame count as failures. 4xx pages are shown as
            // served.
            if (request.isForMainFrame() && response.getStatusCode() >= 500) failPage();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reject every invalid certificate; show the failure screen if it hit the current page.
            handler.cancel();
            if (error != null && error.getUrl() != null && error.getUrl().equals(view.getUrl()))
                failPage();
        }
    }
}
