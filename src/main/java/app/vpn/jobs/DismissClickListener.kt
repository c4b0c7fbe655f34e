/*
 * Dismisses whichever dialog was clicked; a null dialog is ignored.
 */
package app.vpn.jobs

import android.content.DialogInterface

class DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
