/*
 * Robolectric tests that check MainActivity's behaviour by calling its WebView callbacks directly,
 * as the platform would, and then reading back what changed. Each test calls start() to build a
 * fresh activity and capture its WebView, WebViewClient and WebChromeClient through shadows. The
 * helpers then inspect the splash views under root(), the last loaded URL, started intents, window
 * flags and system UI bits. Timed behaviour is driven by idling the main looper. Calling start()
 * again overwrites every field, so later assertions only see the newest activity.
 */
package com.ralretro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity must load at launch, and the one reveal() reports as finished.
     */
    private static final String HOME = "https://app.example/";
    /**
     * Masking bars() with both flags ignores unrelated layout bits; equal to HIDDEN means status
     * and navigation bars are both hidden.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * setup() moves the activity through create, start and resume, so the WebView already exists
     * and has loaded its first URL. The previous activity, if any, is not torn down.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = find(root(), WebView.class);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * First child of the content frame, the view the activity set as content; the splash and the
     * WebView are both searched for below it.
     */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first, pre-order search that returns the first match, including the view itself, or
     * null if none exists. Button extends TextView, so a search for TextView returns whichever of
     * the two comes first in child order.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns null once no TextView remains under the root, for example after the splash is gone.
     */
    private String message() {
        TextView text = find(root(), TextView.class);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Null means the splash is in its loading state, with no retry button tagged "retry"; non-null
     * means it switched to a failure or timeout state.
     */
    private Button retry() {
        return (Button) root().findViewWithTag("retry");
    }

    /**
     * The splash is judged present by any ImageView under the root, since the brand image is the
     * only image the tests expect.
     */
    private boolean splashShown() {
        return find(root(), ImageView.class) != null;
    }

    /**
     * Minimal request stub: a GET with a gesture and no redirect. Only the URL and the main-frame
     * flag vary, because those are what the routing and failure checks depend on.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Response with the given status code and a null body, enough for onReceivedHttpError to read
     * the code.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Status", Collections.emptyMap(), null);
    }

    /**
     * Simulates a successful finish of HOME, which the tests use as the normal way to dismiss the
     * splash.
     */
    private void reveal() {
        client.onPageFinished(web, HOME);
    }

    /**
     * getNextStartedActivity consumes the queue, so each intent is returned once and null means
     * nothing was launched since the last call.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Advances the paused main looper clock, running every delayed task due within that span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int bars() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Besides the splash content, this pins the WebView settings: script and DOM storage on, file
     * and content access off, mixed content refused, and a non-TV version suffix on the user
     * agent.
     */
    @Test
    public void launchShowsSplashOverHiddenWebView() {
        start();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
        ImageView brand = find(root(), ImageView.class);
        assertEquals(R.drawable.brand, shadowOf(brand.getDrawable()).getCreatedFromResId());
        assertEquals("Your entertainment, all together.", message());
        assertNotNull(find(root(), ProgressBar.class));
        assertNull(retry());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith("/1.0.4"));
        assertFalse(settings.getUserAgentString().contains("TV/1.0.4"));
    }

    @Test
    public void revealNeedsTheCurrentTrustedUrlAndNoFailure() {
        start();
        client.onPageCommitVisible(web, "https://app.example/other");
        client.onPageFinished(web, "http://app.example/");
        assertTrue(splashShown());
        client.onReceivedError(web, request(HOME, true), null);
        reveal();
        assertTrue(splashShown());

        // A fresh activity with no error shows that a visible commit for HOME alone hides the
        // splash.
        start();
        client.onPageCommitVisible(web, HOME);
        assertFalse(splashShown());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void mainFrameFailuresShowRetryAndRetryLoadsHome() {
        // None of these counts as a page failure: an error on a subresource, a 404 on the main
        // frame, or an SSL error for another host.
        start();
        client.onReceivedError(web, request("https://app.example/a.png", false), null);
        client.onReceivedHttpError(web, request(HOME, true), status(404));
        client.onReceivedSslError(web, new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://cdn.example/x.js"));
        assertNull(retry());

        // A 503 on the main frame does switch to the failure text and moves focus to the retry
        // button.
        client.onReceivedHttpError(web, request(HOME, true), status(503));
        assertTrue(message().startsWith("Unable to reach"));
        assertTrue(retry().isFocused());

        // With HOME as the page being loaded, an SSL error for it must be cancelled and shown as a
        // failure.
        client.onPageStarted(web, HOME, null);
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(cancelled[0]);
        assertTrue(message().startsWith("Unable to reach"));

        // Loading another URL first proves that the retry click loads HOME itself, rather than the
        // earlier load leaving it as the last URL.
        web.loadUrl("about:blank");
        retry().performClick();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(find(root(), ProgressBar.class));
        assertNull(retry());
    }

    @Test
    public void slowLoadTurnsToStillConnectingUnlessRevealed() {
        // The timeout falls between 17000 and 18000 ms after launch; only after it does the retry
        // button appear, labelled "Try again".
        start();
        idle(17000);
        assertNull(retry());
        idle(1000);
        assertTrue(message().startsWith("Still connecting"));
        assertEquals("Try again", retry().getText().toString());

        // Revealing the page first cancels that timeout, so the splash stays gone after the same
        // wait.
        start();
        reveal();
        idle(18000);
        assertFalse(splashShown());
    }

    @Test
    public void linksOffTheAppLeaveThroughActionView() {
        start();
        // The same host with its explicit default port 443 stays in the WebView, and off-host
        // subframe loads are never taken over.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example:443/x", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", false)));
        assertNull(started());

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/", intent.getDataString());

        // Port 8443 counts as leaving the app; started() here only discards that intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://app.example:8443/"));
        started();
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan"));
        assertNull(started());

        // checkActivities(true) makes resolution fail when no activity matches, which drives the
        // no-browser toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals("No browser available for this link.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Mimics the platform: the transport travels in the message's obj, and a true result means the
     * activity placed a new WebView in it. Null means the window was refused.
     */
    private WebView popup(boolean gesture) {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message result = Message.obtain(new Handler(Looper.getMainLooper()));
        result.obj = transport;
        return chrome.onCreateWindow(web, false, gesture, result) ? transport.getWebView() : null;
    }

    @Test
    public void popupsNeedAGestureAndForwardTheirFirstNavigation() {
        start();
        assertNull(popup(false));

        WebView popup = popup(true);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://app.example/watch"));
        assertEquals("https://app.example/watch", shadowOf(web).getLastLoadedUrl());
        assertNull(started());

        popup = popup(true);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://other.example/", true)));
        assertEquals("https://other.example/", started().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void geolocationIsAskedForTheAppOriginOnly() {
        start();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);

        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(21, new String[0], new int[0]);
        // The later {0} result adds no entry, so the pending prompt is answered once. With the
        // permission already held, the third prompt is allowed at once without a new request, and
        // retain is false throughout.
        activity.onRequestPermissionsResult(21, new String[0], new int[] {0});
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertEquals(List.of("https://other.example false false", "https://app.example false false",
                "https://app.example true false"), answers);
    }

    @Test
    public void fullscreenVideoCoversTheAppUntilHiddenOrBack() {
        start();
        int[] hidden = {0, 0};
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(root(), video.getParent());
        assertEquals(HIDDEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, bars() & (HIDDEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));

        // Back and hide together remove the video, run its callback exactly once and restore the
        // bars, and no close dialog appears.
        activity.onBackPressed();
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(0, bars() & HIDDEN);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadsOpenOutsideTheApp() {
        start();
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        downloads.onDownloadStart("https://app.example/f.zip", "", "", "application/zip", 1);
        assertEquals("https://app.example/f.zip", started().getDataString());
        downloads.onDownloadStart("data:text/plain,x", "", "", "text/plain", 1);
        assertNull(started());
        shadowOf(activity.getApplication()).checkActivities(true);
        downloads.onDownloadStart("https://app.example/f.zip", "", "", "application/zip", 1);
        assertEquals("Open the download page in your browser.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Delivers a value to the most recent evaluateJavascript callback. Values arrive as the JSON
     * text of the script result, such as "3", "true" or "null".
     */
    private void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    @Config(qualifiers = "land")
    public void playbackPollDrivesKeepScreenOnAndPlayerMode() {
        // One second after reveal a poll script mentioning playerOverlay runs. Traced results: "3"
        // keeps the screen on and hides the bars, "1" drops keep-on but keeps the bars hidden, "0"
        // shows the bars, and "2" keeps the screen on.
        start();
        reveal();
        idle(1000);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("playerOverlay"));
        answer("3");
        assertTrue(keptOn());
        assertEquals(HIDDEN, bars() & HIDDEN);
        answer("1");
        assertFalse(keptOn());
        assertEquals(HIDDEN, bars() & HIDDEN);
        answer("0");
        assertEquals(0, bars() & HIDDEN);

        answer("2");
        assertTrue(keptOn());
        // A poll answer arriving after pause must not turn keep-on back on.
        ValueCallback<String> late = shadowOf(web).getLastEvaluatedJavascriptCallback();
        controller.pause();
        assertFalse(keptOn());
        late.onReceiveValue("3");
        assertFalse(keptOn());
    }

    @Test
    public void backAsksToCloseOnSplashAndOffersPagesTheirOwnBack() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());

        start();
        reveal();
        // Clearing dialogs from the first activity makes the null check refer only to this one.
        ShadowAlertDialog.reset();
        // With the page revealed, back first asks the page through a script. "true" means the page
        // handled it, so nothing else happens.
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Back"));
        answer("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        // "false" with history goes back exactly once, and "null" with no history falls through to
        // the close dialog.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        answer("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        answer("null");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void configurationChangeKeepsTheRetrySplash() {
        start();
        idle(18000);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertTrue(message().startsWith("Still connecting"));
        assertNotNull(retry());
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionHidesBarsAndMarksTheUserAgent() {
        start();
        String agent = web.getSettings().getUserAgentString();
        assertTrue(agent.endsWith("TV/1.0.4"));
        assertFalse(agent.contains(" Mobile"));
        assertEquals(HIDDEN, bars() & HIDDEN);
    }

    @Test
    public void pauseStopsVideosAndDestroyReleasesTheWebView() {
        // Pause runs a script that pauses videos. After 3000 more ms the last evaluated script
        // still contains that call, and destroy detaches the WebView and destroys it.
        start();
        reveal();
        controller.pause();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("v.pause()"));
        idle(3000);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("v.pause()"));
        controller.stop().destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
