package app.ixnetor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for a device's WebView, which Robolectric lacks: loads finish at 100 %, each script
 * is kept so that the page's part can answer it, and the drawn frame is reported when the host
 * says so. Its static helpers do the rest of the host's part for the tests and the example.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
  final Map<String, ValueCallback<String>> scripts = new LinkedHashMap<>();
  int calls;
  WebView.VisualStateCallback frame;
  @RealObject WebView webView;

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.put(script, callback);
  }

  @Implementation
  protected int getProgress() {
    return 100;
  }

  @Implementation
  protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
    frame = callback;
  }

  void loadPage() {
    getWebViewClient().onPageFinished(webView, webView.getUrl());
  }

  /** The page's answer to a pending script; false when that script is not pending. */
  boolean answer(String script, String result) {
    ValueCallback<String> callback = scripts.remove(script);
    if (callback != null) callback.onReceiveValue(result);
    return callback != null;
  }

  void drawFrame() {
    frame.onComplete(0);
  }

  /** Posts a plugin call as the page's JavaScript does; returns the answer that reaches the page. */
  String call(String method, String options) throws InterruptedException {
    String id = "\"callbackId\":\"" + method + calls++ + "\"";
    ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage("{" + id
        + ",\"pluginId\":\"RoomLifecycle\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    for (int wait = 0; wait < 500; wait++, Thread.sleep(10)) {
      ShadowLooper.idleMainLooper();
      for (String script : scripts.keySet()) if (script.contains(id)) return script;
    }
    throw new AssertionError("no answer to " + method);
  }

  static DeviceWebView of(MainActivity activity) {
    return Shadow.extract(activity.getBridge().getWebView());
  }

  /** Starts the launcher activity that the manifest names, with a WebView installed. */
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch() throws Exception {
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.webview";
    provider.versionName = "131.0";
    setCurrentWebViewPackage(provider);
    Intent start = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("app.ixnetor.chat");
    Class<?> activity = Class.forName(start.getComponent().getClassName());
    return Robolectric.buildActivity((Class<MainActivity>) activity, start).setup();
  }

  /** A draw that the system splash holds back is cancelled. */
  static boolean splashKept(Activity activity) {
    return activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
  }

  static boolean covered(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 2;
  }

  /** Android creates the service that arm started, then the user swipes the task away. */
  static void swipeAway() throws InterruptedException {
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    RoomExitService service =
        Robolectric.buildService(RoomExitService.class, started).create().startCommand(0, 1).get();
    service.onTaskRemoved(new Intent());
    for (int wait = 0; !shadowOf(service).isStoppedBySelf(); wait++) {
      if (wait == 600) throw new AssertionError("the service did not stop");
      Thread.sleep(50);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
