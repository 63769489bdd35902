/*
 * Checks the RoomLifecycle plugin's arm and clear calls as the page posts them through the bridge.
 * arm must check the room id, the endpoint, the key, the token and the page's origin. Only an
 * accepted arm starts RoomExitService and holds the latest request. clear disarms only the room
 * that is armed and stops the service. The static constants and option builders are shared with
 * RoomExitTest and AppExample.
 */
package app.ixnetor.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RoomLifecycleTest {
  /**
   * ROOM and OTHER are two ids that arm accepts, as the first test shows.
   */
  static final String ROOM = "0123456789abcdef-0123-4567-89ab-cdef";
  static final String OTHER = "fedcba98-7654-3210-fedc-ba9876543210";
  /**
   * The one endpoint shape accepted; the variants in armRejectsEachBrokenRuleAndArmsNothing each
   * change one part of it.
   */
  static final String ENDPOINT = "https://room.supabase.co/rest/v1/rpc/leave_room";
  /**
   * A substring of the answer the page gets when a call resolves.
   */
  static final String RESOLVED = "\"success\":true";
  static final String INVALID = "Invalid room cleanup request";

  DeviceWebView page;
  ShadowApplication android;

  /**
   * Values are inserted without escaping, so they must not contain quotes.
   */
  static String arm(String room, String endpoint, String key, String token) {
    return String.format("{\"roomId\":\"%s\",\"endpoint\":\"%s\",\"key\":\"%s\",\"token\":\"%s\"}",
        room, endpoint, key, token);
  }

  static String arm(String room) {
    return arm(room, ENDPOINT, "anon", "alice");
  }

  static String clear(String room) {
    return "{\"roomId\":\"" + room + "\"}";
  }

  static boolean isExitService(Intent intent) {
    return intent.getComponent().getClassName().equals(RoomExitService.class.getName());
  }

  @Before
  public void launch() throws Exception {
    // Clears any request a previous test left armed in the static state.
    RoomExitService.arm(null);
    page = DeviceWebView.of(DeviceWebView.launch().get());
    android = shadowOf(RuntimeEnvironment.getApplication());
  }

  @Test
  public void armStartsTheServiceAndArmsTheLatestRequest() throws Exception {
    assertTrue(page.call("arm", arm(OTHER)).contains(RESOLVED));
    assertTrue(isExitService(android.getNextStartedService()));
    // The second arm replaces the first: afterwards, only ROOM can be cleared.
    assertTrue(page.call("arm", arm(ROOM)).contains(RESOLVED));
    assertFalse(RoomExitService.clear(OTHER));
    assertTrue(RoomExitService.clear(ROOM));
  }

  void rejects(String options, String message) throws Exception {
    // The options are the assertion message, so a failure names the case.
    assertTrue(options, page.call("arm", options).contains("\"message\":\"" + message + "\""));
  }

  @Test
  public void armRejectsEachBrokenRuleAndArmsNothing() throws Exception {
    // Changing one character to 'g' puts a non-hex character in the id; the next line makes it one
    // character too long.
    rejects(arm(ROOM.replace('f', 'g')), INVALID);
    rejects(arm(ROOM + "0"), INVALID);
    // In order, these are: http instead of https, another host suffix, an explicit port, user
    // info, a query, a fragment, and another function's path.
    for (String endpoint : new String[] {ENDPOINT.replace("https", "http"),
        ENDPOINT.replace(".co/", ".co.evil/"), ENDPOINT.replace(".co/", ".co:443/"),
        ENDPOINT.replace("//", "//me@"), ENDPOINT + "?a=1", ENDPOINT + "#a",
        ENDPOINT.replace("leave", "join")}) {
      rejects(arm(ROOM, endpoint, "anon", "alice"), INVALID);
    }
    rejects(arm(ROOM, ENDPOINT, "", "alice"), INVALID);
    rejects(arm(ROOM, ENDPOINT, "anon", ""), INVALID);
    // This case is answered with its own message, not INVALID.
    rejects(arm(ROOM, ENDPOINT.replace("_", " "), "anon", "alice"), "Room cleanup unavailable");
    // A page loaded from localhost must make every arm fail on its origin.
    page.webView.loadUrl("https://localhost/offline.html");
    rejects(arm(ROOM), "Untrusted origin");
    // No rejected call started the service or left anything armed.
    assertNull(android.getNextStartedService());
    assertFalse(RoomExitService.clear(ROOM));
  }

  @Test
  public void clearDisarmsOnlyTheArmedRoom() throws Exception {
    page.call("arm", arm(ROOM));
    // Clearing a room that is not armed still resolves, but it stops no service.
    assertTrue(page.call("clear", clear(OTHER)).contains(RESOLVED));
    assertNull(android.getNextStoppedService());
    assertTrue(page.call("clear", clear(ROOM)).contains(RESOLVED));
    assertTrue(isExitService(android.getNextStoppedService()));
    assertFalse(RoomExitService.clear(ROOM));
  }
}
