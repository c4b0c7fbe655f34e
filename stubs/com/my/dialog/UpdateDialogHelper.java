// Stand-in for an outside update-dialog helper whose source is not available: it shows nothing.
package com.my.dialog;

import android.app.Activity;

public final class UpdateDialogHelper {
    public static void fetchUpdateInfoAndShowDialog(Activity activity) {
    }
}
