/*
 * Sends debug messages to Android's log under the given tag.
 */
package brabenia.lbsofflineclient.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
