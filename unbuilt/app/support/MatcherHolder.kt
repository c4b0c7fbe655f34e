/*
 * Packs many unrelated roles into one class that keeps all of its state in two untyped slots, data
 * and extra, whose contents depend on the constructor used and, for some constructors, on kind.
 * The roles are an int position table with a list of entries pointing into it, queries and inserts
 * on a work database, emoji span building, action-mode forwarding that also updates an appcompat
 * delegate, runtime permission requests, flow error recovery, guarded and lifted rx actions, and
 * posting request results to a Handler. Each method casts data and extra to the types its own role
 * needs, so calling it on an instance built for another role fails at the cast.
 */
package app.support

import actionmode.ActionMode
import actionmode.ActionModeCallback
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.K_2
import androidx.core.view.Z_2
import androidx.lifecycle.D_2
import androidx.lifecycle.E_2
import androidx.recyclerview.widget.u0_2
import appcompat.DelegateImpl
import appcompat.FadeListener
import callbacks.FailureRunnable
import callbacks.LiftOperator
import callbacks.RequestResult
import common.OperationState
import emoji.EmojiCallback
import emoji.EmojiMetadata
import emoji.EmojiSpan
import emoji.SpannableText
import emojiedit.EditableFactory
import emojiedit.EmojiTextWatcher
import executors.TaskExecutor
import flow.Flow
import flow.FlowCollector
import flow.collectCatching
import functions.MapFunction
import futures.SettableResult
import hooks.HookRegistry
import hooks.PluginRegistry
import operators.ConcatSource
import operators.IterableSource
import permissions.Permission
import permissions.PermissionRequester
import reactive.BufferDefaults
import reactive.Streams
import requests.RequestCallback
import room.Database
import room.SqlQuery
import rx.Action1
import rx.Subscriber
import rxactions.Action0
import solver.Row
import solver.Variable
import sources.ResultSource
import subjects.PermissionSubject
import subscribers.ScheduledAction
import tasks.ResultRunnable
import validation.Preconditions
import workdb.InsertAdapter
import workdb.Preference
import java.util.ArrayList
import java.util.Arrays
import java.util.regex.Matcher

class MatcherHolder : androidx.work.t_2, EmojiCallback, Flow, ResultSource, ActionModeCallback, MapFunction, Action1, Action0 {
    /**
     * No method other than toString reads kind, so every other method depends on being called on
     * an instance built for its role.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the role's main object: the position IntArray with -1 for unset slots, a
     * SparseIntArray, a Database, an EditText, a Matcher, a permission name array, a wrapped
     * callback, flow or action, or the SpannableText built by handleEmoji.
     */
    @JvmField
    var data: Any? = null

    /**
     * Holds the role's helper: float sections, the entry list for the position table, an
     * InsertAdapter, the text watcher, a Row, a SettableResult, a DelegateImpl, a Handler, a lift
     * operator or a flow error handler; some roles leave it null.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Builds a kind 0 table with positions x and y and sections 0 and 1; the three-value form
     * below adds a midpoint section at 0.5.
     */
    constructor(x: Int, y: Int) : this(0, intArrayOf(x, y), floatArrayOf(0.0f, 1.0f))

    constructor(x: Int, y: Int, z: Int) : this(0, intArrayOf(x, y, z), floatArrayOf(0.0f, 0.5f, 1.0f))

    // The flag only tells this argument order apart from the other constructors.
    constructor(extra: Any?, kind: Int, data: Any?, marker: Boolean) : this(kind, data, extra)

    /**
     * Stores both slots as given, so the caller alone decides which role the instance plays.
     */
    constructor(kind: Int, data: Any?, extra: Any?) {
        this.kind = kind
        this.data = data
        this.extra = extra
    }

    /**
     * Unboxes two lists into primitive arrays. Sections must be at least as long as positions and
     * hold Float values, or the loop throws on the index or the cast.
     */
    constructor(positions: ArrayList<*>, sections: ArrayList<*>) {
        this.kind = 0
        val size = positions.size
        data = IntArray(size)
        extra = FloatArray(size)
        for (i in 0 until size) {
            (data as IntArray)[i] = (positions[i] as Int)
            (extra as FloatArray)[i] = (sections[i] as Float)
        }
    }

    /**
     * Kind 8 gets two empty sparse arrays and kind 9 leaves both slots null. Any other kind gets a
     * fresh E_2 and SettableResult, followed by an initial setState call.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> {
                data = SparseIntArray()
                extra = SparseIntArray()
            }
            9 -> Unit
            else -> {
                data = E_2()
                extra = SettableResult()
                // Must run after both slots are set, because setState casts data to E_2 and may
                // cast extra to SettableResult.
                setState(androidx.work.t_2.n)
            }
        }
    }

    constructor(matcher: Matcher, str: CharSequence) {
        // Kind 7 keeps only the matcher, and extra stays null.
        this.kind = 7
        data = matcher
    }

    constructor(row: Row) {
        // Kind 18 stores the row in extra and leaves data null; toString checks data for null
        // before reading strengths.
        this.kind = 18
        extra = row
    }

    constructor(database: Database, kind: Int) {
        this.kind = kind
        data = database
        // Kinds 4, 5 and 6 give InsertAdapter the second argument 1, 3 and 6. Every other kind,
        // including 0, gives it 0. insertPreference later uses this adapter inside a transaction.
        when (kind) {
            4 -> extra = InsertAdapter(database, 1)
            5 -> extra = InsertAdapter(database, 3)
            6 -> extra = InsertAdapter(database, 6)
            else -> extra = InsertAdapter(database, 0)
        }
    }

    constructor(editText: EditText) {
        // Kind 11 attaches an EmojiTextWatcher, keeps it in extra, and installs the shared
        // EditableFactory on the field.
        this.kind = 11
        data = editText
        val listener = (EmojiTextWatcher(editText).also { extra = it })
        editText.addTextChangedListener(listener)
        // Creates the shared factory with double-checked locking. The unlocked check skips the
        // lock once an instance exists, and the locked check keeps two threads from both creating
        // one.
        if (EditableFactory.instance == null) {
            synchronized(EditableFactory.lock) {
                if (EditableFactory.instance == null) {
                    val factory = EditableFactory()
                    try {
                        // A failed class lookup is swallowed, so the factory is still published
                        // and watcherClass keeps whatever value it already had.
                        EditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            EditableFactory::class.java.classLoader
                        )
                    } catch (e1: Throwable) {
                    }
                    EditableFactory.instance = factory
                }
            }
        }
        // Every EditText set up this way receives the same factory instance.
        editText.setEditableFactory(EditableFactory.instance)
    }

    /**
     * Forwards to the callback held in data; the delegate in extra is used only on prepare and
     * destroy.
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean =
        (data as ActionModeCallback).onCreateActionMode(actionMode, menu)

    /**
     * Maps each permission name to one source, in input order, and asks the fragment for every
     * still-pending name in one request with code 42. Granted names, and every name below API 23,
     * yield Permission(name, true, false). Names revoked by policy yield Permission(name, false,
     * false). All other names get a PermissionSubject shared through the fragment's subjects map.
     * The sources are wrapped in IterableSource and then ConcatSource with the default buffer
     * size, which must be positive.
     */
    override fun apply(input: Any?): Any? {
        val requester = extra as PermissionRequester
        val permissions = data as Array<String>
        val list = ArrayList<Any?>(permissions.size)
        val unrequested = ArrayList<String>()
        val fragmentLazy = requester.fragmentLazy
        for (permission in permissions) {
            fragmentLazy.get()
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 23) {
                val activity: Activity = fragmentLazy.get().activity
                    ?: throw IllegalStateException("This fragment must be attached to an activity.")
                // A check result other than 0 (PackageManager.PERMISSION_GRANTED) leads to the
                // revoked or pending branches.
                if (activity.checkSelfPermission(permission) != 0) {
                    if (sdk >= 23) {
                        val fragment = fragmentLazy.get()
                        val context: Context = fragment.activity
                            ?: throw IllegalStateException("This fragment must be attached to an activity.")
                        // Policy-revoked names never reach requestPermissions; their answer is
                        // fixed at once.
                        if (context.packageManager
                                .isPermissionRevokedByPolicy(permission, fragment.activity!!.packageName)
                        ) {
                            list.add(Streams.just(Permission(permission, false, false)))
                            continue
                        }
                    }
                    // Reusing the stored subject means a name already awaiting an answer, or
                    // listed twice, is requested only once. For example, [A, A] adds A to
                    // unrequested a single time.
                    var subject = fragmentLazy.get().subjects.get(permission) as PermissionSubject?
                    if (subject == null) {
                        unrequested.add(permission)
                        subject = PermissionSubject()
                        fragmentLazy.get().subjects.put(permission, subject)
                    }
                    list.add(subject)
                    continue
                }
            }
            list.add(Streams.just(Permission(permission, true, false)))
        }
        // When every name was settled, requestPermissions is not called.
        if (unrequested.isNotEmpty()) {
            val requestList = unrequested.toTypedArray()
            fragmentLazy.get()
            TextUtils.join(", ", requestList)
            fragmentLazy.get().requestPermissions(requestList, 42)
        }
        val source = IterableSource(list, 1)
        val bufferSize = BufferDefaults.size
        Preconditions.verifyPositive(bufferSize, "bufferSize")
        return ConcatSource(source, bufferSize)
    }

    /**
     * Requires extra to be a DelegateImpl. K_2.c runs on its subDecor before the wrapped callback
     * prepares the menu.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val group: ViewGroup = (extra as DelegateImpl).subDecor
        K_2.c(group)
        return (data as ActionModeCallback).onPrepareActionMode(actionMode, menu)
    }

    /**
     * A cancelled ScheduledAction makes this a no-op; otherwise the Action0 in data runs directly
     * on the calling thread.
     */
    override fun call() {
        if ((extra as ScheduledAction).cancellation.cancelled) {
            return
        }
        (data as Action0).call()
    }

    /**
     * Collects the flow held in data. A non-null result from collectCatching is passed, with the
     * same collector, to the suspend handler in extra; a null result ends normally.
     */
    override suspend fun collect(collector: FlowCollector) {
        val e = collectCatching(data as Flow, collector)
        if (e != null) {
            (extra as suspend (FlowCollector, Throwable) -> Unit)(collector, e)
        }
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return (data as ActionModeCallback).onActionItemClicked(actionMode, menuItem)
    }

    /**
     * Always returns true. Metadata whose flags share a bit with 4 is passed over without a span.
     * Otherwise a span is added to a SpannableText built on first use from the text, wrapped in a
     * SpannableString when the text is not already Spannable. Later calls add to that same
     * SpannableText, whatever text they pass.
     */
    override fun handleEmoji(text: CharSequence, start: Int, end: Int, span: EmojiMetadata): Boolean {
        if ((span.flags and 4) > 0) return true
        if (data == null) {
            val text2 = if (text is Spannable) text else SpannableString(text)
            data = SpannableText(text2)
        }
        val spanInfo = EmojiSpan(span)
        (data as SpannableText).setSpan(spanInfo, start, end, 33)
        return true
    }

    /**
     * Returns null while data was never set, e.g. before handleEmoji has added any span.
     */
    override fun getResult(): Any? {
        return data as SpannableText?
    }

    /**
     * Order matters. The wrapped callback finishes first. The delegate then drops any pending
     * popup show, stores a new animator built with a(0.0f) on the action mode view in
     * fadeAnimation, and reports the finished mode to appCompatCallback while actionMode still
     * holds it. Only after that is actionMode cleared.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        (data as ActionModeCallback).onDestroyActionMode(actionMode)
        val that = extra as DelegateImpl
        if (that.actionModePopup != null) {
            that.window.decorView.removeCallbacks(that.showActionModePopup)
        }
        if (that.actionModeView != null) {
            that.fadeAnimation?.b()
            val animator = Z_2.a(that.actionModeView)
            animator.a(0.0f)
            that.fadeAnimation = animator
            animator.d(FadeListener(this, 2))
        }
        that.appCompatCallback?.onSupportActionModeFinished(that.actionMode)
        that.actionMode = null
        K_2.c(that.subDecor)
        that.updateBackInvokedCallbackState()
    }

    /**
     * Keeps the array length but marks every slot -1 and drops the entry list, so later removeAt
     * calls take the no-entry path.
     */
    fun clearPositions() {
        if (data != null) {
            Arrays.fill(data as IntArray, -1)
        }
        extra = null
    }

    /**
     * Makes index usable in data. A missing array gets max(index, 10) + 1 slots, e.g. index 3
     * gives 11. A short array doubles until it exceeds index, e.g. length 11 with index 30 grows
     * to 22, then 44. New slots are set to -1 because copyOf pads with 0.
     */
    fun ensureCapacity(index: Int) {
        val array = data as IntArray?
        if (array == null) {
            val size = Math.max(index, 10) + 1
            data = IntArray(size)
            Arrays.fill(data as IntArray, -1)
        } else if (index >= array.size) {
            var n2 = array.size
            while (n2 <= index) {
                n2 *= 2
            }
            val newArray = array.copyOf(n2)
            data = newArray
            Arrays.fill(newArray, array.size, (data as IntArray).size, -1)
        }
    }

    /**
     * Lists the ids of specs whose dependency rows name workSpecId as prerequisite. Binding NULL
     * makes prerequisite_id=? match no row, so a null id yields an empty list. Must not run on the
     * main thread. The cursor and query are released on both the normal and the failing path.
     */
    fun getDependentIds(workSpecId: String?): ArrayList<String> {
        val j1 = SqlQuery.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        if (workSpecId == null) {
            j1.bindNull(1)
        } else {
            j1.bindString(1, workSpecId)
        }
        val database = data as Database
        database.assertNotMainThread()
        val rawQuery = database.query(j1)
        try {
            val arrayList = ArrayList<String>(rawQuery.count)
            while (rawQuery.moveToNext()) {
                arrayList.add(rawQuery.getString(0))
            }
            rawQuery.close()
            j1.release()
            return arrayList
        } catch (th: Throwable) {
            rawQuery.close()
            j1.release()
            throw th
        }
    }

    /**
     * Returns long_value for the key, or null both when no row matches and when the stored value
     * is NULL. The finally block releases the cursor and query on every exit.
     */
    fun getLongPreference(key: String?): Long? {
        val j1 = SqlQuery.acquire(1, "SELECT long_value FROM Preference where `key`=?")
        j1.bindString(1, key)
        val database = data as Database
        database.assertNotMainThread()
        val query = database.query(j1)
        try {
            if (query.moveToFirst()) {
                if (!query.isNull(0)) {
                    return query.getLong(0)
                }
            }
            return null
        } finally {
            query.close()
            j1.release()
        }
    }

    /**
     * Follows the same pattern as getDependentIds and returns each distinct tag of the spec once;
     * a null id again matches nothing and gives an empty list.
     */
    fun getTags(workSpecId: String?): ArrayList<String> {
        val j1 = SqlQuery.acquire(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        if (workSpecId == null) {
            j1.bindNull(1)
        } else {
            j1.bindString(1, workSpecId)
        }
        val database = data as Database
        database.assertNotMainThread()
        val rawQuery = database.query(j1)
        try {
            val arrayList = ArrayList<String>(rawQuery.count)
            while (rawQuery.moveToNext()) {
                arrayList.add(rawQuery.getString(0))
            }
            rawQuery.close()
            j1.release()
            return arrayList
        } catch (th: Throwable) {
            rawQuery.close()
            j1.release()
            throw th
        }
    }

    fun hasNoUnfinishedPrerequisites(workSpecId: String?): Boolean {
        // COUNT(*)=0 yields 1 when no dependency of the spec points at a workspec whose state
        // differs from 2. A spec with no dependency rows, or a null id, therefore gives true; a
        // result of 0 or a missing row gives false.
        val j1 = SqlQuery.acquire(1, "SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)")
        if (workSpecId == null) {
            j1.bindNull(1)
        } else {
            j1.bindString(1, workSpecId)
        }
        val database = data as Database
        database.assertNotMainThread()
        val cursor = database.query(j1)
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) != 0
            }
            return false
        } finally {
            cursor.close()
            j1.release()
        }
    }

    /**
     * The insert runs in a transaction. setTransactionSuccessful is reached only when insert
     * returns normally, and endTransaction runs either way.
     */
    fun insertPreference(preference: Preference) {
        val b2 = data as Database
        b2.assertNotMainThread()
        b2.beginTransaction()
        try {
            (extra as InsertAdapter).insert(preference)
            b2.setTransactionSuccessful()
        } finally {
            b2.endTransaction()
        }
    }

    /**
     * Clears positions from index and returns where clearing stopped, or -1 when data is null or
     * index is past its end. With an entry list, the last entry whose c equals index is removed;
     * then the first remaining entry with c >= index is removed too, and its c bounds the
     * clearing. Without such an entry, everything from index to the end becomes -1 and the array
     * length is returned.
     */
    fun removeAt(index: Int): Int {
        if (data == null) return -1
        val array = data as IntArray
        if (index >= array.size) return -1

        var prevIndex = -1

        run {
            if (extra != null) {
                var target: u0_2? = null
                // Searches from the end, so among duplicate c values only the last match is
                // removed.
                for (i in (extra as MutableList<u0_2>).indices.reversed()) {
                    val next = (extra as MutableList<u0_2>)[i]
                    if (next.c == index) {
                        target = next
                        break
                    }
                }
                if (target != null) {
                    (extra as MutableList<u0_2>).remove(target)
                }

                var i = 0
                val size = (extra as MutableList<u0_2>).size
                var found = false
                while (i < size) {
                    if ((extra as MutableList<u0_2>)[i].c >= index) {
                        found = true
                        break
                    }
                    i++
                }

                // Worked case: length 20, entries with c 5 and 12, index 5. The c=5 entry goes,
                // the c=12 entry is found and removed, slots 5..12 become -1, and 13 is returned.
                val targetIndex = if (found) i else -1
                if (targetIndex != -1) {
                    val next = (extra as MutableList<u0_2>)[targetIndex]
                    (extra as MutableList<u0_2>).removeAt(targetIndex)
                    prevIndex = next.c
                    return@run
                }
            }
        }

        if (prevIndex == -1) {
            Arrays.fill(data as IntArray, index, (data as IntArray).size, -1)
            return (data as IntArray).size
        } else {
            // min keeps the fill inside the array when the entry's c lies at or beyond its end.
            val endIndex = Math.min(prevIndex + 1, (data as IntArray).size)
            Arrays.fill(data as IntArray, index, endIndex, -1)
            return endIndex
        }
    }

    /**
     * Applies only to the kind 8 instance, whose data is a SparseIntArray.
     */
    fun clearSparseArray() {
        (data as SparseIntArray).clear()
    }

    /**
     * Opens gap slots at index by shifting later values right and marking the opened slots -1,
     * then moves every entry with c >= index up by gap. Nothing happens when data is null or index
     * is past the end.
     */
    fun insertGap(index: Int, gap: Int) {
        val array = data as IntArray?
        if (array == null || index >= array.size) return

        val newLength = index + gap
        ensureCapacity(newLength)
        // The copy length is size - index - gap, so values pushed past the end are dropped. For
        // example, length 11, index 2, gap 3 moves slots 2..7 to 5..10, loses the old 8..10, and
        // sets 2..4 to -1.
        System.arraycopy(data as IntArray, index, data as IntArray, newLength, (data as IntArray).size - index - gap)
        Arrays.fill(data as IntArray, index, newLength, -1)

        val sectionsList = extra as MutableList<u0_2>?
        if (sectionsList != null) {
            for (i in sectionsList.indices.reversed()) {
                val section = (extra as MutableList<u0_2>)[i]
                if (section.c >= index) {
                    section.c = section.c + gap
                }
            }
        }
    }

    /**
     * Removes count slots at index by shifting later values left and filling the freed tail with
     * -1. Entries inside [index, index + count) are dropped, and entries past the range move down
     * by count. Nothing happens when data is null or index is past the end.
     */
    fun removeRange(index: Int, count: Int) {
        val array = data as IntArray?
        if (array != null && index < array.size) {
            val endRange = index + count
            // Grows the array when index + count reaches its end, so the copy source below stays
            // inside it.
            ensureCapacity(endRange)
            System.arraycopy(data as IntArray, endRange, data as IntArray, index, (data as IntArray).size - index - count)
            // Worked case: length 11, index 2, count 3. Slots 5..10 move to 2..7, and 8..10 become
            // -1.
            Arrays.fill(data as IntArray, (data as IntArray).size - count, (data as IntArray).size, -1)

            val sectionsList = extra as MutableList<u0_2>?
            if (sectionsList != null) {
                // Iterating backwards lets removeAt(i) drop entries without skipping the next one.
                for (i in sectionsList.indices.reversed()) {
                    val section = (extra as MutableList<u0_2>)[i]
                    if (section.c >= index) {
                        if (section.c < endRange) {
                            (extra as MutableList<u0_2>).removeAt(i)
                        } else {
                            section.c = section.c - count
                        }
                    }
                }
            }
        }
    }

    /**
     * Only kind 18 gets a custom form: the nine strengths of the Variable in data, then the
     * variable itself; with data null it prints "[ ] null". Every other kind uses the default
     * Object text.
     */
    override fun toString(): String {
        return when (kind) {
            18 -> {
                val sb = StringBuilder()
                sb.append("[ ")
                if (data != null) {
                    for (i in 0 until 9) {
                        sb.append((data as Variable).strengths[i]).append(" ")
                    }
                }
                sb.append("] ")
                sb.append(data as Variable?)
                sb.toString()
            }
            else -> super.toString()
        }
    }

    /**
     * A result code of 0 posts a ResultRunnable carrying appData to the Handler in extra. Any
     * other code posts a FailureRunnable with that code. Both run later on the handler's thread,
     * not inside this call.
     */
    fun postResult(result: RequestResult) {
        val resultCode = result.resultCode
        if (resultCode == 0) {
            (extra as Handler).post(ResultRunnable(3, (data as RequestCallback), result.appData))
        } else {
            (extra as Handler).post(FailureRunnable(resultCode, 0, (data as RequestCallback)))
        }
    }

    /**
     * Writes the state into the E_2 in data while synchronized on liveData.a, recording whether f
     * held D_2.k before the write. Only in that case is liveData.j posted to the main thread,
     * outside the lock. An s_2 state then completes the SettableResult in extra with the state; a
     * q state fails it with state.a; any other state leaves it untouched.
     */
    fun setState(state: OperationState) {
        val liveData: D_2 = data as E_2
        val postPending = synchronized(liveData.a) {
            val wasUnset = liveData.f === D_2.k
            liveData.f = state
            wasUnset
        }
        if (postPending) {
            TaskExecutor.getInstance().postToMainThread(liveData.j)
        }
        if (state is androidx.work.s_2) {
            (extra as SettableResult).set(state)
        } else if (state is androidx.work.q) {
            (extra as SettableResult).setException(state.a)
        }
    }

    /**
     * Lifts the incoming Subscriber through the operator in extra and hands the lifted subscriber
     * to the Action1 in data. When HookRegistry.onLift is set, PluginRegistry's executionHook is
     * fetched first. An error from the action goes to the lifted subscriber's onError. An error
     * from lifting, or from that onError, goes to the original subscriber's onError.
     */
    override fun call(t: Any?) {
        val mapper = t as Subscriber
        try {
            val rxJavaPlugins = extra as LiftOperator
            if (HookRegistry.onLift != null) {
                PluginRegistry.instance.executionHook()
            }
            val finalResult = rxJavaPlugins.call(mapper) as Subscriber
            try {
                (data as Action1).call(finalResult)
            } catch (t2: Throwable) {
                android.support.v4.media.session.a_2.G(t2)
                finalResult.onError(t2)
            }
        } catch (t2: Throwable) {
            android.support.v4.media.session.a_2.G(t2)
            mapper.onError(t2)
        }
    }

    companion object {
        /**
         * Counts full runs of columns within maxWidth steps. For columns of 1 or more,
         * currentWidth resets on reaching columns, so the loop ends below columns and the final
         * check adds nothing; the result is maxWidth / columns, e.g. 7 and 3 give 2. With columns
         * 0, every step counts and the final check adds one, so maxWidth 4 gives 5.
         */
        @JvmStatic
        fun countRows(maxWidth: Int, columns: Int): Int {
            var count = 0
            var currentWidth = 0
            repeat(maxWidth) {
                currentWidth += 1
                if (currentWidth == columns) {
                    count += 1
                    currentWidth = 0
                } else if (currentWidth > columns) {
                    count += 1
                    currentWidth = 1
                }
            }
            return if (currentWidth + 1 > columns) count + 1 else count
        }
    }
}
