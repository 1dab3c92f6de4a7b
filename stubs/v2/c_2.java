// Stand-in for the music service's sign-in SDK: builds the Intent that opens the sign-in screen and
// reads that screen's result Intent back. It signs nobody in by itself: the token or the error code
// comes from whoever answers the screen (the start command plays the user there).
package v2;

import android.content.Intent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class c_2 {
  public static final String ACTION_SIGN_IN = "v2.action.SIGN_IN";
  public static final String EXTRA_DEVELOPER_TOKEN = "v2.developer_token";
  public static final String EXTRA_HIDE_START_SCREEN = "v2.hide_start_screen";
  public static final String EXTRA_START_SCREEN_MESSAGE = "v2.start_screen_message";
  public static final String EXTRA_CUSTOM_PARAMS = "v2.custom_params";
  public static final String EXTRA_CONTEXT_ID = "v2.context_id";
  public static final String EXTRA_USER_TOKEN = "v2.user_token";
  public static final String EXTRA_ERROR_CODE = "v2.error_code";
  /** The code of a sign-in the user left without signing in (a result with neither token nor code). */
  public static final int ERROR_USER_CANCELLED = 4;

  c_2() {}

  /** Starts the sign-in Intent for the developer token. */
  public IntentBuilder a(String developerToken) {
    return new IntentBuilder(developerToken);
  }

  /** Reads the sign-in screen's result. */
  public SignInResult b(Intent data) {
    String token = data == null ? null : data.getStringExtra(EXTRA_USER_TOKEN);
    int code = data == null ? ERROR_USER_CANCELLED : data.getIntExtra(EXTRA_ERROR_CODE, ERROR_USER_CANCELLED);
    return new SignInResult(token, token == null ? new SignInError(code) : null);
  }

  public final class IntentBuilder {
    private final Intent intent = new Intent(ACTION_SIGN_IN);

    IntentBuilder(String developerToken) {
      intent.putExtra(EXTRA_DEVELOPER_TOKEN, developerToken);
    }

    public IntentBuilder d(boolean hideStartScreen) {
      intent.putExtra(EXTRA_HIDE_START_SCREEN, hideStartScreen);
      return this;
    }

    public IntentBuilder e(String startScreenMessage) {
      intent.putExtra(EXTRA_START_SCREEN_MESSAGE, startScreenMessage);
      return this;
    }

    public IntentBuilder c(Map<String, String> customParams) {
      intent.putExtra(EXTRA_CUSTOM_PARAMS, (Serializable) new HashMap<>(customParams));
      return this;
    }

    public IntentBuilder b(String contextId) {
      intent.putExtra(EXTRA_CONTEXT_ID, contextId);
      return this;
    }

    public Intent a() {
      return intent;
    }
  }

  public static final class SignInResult {
    private final String token;
    private final SignInError error;

    SignInResult(String token, SignInError error) {
      this.token = token;
      this.error = error;
    }

    public boolean c() {
      return error != null;
    }

    public String b() {
      return token;
    }

    public SignInError a() {
      return error;
    }
  }

  public static final class SignInError extends Exception {
    private final int code;

    SignInError(int code) {
      super("sign-in failed with code " + code);
      this.code = code;
    }

    public int s() {
      return code;
    }
  }
}
