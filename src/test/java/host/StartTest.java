/*
 * Runs scripts through Start.run and checks what the Dart side and the user would see: run joins
 * the script lines, captures every printed line and returns them as a list. reply then takes the
 * replies to one method out of that list in the order they printed. The helpers build script lines
 * for play calls and for waiting on player events, and the test asserts the replies, the started
 * activities and the stored token.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.prefs.AuthPreferences;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sign-in and the channel's other calls through the start command's runner, as the Dart side and the user drive them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouter.Manager.class, SessionRouter.Controller.class, AudioTrackSessions.class})
public class StartTest {
  static final String FETCH = "fetchUserToken {\"developer\":\"" + Start.DEVELOPER_TOKEN + "\"}";

  // Builds a play call for these ids; for example, play(true, "a", "b") gives ids ["a","b"] and
  // songs "Song a" and "Song b", each 4000 ms long, with artwork under ${server}, which Start
  // swaps for the server's URL.
  static String play(boolean play, String... ids) {
    StringBuilder songs = new StringBuilder();
    for (String id : ids) {
      songs.append(songs.length() == 0 ? "" : ",").append("{\"attributes\":{\"name\":\"Song ").append(id)
          .append("\",\"artistName\":\"Artist\",\"albumName\":\"Album\",\"durationInMillis\":4000,")
          .append("\"artwork\":{\"url\":\"${server}/v1/artwork/").append(id).append("/{w}x{h}.png\"}}}");
    }
    return "play {\"ids\":[\"" + String.join("\",\"", ids) + "\"],\"play\":" + play + ",\"songs\":[" + songs + "]}";
  }

  /** The script line that waits for the player's event of this state (3 playing, 6 buffering, 2 paused, 1 stopped) and song. */
  static String until(int state, String id) {
    // A null id is concatenated as the bare word null, so until(1, null) gives: wait until event
    // {"state":1,"id":null}.
    return "wait until event {\"state\":" + state + ",\"id\":" + (id == null ? null : "\"" + id + "\"") + "}";
  }

  static List<String> run(String... lines) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      Start.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
    } finally {
      // The captured output goes to the console even when the script throws, so a failing run
      // still shows what printed.
      System.out.print(out);
    }
    // The list is copied into an ArrayList because reply removes lines from it.
    return new ArrayList<>(Arrays.asList(out.toString().split("\n")));
  }

  static String reply(List<String> output, String method) {
    for (String line : output) {
      if (line.startsWith("reply " + method + " ")) {
        output.remove(line);
        // Removing the line lets the next call for the same method find its next reply. The offset
        // 7 skips "reply " and the space after the method name, so "reply getLoginRes {}" gives
        // "{}".
        return line.substring(method.length() + 7);
      }
    }
    return null;
  }

  @Test
  public void signInAnswersTheUserTokenAndShowsFailuresAsTheCodeDecides() throws Exception {
    // A cancel, an error code 2 and a token each answer one of the first three sign-in screens,
    // and each answer is followed by a call that reads the result.
    List<String> output = run("tryGetUserToken", FETCH, "signin cancel", "getLoginRes", FETCH, "signin error 2", "getLoginRes",
        FETCH, "signin user-token-1", "tryGetUserToken", FETCH);
    assertEquals("null", reply(output, "tryGetUserToken"));
    assertEquals("null", reply(output, "fetchUserToken"));
    assertEquals("{}", reply(output, "getLoginRes"));
    assertTrue(reply(output, "getLoginRes").contains("\"error\":\"Error getting token"));
    assertEquals(3, output.stream().filter(line -> line.startsWith("started #Intent;action=v2.action.SIGN_IN")).count());
    assertEquals("\"user-token-1\"", reply(output, "tryGetUserToken"));
    // Drops the replies to the second and third fetches; the fourth fetch comes once the token is
    // stored and, going by the count of three screens above, opens no screen.
    reply(output, "fetchUserToken");
    reply(output, "fetchUserToken");
    assertEquals("\"user-token-1\"", reply(output, "fetchUserToken"));
    assertEquals("user-token-1", AuthPreferences.getInstance(RuntimeEnvironment.getApplication()).getUserToken());
  }

  @Test
  public void openappOpensItsUrl() throws Exception {
    List<String> output = run("openapp {\"appUrl\":\"https://example.com/app\"}");
    assertTrue(output.contains("started https://example.com/app"));
    assertEquals("0", reply(output, "openapp"));
  }
}
