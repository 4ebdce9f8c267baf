/*
 * Hosts the app's navigation graph, toolbar, bottom navigation and mini player, and sets their
 * visibility and the analytics category for each destination. onCreate inflates the binding,
 * starts a config load in the background, gets both view models and registers the navigation
 * listeners. It then attaches the mini player and routes any push extras to
 * PushNavigationController. The destination listener calls toggleViews, which shares the
 * miniPlayerVisible flag with the slide animation so that the mini player only animates when its
 * requested state changes. About three seconds after creation, the user may be asked once to
 * exempt the app from battery optimization.
 */
package at.orf.android

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import at.orf.analytics.core.ORFAnalytics
import at.orf.android.databinding.ActivityMainBinding
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oewa.BundeslandAppTracker
import at.orf.android.oewa.BundeslandOewaBinding
import at.orf.android.player.MiniPlayerFragment
import at.orf.android.player.PlayerViewModel
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.push.util.PushNavigationController
import at.orf.android.settings.SettingsViewModel
import at.orf.toolbox.android.applyEdgeToEdgeTopPadding
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.didomi.sdk.Didomi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var appBarConfiguration: AppBarConfiguration

    lateinit var playerViewModel: PlayerViewModel
    lateinit var settingsViewModel: SettingsViewModel

    /**
     * Records whether the mini player was last slid in. It starts false, so the first destination
     * that wants the player animates it in, and repeated requests for the same state do nothing.
     */
    private var miniPlayerVisible = false
    /**
     * Taken from the analytics singleton when the activity is constructed, before onCreate. Only
     * the destination listener uses it.
     */
    private val oewaTracker = ORFAnalytics.getInstance().track(BundeslandAppTracker::class.java)
    private val oewaBinding: BundeslandOewaBinding by inject()

    private val configRepository: ConfigRepository by inject()
    /**
     * Request code passed with the battery optimization settings intent.
     */
    private val IGNORE_OPTIMIZATION_REQUEST = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before anything else, because the toolbar, bottom navigation and
        // mini player container are all reached through it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs before the view models are fetched, but onCreate does not wait for it to finish.
        loadConfig()

        // that's how simple the DI by viewmodel is with koin
        playerViewModel = getViewModel()
        // settingsViewModel must be assigned before observeAutoPlay reads its settings.
        // playerViewModel must be assigned before onResume uses it.
        settingsViewModel = getViewModel()

        val navController = findNavController(R.id.my_nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.live_dest, R.id.on_demand_dest, R.id.stories_dest,
                R.id.video_news_dest, R.id.settings_dest
            )
        )

        // Must run before setupActionBar, because setupActionBarWithNavController drives the
        // support action bar set here.
        setSupportActionBar(binding.toolbar)
        binding.toolbar.applyEdgeToEdgeTopPadding()

        observeAutoPlay()
        setupBottomNavMenu(navController)
        // setupActionBar registers its own destination listener before setUpActionBarVariations
        // adds one. This order lets the title copy in setupTitle see the title set by the action
        // bar setup.
        setupActionBar(navController, appBarConfiguration)
        setUpActionBarVariations(navController)
        // The destination listener may already have slid the container in; this step fills it with
        // the fragment.
        initMiniPlayer()

        // A recreated activity has handled its push already.
        if (savedInstanceState == null) handlePushData(intent)

        initDidomi()

        checkIgnoringBatteryOptimizations()
    }

    /**
     * setupUI runs with this activity once the SDK reports ready. Any exception thrown while
     * registering is logged at debug level and not rethrown, so onCreate carries on without the
     * consent UI.
     */
    private fun initDidomi() {
        try {
            Didomi.getInstance().onReady {
                Didomi.getInstance().setupUI(this)
            }
        } catch (e: Exception) {
            Timber.d("Error while initializing the Didomi SDK $e")
        }
    }

    private fun checkIgnoringBatteryOptimizations() {
        // The handler posts to the main looper, so the check and the startActivityForResult call
        // run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // Runs 3000 ms after onCreate on the main thread, so the dialog appears after the first
        // screen is shown; an activity destroyed by then asks nothing.
        handler.postDelayed({
            if (!isDestroyed) doCheckIgnoringBatteryOptimizations()
        }, 3000L)
    }

    /**
     * Asks only when the app is not already exempt and the stored flag is false. The flag is
     * written before the dialog opens, so declining still counts as asked. For example, on a first
     * launch the app is not exempt and the flag is false, so the flag becomes true and the dialog
     * opens. On the next launch the flag is true and nothing happens. If the app is already
     * exempt, the flag is never touched.
     */
    private fun doCheckIgnoringBatteryOptimizations() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val applicationId = Helper(this).applicationId
        if (!powerManager.isIgnoringBatteryOptimizations(applicationId)) {
            val sp = getSharedPreferences("bundesland.informations", Context.MODE_PRIVATE)
            val askedForDisable = sp.getBoolean("battery_ignore_asked", false)
            if (!askedForDisable) {
                sp.edit().putBoolean("battery_ignore_asked", true).apply()
                val batteryOptimizationsIntent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    // The package URI tells the system dialog which app the request is for, using
                    // the same id as the check above.
                    data = Uri.parse("package:$applicationId")
                }
                startActivityForResult(
                    batteryOptimizationsIntent,
                    IGNORE_OPTIMIZATION_REQUEST
                )
            }
        }
    }


    /**
     * Launched in GlobalScope, not lifecycleScope, so the load is not tied to this activity and is
     * not cancelled when it is destroyed. With no dispatcher given, it runs on
     * Dispatchers.Default. Failures are only logged, and nothing is returned to the activity.
     */
    private fun loadConfig() {
        GlobalScope.launch {
            try {
                configRepository.loadConfig()
            } catch (e: Exception) {
                Timber.d("Config call failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * The setting is read once, at creation. When it is on, the live stream starts 500 ms later on
     * the main thread. lifecycleScope cancels the pending start if the activity is destroyed
     * first.
     */
    private fun observeAutoPlay() {
        val autoplay = settingsViewModel.settings.isAutoPlay
        if (autoplay) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                playerViewModel.playLiveStream()
            }
        }
    }

    /**
     * When an existing instance is reused, push extras arrive here instead of in onCreate, and
     * each one is routed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePushData(intent)
    }

    /**
     * Does nothing unless a category extra is present. The url extra may be null and is passed
     * through as it is.
     */
    private fun handlePushData(intent: Intent?) {
        val category = intent?.getStringExtra("category")
        category?.let { pushCategory ->
            Timber.d("New Intent received with category $pushCategory")
            val navController = findNavController(R.id.my_nav_host_fragment)
            PushNavigationController(this, navController)
                .navigate(pushCategory, intent?.getStringExtra("url"))
        }
    }

    override fun onResume() {
        super.onResume()
        // Together with onPause, this tells the player whether the app is in the foreground.
        playerViewModel.toggleAppInForeground(true)
    }

    override fun onPause() {
        super.onPause()
        playerViewModel.toggleAppInForeground(false)
    }

    private fun setupBottomNavMenu(navController: NavController) {
        val bottomNav: BottomNavigationView = binding.bottomNavView
        bottomNav.setupWithNavController(navController)
    }

    private fun setupActionBar(navController: NavController, appBarConfig: AppBarConfiguration) {
        setupActionBarWithNavController(navController, appBarConfig)
    }

    /**
     * Each destination maps to a (bottom nav, toolbar, mini player) visibility triple and, in most
     * cases, an analytics category. For example, info_dest gives (false, true, false): the bottom
     * nav is hidden, the toolbar is shown and the mini player slides out. toggleViews() with no
     * arguments shows all three.
     */
    private fun setUpActionBarVariations(navController: NavController) {
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                // player
                R.id.live_dest -> {
                    toggleViews(true, false, false)
                    // The player category is not sent when the previously tracked path contains
                    // the seven-day broadcast segment.
                    if (!oewaBinding.getPreviousPath().contains("sevendays/broadcast/")) {
                        oewaTracker.trackCategory(
                            OewaPath.Builder()
                                .category(OewaPath.Categories.player())
                                .build()
                        )
                    }
                }

                R.id.info_dest -> {
                    toggleViews(false, true, false)
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.songDetails())
                            .build()
                    )
                }

                R.id.more_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.more())
                            .build()
                    )
                }
                R.id.favorites_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.favorites())
                            .build()
                    )
                }
                R.id.podcasts_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.podcasts())
                            .build()
                    )
                }
                R.id.podcasts_detail_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.podcastEpisodes())
                            .build()
                    )
                }

                // Traffic
                R.id.traffic_list_dest -> {
                    // The list view adds the toggleView action, which tells it apart from
                    // traffic_map_dest, which sends the traffic category alone.
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.traffic())
                            .action(OewaPath.Actions.toggleView())
                            .build()
                    )
                }
                R.id.traffic_map_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.traffic())
                            .build()
                    )
                }
                // Alarm & SleepTimer
                R.id.alarm_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.alarm())
                            .build()
                    )
                }
                R.id.sleep_timer_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.sleepTimer())
                            .build()
                    )
                }
                // News
                R.id.push_dest -> {
                    // Shows all views but sends no analytics category.
                    toggleViews()
                }

                R.id.last_push_message_desc -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.pushMessages())
                            .build()
                    )
                }

                // Message To OE3
                R.id.message_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.messageToOE3())
                            .build()
                    )
                }

                // Info screen
                R.id.about_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.about())
                            .build()
                    )
                }
                R.id.stories_dest -> {
                    toggleViews(true, true, true)
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.news())
                            .build()
                    )
                }
                // Search
                R.id.search_dest -> {
                    // Hides the bottom nav, the toolbar and the mini player.
                    toggleViews(false, false, false)
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.search())
                            .build()
                    )
                }
                // On Demand
                R.id.on_demand_dest -> {
                    toggleViews(true, false, true)
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.onDemand())
                            .build()
                    )
                }
                // Studio
                R.id.studio_dest -> {
                    toggleViews(true, false, true)
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.studio())
                            .build()
                    )
                }
                // Settings
                R.id.settings_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.settings())
                            .build()
                    )
                }
                R.id.video_news_dest -> {
                    toggleViews()
                    oewaTracker.trackCategory(
                        OewaPath.Builder()
                            .category(OewaPath.Categories.today())
                            .build()
                    )
                }

                // all other destinations
                else -> {
                    // Any destination not listed shows all three views and sends no analytics
                    // category.
                    toggleViews(true, true, true)
                }
            }
            // navigates to new title but with old text
            setupTitle()
        }
    }

    /**
     * Moves the toolbar's title into the custom title view, then blanks the toolbar's own title,
     * so the text appears only once.
     */
    private fun setupTitle() {
        binding.toolbarTitle.text = binding.toolbar.title
        binding.toolbar.title = ""
    }

    /**
     * Each default is true, so omitted arguments leave that element shown.
     */
    private fun toggleViews(
        showNavView: Boolean = true,
        showToolbar: Boolean = true,
        miniPlayer: Boolean = true
    ) {
        // GONE rather than INVISIBLE, so hidden bars give up their layout space.
        binding.bottomNavView.visibility = if (showNavView) View.VISIBLE else View.GONE
        binding.toolbar.visibility = if (showToolbar) View.VISIBLE else View.GONE
        toggleMiniPlayer(miniPlayer)
    }

    /**
     * Delegates to the nav controller. Destinations listed in appBarConfiguration are top-level
     * and show no up arrow.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.my_nav_host_fragment)
        return navController.navigateUp()
    }

    private fun isAccessibilityManagerEnabled(): Boolean {
        val am = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // True whenever any accessibility service is enabled.
        return am.isEnabled
    }

    /**
     * The fragment is attached only when accessibility is off. With accessibility on, the
     * container stays empty, but toggleMiniPlayer still slides it. replace swaps out any fragment
     * already in the container instead of adding a second one.
     */
    private fun initMiniPlayer() {
        if (!isAccessibilityManagerEnabled()) {
            val playerFragment = MiniPlayerFragment()
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.mini_player_container,
                    playerFragment
                )
                .commit()
        }
    }

    private fun toggleMiniPlayer(show: Boolean) {
        // Acts only on a change of state. For example, with the flag false, show=true animates in
        // and sets it true; a second show=true then does nothing.
        if (!miniPlayerVisible && show) {
            doMiniPlayerAnimation(true)
            miniPlayerVisible = true
        } else if (miniPlayerVisible && !show) {
            doMiniPlayerAnimation(false)
            miniPlayerVisible = false
        }
    }

    private fun doMiniPlayerAnimation(show: Boolean) {
        // These are translationY offsets in pixels. Showing slides the container from 300 to 0
        // over 300 ms, and hiding slides it from 0 to 300.
        val startY = 300f
        val endY = 0f
        val position = if (show) startY else endY
        val finalPosition = if (show) endY else startY

        // The container is made visible before sliding in. Hiding only moves it down and leaves
        // its visibility as it is.
        if (show) {
            binding.miniPlayerContainer.visibility = View.VISIBLE
        }

        val objectAnimator: ValueAnimator = ValueAnimator.ofFloat(position, finalPosition).apply {
            duration = 300L
            addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Float
                binding.miniPlayerContainer.translationY = animatedValue
            }
        }
        objectAnimator.start()
    }
}
