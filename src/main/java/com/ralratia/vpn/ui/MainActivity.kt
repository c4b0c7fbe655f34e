/*
 * Drives the main screen of a VPN client. onCreate inflates three bindings and shows the overlay
 * layout first. It then gathers ad consent, wires click listeners and MainViewModel observers to
 * numbered helper objects, and starts background jobs. The companion's loadServers fetches the
 * server list through Libv2ray and hands each outcome to main-thread coroutines, while
 * selectBestServer probes every cached server and stores the fastest guid under SELECTED_SERVER.
 * toggleConnection either asks the service to stop or, possibly after an interstitial, calls
 * startVpn, which reads that stored guid and decodes its config.
 */
package com.ralratia.vpn.ui

import ads.ConsentErrorListener
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralratia.vpn.AngApplication
import com.ralratia.vpn.R
import com.ralratia.vpn.api.dto.Data
import com.ralratia.vpn.api.dto.VersionReq
import com.ralratia.vpn.dto.LinkConfigStatus
import com.ralratia.vpn.dto.ServerConfig
import com.ralratia.vpn.dto.ServersCache
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.my.dialog.UpdateDialogHelper
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tencent.mmkv.MMKV
import databinding.ActivityMainBinding
import databinding.ActivityMainContentBinding
import databinding.ActivityMainOverlayBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.text.StringCharacterIterator
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import libv2ray.Libv2ray
import messaging.MessageUtil
import permission.PermissionResultConsumer
import app.ads.AdsConfig
import app.ads.ConsentUpdateHandler
import app.ads.InterstitialManager
import app.service.ServiceFactory
import app.service.VpnHolder
import app.vpn.jobs.MainLambda
import app.vpn.jobs.ActivityResultHandler
import app.vpn.jobs.UpdateInfoListener
import app.vpn.jobs.connectBlock
import app.vpn.jobs.connectServer
import app.vpn.jobs.copyAssets
import app.vpn.jobs.BaseActivity
import app.vpn.jobs.FunctionCallback
import app.vpn.jobs.ConnectAction
import app.vpn.jobs.fetchVersion
import app.vpn.jobs.measureServerDelay
import screen.FetchFinishedCoroutine
import app.vpn.jobs.LiveDataObserver
import app.vpn.jobs.MainActionRunnable
import app.vpn.jobs.MainClickListener
import app.vpn.jobs.MainUiUpdater
import app.vpn.jobs.ConsentDismissListener
import app.vpn.jobs.resetServersJob
import app.vpn.jobs.ServerListAdapter
import screen.ServersFetchedCoroutine
import app.vpn.jobs.serviceRestartJob
import app.vpn.jobs.showAdSetting
import app.vpn.jobs.updateServerCache
import screen.StatusMessageCoroutine
import screen.StatusOkCoroutine
import app.vpn.jobs.TransitionListener
import smalihelper.heIran
import tasks.PendingAction
import util.AppUtils
import util.MmkvManager
import viewmodel.MainViewModel

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The three bindings are assigned in onCreate before any use; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainBinding: ActivityMainBinding
    lateinit var contentBinding: ActivityMainContentBinding
    lateinit var overlayBinding: ActivityMainOverlayBinding
    var pendingAction: PendingAction? = null
    /**
     * Set to this in onCreate and passed where the ad and update code need an Activity.
     */
    lateinit var currentActivity: MainActivity
    /**
     * Holds the R.layout id of the layout last put on screen, either the overlay or activity_main.
     */
    var lastLayoutRes: Int = 0
    var isActive = true
    /**
     * toggleConnection only checks whether this equals "after"; every other value, including the
     * default, shows an interstitial before connecting.
     */
    var adShow: String = "before"
    var timerDisposable: Disposable? = null

    companion object {
        const val DEFAULT_MODE = 0

        @JvmStatic
        fun loadServers(activity: MainActivity) {
            try {
                // When AngApplication.versionChanged is true, all three stores are wiped before
                // fetching, so servers and settings stored earlier are not reused; a failure here
                // is ignored.
                if (AngApplication.versionChanged) {
                    MmkvManager.mainStorage?.clearAll()
                    MmkvManager.serverStorage?.clearAll()
                    MmkvManager.settingsStorage?.clearAll()
                }
            } catch (ignored: Throwable) {
            }
            try {
                // sessionToken!! throws when the token is null; the outer catch prints it and the
                // method still reaches FetchFinishedCoroutine.
                val servers = Libv2ray.getServers(
                    "https://vpn-api.example/vpn/v1/go",
                    Gson().toJson(VersionReq("servers", Data(AngApplication.sessionToken!!, 6)))
                )
                try {
                    // A response that does not parse as LinkConfigStatus is ignored here, and the
                    // raw string still goes to ServersFetchedCoroutine and resetServersJob. A
                    // false status launches StatusMessageCoroutine and returns, so the server list
                    // is not reset and FetchFinishedCoroutine is not launched.
                    val status = Gson().fromJson(servers, LinkConfigStatus::class.java)
                    if (!status.status) {
                        CoroutineScope(Dispatchers.Main).launch(block = StatusMessageCoroutine(activity, status))
                        return
                    }
                    CoroutineScope(Dispatchers.Main).launch(block = StatusOkCoroutine(activity))
                } catch (ignored: Throwable) {
                }
                val main = Dispatchers.Main
                CoroutineScope(main).launch(block = ServersFetchedCoroutine(activity))
                CoroutineScope(main).launch { resetServersJob(activity, servers) }
            } catch (e: Throwable) {
                println(e)
            }
            CoroutineScope(Dispatchers.Main).launch(block = FetchFinishedCoroutine(activity))
        }

        @JvmStatic
        suspend fun selectBestServer(mainActivity: MainActivity, activity: MainActivity, config: ServerConfig) {
            // Delays are measured in parallel in lazyExecutorScope. awaitAll throws if any
            // probe fails, and the selection below is then skipped.
            val deferredResults = mainActivity.getViewModel().serversCache.map { cache ->
                (mainActivity.lazyExecutorScope.value as CoroutineScope).async { measureServerDelay(activity, cache) }
            }
            val results = deferredResults.awaitAll()

            // Keep the result with the lowest delay, a delay of -1 counts as failed
            var best: Pair<ServersCache, Long?>? = null
            // The first result is always taken. After that, a result replaces best only if its
            // delay is not -1 and is strictly lower, or if best's delay is -1 or null. Example:
            // delays 120, -1, 80 give 120, then skip -1, then 80. When every delay is -1, the
            // first server stays selected, and on ties the earlier one wins.
            for (result in results) {
                try {
                    val current = best
                    if (current?.second != null) {
                        // A result with a null delay throws on !! here or on the next lines and is
                        // dropped by the catch.
                        if (current.second!! != -1L || result.second!! == -1L) {
                            if (result.second!! == -1L) continue
                            if (current.second!! <= result.second!!) continue
                        }
                    }
                    best = result
                } catch (ignored: Throwable) {
                }
            }
            // best is null only when serversCache was empty, because the first iteration always
            // assigns it.
            if (best != null) {
                (mainActivity.mainStore.value as MMKV?)?.encode("SELECTED_SERVER", best.first.guid)
            }
            // updateServerCache receives best wrapped in a Ref, possibly holding null, and runs on
            // the main thread.
            withContext(Dispatchers.Main) { updateServerCache(Ref.ObjectRef<Pair<ServersCache, Long?>?>().also { it.element = best }, mainActivity) }
        }

        @JvmStatic
        fun formatBytes(bytes: Long): String {
            val unit = 1000L
            var value = bytes
            if (-unit < value && value < unit) return "$value B"
            val buffer = StringCharacterIterator("kMGTPE")
            while (value <= -999950L || value >= 999950L) {
                value /= unit
                buffer.next()
            }
            return String.format("%.1f %cB", value / (unit * 1.0), buffer.current())
        }
    }

    /**
     * Set by resetConnectionState and read and cleared by onResume.
     */
    val pendingReconnectFlag = AtomicBoolean(false)

    /**
     * These lazy values are created on first .value and cast to their concrete types where they
     * are used.
     */
    val lazyExecutorScope = lazy(ServiceFactory.executorService)

    /**
     * Created the first time getServerAdapter runs, which onCreate triggers when attaching the
     * RecyclerView.
     */
    val lazyServerAdapter = lazy(MainLambda(this, 0))
    val mainStore = lazy(ServiceFactory.mainStore)
    val settingsStore = lazy(ServiceFactory.settingsStore)

    /**
     * Both launchers are registered in property initializers because AndroidX requires
     * registration before the activity reaches STARTED; registering later throws
     * IllegalStateException.
     */
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultHandler(this, 0)
    )

    val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
        ActivityResultHandler(this, 1)
    )

    val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(bundle: Bundle?) {
        this.window.decorView
        super.onCreate(bundle)

        // All three layouts are inflated up front but none is attached yet. The overlay is shown
        // first, and swapContentView later moves the content layout into mainBinding.root.
        mainBinding = ActivityMainBinding.inflate(layoutInflater)
        contentBinding = ActivityMainContentBinding.inflate(layoutInflater)
        overlayBinding = ActivityMainOverlayBinding.inflate(layoutInflater)

        currentActivity = this

        // This callback is invoked right below when ads are already allowed, and it is also handed
        // to ConsentUpdateHandler for the consent update result.
        val onConsentGathered = MainLambda(this, 3)
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        // consentInformation!! throws if AdsConfig has not set it before this activity is created.
        AdsConfig.consentInformation!!.requestConsentInfoUpdate(
            this, params, ConsentUpdateHandler(0, this, onConsentGathered), ConsentErrorListener(0)
        )
        // canRequestAds reflects consent already stored on the device, so ads can start before
        // requestConsentInfoUpdate reports back.
        if (AdsConfig.consentInformation!!.canRequestAds()) {
            AdsConfig.initializeAds(this)
            onConsentGathered.invoke()
        }

        setContentView(overlayBinding.root)
        lastLayoutRes = R.layout.activity_main_overlay

        overlayBinding.startLayout.setOnClickListener(MainClickListener(this, 0))
        overlayBinding.linkText.setOnClickListener(MainClickListener(this, 1))
        mainBinding.connectLayout.setOnClickListener(MainClickListener(this, 2))

        contentBinding.recyclerView.setHasFixedSize(true)
        contentBinding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        contentBinding.recyclerView.adapter = getServerAdapter()

        mainBinding.connectButton.setOnClickListener(MainClickListener(this, 3))
        mainBinding.navView.setNavigationItemSelectedListener(this)
        mainBinding.versionText.text = getString(R.string.version) + " v1.2.0"

        val io = Dispatchers.IO
        // Unlike the lifecycleScope jobs below, these two run in standalone scopes that are not
        // cancelled with the activity.
        CoroutineScope(io).launch { showAdSetting(this@MainActivity) }
        CoroutineScope(io).launch { fetchVersion(this@MainActivity) }

        // Each observer is bound to this activity's lifecycle, and the number passed to
        // MainUiUpdater selects which UI update it performs.
        getViewModel().stateAction.observe(this, LiveDataObserver(MainUiUpdater(this, 2)))
        getViewModel().statsAction.observe(this, LiveDataObserver(MainUiUpdater(this, 3)))
        getViewModel().isRunning.observe(this, LiveDataObserver(MainUiUpdater(this, 5)))
        getViewModel().selectedServer.observe(this, LiveDataObserver(MainUiUpdater(this, 6)))
        getViewModel().messageAction.observe(this, LiveDataObserver(MainUiUpdater(this, 7)))
        getViewModel().updateListAction.observe(this, LiveDataObserver(MainUiUpdater(this, 8)))

        val viewModel = getViewModel()
        // isRunning starts false on every create, and setting updateListAction to the cache size
        // fires observer 8 right away.
        viewModel.isRunning.value = false
        viewModel.updateListAction.value = viewModel.serversCache.size
        // The restored selection is used only if its config still decodes; the block after
        // reloadServerList replaces it whenever the cache has an entry.
        val selectedGuid = viewModel.mainStorage?.decodeString("SELECTED_SERVER")
        if (selectedGuid != null) {
            val config = MmkvManager.decodeServerConfig(selectedGuid)
            if (config != null) {
                viewModel.selectedServer.value = ServersCache(selectedGuid, config)
            }
        }
        val sdk = Build.VERSION.SDK_INT
        val receiver = viewModel.messageReceiver
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering to this
        // receiver. It is registered on the Application context, so its lifetime is not tied to
        // this activity.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            viewModel.getApplication<AngApplication>().registerReceiver(
                receiver, IntentFilter("com.ralratia.vpn.action.activity"), Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            viewModel.getApplication<AngApplication>()
                .registerReceiver(receiver, IntentFilter("com.ralratia.vpn.action.activity"))
        }
        // Sends code 1 with an empty payload to the service action.
        MessageUtil.sendMessage(
            viewModel.getApplication<AngApplication>(), "com.ralratia.vpn.action.service", 1, ""
        )

        val assetPath = AppUtils.userAssetPath(this)
        // These jobs use lifecycleScope, so they are cancelled when the activity is destroyed.
        lifecycleScope.launch(io) { copyAssets(this@MainActivity, assetPath) }
        lifecycleScope.launch(io) { serviceRestartJob(this@MainActivity) }

        // Notifications need a runtime permission from Android 13 on
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(this)
                .request("android.permission.POST_NOTIFICATIONS")
                .subscribe(PermissionResultConsumer(this, 23))
        }

        mainBinding.serverLayout.setOnClickListener(MainClickListener(this, 4))

        // Registered as enabled and bound to this lifecycle; onBackPressed forwards to the
        // dispatcher so this callback handles back presses.
        onBackPressedDispatcher.addCallback(this, true, MainUiUpdater(this, 1))

        contentBinding.closeLayout.setOnClickListener(MainClickListener(this, 5))
        contentBinding.optionsLayout.setOnClickListener(MainClickListener(this, 6))
        contentBinding.bottomButton.setOnClickListener(MainClickListener(this, 7))

        // Reloads the list before serversCache[0] is read at the end of onCreate.
        getViewModel().reloadServerList()

        val manager = AppUpdateManagerFactory.create(currentActivity)
        val appUpdateInfo = manager.appUpdateInfo
        // UpdateInfoListener is cast unchecked to a function type before being wrapped for the
        // success listener.
        appUpdateInfo.addOnSuccessListener(FunctionCallback(UpdateInfoListener(this, manager) as (Any?) -> Unit, 0))

        try {
            // An empty cache throws here and is only logged. Otherwise the first cached server
            // replaces the selection restored from mainStorage above and is written to
            // mainStore, which startVpn reads.
            val firstServer = getViewModel().serversCache[0]
            (mainStore.value as MMKV?)?.encode("SELECTED_SERVER", firstServer.guid)
            getViewModel().selectedServer.value = firstServer
        } catch (e: Throwable) {
            println(e)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Lays the overlay back over the main layout at full size and plays the enter
            // animation on it, then marks the overlay as the current layout.
            R.id.server_updates -> {
                val animate = AnimationUtils.loadAnimation(this, R.anim.anim_enter)
                animate.setAnimationListener(TransitionListener(this, 3))
                overlayBinding.root.startAnimation(animate)
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                mainBinding.root.addView(overlayBinding.root, params)
                lastLayoutRes = R.layout.activity_main_overlay
            }

            R.id.server_access -> {
                // Opens the consent SDK's privacy options form, and ConsentDismissListener
                // receives its result.
                UserMessagingPlatform.showPrivacyOptionsForm(this, ConsentDismissListener(this))
            }

            R.id.server_terms -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://vpn-api.example/vpn/static/tos.html")
                    )
                )
            }
        }
        // The drawer closes after every item, including unmatched ids, and returning true marks
        // the item as handled.
        mainBinding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    fun startVpn(onConnect: ((() -> Any?) -> Any?)?) {
        // Returns without connecting when no server guid is stored or its config no longer
        // decodes. onConnect is null for starts that were not tapped.
        val selectedServerGuid = (mainStore.value as MMKV?)?.decodeString("SELECTED_SERVER")
        if (selectedServerGuid.isNullOrEmpty()) return

        val guid = (mainStore.value as MMKV?)?.decodeString("SELECTED_SERVER") ?: return
        val serverConfig = MmkvManager.decodeServerConfig(guid) ?: return

        // Both paths first post MainActionRunnable 1 to the UI thread. Auto configs then connect
        // through connectServer on Dispatchers.IO, and other configs go to connectBlock on the
        // calling thread.
        if (serverConfig.auto) {
            runOnUiThread(MainActionRunnable(this, 1))
            CoroutineScope(Dispatchers.IO).launch { connectServer(serverConfig, onConnect) }
            return
        }

        runOnUiThread(MainActionRunnable(this, 1))
        connectBlock(this, onConnect)
    }

    fun swapContentView() {
        val animate = AnimationUtils.loadAnimation(currentActivity, R.anim.anim_exit)
        animate.setAnimationListener(TransitionListener(this, 0))
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // A View can have only one parent, so the content root is detached first; addView would
        // throw IllegalStateException otherwise.
        if (contentBinding.root.parent != null) {
            (contentBinding.root.parent as ViewGroup).removeView(contentBinding.root)
        }
        mainBinding.root.addView(contentBinding.root, params)
        // mainBinding.root becomes the content view with the content layout inside it, and the
        // exit animation then plays on the content root through TransitionListener 0.
        setContentView(mainBinding.root)
        lastLayoutRes = R.layout.activity_main
        contentBinding.root.startAnimation(animate)
    }

    fun getServerAdapter(): ServerListAdapter =
        lazyServerAdapter.value as ServerListAdapter

    fun getViewModel(): MainViewModel {
        return mainViewModel
    }

    fun resetConnectionState() {
        // Setting this flag makes the next onResume run this method again. Because onResume clears
        // it afterwards, it stays set only when this is called from somewhere else.
        pendingReconnectFlag.set(true)
        runOnUiThread(MainActionRunnable(this, 0))
        try {
            // Posting with a 0 ms delay runs MainActionRunnable 2 after the current UI-thread
            // work, and any exception from posting is swallowed.
            mainBinding.connectLayout.rootView.postDelayed(MainActionRunnable(this, 2), 0L)
        } catch (e: Exception) {
            e.toString()
        }
    }

    fun toggleConnection(isTapped: Boolean) {
        // A null isRunning counts as stopped. When running, code 4 is sent to the service and, 500
        // ms later, MainUiUpdater 9 runs on the main thread.
        if (getViewModel().isRunning.value == true) {
            MessageUtil.sendMessage(this, "com.ralratia.vpn.action.service", 4, "")
            Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FunctionCallback(MainUiUpdater(this, 9), 2))
            return
        }
        if (isTapped) {
            // An interstitial is shown first unless adShow is "after". A non-tap start
            // never shows one.
            if (adShow != "after") {
                InterstitialManager.showInterstitial(currentActivity, MainUiUpdater(this, 10))
            } else {
                // The flag starts false and is handed to ConnectAction along with true.
                val shown = AtomicBoolean(false)
                startVpn(ConnectAction(true, this, shown))
            }
        } else {
            startVpn(null)
        }
    }

    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without adding any items.
        return true
    }

    override fun onResume() {
        // Both calls run on every resume, including the first, before super.onResume.
        heIran.get(this)
        UpdateDialogHelper.fetchUpdateInfoAndShowDialog(this)
        super.onResume()
        val flag = pendingReconnectFlag
        if (flag.get()) {
            resetConnectionState()
            flag.set(false)
        }
    }
}
