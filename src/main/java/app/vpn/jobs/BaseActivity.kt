/*
 * Base activity that wraps each incoming context with the locale from LocaleProvider before the
 * framework attaches it, and maps the toolbar Up button to the back action.
 */
package app.vpn.jobs

import android.content.Context
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import common.ContextUtils
import util.LocaleProvider

abstract class BaseActivity() : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val locale = LocaleProvider.get(newBase)
            val ctx = ContextUtils.wrapContext(newBase, locale)
            super.attachBaseContext(ctx)
        } else {
            // A null base is passed on unwrapped, since there is no context to read a locale from.
            super.attachBaseContext(null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
