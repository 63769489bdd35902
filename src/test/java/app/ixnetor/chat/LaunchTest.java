/*
 * Checks what the launch shows until the page is revealed. Before each test, the activity is
 * launched and the splash and the cover must both be up. The tests then drive the page through
 * DeviceWebView in four ways: a ready answer followed by a drawn frame, a two-second wait, a load
 * error, and a dead renderer. Each pending readiness script is answered once, because answer
 * removes it.
 */
package app.ixnetor.chat;

import static app.ixnetor.chat.DeviceWebView.covered;
import static app.ixnetor.chat.DeviceWebView.splashKept;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  /**
   * The exact script text the activity evaluates; answer finds pending scripts by equal strings,
   * so any change here must match the app.
   */
  static final String READY = "window.__ixnetorScreenReady === true";

  ActivityController<MainActivity> app;
  MainActivity activity;
  DeviceWebView page;

  @Before
  public void launch() throws Exception {
    app = DeviceWebView.launch();
    activity = app.get();
    page = DeviceWebView.of(activity);
    // Precondition for every test: nothing is revealed straight after launch.
    assertTrue(splashKept(activity) && covered(activity));
  }

  @Test
  public void revealsThePageOnceItIsReadyAndDrawn() {
    page.loadPage();
    assertTrue(page.answer(READY, "false"));
    // After a false answer, no new check is pending at 99 ms, so answer returns false.
    idleMainLooper(99, MILLISECONDS);
    assertFalse(page.answer(READY, "true"));
    // One more millisecond makes 100 ms, and a new check is then pending.
    idleMainLooper(1, MILLISECONDS);
    assertTrue(page.answer(READY, "true"));
    // A ready page alone keeps both the splash and the cover until a frame is drawn.
    assertTrue(splashKept(activity) && covered(activity));
    page.drawFrame();
    assertFalse(splashKept(activity) || covered(activity));
  }

  @Test
  public void releasesTheSplashAfterTwoSecondsAndChecksAgain() {
    // With no page load at all, two seconds release the splash. The cover stays, and a readiness
    // check is still pending.
    idleMainLooper(2000, MILLISECONDS);
    assertFalse(splashKept(activity));
    assertTrue(covered(activity));
    assertTrue(page.answer(READY, "true"));
  }

  @Test
  public void showsTheOfflinePageWithoutAReadinessCheck() {
    // Any method other than getUrl returns true, so boolean queries such as isForMainFrame read as
    // true.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
            method.getName().equals("getUrl") ? Uri.parse("https://chat.example") : true);
    page.getWebViewClient().onReceivedError(page.webView, request, new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
    assertTrue(page.webView.getUrl().endsWith("/offline.html"));
    page.loadPage();
    page.drawFrame();
    assertFalse(splashKept(activity) || covered(activity));
    // The offline page is revealed on its drawn frame alone, with no readiness script evaluated.
    assertFalse(page.scripts.containsKey(READY));
  }

  @Test
  public void recreatesTheActivityWhenTheRendererDies() {
    // true tells the WebView that the renderer loss was handled.
    assertTrue(page.getWebViewClient().onRenderProcessGone(page.webView, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    }));
    // The recreation runs from the main looper, so it only happens once the looper is idled.
    idleMainLooper();
    assertTrue(activity.isDestroyed());
    // The controller now holds a new activity instance.
    assertNotSame(activity, app.get());
  }
}
