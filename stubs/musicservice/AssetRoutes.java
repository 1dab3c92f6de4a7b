// Stand-in for the music service's asset service, its HLS streams and its licence server, which
// can't be had here.
package musicservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * GET /v1/assets/{id}?flavors=a,b answers a property list telling where the song's stream is
 * (url) and how it is protected (protection-type 7: a plain HLS stream); with an action (a
 * purchase) it answers 403, since nothing is bought here. GET /v1/hls/{id}/index.m3u8 is the song's
 * media playlist, 2 s segments /v1/hls/{id}/{n}.aac of silent AAC-LC ADTS frames (44.1 kHz mono)
 * whose EXTINF sum to the song's duration. POST /v1/lease, the licence server, always refuses.
 */
final class AssetRoutes {
  private static final int SEGMENT_MILLIS = 2000;
  private static final int SAMPLE_RATE = 44100;
  /** One raw AAC-LC block: a mono channel element with no bands, then END. */
  private static final byte[] SILENT_BLOCK = {0x00, (byte) 0xC8, 0x00, 0x07};

  private AssetRoutes() {
  }

  static void install(MusicServer server) {
    server.open("/v1/assets/", (exchange, id) -> {
      final MusicServer.Song song = server.song(id);
      final String query = exchange.getRequestURI().getQuery();
      if (song == null || query == null || !query.contains("flavors=")) {
        MusicServer.send(exchange, 404, "text/plain", new byte[0]);
      } else if (query.contains("action=")) {
        MusicServer.send(exchange, 403, "text/plain", new byte[0]);
      } else {
        final String flavor = query.substring(query.indexOf("flavors=") + 8).split("[,&]")[0];
        MusicServer.send(exchange, 200, "application/xml", ("<plist><dict><key>store-id</key><long>" + song.id
            + "</long><key>flavor</key><string>" + flavor + "</string><key>protection-type</key><int>7</int>"
            + "<key>url</key><string>" + server.url() + "/v1/hls/" + song.id + "/index.m3u8</string></dict></plist>")
            .getBytes(StandardCharsets.UTF_8));
      }
    });
    server.open("/v1/hls/", (exchange, path) -> {
      final String[] parts = path.split("/");
      final MusicServer.Song song = parts.length == 2 ? server.song(parts[0]) : null;
      final int segments = song == null ? 0 : (int) ((song.durationMillis + SEGMENT_MILLIS - 1) / SEGMENT_MILLIS);
      if (song != null && parts[1].equals("index.m3u8")) {
        final StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
            .append("#EXT-X-TARGETDURATION:").append(SEGMENT_MILLIS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int n = 0; n < segments; n++) {
          playlist.append(String.format(java.util.Locale.US, "#EXTINF:%.3f,\n%d.aac\n", segmentMillis(song, n) / 1000.0, n));
        }
        MusicServer.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
      } else if (song != null && parts[1].matches("\\d+\\.aac") && Integer.parseInt(parts[1].split("\\.")[0]) < segments) {
        final int n = Integer.parseInt(parts[1].split("\\.")[0]);
        MusicServer.send(exchange, 200, "audio/aac", segment(n * (long) SEGMENT_MILLIS, segmentMillis(song, n)));
      } else {
        MusicServer.send(exchange, 404, "text/plain", new byte[0]);
      }
    });
    server.open("/v1/lease", (exchange, path) -> MusicServer.send(exchange, 403, "text/plain", new byte[0]));
  }

  private static long segmentMillis(MusicServer.Song song, int n) {
    return Math.min(SEGMENT_MILLIS, song.durationMillis - (long) n * SEGMENT_MILLIS);
  }

  /**
   * A packed audio segment: the ID3 PRIV tag that HLS requires, giving the start as a 90 kHz
   * timestamp, then as many ADTS frames (1024 samples each, no CRC) as fill the time, to the nearest.
   */
  static byte[] segment(long startMillis, long millis) {
    final byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.US_ASCII);
    final ByteBuffer id3 = ByteBuffer.allocate(20 + owner.length + 9);
    // ID3v2.4 header and one PRIV frame; both sizes are below 128, so they need no syncsafe coding.
    id3.put("ID3".getBytes(StandardCharsets.US_ASCII)).put(new byte[] {4, 0, 0, 0, 0, 0}).put((byte) (id3.capacity() - 10))
        .put("PRIV".getBytes(StandardCharsets.US_ASCII)).putInt(owner.length + 9).putShort((short) 0).put(owner).put((byte) 0)
        .putLong(startMillis * 90);
    // ADTS header without CRC: MPEG-4 AAC LC, 44.1 kHz (index 4), one channel, the frame length,
    // buffer fullness 0x7FF (variable bit rate), one raw block.
    final int length = 7 + SILENT_BLOCK.length;
    final byte[] header = {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | 4 << 2), (byte) (1 << 6 | length >> 11),
        (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(id3.array(), 0, id3.capacity());
    for (long frames = Math.round(millis * SAMPLE_RATE / 1024000.0); frames > 0; frames--) {
      out.write(header, 0, header.length);
      out.write(SILENT_BLOCK, 0, SILENT_BLOCK.length);
    }
    return out.toByteArray();
  }
}
