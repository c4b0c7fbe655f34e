/*
 * Adapts one function to three callback interfaces, the Play services success listener and the
 * RxJava 1 and RxJava 3 consumers, so each can forward its value to it. Every key value ends in
 * the same call.
 */
package app.vpn.jobs

import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.rxjava3.functions.Consumer
import rx.functions.Action1

class FunctionCallback(
    private val function: (Any?) -> Unit,
    private val key: Int,
) : OnSuccessListener<Any?>, Action1<Any?>, Consumer<Any> {
    override fun call(t: Any?) {
        when (key) {
            1 -> {
                function.invoke(t)
            }

            2 -> {
                function.invoke(t)
            }

            3 -> {
                function.invoke(t)
            }

            else -> function.invoke(t)
        }
    }

    override fun accept(t: Any) = call(t)

    override fun onSuccess(obj: Any?) {
        function.invoke(obj)
    }
}
