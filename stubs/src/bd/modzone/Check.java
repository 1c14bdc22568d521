// Stand-in for the outside mod-zone check: not rebuilt. Its caller reads no answer;
// it grants and refuses nothing; logs only.
package bd.modzone;

import android.app.Activity;
import android.util.Log;

public class Check {
    public static void check(Activity activity) {
        Log.d("Check", "check " + (activity == null ? "null" : activity.getClass().getName())
                + " (not rebuilt; no effect)");
    }
}
