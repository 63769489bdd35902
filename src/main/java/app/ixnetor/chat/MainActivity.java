package app.ixnetor.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  // Safety net: never keep the system splash beyond this, even if the app fails.
  private static final long MAX_SPLASH_MS = 2000;

  private View launchCover;
  private boolean systemSplashReleased = false;
  private volatile boolean pageReady = false;
  private volatile boolean painted = false;
  // guard that only one screen-readiness JS check + retry loop runs at a time
  private boolean checkingScreen = false;
  private final Handler main = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Keep Android's system splash up until the web app has rendered its main screen
    // (signalled by window.__ixnetorScreenReady) or the time limit has passed.
    SplashScreen splash = SplashScreen.installSplashScreen(this);
    // Splash stays while neither flag is set. The condition is re-evaluated before each draw, so
    // flipping either flag releases it without another callback.
    splash.setKeepOnScreenCondition(() -> !pageReady && !systemSplashReleased);

    // Watch for the page loading / painting / the WebView crashing.
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        if (webView.getUrl() != null && webView.getUrl().contains("offline.html")) {
          // The offline page has no readiness marker; reveal it once rendered.
          revealRenderedPage(webView);
        } else {
          // hand off only once the JS-signalled home screen has rendered
          checkAppScreen(webView);
        }
      }

      @Override
      public void onPageCommitVisible(WebView webView, String url) {
        // a fresher paint signal: re-check whether the home screen is now ready
        checkAppScreen(webView);
      }

      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // The renderer is gone; recreate the activity to rebuild the WebView
        // from a clean state.
        main.post(() -> {
          // Posted to the main looper and skipped during teardown, since the renderer can die
          // while the activity is already finishing.
          if (!isFinishing() && !isDestroyed()) recreate();
        });
        // Returning true means we handled it and the app itself is not killed.
        return true;
      }
    });

    // Register the native room-lifecycle plugin before Capacitor initializes the bridge.
    registerPlugin(RoomLifecyclePlugin.class);

    // The listener and plugin above must be added before this call, because BridgeActivity builds
    // the bridge here.
    super.onCreate(savedInstanceState);
    setTheme(R.style.AppTheme_NoActionBar);

    // Paint our own full-bleed launch background over the web view until the page is shown.
    launchCover = new View(this);
    launchCover.setBackgroundResource(R.drawable.launch_background);
    // Clickable so touches stop at the cover instead of reaching the WebView underneath.
    launchCover.setClickable(true);
    addContentView(launchCover, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Time-boxed handoff: release Android's system splash after the limit and keep
    // our launch cover in charge until pageReady flips.
    main.postDelayed(() -> {
      systemSplashReleased = true;
      // Restarts the readiness check after the limit in case earlier loads never started one;
      // checkingScreen stops a second loop if one is already retrying.
      if (!painted && bridge != null) checkAppScreen(bridge.getWebView());
    }, MAX_SPLASH_MS);

    // Without a bridge nothing would ever reveal the page, so show it right away.
    if (bridge == null) {
      showPage();
    } else {
      // Match the WebView background to the launch color.
      bridge.getWebView().setBackgroundColor(getColor(R.color.launch_background));
    }
  }

  /**
   * Injects one JS check of window.__ixnetorScreenReady and reveals the page
   * only once that marker is true; otherwise retries shortly.
   */
  private void checkAppScreen(WebView webView) {
    // onPageLoaded, onPageCommitVisible and the timeout all call in; this guard keeps a single
    // evaluation in flight and stops once the page is shown.
    if (pageReady || checkingScreen || isFinishing() || isDestroyed()) return;
    checkingScreen = true;
    webView.evaluateJavascript(
        "window.__ixnetorScreenReady === true",
        result -> {
          // Reset first so the retry posted below can pass the guard.
          checkingScreen = false;
          if (pageReady || isFinishing() || isDestroyed()) return;
          // evaluateJavascript returns a JSON-encoded result, so a boolean true arrives as "true".
          // False or undefined retries every 100 ms until the marker flips or onDestroy drops the
          // callback.
          if ("true".equals(result)) {
            revealRenderedPage(webView);
          } else {
            // home screen not up yet — retry shortly.
            main.postDelayed(() -> checkAppScreen(webView), 100);
          }
        });
  }

  @Override
  public void onDestroy() {
    // Drop pending launch callbacks so they don't touch the destroyed bridge.
    main.removeCallbacksAndMessages(null);
    // Also cancels the splash timeout and any pending 100 ms retry.
    super.onDestroy();
  }

  /** Reveals the page: removes our launch cover and releases the system splash. */
  private void showPage() {
    // Safe to call twice: the cover is nulled after removal, so later calls only set pageReady.
    if (launchCover != null) {
      ViewGroup parent = (ViewGroup) launchCover.getParent();
      if (parent != null) parent.removeView(launchCover);
      launchCover = null;
    }
    pageReady = true;
  }

  /**
   * Removes the launch cover only once the WebView reports that the rendered page is
   * visible.
   */
  private void revealRenderedPage(WebView webView) {
    // Fires once content committed so far has been drawn, so the cover never lifts over a blank
    // frame.
    webView.postVisualStateCallback(
        0,
        new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long requestId) {
            if (isFinishing() || isDestroyed()) return;
            painted = true;
            showPage();
          }
        });
  }
}
