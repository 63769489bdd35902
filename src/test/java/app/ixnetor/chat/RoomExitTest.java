/*
 * Checks what reaches the leave_room server when the task is swiped away. Each test starts with no
 * armed request and alice in ROOM, and launches the app. It arms through the bridge, then calls
 * swipeAway, which waits until the service stops itself. The server's request log then shows each
 * leave attempt.
 */
package app.ixnetor.chat;

import static app.ixnetor.chat.RoomLifecycleTest.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import supabase.LeaveRoomServer;

@RunWith(RobolectricTestRunner.class)
public class RoomExitTest {
  LeaveRoomServer supabase;
  DeviceWebView page;

  @Before
  public void start() throws Exception {
    // Arming is static state, so it is reset to keep a request armed in another test from being
    // sent here.
    RoomExitService.arm(null);
    supabase = new LeaveRoomServer("anon");
    supabase.join(ROOM, "alice");
    page = DeviceWebView.of(DeviceWebView.launch().get());
  }

  @After
  public void stop() {
    // Frees port 443 so that the next test can create its server.
    supabase.stop();
  }

  @Test
  public void swipeAwaySendsTheArmedLeaveOnce() throws Exception {
    page.call("arm", arm(ROOM));
    DeviceWebView.swipeAway();
    // Log entries hold the method, apikey, Authorization and body, so this checks the key, the
    // bearer token and the body in one line.
    assertEquals(List.of("POST anon Bearer alice {\"p_room\":\"" + ROOM + "\"}"), supabase.requests);
    assertEquals(Set.of(), supabase.members(ROOM));
  }

  @Test
  public void retriesOnlyFailuresThatAreNotAuthRejections() throws Exception {
    // alice is not in OTHER, so each attempt gets 404, and the three logged requests show that it
    // is retried.
    page.call("arm", arm(OTHER));
    DeviceWebView.swipeAway();
    assertEquals(3, supabase.requests.size());
    supabase.requests.clear();
    // mallory is no user, so the server answers 401. Only one request is sent, and alice stays in
    // ROOM.
    page.call("arm", arm(ROOM, ENDPOINT, "anon", "mallory"));
    DeviceWebView.swipeAway();
    assertEquals(1, supabase.requests.size());
    assertEquals(Set.of("alice"), supabase.members(ROOM));
  }

  @Test
  public void swipeAwaySendsNothingWhenNothingIsArmed() throws Exception {
    // The first swipe comes with nothing armed; the second comes after arm and then clear.
    DeviceWebView.swipeAway();
    page.call("arm", arm(ROOM));
    page.call("clear", clear(ROOM));
    DeviceWebView.swipeAway();
    assertEquals(List.of(), supabase.requests);
  }
}
