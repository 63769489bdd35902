/*
 * Lets the web layer arm or clear the native room-exit request. arm checks the room id, the
 * endpoint's shape and the page's origin against RoomExitService.HOST. Only then does it start the
 * service and store the request. clear drops a matching request and stops the service.
 */
package app.ixnetor.chat;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "RoomLifecycle")
public class RoomLifecyclePlugin extends Plugin {
  @PluginMethod
  public void arm(PluginCall call) {
    String room = call.getString("roomId", "");
    String endpoint = call.getString("endpoint", "");
    String key = call.getString("key", "");
    String token = call.getString("token", "");
    try {
      URI uri = new URI(endpoint);
      // The room must be 36 hex digits or dashes, as in a UUID. The endpoint must use https on a
      // supabase.co subdomain with the default port and the exact leave_room path, with no user
      // info, query or fragment. Both keys must be non-empty.
      if (!room.matches("[0-9a-fA-F-]{36}")
          || !"https".equals(uri.getScheme())
          || uri.getHost() == null
          || !uri.getHost().endsWith(".supabase.co")
          || uri.getUserInfo() != null
          || uri.getQuery() != null
          || uri.getFragment() != null
          || uri.getPort() != -1
          || !"/rest/v1/rpc/leave_room".equals(uri.getPath())
          || key.isEmpty() || token.isEmpty()) {
        call.reject("Invalid room cleanup request");
        return;
      }
      WebView webView = getBridge().getWebView();
      String page = webView.getUrl();
      // Compares only the loaded page's scheme and host, so any path on that host passes; a null
      // or unparseable page URL is rejected.
      if (page == null
          || !RoomExitService.HOST.equals(new URI(page).getScheme()
              + "://" + new URI(page).getHost())) {
        call.reject("Untrusted origin");
        return;
      }
      Context context = getContext();
      // The service is started first so it is running to receive onTaskRemoved once the request is
      // armed.
      context.startService(new Intent(context, RoomExitService.class));
      RoomExitService.arm(new RoomExitService.ExitRequest(room, endpoint, key, token));
      call.resolve();
    } catch (Exception error) {
      call.reject("Room cleanup unavailable");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Stops the service only when this room was the armed one; the call resolves either way, so
    // clearing an unknown room is not an error.
    if (RoomExitService.clear(call.getString("roomId", ""))) {
      getContext().stopService(new Intent(getContext(), RoomExitService.class));
    }
    call.resolve();
  }
}
