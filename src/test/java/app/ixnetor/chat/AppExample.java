/*
 * Prints how the splash and the cover change at each step of a launch, then arms a room exit and
 * swipes the task away. It prints the room members before and after the swipe. The server must
 * exist and hold alice in ROOM before the activity starts, because arm and the swipe send the
 * leave request to it. The finally block stops the server even when a step throws, so its port is
 * freed.
 */
package app.ixnetor.chat;

import static app.ixnetor.chat.LaunchTest.READY;
import static app.ixnetor.chat.RoomLifecycleTest.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import supabase.LeaveRoomServer;

/** The start, left out of the test run: the app and the Supabase stand-in, the host's part done. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
  MainActivity activity;

  /**
   * DeviceWebView.splashKept dispatches a pre-draw on the decor view, so each call is itself a
   * draw attempt.
   */
  void show(String moment) {
    System.out.println(moment + ": splash " + (DeviceWebView.splashKept(activity) ? "kept" : "released")
        + ", cover " + (DeviceWebView.covered(activity) ? "over the WebView" : "gone"));
  }

  @Test
  public void run() throws Exception {
    LeaveRoomServer supabase = new LeaveRoomServer("anon");
    try {
      supabase.join(ROOM, "alice");
      activity = DeviceWebView.launch().get();
      DeviceWebView page = DeviceWebView.of(activity);
      show("launched at " + page.webView.getUrl());
      page.loadPage();
      page.answer(READY, "false");
      show("page not ready");
      // LaunchTest shows the readiness check is asked again only once a full 100 ms has passed
      // after a false answer.
      ShadowLooper.idleMainLooper(100, MILLISECONDS);
      page.answer(READY, "true");
      show("asked again 100 ms later, page ready");
      page.drawFrame();
      show("frame drawn");
      System.out.println("room members: " + supabase.members(ROOM));
      System.out.println("arm: " + page.call("arm", arm(ROOM)));
      DeviceWebView.swipeAway();
      System.out.println("task swiped away; room members: " + supabase.members(ROOM));
    } finally {
      supabase.stop();
    }
  }
}
