/*
 * Hosts the cube game on top of a GLSurfaceView. It binds the menu, the in-game HUD, the solved
 * card and a modal panel, then gives every control a listener object that calls back into this
 * activity. It drives a CubeController whose fields it reads and writes under game.lock.
 * applyTheme copies stored settings into the controller and recolours the views. showMenu and
 * startGame switch screens by toggling gameActive, fading layers, saving and refitting the cube
 * projection through updateCubeLayout. Snapshots are cached in savedGames and written to disk: on
 * the executor when the menu opens, and on the calling thread in onPause.
 */
package app.selberix

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.cube.CubeController
import app.cube.FaceTurnTask
import app.cube.PuzzleState
import app.cube2.MoveNotation
import app.feedback.Haptics
import app.feedback.SoundPlayer
import app.listeners.BackCallback
import app.listeners.BackCallbackHelper
import app.listeners.BrowserLinkListener
import app.listeners.CollectionElementFormatter
import app.listeners.FrameTicker
import app.listeners.InsetsPaddingListener
import app.listeners.LayoutChangeListener
import app.listeners.MainTask
import app.listeners.MenuClickListener
import app.listeners.AutoSaveRunnable
import app.listeners.SaveRunnable
import app.listeners.SelectionClickListener
import app.listeners.SettingsChangeListener
import app.listeners.SizeClickListener
import app.listeners.ToggleListener
import app.listeners.ViewHideRunnable
import app.selberix.render.CubeRenderer
import app.selberix.render.EglConfigChooser
import app.selberix.store.CubeStorage
import app.selberix.store.SaveState
import app.selberix.store.ThemeData
import app.selberix.ui.ConfettiView
import app.selberix.ui.TimerView
import app.util.IntMath
import io.github.zk_haunt.selberix.R
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import solver.CubeSolver

class MainActivity : Activity() {
    /**
     * Controller shared with the renderer; its mutable fields are read and written inside
     * synchronized(game.lock) throughout this class.
     */
    lateinit var game: CubeController
    lateinit var cubeView: CubeView
    lateinit var settings: CubeStorage
    lateinit var stats: CubeStorage
    /**
     * Main-thread handler for the delayed MainTask codes, clearStatusTask and autoSaveTask; onDestroy
     * drops everything still queued on it.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val counter = AtomicInteger()
    @JvmField val refreshTask = MainTask(this, 3)
    /**
     * Status snapshot filled by game.fillStatus and read by refreshSizeUi, refreshGameUi and
     * updateStatus. A hintMove below 0 means no hint is shown. A hintFace below 0 makes
     * updateStatus print move notation instead of a face colour.
     */
    @JvmField val puzzleState = PuzzleState().apply {
        size = 3
        cubeSolved = true
        hintMove = -1
        hintFace = -1
    }
    /**
     * A single worker, so snapshots handed to saveCurrent are written one at a time in submission
     * order.
     */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var saves: CubeStorage
    /**
     * In-memory snapshots keyed by size. loadSave returns a cached entry before touching the disk,
     * so the newest snapshot wins over an older file.
     */
    @JvmField val savedGames = HashMap<Int, SaveState>()
    lateinit var sound: SoundPlayer
    lateinit var haptics: Haptics
    lateinit var root: FrameLayout
    lateinit var menuLayer: View
    lateinit var menuColumn: LinearLayout
    lateinit var menuSpacer: View
    lateinit var menuTop: View
    lateinit var menuTitle: TextView
    lateinit var menuSubtitle: TextView
    lateinit var menuBottom: View
    lateinit var menuIcons: View
    lateinit var gameLayer: View
    lateinit var gameTop: View
    lateinit var gameTopRow: View
    lateinit var gameBottom: LinearLayout
    lateinit var sizeLabel: TextView
    lateinit var sizeName: TextView
    lateinit var sizeInfo: TextView
    lateinit var sizeScroll: HorizontalScrollView
    lateinit var sizeStrip: LinearLayout
    lateinit var btnPlay: Button
    lateinit var btnNew: Button
    lateinit var timerBox: View
    lateinit var timerView: TimerView
    lateinit var movesView: TextView
    lateinit var statusView: TextView
    lateinit var btnUndo: View
    lateinit var btnRedo: View
    lateinit var btnScramble: View
    lateinit var btnHint: View
    lateinit var btnSolve: View
    lateinit var btnLock: ImageButton
    lateinit var topIconButtons: List<ImageButton>
    lateinit var solvedLayer: View
    lateinit var solvedCard: View
    lateinit var solvedTime: TextView
    lateinit var solvedDetail: TextView
    lateinit var solvedBadge: TextView
    lateinit var solvedTitle: TextView
    lateinit var solvedClose: Button
    lateinit var confetti: ConfettiView
    lateinit var panelLayer: View
    lateinit var panelCard: View
    lateinit var panelTitle: TextView
    lateinit var panelContent: LinearLayout
    lateinit var panelClose: ImageButton
    /**
     * Last builder passed to openPanel; it receives panelContent to fill.
     */
    @JvmField var panelBinder: ((LinearLayout) -> Unit)? = null
    /**
     * Currently selected cube size, 2..20, restored from the last_size setting in onCreate.
     */
    @JvmField var sizeN = 3
    @JvmField var landscape = false
    /**
     * True while the game screen is shown. It decides back handling, which slot updateCubeLayout
     * fits the cube into, and whether refreshGameUi updates the HUD.
     */
    @JvmField var gameActive = false
    @JvmField var panelOpen = false
    @JvmField var solvedShown = false
    @JvmField var tipSeen = false
    /**
     * Guards a single pending Choreographer callback for the timer. It is cleared whenever the
     * timer stops being shown, on pause and in showMenu, so refreshGameUi can post a new one.
     */
    @JvmField var frameScheduled = false
    /**
     * Previous countdown sample in ms. It starts at -1, so the first call to onCountdown can never
     * count as a threshold crossing.
     */
    @JvmField var lastCountdown = -1L
    /**
     * Temporary status text that updateStatus shows with top priority until statusOverrideUntil, a
     * System.currentTimeMillis() deadline.
     */
    @JvmField var statusOverride: String? = null
    @JvmField var statusOverrideUntil = 0L
    @JvmField var backCallback: BackCallback? = null
    @JvmField var density = 1f
    /**
     * 1, 2 or 3, matching the classic, black and light arguments of pickThemeResource; applyTheme
     * recomputes it from the background colours.
     */
    @JvmField var themeMode = 1
    /**
     * Text and accent colours used when building views; applyTheme overwrites all four for the
     * current mode.
     */
    @JvmField var textPrimary = -1
    @JvmField var textSecondary = -1275068417
    @JvmField var textTertiary = -2130706433
    @JvmField var accentColor = 0
    @JvmField val frameTicker = FrameTicker(this)
    /**
     * Posted after a status override so the status line is recomputed once the override has
     * expired.
     */
    @JvmField val clearStatusTask = MainTask(this, 4)
    /**
     * Removed from the handler in onPause.
     */
    @JvmField val autoSaveTask = AutoSaveRunnable(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val window = window
        // Draw behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Transparent bar colours are only assigned on releases before VANILLA_ICE_CREAM, where
        // these setters are still honoured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            @Suppress("DEPRECATION")
            run {
                window.statusBarColor = Color.TRANSPARENT
                window.navigationBarColor = Color.TRANSPARENT
            }
        }
        // Turns off the system contrast scrim so the transparent bars show the cube background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        setContentView(R.layout.activity_main)
        // Display density; every dp size in this class is converted with it, e.g. 44 dp at density
        // 2.5 gives 110 px.
        density = resources.displayMetrics.density

        // Three stores. settings and stats expose SharedPreferences through backing, and saves
        // exposes the directory that loadSave reads cube_N.sav files from.
        settings = CubeStorage(this, 0)
        stats = CubeStorage(this, 1)
        saves = CubeStorage(filesDir)
        sound = SoundPlayer(this)
        // Once the tip has been seen, updateStatus stops offering it on an untouched cube.
        tipSeen = (settings.storage as SharedPreferences).getBoolean("tip_seen", false)
        game = CubeController(this)
        // Written under the lock because the controller's fields are shared with other threads.
        synchronized(game.lock) {
            game.screenScale = density
        }
        root = findViewById(R.id.root)
        cubeView = findViewById(R.id.cube_view)
        menuLayer = findViewById(R.id.menu_layer)
        menuColumn = findViewById(R.id.menu_column)
        menuSpacer = findViewById(R.id.menu_spacer)
        menuTop = findViewById(R.id.menu_top)
        menuTitle = findViewById(R.id.menu_title)
        menuSubtitle = findViewById(R.id.menu_subtitle)
        menuBottom = findViewById(R.id.menu_bottom)
        menuIcons = findViewById(R.id.menu_icons)
        gameLayer = findViewById(R.id.game_layer)
        gameTop = findViewById(R.id.game_top)
        gameTopRow = findViewById(R.id.game_top_row)
        gameBottom = findViewById(R.id.game_bottom)
        sizeLabel = findViewById(R.id.size_label)
        sizeName = findViewById(R.id.size_name)
        sizeInfo = findViewById(R.id.size_info)
        sizeScroll = findViewById(R.id.size_scroll)
        sizeStrip = findViewById(R.id.size_strip)
        btnPlay = findViewById(R.id.btn_play)
        btnNew = findViewById(R.id.btn_new)
        timerBox = findViewById(R.id.timer_box)
        timerView = findViewById(R.id.timer)
        movesView = findViewById(R.id.moves)
        statusView = findViewById(R.id.status)
        btnUndo = findViewById(R.id.btn_undo)
        btnRedo = findViewById(R.id.btn_redo)
        btnScramble = findViewById(R.id.btn_scramble)
        btnHint = findViewById(R.id.btn_hint)
        btnSolve = findViewById(R.id.btn_solve)
        btnLock = findViewById(R.id.btn_lock)
        // These three buttons are retinted together in applyTheme.
        topIconButtons = listOf(
            findViewById<ImageButton>(R.id.btn_back),
            findViewById<ImageButton>(R.id.btn_view),
            btnLock
        )
        solvedLayer = findViewById(R.id.solved_layer)
        solvedCard = findViewById(R.id.solved_card)
        solvedTime = findViewById(R.id.solved_time)
        solvedDetail = findViewById(R.id.solved_detail)
        solvedBadge = findViewById(R.id.solved_badge)
        solvedTitle = findViewById(R.id.solved_title)
        solvedClose = findViewById(R.id.solved_close)
        confetti = findViewById(R.id.confetti)
        panelLayer = findViewById(R.id.panel_layer)
        panelCard = findViewById(R.id.panel_card)
        panelTitle = findViewById(R.id.panel_title)
        panelContent = findViewById(R.id.panel_content)
        panelClose = findViewById(R.id.panel_close)

        // Size strip chips 2..20.
        val chipSide = (44 * density).toInt()
        val chipGap = (8 * density).toInt()
        // Child index i of sizeStrip holds size i + 2. refreshSizeUi relies on this mapping to
        // mark the selected chip.
        for (value in 2..20) {
            val chip = TextView(this, null, 0, R.style.SizeChip)
            chip.text = "%d".format(value)
            chip.contentDescription = getString(R.string.choose_size, value)
            chip.setOnClickListener(SizeClickListener(this, value))
            val params = LinearLayout.LayoutParams(chipSide, chipSide)
            params.marginEnd = chipGap
            sizeStrip.addView(chip, params)
        }

        // Every button shares MenuClickListener with its own integer code; the code selects the
        // action inside that listener.
        btnPlay.setOnClickListener(MenuClickListener(this, 0))
        btnNew.setOnClickListener(MenuClickListener(this, 9))
        findViewById<View>(R.id.btn_stats).setOnClickListener(MenuClickListener(this, 10))
        findViewById<View>(R.id.btn_settings).setOnClickListener(MenuClickListener(this, 11))
        findViewById<View>(R.id.btn_help).setOnClickListener(MenuClickListener(this, 12))
        findViewById<View>(R.id.btn_about).setOnClickListener(MenuClickListener(this, 13))
        findViewById<View>(R.id.btn_back).setOnClickListener(MenuClickListener(this, 14))
        findViewById<View>(R.id.btn_view).setOnClickListener(MenuClickListener(this, 15))
        btnLock.setOnClickListener(MenuClickListener(this, 16))
        btnUndo.setOnClickListener(MenuClickListener(this, 17))
        btnRedo.setOnClickListener(MenuClickListener(this, 1))
        btnScramble.setOnClickListener(MenuClickListener(this, 2))
        btnHint.setOnClickListener(MenuClickListener(this, 3))
        btnSolve.setOnClickListener(MenuClickListener(this, 4))
        solvedClose.setOnClickListener(MenuClickListener(this, 5))
        findViewById<View>(R.id.solved_new).setOnClickListener(MenuClickListener(this, 6))
        panelClose.setOnClickListener(MenuClickListener(this, 7))
        panelLayer.setOnClickListener(MenuClickListener(this, 8))

        // Re-fit the projection when layout metrics change.
        val relayout = LayoutChangeListener(this, 0)
        for (view in arrayOf(menuColumn, menuTop, menuBottom, gameTop, gameBottom)) {
            view.addOnLayoutChangeListener(relayout)
        }
        // The root gets its own listener with a different code from the bars and columns above.
        root.addOnLayoutChangeListener(LayoutChangeListener(this, 1))

        haptics = Haptics(cubeView)
        // Must run after the views are bound; it only changes layout parameters and needs no GL
        // state.
        applyLayout()

        // Configures GLES 3 rendering that keeps its context across pauses and draws only on
        // request. Every state change therefore has to call cubeView.requestRender().
        cubeView.renderer = game
        cubeView.setEGLContextClientVersion(3)
        cubeView.setEGLConfigChooser(EglConfigChooser())
        cubeView.preserveEGLContextOnPause = true
        val tracker = CollectionElementFormatter(cubeView)
        cubeView.setRenderer(CubeRenderer(game, tracker))
        cubeView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        // Called after haptics, sound and the renderer exist, because it sets their enabled flags
        // and writes colours into the controller.
        applyTheme()

        // Clamped so a corrupt or old value still matches a chip, e.g. 25 becomes 20 and 0 becomes
        // 2.
        sizeN = (settings.storage as SharedPreferences).getInt("last_size", 3).coerceIn(2, 20)
        // loadSave returns the cached or on-disk snapshot for this size, or null when there is
        // none or the file is rejected.
        game.loadState(sizeN, loadSave(sizeN))
        root.setOnApplyWindowInsetsListener(InsetsPaddingListener(this))
        root.requestApplyInsets()
        // Starts on the menu without animation. This also saves the current state and fills the
        // size picker.
        showMenu(false)
        handler.postDelayed(MainTask(this, 1), 1200L)
    }

    /**
     * Stops polling and the timer, then drains pending moves at the current time inside the lock,
     * so the snapshot matches what is on screen. Unlike saveCurrent, the file is written on the
     * calling thread.
     */
    override fun onPause() {
        handler.removeCallbacks(autoSaveTask)
        game.stopTimer()
        val current = synchronized(game.lock) {
            game.drainMoves(System.nanoTime())
            game.flushDirtyFlags()
            game.toSaveState()
        }
        savedGames[current.size] = current
        saves.saveCube(current)
        cubeView.onPause()
        // The GL view is paused, so the frame flag is reset; refreshGameUi can then post a fresh
        // callback after resume.
        frameScheduled = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        cubeView.onResume()
        // The timer resumes only on the game screen; on the menu it stays stopped.
        if (gameActive) game.resumeTimer()
        refreshGameUi()
        cubeView.requestRender()
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message, including delayed MainTasks and
        // autoSaveTask.
        handler.removeCallbacksAndMessages(null)
        sound.pool.release()
        // shutdown lets already queued saves finish but accepts no new ones.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Re-applies the orientation layout; the layout-change listeners registered in onCreate follow
     * up when bounds change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLayout()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back closes the innermost layer first: an open panel, then the solved card, then the
        // game screen back to the menu. Only on the menu does it fall through to the default.
        when {
            panelOpen -> closePanel()
            solvedShown -> hideSolvedPanel(false)
            gameActive -> showMenu(true)
            else -> super.onBackPressed()
        }
    }

    /** Updates the size picker and menu buttons for the selected size. */
    fun refreshSizeUi() {
        // Refreshes puzzleState first so the move count used below is current.
        game.fillStatus(puzzleState)
        sizeLabel.text = getString(R.string.size_format, sizeN)
        // Tier by size: for example 9 falls in 8..10 and shows the master tier, while 15 and above
        // show the legend tier.
        sizeName.text = getString(
            when {
                sizeN == 2 -> R.string.tier_mini
                sizeN == 3 -> R.string.tier_classic
                sizeN == 4 || sizeN == 5 -> R.string.tier_advanced
                sizeN == 6 || sizeN == 7 -> R.string.tier_expert
                sizeN in 8..10 -> R.string.tier_master
                sizeN in 11..14 -> R.string.tier_grandmaster
                else -> R.string.tier_legend
            }
        )
        // Info line priority: unfinished progress shows its move count, otherwise a stored best
        // time shows with the solve count, otherwise the no-solves text.
        val hasProgress = game.isSolving()
        val best = stats.getBestTime(sizeN)
        sizeInfo.text = when {
            hasProgress -> resources.getQuantityString(
                R.plurals.continue_format, puzzleState.moveCount, puzzleState.moveCount
            )
            best > 0L -> {
                val solves = (stats.storage as SharedPreferences).getInt("solves_$sizeN", 0)
                resources.getQuantityString(
                    R.plurals.best_format, solves, IntMath.formatTime(best), solves
                )
            }
            else -> getString(R.string.no_solves)
        }
        btnPlay.setText(if (hasProgress) R.string.continue_game else R.string.play)
        btnNew.setText(if (hasProgress) R.string.new_game else R.string.free_play)
        val count = sizeStrip.childCount
        // Selects the chip whose index plus two equals the size, e.g. size 5 selects child 3.
        for (i in 0 until count) sizeStrip.getChildAt(i).isSelected = i + 2 == sizeN
        // Posted so it runs after the strip has been laid out.
        sizeScroll.post(MainTask(this, 0))
    }

    fun updateStatus() {
        val state = puzzleState
        // The order of branches is the display priority. A null result hides the line with
        // INVISIBLE, so its space is kept.
        val text: String? = when {
            // The override is checked against the clock, so it expires on time even before
            // clearStatusTask runs.
            statusOverride != null && System.currentTimeMillis() < statusOverrideUntil -> statusOverride
            state.solverFailed -> getString(R.string.status_solver_failed)
            state.solverBusy -> {
                // Shows the thinking text only when the table for the size is loaded: pruneTables
                // for size 2, moveTables for size 3. Any other size always shows the preparing
                // text.
                val ready = if (state.size == 2) CubeSolver.pruneTables != null else state.size == 3 && CubeSolver.moveTables != null
                getString(if (ready) R.string.status_thinking else R.string.status_preparing)
            }
            state.phase == 1 -> getString(R.string.status_scrambling)
            // Sizes the solver accepts show solving progress. Other sizes show the rewinding text
            // for the played-back move list.
            state.solving -> {
                if (CubeSolver.isValidMode(state.size))
                    getString(R.string.status_solving, state.progressDone, state.progressTotal)
                else
                    getString(R.string.status_rewinding, state.progressDone, state.progressTotal)
            }
            // A hint is shown either as move notation, when hintFace is negative, or as a face
            // colour plus a turn direction.
            state.hintMove >= 0 -> {
                val move = state.hintMove
                if (state.hintFace < 0) {
                    // Singmaster notation from the packed axis and layer range.
                    val n = state.size
                    // Packed move: bits 0-1 axis, bits 2-6 first layer lo, bits 7-11 last layer
                    // hi, bits 12-13 quarter turns.
                    val axis = move and 3
                    val lo = move ushr 2 and 31
                    val hi = move ushr 7 and 31
                    val builder = StringBuilder(8)
                    // Quarter count that is written without a suffix.
                    var plainQuarters = 1
                    if (lo == 0 && hi == n - 1) { // whole-cube rotation: x/y/z
                        builder.append(MoveNotation.rotationLetters[axis])
                        plainQuarters = 3
                    } else if (n == 3 && lo == 1 && hi == 1) { // middle slice
                        builder.append(MoveNotation.sliceLetters[axis])
                        if (axis == 2) plainQuarters = 3
                    } else {
                        // Layers are numbered 0..n-1 along the axis. A range counts from the near
                        // side when it reaches the last layer, or when it is closer to the last
                        // layer than to layer 0.
                        val last = n - 1
                        // Example n=5, lo=1, hi=1: hi is not last, and 4-1=3 is not less than 1,
                        // so fromNear is false. The opposite face name with steps 2 gives "2" plus
                        // that name.
                        val fromNear = hi == last || (lo != 0 && last - hi < lo)
                        val base = if (fromNear) MoveNotation.positiveFaces[axis]
                                   else MoveNotation.negativeFaces[axis]
                        // steps is how many layers deep the range reaches from its chosen side.
                        // Example n=4, lo=2, hi=3: near side, steps 4-2=2.
                        val steps = if (fromNear) n - lo else hi + 1
                        val width = hi - lo + 1
                        val outer = if (fromNear) hi == last else lo == 0
                        // Outer wide ranges get a 'w', with a depth prefix only above 2. Single
                        // outer layers get the bare name, single inner layers a depth prefix.
                        // Inner ranges get "from-to", e.g. n=6, lo=1, hi=2 gives "2-3" plus the
                        // opposite face name.
                        if (outer && width > 1) {
                            if (steps > 2) builder.append(steps)
                            builder.append(base)
                            builder.append('w')
                        } else if (outer) {
                            builder.append(base)
                        } else if (width == 1) {
                            builder.append(steps)
                            builder.append(base)
                        } else {
                            builder.append(if (fromNear) n - hi else lo + 1)
                            builder.append('-')
                            builder.append(steps)
                            builder.append(base)
                        }
                        if (fromNear) plainQuarters = 3
                    }
                    // Half turns always get '2'. A quarter count equal to plainQuarters has no
                    // suffix, and the other one gets a prime. For a near-side range, 3 quarters
                    // prints plain and 1 quarter prints with '.
                    val quarters = move ushr 12 and 3
                    if (quarters == 2) {
                        builder.append('2')
                    } else if (quarters != plainQuarters) {
                        builder.append('\'')
                    }
                    getString(R.string.status_hint, builder.toString())
                } else {
                    // Palette 3 uses the alternative colour-name array; hintFace indexes it and
                    // hintDirection picks clockwise (1), half (2) or counter-clockwise.
                    val colors = resources.getStringArray(
                        if (settings.getPalette() == 3) R.array.color_names_cb else R.array.color_names
                    )
                    val direction = getString(
                        when (state.hintDirection) {
                            1 -> R.string.dir_clockwise
                            2 -> R.string.dir_half
                            else -> R.string.dir_counter_clockwise
                        }
                    )
                    getString(R.string.status_hint_face, colors[state.hintFace], direction)
                }
            }
            state.inspecting -> getString(R.string.status_inspecting)
            // The tip shows only on an untouched cube until tipSeen is set.
            !tipSeen && state.moveCount == 0 -> getString(R.string.status_tip)
            state.phase == 2 -> getString(R.string.status_ready)
            else -> null
        }
        // Hiding is needed because the method is also called when no message applies.
        if (text == null) {
            statusView.visibility = View.INVISIBLE
        } else {
            statusView.text = text
            statusView.visibility = View.VISIBLE
        }
    }

    /** Applies the orientation-dependent layout to the menu and game views. */
    fun applyLayout() {
        // Landscape puts the menu in a 400 dp column at the end edge and hides the spacer and
        // subtitle. Portrait uses full width with extra top and bottom padding.
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val menu = menuColumn.layoutParams as FrameLayout.LayoutParams
        if (landscape) {
            menu.width = (400 * density).toInt()
            menu.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            menuColumn.gravity = Gravity.CENTER
            menuSpacer.visibility = View.GONE
            menuTop.setPadding(0, 0, 0, (4 * density).toInt())
            menuBottom.setPadding(0, 0, 0, 0)
        } else {
            menu.width = FrameLayout.LayoutParams.MATCH_PARENT
            menu.gravity = Gravity.NO_GRAVITY
            menuColumn.gravity = Gravity.CENTER_HORIZONTAL
            menuSpacer.visibility = View.VISIBLE
            menuTop.setPadding(0, (28 * density).toInt(), 0, (8 * density).toInt())
            menuBottom.setPadding(0, 0, 0, (16 * density).toInt())
        }
        // The params object was changed in place; assigning it back makes the view request a new
        // layout.
        menuColumn.layoutParams = menu
        menuSubtitle.visibility = if (landscape) View.GONE else View.VISIBLE
        menuTitle.textSize = if (landscape) 24f else 30f
        (sizeInfo.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = ((if (landscape) 6 else 10) * density).toInt()
            bottomMargin = ((if (landscape) 8 else 16) * density).toInt()
        }
        (menuIcons.layoutParams as LinearLayout.LayoutParams).topMargin =
            ((if (landscape) 4 else 14) * density).toInt()

        val bottom = gameBottom.layoutParams as FrameLayout.LayoutParams
        val margin = (12 * density).toInt()
        // The game bar stands vertically at the end edge in landscape and runs along the bottom in
        // portrait, with 12 dp margins that drop the top margin in portrait.
        if (landscape) {
            gameBottom.orientation = LinearLayout.VERTICAL
            bottom.width = FrameLayout.LayoutParams.WRAP_CONTENT
            bottom.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            bottom.setMargins(margin, margin, margin, margin)
        } else {
            gameBottom.orientation = LinearLayout.HORIZONTAL
            bottom.width = FrameLayout.LayoutParams.MATCH_PARENT
            bottom.gravity = Gravity.BOTTOM
            bottom.setMargins(margin, 0, margin, margin)
        }
        gameBottom.layoutParams = bottom
        // Landscape gives each action a fixed 72 dp width. Portrait uses width 0 with weight 1, so
        // the actions share the bar equally.
        for (i in 0 until gameBottom.childCount) {
            val child = gameBottom.getChildAt(i)
            val lp = child.layoutParams as LinearLayout.LayoutParams
            if (landscape) {
                lp.width = (72 * density).toInt()
                lp.weight = 0f
            } else {
                lp.width = 0
                lp.weight = 1f
            }
            child.layoutParams = lp
        }
    }

    fun applyTheme() {
        // Every setting is clamped to its table range before indexing: body 0..2, tiles 0..1,
        // background 0..3, speed 0..3.
        val prefs = settings.storage as SharedPreferences
        // Each face colour is split into three floats in 0..1, e.g. 0xFF8000 gives 1.0, 0.502, 0.0
        // at face*3, face*3+1 and face*3+2.
        val colors = ThemeData.paletteColors[settings.getPalette()]
        val bodyColor = ThemeData.themeColors[prefs.getInt("body", 0).coerceIn(0, 2)]
        synchronized(game.lock) {
            for (face in 0 until 6) {
                val color = colors[face]
                // The six face colours are stored inside the lock. paletteRevision is bumped in the
                // same block, so the new colours and the revision change together.
                game.faceColors[face * 3] = (color shr 16 and 0xFF) / 255f
                game.faceColors[1 + face * 3] = (color shr 8 and 0xFF) / 255f
                game.faceColors[2 + face * 3] = (color and 0xFF) / 255f
            }
            game.paletteRevision++
            game.bodyColor[0] = (bodyColor shr 16 and 0xFF) / 255f
            game.bodyColor[1] = (bodyColor shr 8 and 0xFF) / 255f
            game.bodyColor[2] = (bodyColor and 0xFF) / 255f
        }
        // Copies the tiles setting into game.tiles. stateVersion is bumped only when the value
        // actually differs.
        val tilesSetting = (settings.storage as SharedPreferences).getInt("tiles", 0).coerceIn(0, 1)
        synchronized(game.lock) {
            if (tilesSetting != game.tiles) {
                game.tiles = tilesSetting
                game.stateVersion++
            }
        }
        val backgroundColors = ThemeData.backgroundColors[(settings.storage as SharedPreferences).getInt("background_v2", 0).coerceIn(0, 3)]
        synchronized(game.lock) {
            for (i in 0 until 3) {
                val color = backgroundColors[i]
                game.backgroundColors[i * 3] = (color shr 16 and 0xFF) / 255f
                game.backgroundColors[1 + i * 3] = (color shr 8 and 0xFF) / 255f
                game.backgroundColors[2 + i * 3] = (color and 0xFF) / 255f
            }
        }
        // Speed 0..3 also sets the playback step limits used in solveCube.
        val speedSetting = (settings.storage as SharedPreferences).getInt("speed", 1).coerceIn(0, 3)
        synchronized(game.lock) { game.speedMode = speedSetting }
        game.setIdleEnabled((settings.storage as SharedPreferences).getBoolean("inspection", false))
        sound.enabled = (settings.storage as SharedPreferences).getBoolean("sound", true)
        haptics.enabled = (settings.storage as SharedPreferences).getBoolean("haptics", true)
        timerBox.visibility = if ((settings.storage as SharedPreferences).getBoolean("show_timer", true)) View.VISIBLE else View.INVISIBLE

        val bg0 = ThemeData.backgroundColors[(settings.storage as SharedPreferences).getInt("background_v2", 0).coerceIn(0, 3)]
        val lightness = ThemeData.luminance(bg0[0]) + ThemeData.luminance(bg0[1])
        // Mode from the background: if the luminance of the first two colours sums above 1, e.g.
        // 0.6 + 0.5, light mode 3 is used. Otherwise any non-zero colour gives classic mode 1,
        // else black mode 2.
        val mode = when {
            lightness > 1.0f -> 3
            bg0.any { it != 0 } -> 1
            else -> 2
        }
        // Recorded before themeMode is overwritten; only used to post MainTask code 6 when a panel
        // is open.
        val modeChanged = mode != themeMode
        themeMode = mode
        val light = mode == 3
        textPrimary = getColor(if (light) R.color.light_text_primary else R.color.text_primary)
        textSecondary = getColor(if (light) R.color.light_text_secondary else R.color.text_secondary)
        textTertiary = getColor(if (light) R.color.light_text_tertiary else R.color.text_tertiary)
        accentColor = getColor(if (light) R.color.light_accent else R.color.accent)
        val primaryTint = ColorStateList.valueOf(textPrimary)
        // pickThemeResource reads themeMode, so these lookups must come after it was updated
        // above.
        val bar = pickThemeResource(R.drawable.bg_bar_item, R.drawable.bg_bar_item, R.drawable.bg_bar_item_light)
        val buttonBg = pickThemeResource(R.drawable.bg_button_secondary, R.drawable.bg_button_secondary, R.drawable.bg_button_secondary_light)
        val panelBg = pickThemeResource(R.drawable.bg_panel, R.drawable.bg_panel_black, R.drawable.bg_panel_light)

        menuTitle.setTextColor(textPrimary)
        menuTitle.setShadowLayer(if (light) 0f else 8f, 0f, 2f, 0x66000000)
        menuSubtitle.setTextColor(accentColor)
        sizeLabel.setTextColor(textPrimary)
        sizeName.setTextColor(accentColor)
        sizeInfo.setTextColor(textSecondary)
        val chipText = getColorStateList(if (light) R.color.size_chip_text_light else R.color.size_chip_text)
        for (i in 0 until sizeStrip.childCount) {
            val chip = sizeStrip.getChildAt(i) as TextView
            chip.setBackgroundResource(pickThemeResource(R.drawable.bg_size_chip, R.drawable.bg_size_chip, R.drawable.bg_size_chip_light))
            chip.setTextColor(chipText)
        }
        btnNew.setBackgroundResource(buttonBg)
        btnNew.setTextColor(textPrimary)
        val icons = menuIcons as ViewGroup
        for (i in 0 until icons.childCount) {
            val item = icons.getChildAt(i) as TextView
            item.setBackgroundResource(bar)
            item.setTextColor(textSecondary)
            item.compoundDrawableTintList = primaryTint
        }
        for (button in topIconButtons) {
            button.setBackgroundResource(pickThemeResource(R.drawable.bg_round_icon, R.drawable.bg_round_icon, R.drawable.bg_round_icon_light))
            button.imageTintList = primaryTint
        }
        movesView.setTextColor(textSecondary)
        timerView.setShadow(!light)
        statusView.setBackgroundResource(pickThemeResource(R.drawable.bg_status_pill, R.drawable.bg_status_pill_black, R.drawable.bg_status_pill_light))
        statusView.setTextColor(textPrimary)
        gameBottom.setBackgroundResource(pickThemeResource(R.drawable.bg_bottom_bar, R.drawable.bg_bottom_bar_black, R.drawable.bg_bottom_bar_light))
        for (i in 0 until gameBottom.childCount) {
            val action = gameBottom.getChildAt(i) as TextView
            action.setBackgroundResource(bar)
            action.setTextColor(textSecondary)
            action.compoundDrawableTintList = primaryTint
        }
        solvedCard.setBackgroundResource(panelBg)
        solvedTitle.setTextColor(accentColor)
        solvedTime.setTextColor(textPrimary)
        solvedDetail.setTextColor(textSecondary)
        solvedBadge.setTextColor(accentColor)
        solvedClose.setBackgroundResource(buttonBg)
        solvedClose.setTextColor(textPrimary)
        panelLayer.setBackgroundColor(getColor(if (light) R.color.light_scrim else R.color.scrim))
        panelCard.setBackgroundResource(panelBg)
        panelTitle.setTextColor(textPrimary)
        panelClose.setBackgroundResource(bar)
        panelClose.imageTintList = primaryTint

        // The light-bar flags are masked on both paths, so they are set in light mode and cleared
        // in the other modes.
        val wantLightBars = themeMode == 3
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.setSystemBarsAppearance(
                    if (wantLightBars) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
            }
        } else {
            @Suppress("DEPRECATION")
            run {
                // The light navigation-bar flag exists only from O on; older releases only get the
                // status-bar flag.
                val lightFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                val decorView = window.decorView
                val systemUiVisibility = decorView.systemUiVisibility
                // ORs the flags in for light bars and ANDs with their inverse otherwise, leaving
                // the other visibility flags untouched.
                decorView.systemUiVisibility =
                    if (wantLightBars) lightFlags or systemUiVisibility
                    else lightFlags.inv() and systemUiVisibility
            }
        }
        // The panel's views were built with the old mode's colours, so a follow-up task is posted
        // when the mode changes under an open panel.
        if (modeChanged && panelOpen) handler.post(MainTask(this, 6))
        // Needed because the surface renders only on request.
        cubeView.requestRender()
    }

    /**
     * Valid only for themeMode 1..3; any other value throws NoWhenBranchMatchedException.
     */
    fun pickThemeResource(classic: Int, black: Int, light: Int): Int = when (themeMode) {
        1 -> classic
        2 -> black
        3 -> light
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Returns early when already closed, so repeated back presses or taps do nothing. The fade is
     * cancelled first so it does not fight a running open animation.
     */
    fun closePanel() {
        if (!panelOpen) return
        panelOpen = false
        // MainTask code 2 runs after the 160 ms fade-out.
        panelLayer.animate().cancel()
        panelLayer.animate().alpha(0f).setDuration(160L).withEndAction(MainTask(this, 2)).start()
        updateBackCallback()
        if (!gameActive) refreshSizeUi()
    }

    /** Starts an automatic solve, or reports that the cube is already solved. */
    fun solveCube() {
        val game = game
        // started stays false when the cube is solved, is scrambling, already has a solver running
        // or is playing back a solution. In that case the user gets feedback instead.
        var started = false
        synchronized(game.lock) {
            // kind 4 is the playback this method starts, so a second tap during it is refused.
            if (!game.model.isSolved() && game.playState != 1 && !game.invalidHint &&
                !(game.queueActive && game.queueSource == 4)
            ) {
                // Queued moves are applied first, and solvedness is checked again, because they
                // may have finished the cube.
                game.drainMoves(System.nanoTime())
                if (!game.model.isSolved()) {
                    game.hintActive = false
                    game.hintMoves = null
                    game.solved = true
                    game.stopTimer()
                    // Clears the active turn and stops the timer; phases 2 and 3 fall back to 0.
                    if (game.playState == 2 || game.playState == 3) game.playState = 0
                    // Sizes the solver accepts are solved asynchronously with the value 700 and a
                    // FaceTurnTask carrying the current solveToken and size. Other sizes replay
                    // solutionMoves instead.
                    if (CubeSolver.isValidMode(game.cubeSize)) {
                        game.invalidHint = true
                        game.hintUnavailable = false
                        val token = game.stateVersion
                        val size = game.cubeSize
                        CubeSolver.submitSolve(size, game.model.colors, 700L, FaceTurnTask(game, token, size, 1))
                    } else {
                        // An empty move list sets solverFailed, which updateStatus reports first
                        // after an active override.
                        val solution = game.buildFullSequence()
                        if (solution.isEmpty()) {
                            game.hintUnavailable = true
                        } else {
                            game.queueActive = true
                            game.queueSource = 4
                            game.pendingMoves.size = 0
                            game.queueIndex = 0
                            for (i in 0 until solution.size) {
                                game.pendingMoves.add(solution.items[i])
                            }
                            // About 6500 ms spread over the moves, clamped per speed. 20 moves
                            // give 325 ms, capped to 270 at speed 1; 400 moves give 16.25, raised
                            // to 25.
                            val perMove = 6500f / solution.size
                            val maxMs = when (game.speedMode) {
                                0 -> 420f
                                2 -> 170f
                                3 -> 0f
                                else -> 270f
                            }
                            // coerceAtLeast keeps the upper bound at least 25, so coerceIn never
                            // gets min above max when speed 3 gives 0. Speed 3 then uses a step of
                            // 0 ns anyway.
                            val stepMs = perMove.coerceIn(25f, maxMs.coerceAtLeast(25f))
                            game.moveDuration = if (game.speedMode == 3) 0L else (stepMs * 1e6f).toLong()
                        }
                    }
                    game.markDirty(4)
                    game.flushDirtyFlags()
                    started = true
                }
            }
        }
        // The refusal path gives a haptic (REJECT on R and later, LONG_PRESS before) and a 1600 ms
        // override. The clear task fires at 1650 ms, just after the override has expired.
        if (!started) {
            haptics.perform(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
                else HapticFeedbackConstants.LONG_PRESS
            )
            statusOverride = getString(R.string.status_already_solved)
            statusOverrideUntil = System.currentTimeMillis() + 1600
            handler.removeCallbacks(clearStatusTask)
            // Removing first keeps repeated taps from queueing several clear tasks.
            handler.postDelayed(clearStatusTask, 1650L)
            updateStatus()
        }
        cubeView.requestRender()
    }

    /**
     * fresh starts a new cube through game.startNew; otherwise the loaded state continues.
     */
    fun startGame(fresh: Boolean) {
        hideSolvedPanel(true)
        gameActive = true
        game.setMode(1)
        if (fresh) game.scramble()
        fade(menuLayer, false)
        fade(gameLayer, true)
        gameBottom.alpha = 1f
        gameBottom.visibility = View.VISIBLE
        // The screen stays on while playing; showMenu clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Starts solver preparation for the size as soon as the game opens.
        CubeSolver.submitInit(sizeN)
        refreshGameUi()
        updateCubeLayout(true)
        updateBackCallback()
        cubeView.requestRender()
    }

    /**
     * immediate hides the card and confetti at once. Otherwise the card slides 40 dp down while
     * fading over 200 ms, and MainTask code 5 runs at the end.
     */
    fun hideSolvedPanel(immediate: Boolean) {
        // Returns when the card is neither flagged shown nor visible, so it is safe to call on
        // every screen change.
        if (!solvedShown && solvedLayer.visibility != View.VISIBLE) return
        solvedShown = false
        updateBackCallback()
        if (immediate) {
            solvedLayer.visibility = View.GONE
            confetti.running = false
            confetti.visibility = View.GONE
        } else {
            solvedCard.animate().cancel()
            solvedCard.animate().alpha(0f).translationY(density * 40f).setDuration(200L)
                .withEndAction(MainTask(this, 5)).start()
        }
        // Brings the bottom bar back while the game screen is active.
        if (gameActive) fade(gameBottom, true)
    }

    /** Gives a haptic tick when the inspection countdown passes 7 s and 3 s. */
    fun onCountdown(remaining: Long) {
        val previous = lastCountdown
        lastCountdown = remaining
        // A tick fires when a threshold is crossed between two samples, e.g. 7200 then 6900. A
        // jump from 8000 to 2500 crosses both but still gives only one tick.
        if (previous > 7000L && remaining <= 7000L || previous > 3000L && remaining <= 3000L) {
            haptics.perform(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    fun loadSave(size: Int): SaveState? {
        // A cached snapshot for this size is returned before any disk access.
        val cached = savedGames[size]
        if (cached != null) return cached
        // Returns null when the file is missing, not a regular file, or any check below fails.
        val file = File(saves.storage as File, "cube_$size.sav")
        if (!file.isFile) return null
        return try {
            // The file must start with a fixed header value and version 1. Then come the size and
            // sticker count, which must equal 6 * n * n, e.g. 54 for n = 3.
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { stream ->
                if (stream.readInt() != 1127435588 || stream.readInt() != 1) return@use null
                val storedSize = stream.readInt()
                val count = stream.readInt()
                if (storedSize != size || count != size * 6 * size) return@use null
                val stickers = ByteArray(count)
                stream.readFully(stickers)
                // Every sticker must be a face index 0..5, otherwise the whole file is rejected.
                for (i in 0 until count) {
                    val sticker = stickers[i]
                    if (sticker < 0 || sticker > 5) return@use null
                }
                // Fields after the stickers are read in this fixed order; a short or damaged file
                // throws and falls into the catch.
                val playState = stream.readInt()
                val solved = stream.readBoolean()
                val elapsed = stream.readLong()
                val markerIndex = stream.readInt()
                val scramble = CubeStorage.readIntArray(stream)
                val history = CubeStorage.readIntArray(stream)
                val redo = CubeStorage.readIntArray(stream)
                SaveState(size, stickers, scramble, history, redo, playState, solved, elapsed, markerIndex)
            }
        } catch (e: Exception) {
            // Any read error yields null, so the caller treats the size as having no save.
            null
        }
    }

    /**
     * Builds the content from the builder and keeps it in panelBinder, then fades the layer in
     * over 180 ms and scales the card from 0.94 to 1.
     */
    fun openPanel(title: String, builder: (LinearLayout) -> Unit) {
        panelTitle.text = title
        panelBinder = builder
        panelContent.removeAllViews()
        builder(panelContent)
        val lp = panelCard.layoutParams
        // Width is the smaller of root minus 32 dp and 460 dp, e.g. density 2 and root 1080 px
        // give min(1016, 920) = 920 px.
        lp.width = Math.min(root.width - (32 * density).toInt(), (460 * density).toInt())
        panelCard.layoutParams = lp
        panelOpen = true
        panelLayer.animate().cancel()
        // Reset to transparent before showing, so the fade always starts from 0.
        panelLayer.alpha = 0f
        panelLayer.visibility = View.VISIBLE
        panelLayer.animate().alpha(1f).setDuration(180L).start()
        panelCard.scaleX = 0.94f
        panelCard.scaleY = 0.94f
        panelCard.animate().scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(DecelerateInterpolator()).start()
        updateBackCallback()
    }

    /**
     * Refreshes puzzleState even on the menu, but only updates the HUD while the game screen is
     * active.
     */
    fun refreshGameUi() {
        game.fillStatus(puzzleState)
        if (!gameActive) return
        movesView.text = resources.getQuantityString(R.plurals.moves_count, puzzleState.moveCount, puzzleState.moveCount)
        setButtonEnabled(btnUndo, puzzleState.canUndo)
        setButtonEnabled(btnRedo, puzzleState.canRedo)
        val solverAvailable = CubeSolver.isValidMode(puzzleState.size)
        btnHint.visibility = if (solverAvailable) View.VISIBLE else View.GONE
        val state = puzzleState
        val busy = state.phase == 1 || state.solving
        // Hint needs the solver for this size, the timer disabled and no scramble or solve
        // running. Solve additionally needs the solver to be idle.
        setButtonEnabled(btnHint, solverAvailable && !state.cubeSolved && !busy)
        setButtonEnabled(btnSolve, !state.cubeSolved && !busy && !state.solverBusy)
        btnLock.isActivated = state.locked
        btnLock.setImageResource(if (state.locked) R.drawable.ic_lock else R.drawable.ic_lock_open)
        updateStatus()
        val running = gameActive && game.timerRunning
        val inspecting = gameActive && state.inspecting
        // Inspection uses the accent colour and a running timer the primary colour. A stopped
        // timed game uses the accent only once time has elapsed.
        val timerColor = when {
            inspecting -> accentColor
            running -> textPrimary
            state.phase == 0 && state.cubeSolved ->
                if (game.getElapsedMillis() > 0L) accentColor else textSecondary
            else -> textSecondary
        }
        timerView.setColor(timerColor)
        // When nothing is counting, the final elapsed time is shown and the frame loop is allowed
        // to stop.
        if (!running && !inspecting) {
            frameScheduled = false
            timerView.setMillis(game.getElapsedMillis())
            return
        }
        if (inspecting) {
            val remaining = game.getIdleRemaining()
            // A negative remaining time skips the display. Seconds are rounded up, so 4001 ms
            // shows 5 and 4000 ms shows 4.
            if (remaining >= 0L) {
                onCountdown(remaining)
                timerView.setSeconds(((remaining + 999) / 1000).toInt())
            }
        }
        // Removing before posting keeps the ticker registered at most once per frame.
        if (!frameScheduled) {
            frameScheduled = true
            Choreographer.getInstance().removeFrameCallback(frameTicker)
            Choreographer.getInstance().postFrameCallback(frameTicker)
        }
    }

    /** Snapshots the current cube and writes it on the background executor. */
    fun saveCurrent() {
        val current = synchronized(game.lock) {
            game.drainMoves(System.nanoTime())
            game.flushDirtyFlags()
            game.toSaveState()
        }
        savedGames[current.size] = current
        // The cache is updated on the main thread before the write is handed to the single
        // executor thread.
        executor.execute(SaveRunnable(this, current, 0))
    }

    /**
     * Drops the solved card at once and starts a fresh cube on the current screen.
     */
    fun newGame() {
        hideSolvedPanel(true)
        game.scramble()
        cubeView.requestRender()
    }

    fun showMenu(animate: Boolean) {
        // Cleared first because hideSolvedPanel and closePanel check gameActive: the bottom bar is
        // not faded in, and the size UI is refreshed.
        gameActive = false
        hideSolvedPanel(true)
        if (panelOpen) closePanel()
        game.setMode(0)
        frameScheduled = false
        if (animate) {
            fade(gameLayer, false)
            fade(menuLayer, true)
        } else {
            gameLayer.visibility = View.GONE
            menuLayer.visibility = View.VISIBLE
            menuLayer.alpha = 1f
        }
        // Counterpart to the keep-screen-on flag added in startGame.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Saves before refreshSizeUi, whose progress text reads the current state.
        saveCurrent()
        refreshSizeUi()
        updateCubeLayout(animate)
        updateBackCallback()
        cubeView.requestRender()
    }

    fun updateBackCallback() {
        // Only on TIRAMISU and later. Earlier releases route back presses through onBackPressed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // At most one callback is registered. It exists while the game screen, a panel or the
        // solved card needs to intercept back.
        val needed = gameActive || panelOpen || solvedShown
        val current = backCallback
        if (needed && current == null) {
            val created = BackCallback(SettingsChangeListener(this, 0))
            BackCallbackHelper.registerBackCallback(onBackInvokedDispatcher, created)
            backCallback = created
        } else if (!needed && current != null) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(current)
            backCallback = null
        }
    }

    /** Re-fits the projection to the available center slot. */
    fun updateCubeLayout(animate: Boolean) {
        val rootWidth = root.width
        val rootHeight = root.height
        // Returns until the root and the relevant bar have been measured; the layout listeners
        // call again later.
        if (rootWidth == 0 || rootHeight == 0) return
        var left: Float
        var top: Float
        var right: Float
        var bottom: Float
        if (gameActive) {
            // Insets are pixel margins around the cube slot. In portrait game mode, root height
            // 2000 with the bar top at 1800 gives a bottom of 200.
            if (gameBottom.height == 0) return
            if (landscape) {
                left = gameLayer.paddingLeft.toFloat()
                top = (gameTop.top + gameTopRow.bottom).toFloat()
                right = (rootWidth - gameBottom.left).toFloat()
                bottom = gameLayer.paddingBottom.toFloat()
            } else {
                left = 0f
                top = gameTop.bottom.toFloat()
                right = 0f
                // In landscape the right margin is the space from the bar's left edge to the
                // root's right edge.
                bottom = (rootHeight - gameBottom.top).toFloat()
            }
        } else {
            if (menuBottom.height == 0) return
            if (landscape) {
                left = menuLayer.paddingLeft.toFloat()
                top = menuLayer.paddingTop.toFloat()
                right = (rootWidth - menuColumn.left).toFloat()
                bottom = menuLayer.paddingBottom.toFloat()
            } else {
                left = 0f
                top = (menuColumn.top + menuTop.bottom).toFloat()
                right = 0f
                // menuBottom sits inside menuColumn, so its top is offset by the column top to get
                // the distance from the root bottom.
                bottom = (rootHeight - menuColumn.top - menuBottom.top).toFloat()
            }
        }
        synchronized(game.lock) {
            val insets = game.zoomTo
            // The camera is touched only when a margin actually changed, so repeated layout passes
            // do not restart the zoom.
            if (left != insets[0] || top != insets[1] || right != insets[2] || bottom != insets[3]) {
                insets[0] = left
                insets[1] = top
                insets[2] = right
                insets[3] = bottom
                val camera = game.camera
                // An animated change starts from the camera's current padding once the camera has
                // a size; otherwise the new fit is applied at once.
                if (animate && camera.width > 1) {
                    game.zoomFrom[0] = camera.paddingLeft
                    game.zoomFrom[1] = camera.paddingTop
                    game.zoomFrom[2] = camera.paddingRight
                    game.zoomFrom[3] = camera.paddingBottom
                    game.zoomStartTime = System.nanoTime()
                    game.zoomActive = true
                } else {
                    game.zoomActive = false
                    game.interpolateZoom(1f)
                }
            }
        }
        cubeView.requestRender()
    }

    // --- shared building blocks ----------------------------------------------

    fun chipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit): LinearLayout {
        // Equal-width chips in one row, with 8 dp between them; the row is passed to each listener
        // for selection handling.
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        labels.forEachIndexed { index, label ->
            val chip = TextView(this)
            chip.text = label
            chip.gravity = Gravity.CENTER
            chip.setTextColor(textPrimary)
            chip.textSize = 13f
            chip.setBackgroundResource(pickThemeResource(R.drawable.bg_chip, R.drawable.bg_chip, R.drawable.bg_chip_light))
            chip.minHeight = (40 * density).toInt()
            chip.isSelected = index == selected
            chip.maxLines = 1
            chip.setOnClickListener(SelectionClickListener(this, row, chip, onSelect, index))
            // Width 0 with weight 1 divides the row equally among all labels.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            if (index > 0) {
                params.marginStart = (8 * density).toInt()
            }
            row.addView(chip, params)
        }
        return row
    }

    fun linkRow(iconRes: Int, title: String, subtitle: String, url: String): LinearLayout {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setBackgroundResource(pickThemeResource(R.drawable.bg_link_row, R.drawable.bg_link_row, R.drawable.bg_link_row_light))
        val horizontal = (14 * density).toInt()
        val vertical = (11 * density).toInt()
        row.setPadding(horizontal, vertical, horizontal, vertical)
        row.minimumHeight = (56 * density).toInt()
        row.isClickable = true
        row.isFocusable = true
        // The row carries one combined description, and both icons are hidden from accessibility,
        // so the row reads as a single item.
        row.contentDescription = "$title, $subtitle"
        row.setOnClickListener(BrowserLinkListener(this, url))
        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.imageTintList = ColorStateList.valueOf(textPrimary)
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val iconSize = (24 * density).toInt()
        row.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL
        texts.setPadding((14 * density).toInt(), 0, (density * 8).toInt(), 0)
        val titleView = TextView(texts.context)
        titleView.text = title
        titleView.setTextColor(textPrimary)
        titleView.textSize = 15f
        titleView.maxLines = 1
        texts.addView(titleView)
        val subtitleView = TextView(texts.context)
        subtitleView.text = subtitle
        subtitleView.setTextColor(textTertiary)
        subtitleView.textSize = 12f
        texts.addView(subtitleView)
        row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val open = ImageView(this)
        open.setImageResource(R.drawable.ic_open_in_new)
        open.imageTintList = ColorStateList.valueOf(textPrimary)
        open.alpha = 0.55f
        open.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val openSize = (18 * density).toInt()
        row.addView(open, LinearLayout.LayoutParams(openSize, openSize))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = (8 * density).toInt()
        row.layoutParams = params
        return row
    }

    /** Grid of four selectable cells, each with a preview view and a label. */
    fun optionGrid(
        selected: Int,
        labelFor: (Int) -> CharSequence,
        previewFor: (Int) -> View,
        columns: Int,
        onSelect: (Int) -> Unit
    ): LinearLayout {
        // Always builds exactly four cells. A new row starts whenever index % columns is 0, so
        // columns 2 gives 2×2. With 3 columns, the fourth cell is alone with weight 1 and fills
        // its row.
        val gap = (8 * density).toInt()
        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        val cells = ArrayList<LinearLayout>(4)
        lateinit var row: LinearLayout
        // row is assigned at index 0, because 0 % columns is 0, before any cell is added. columns
        // must not be 0, or the modulo throws.
        for (index in 0 until 4) {
            val column = index % columns
            if (column == 0) {
                row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                if (index > 0) {
                    params.topMargin = gap
                }
                grid.addView(row, params)
            }
            val cell = LinearLayout(this)
            cell.orientation = LinearLayout.VERTICAL
            cell.gravity = Gravity.CENTER_HORIZONTAL
            cell.setBackgroundResource(pickThemeResource(R.drawable.bg_chip, R.drawable.bg_chip, R.drawable.bg_chip_light))
            val halfGap = gap / 2
            cell.setPadding(halfGap, gap, halfGap, gap)
            cell.isSelected = selected == index
            cell.addView(previewFor(index))
            val label = TextView(cell.context)
            label.text = labelFor(index)
            label.setTextColor(textSecondary)
            label.textSize = 11f
            label.gravity = Gravity.CENTER
            label.setPadding(0, (6 * density).toInt(), 0, 0)
            label.maxLines = 1
            cell.addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            cells.add(cell)
            // Each listener gets the shared list of cells, which fills up as the loop runs.
            cell.setOnClickListener(SelectionClickListener(this, cells, cell, onSelect, index))
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            if (column > 0) {
                params.marginStart = gap
            }
            row.addView(cell, params)
        }
        return grid
    }

    /**
     * Small tertiary-coloured note with 18 dp of top spacing.
     */
    fun privacyNote(): TextView {
        val view = TextView(this)
        view.text = getString(R.string.privacy_note)
        view.setTextColor(textTertiary)
        view.textSize = 12f
        view.setPadding(0, (18 * density).toInt(), 0, 0)
        return view
    }

    fun sectionLabel(textRes: Int): TextView {
        val view = TextView(this)
        view.setTextAppearance(R.style.SectionLabel)
        view.setTextColor(textTertiary)
        // A textRes of 0 leaves the label empty but keeps its padding.
        if (textRes != 0) {
            view.text = getString(textRes)
        }
        view.setPadding(0, (18 * density).toInt(), 0, (8 * density).toInt())
        return view
    }

    /**
     * Secondary-colour paragraph with 1.15 line spacing.
     */
    fun bodyText(text: String): TextView {
        val view = TextView(this)
        view.text = text
        view.setTextColor(textSecondary)
        view.textSize = 13f
        view.setLineSpacing(0f, 1.15f)
        return view
    }

    fun statItem(value: String, label: String): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val valueView = TextView(layout.context)
        valueView.text = value
        valueView.setTextColor(textPrimary)
        valueView.textSize = 15f
        // Tabular figures keep digits the same width, so numbers line up across items.
        valueView.fontFeatureSettings = "tnum"
        valueView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        layout.addView(valueView)
        val labelView = TextView(layout.context)
        labelView.text = label
        labelView.setTextColor(textTertiary)
        labelView.textSize = 11f
        layout.addView(labelView)
        return layout
    }

    /**
     * The whole row is clickable and forwards to the Switch through MenuClickListener code 19.
     * ToggleListener reports changes to onChange.
     */
    fun switchRow(labelRes: Int, checked: Boolean, onChange: (Boolean) -> Unit): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.minimumHeight = (48 * density).toInt()
        val label = TextView(this)
        label.setText(labelRes)
        label.setTextColor(textPrimary)
        label.textSize = 15f
        layout.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // In light mode the switch is built with a light-controls theme.
        val toggle = Switch(
            if (themeMode == 3) ContextThemeWrapper(this, R.style.Theme_SelbeRix_LightControls)
            else this
        )
        toggle.isChecked = checked
        toggle.setOnCheckedChangeListener(ToggleListener(onChange, this))
        layout.addView(toggle)
        layout.setOnClickListener(MenuClickListener(toggle, 19))
        return layout
    }

    companion object {
        fun fade(view: View, show: Boolean) {
            // Cancels any running fade so the newest request wins.
            view.animate().cancel()
            if (show) {
                // A hidden view starts from alpha 0 so it fades in. An already visible view just
                // animates back to 1.
                if (view.visibility != View.VISIBLE) {
                    view.alpha = 0f
                    view.visibility = View.VISIBLE
                }
                view.animate().alpha(1f).setDuration(220L).start()
                return
            }
            // Hiding does nothing for a view that is not visible. Otherwise it fades over 180 ms,
            // and ViewHideRunnable runs at the end.
            if (view.visibility != View.VISIBLE) return
            view.animate().alpha(0f).setDuration(180L).withEndAction(ViewHideRunnable(0, view)).start()
        }

        /**
         * Disabled controls are dimmed to 35 % alpha as well as made unclickable.
         */
        fun setButtonEnabled(view: View, enabled: Boolean) {
            view.isEnabled = enabled
            view.alpha = if (enabled) 1f else 0.35f
        }
    }
}
