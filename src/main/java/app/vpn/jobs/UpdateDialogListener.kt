/*
 * Opens the version reply's url as an ACTION_VIEW intent from any button, because which is
 * ignored. The button ends up opening whatever app handles that url.
 */
package app.vpn.jobs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.ralratia.vpn.api.dto.VersionRes
import com.ralratia.vpn.ui.MainActivity

/**
 * The update dialog's button opens the reply's url.
 */
class UpdateDialogListener(
    private val res: VersionRes,
    private val activity: MainActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(res.url)))
    }
}
