/*
 * Returns a different value depending on caseIndex, so one class can serve as several
 * zero-argument callbacks. Cases 1 and 2 return the owner's viewModelStore and
 * defaultViewModelCreationExtras. Case 3 builds a V_2 from the application, the owner and the
 * launch intent's extras, and case 4 calls reportFullyDrawn. Case 5 wraps a new case-4 instance,
 * and every other index takes the else branch.
 */
package app.vpn.jobs

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.view.m_2
import androidx.fragment.app.O_2
import androidx.lifecycle.V_2
import androidx.lifecycle.a0_2
import E.o_2
import d.C_2
import d.d_2
import d.l_2
import d.n_2

class ActivityLambda(private val owner: l_2, private val caseIndex: Int) : Function0<Any> {

    override fun invoke(): Any  {
        return when (caseIndex) {

            // The cast throws if the delegated value is not an a0_2.
            0 -> owner.D_3.value as a0_2
            1 -> owner.viewModelStore
            2 -> owner.defaultViewModelCreationExtras
            3 -> {

                val it = owner

                // Null extras are passed through when the intent has none.
                V_2(
                    it.application,
                    it,
                    it.intent?.extras
                )
            }

            4 -> {
                owner.reportFullyDrawn()
                // Unit is returned explicitly because invoke must return Any.
                Unit
            }

            5 -> {
                val d1 = owner
                n_2(d1.j_2, ActivityLambda(d1 as O_2, 4))
            }

            else -> {
                val d1 = owner as O_2


                val c_: C_2 = C_2(d_2(d1, 1))
                // Below API 33 no extra work is done and c_ is returned as built.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Work on c_ must happen on the main looper, so it is posted there from other
                    // threads and run at once when already on it.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(o_2(5, d1, c_))
                    } else {
                        val not = m_2(1, c_, d1)
                        d1.c.a(not)
                    }
                }

                // The same c_ is returned whichever path was taken.
                c_
            }
        }


    }
}
