package supabase;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for Supabase's leave_room RPC, which can't be had here: an HTTPS server on this
 * machine's loopback, port 443, serving the key that javax.net.ssl.keyStore names. It keeps room
 * memberships, answers 401 unless the apikey header and the bearer token (which stands for the
 * user) are right, and on a POST of {"p_room":…} removes that user from that room (204), or
 * answers 404 when the user is not in it.
 */
public class LeaveRoomServer {
  private static final Pattern BODY = Pattern.compile("\\{\"p_room\":\"([^\"]+)\"}");

  private final Set<String> users = ConcurrentHashMap.newKeySet();
  private final Map<String, Set<String>> rooms = new ConcurrentHashMap<>();
  private final HttpsServer server;
  /** Each request received: method, apikey, Authorization and body. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public LeaveRoomServer(String apiKey) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/rest/v1/rpc/leave_room", exchange -> {
      String key = exchange.getRequestHeaders().getFirst("apikey");
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + key + " " + auth + " " + body);
      String user = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
      Matcher room = BODY.matcher(body);
      int status = !apiKey.equals(key) || !users.contains(user) ? 401
          : !room.matches() ? 400
          : members(room.group(1)).remove(user) ? 204 : 404;
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }

  /** Makes the user whose token this is a member of the room. */
  public void join(String room, String token) {
    users.add(token);
    members(room).add(token);
  }

  public Set<String> members(String room) {
    return rooms.computeIfAbsent(room, name -> ConcurrentHashMap.newKeySet());
  }

  public void stop() {
    server.stop(0);
  }
}
