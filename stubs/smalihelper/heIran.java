// Stand-in for an outside helper whose source is not available: it does nothing.
package smalihelper;

import android.content.Context;

public final class heIran {
    public static void get(Context context) {
    }
}
