// Stand-in for the log bridge of the IDE that the app was written in, a host program that does not
// run here. It forwards nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

	public static void onContext(Context context, String debuggerPackageName) {
	}
}
