// Stand-in for the music service's sign-in SDK: its entry point, which hands out the sign-in service.
package v2;

import android.content.Context;

public final class b_2 {
  public static c_2 a(Context context) {
    return new c_2();
  }
}
