/*
 * Holds at most one pending leave-room request in a static slot and, when the app's task is
 * removed, sends it as a POST on a background thread. The plugin arms the slot and starts the
 * service, and a matching clear disarms it. onTaskRemoved takes and empties the slot under the
 * class lock. A worker then retries the send until it gets a success or an auth rejection, or has
 * made three attempts, and finally stops the service.
 */
package app.ixnetor.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class RoomExitService extends Service {
  static final String HOST = "https://chat.example";

  static final class ExitRequest {
    final String room;
    final String endpoint;
    final String key;
    final String token;

    ExitRequest(String room, String endpoint, String key, String token) {
      this.room = room;
      this.endpoint = endpoint;
      this.key = key;
      this.token = token;
    }
  }

  /**
   * Shared between plugin calls and onTaskRemoved; every write, and the check-and-clear in clear,
   * runs under the RoomExitService.class lock.
   */
  private static volatile ExitRequest request;

  /**
   * A later arm overwrites any earlier request, so only the most recently armed room is sent.
   */
  static synchronized void arm(ExitRequest value) {
    request = value;
  }

  /**
   * Clears only when the stored request names this room, so a stale room id cannot disarm a newer
   * one; the result tells the caller whether anything was cleared.
   */
  static synchronized boolean clear(String room) {
    if (request != null && request.room.equals(room)) {
      request = null;
      return true;
    }
    return false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The service is not restarted after being killed.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    final ExitRequest request;
    // Reading and nulling in one locked step means a repeated callback finds null and only stops
    // the service.
    synchronized (RoomExitService.class) {
      request = RoomExitService.request;
      RoomExitService.request = null;
    }
    if (request == null) {
      stopSelf();
      return;
    }
    new Thread(
            () -> {
              try {
                for (int attempt = 0; attempt < 3; attempt++) {
                  HttpsURLConnection connection = null;
                  try {
                    connection = (HttpsURLConnection) new URL(request.endpoint).openConnection();
                    // With redirects off, a 3xx comes back as its own status; e.g. 302 is neither
                    // 2xx nor 401/403, so it counts as a failed attempt.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("apikey", request.key);
                    connection.setRequestProperty("Authorization", "Bearer " + request.token);
                    byte[] body = ("{\"p_room\":\"" + request.room + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                    try (OutputStream output = connection.getOutputStream()) {
                      output.write(body);
                    }
                    int status = connection.getResponseCode();
                    // Success or an auth rejection ends the retries; anything else is retried.
                    if ((status >= 200 && status < 300) || status == 401 || status == 403) break;
                  } catch (Exception ignored) {
                  } finally {
                    if (connection != null) connection.disconnect();
                  }
                }
              } finally {
                // Runs on every path, so the service stops after the last attempt even if the loop
                // throws.
                stopSelf();
              }
            },
            "ixnetor-room-exit")
        .start();
    super.onTaskRemoved(rootIntent);
  }
}
