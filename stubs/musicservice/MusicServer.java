// Stand-in for the music service's web API (storefront, catalog and play activity), which can't
// be had here.
package musicservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, on loopback and a free port, the songs of a small data file (songs.tsv beside this
 * file: a "storefront" line, then one "song" line each: id, title, artist, album, duration in ms).
 * Routes are added with route().
 */
public final class MusicServer {
  public static final File DATA = new File("stubs/musicservice/songs.tsv");

  /** Answers one authorized request; path is the request path below the route's prefix. */
  public interface Route {
    void handle(HttpExchange exchange, String path) throws IOException;
  }

  public static final class Song {
    public final String id, title, artist, album;
    public final long durationMillis;

    Song(String[] fields) {
      id = fields[1];
      title = fields[2];
      artist = fields[3];
      album = fields[4];
      durationMillis = Long.parseLong(fields[5]);
    }
  }

  private final Map<String, Song> songs = new LinkedHashMap<>();
  private final HttpServer server;
  private final String developerToken;
  private String storefront;

  /** The play-activity events received (POST /play), in the order they came. */
  public final List<JSONObject> played = Collections.synchronizedList(new ArrayList<>());

  /** While set, the play-activity service is down: it answers 503 and keeps nothing. */
  public volatile boolean refusePlays;

  /** Requests are refused unless they carry "Bearer " + developerToken. */
  public MusicServer(File data, String developerToken) throws IOException {
    this.developerToken = developerToken;
    for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
      final String[] fields = line.split("\t");
      if ("storefront".equals(fields[0])) {
        storefront = fields[1];
      } else if ("song".equals(fields[0])) {
        songs.put(fields[1], new Song(fields));
      }
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    route("/v1/me/storefront", "Music-User-Token", this::storefront);
    route("/v1/catalog/", null, this::catalog);
    route("/play", "X-Apple-Music-User-Token", this::play);
    AssetRoutes.install(this);
    open("/v1/artwork/", this::artwork);
    server.start();
  }

  /** The base URL to set as the app's service URL (PlaybackEnvironment.SERVICE_URL_PROPERTY). */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** userTokenHeader names the user-token header the route requires, or null for none. */
  public void route(String prefix, String userTokenHeader, Route route) {
    server.createContext(prefix, exchange -> {
      try {
        final String userToken = userTokenHeader == null ? "-" : exchange.getRequestHeaders().getFirst(userTokenHeader);
        if (!("Bearer " + developerToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))
            || userToken == null || userToken.isEmpty()) {
          reply(exchange, 401, "{\"errors\":[{\"status\":\"401\"}]}");
        } else {
          route.handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
        }
      } finally {
        exchange.close();
      }
    });
  }

  /** Registers a route that asks for no tokens (the asset service, its streams, the licence server). */
  public void open(String prefix, Route route) {
    server.createContext(prefix, exchange -> {
      try {
        route.handle(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
      } finally {
        exchange.close();
      }
    });
  }

  public Song song(String id) {
    return songs.get(id);
  }

  public static void reply(HttpExchange exchange, int status, String json) throws IOException {
    send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private void storefront(HttpExchange exchange, String path) throws IOException {
    reply(exchange, 200, "{\"data\":[{\"id\":" + JSONObject.quote(storefront) + ",\"type\":\"storefronts\"}]}");
  }

  /** GET {storefront}/songs?ids=a,b: the known songs in the order asked, unknown ids left out. */
  private void catalog(HttpExchange exchange, String path) throws IOException {
    final String query = exchange.getRequestURI().getQuery();
    if (!path.equals(storefront + "/songs") || query == null || !query.startsWith("ids=")) {
      reply(exchange, 404, "{\"errors\":[{\"status\":\"404\"}]}");
      return;
    }
    final StringBuilder json = new StringBuilder("{\"data\":[");
    for (String id : query.substring(4).split(",")) {
      final Song song = songs.get(id);
      if (song != null) {
        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
            .append("{\"id\":").append(JSONObject.quote(song.id)).append(",\"type\":\"songs\",\"attributes\":{")
            .append("\"name\":").append(JSONObject.quote(song.title))
            .append(",\"artistName\":").append(JSONObject.quote(song.artist))
            .append(",\"albumName\":").append(JSONObject.quote(song.album))
            .append(",\"durationInMillis\":").append(song.durationMillis)
            .append(",\"artwork\":{\"url\":").append(JSONObject.quote(url() + "/v1/artwork/" + song.id + "/{w}x{h}.png")).append("}")
            .append(",\"playParams\":{\"id\":").append(JSONObject.quote(song.id)).append(",\"kind\":\"song\"}}}");
      }
    }
    reply(exchange, 200, json.append("]}").toString());
  }

  /** POST /play: a gzip JSON body whose "data" array holds the events; they are kept in played. */
  private void play(HttpExchange exchange, String path) throws IOException {
    if (refusePlays) {
      reply(exchange, 503, "{\"errors\":[{\"status\":\"503\"}]}");
      return;
    }
    final List<JSONObject> events = new ArrayList<>();
    try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
      final JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
      for (int i = 0; i < data.length(); i++) {
        events.add(data.getJSONObject(i));
      }
    } catch (JSONException | IOException e) {
      reply(exchange, 400, "{\"errors\":[{\"status\":\"400\"}]}");
      return;
    }
    played.addAll(events);
    reply(exchange, 200, "");
  }

  /** GET /v1/artwork/{id}/{w}x{h}.png: a solid square of the size asked, the songs' placeholder art. */
  private void artwork(HttpExchange exchange, String path) throws IOException {
    final String[] size = path.replaceAll(".*/|\\.png$", "").split("x");
    final BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
    final Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color(0xD81B60));
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    final ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    send(exchange, 200, "image/png", png.toByteArray());
  }
}
