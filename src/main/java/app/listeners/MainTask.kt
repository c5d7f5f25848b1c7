/*
 * Carries out one of MainActivity's deferred UI jobs, chosen by the op code given at construction.
 * Op 3 is the busiest: it takes the activity's pending event bits from the shared counter and acts
 * on each one. It debounces autoSaveTask, plays move sounds and haptics, records a finished solve
 * in the stats storage, and starts the confetti and the solved screen. It then posts op 7, which
 * reaches the else branch and slides the result card in 650 ms later. The other ops hide layers,
 * center the size strip, rebuild the open panel, or warm up the solver.
 */
package app.listeners

import android.content.SharedPreferences
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.DecelerateInterpolator
import app.selberix.MainActivity
import app.util.IntMath
import io.github.zk_haunt.selberix.R
import solver.CubeSolver
import app.selberix.store.ThemeData

/** Runs one of [MainActivity]'s deferred UI tasks, selected by [op]. */
class MainTask(val activity: MainActivity, val op: Int) : Runnable {
    override fun run() {
        when (op) {
            3 -> {
                // Consume all pending event flags at once.
                val flags = activity.counter.getAndSet(0)
                // 0x13 covers bits 0x1, 0x2 and 0x10. Removing the callback before reposting
                // restarts the 1500 ms delay, so a burst of events runs autoSaveTask once, after the
                // last one.
                if (flags and 0x13 != 0) {
                    activity.handler.removeCallbacks(activity.autoSaveTask)
                    activity.handler.postDelayed(activity.autoSaveTask, 1500)
                }
                if (flags and 0x20 != 0) activity.haptics.perform(HapticFeedbackConstants.CONTEXT_CLICK)
                if (flags and 0x40 != 0) {
                    activity.haptics.perform(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_TICK
                        else HapticFeedbackConstants.CONTEXT_CLICK
                    )
                }
                // Bit 1 wins over bit 2, so at most one move sound plays per run.
                if (flags and 1 != 0) {
                    activity.sound.playMove(true)
                    activity.haptics.perform(HapticFeedbackConstants.VIRTUAL_KEY)
                    // The in-memory tipSeen check keeps the preference write to the first time
                    // only, not every move.
                    if (!activity.tipSeen) {
                        activity.tipSeen = true
                        (activity.settings.storage as SharedPreferences).edit().putBoolean("tip_seen", true).apply()
                    }
                } else if (flags and 2 != 0) activity.sound.playMove(false)
                if (flags and 8 != 0) {
                    val finalElapsed = activity.game.startElapsed
                    val solvedMoves = activity.game.sequenceLength
                    val wasTimed = activity.game.solving
                    val assisted = activity.game.prevMirrored
                    var newFastest = false
                    // Stats change only for solves that were timed and not assisted; the badge and
                    // sounds below still run in every case.
                    if (wasTimed && !assisted) {
                        // Persist this size's solve in one batch.
                        val sn = activity.sizeN
                        val prefs = activity.stats.storage as SharedPreferences
                        val n0 = prefs.getInt("solves_$sn", 0)
                        // The MAX_VALUE defaults make the first recorded solve set both the best
                        // time and the fewest moves. It also makes newFastest true.
                        val bestBefore = prefs.getLong("best_$sn", Long.MAX_VALUE)
                        val fewestBefore = prefs.getInt("fewest_$sn", Int.MAX_VALUE)
                        val sumBefore = prefs.getLong("total_$sn", 0L)
                        val recent = ArrayList(activity.stats.getRecentTimes(sn))
                        recent.add(finalElapsed)
                        // Keep only the 12 latest times.
                        while (recent.size > 12) {
                            recent.removeAt(0)
                        }
                        prefs.edit().putInt("solves_$sn", n0 + 1)
                            .putLong("best_$sn", minOf(bestBefore, finalElapsed))
                            .putInt("fewest_$sn", minOf(fewestBefore, solvedMoves))
                            .putLong("total_$sn", sumBefore + finalElapsed)
                            .putString("recent_$sn", recent.joinToString(","))
                            .apply()
                        // A tie with the previous best is not counted as a new fastest.
                        newFastest = finalElapsed < bestBefore
                    }

                    val sound = activity.sound
                    if (sound.enabled) {
                        sound.pool.play(sound.solvedId, 0.9f, 0.9f, 2, 0, 1.0f)
                    }
                    val haptics = activity.haptics
                    if (haptics.enabled) {
                        // Clearing pending echoes first stops an earlier solve's echo from
                        // doubling up. A new fastest gets a second echo at 280 ms.
                        haptics.view.removeCallbacks(haptics.echo)
                        haptics.perform(HapticFeedbackConstants.LONG_PRESS)
                        haptics.view.postDelayed(haptics.echo, 140L)
                        if (newFastest) haptics.view.postDelayed(haptics.echo, 280L)
                    }
                    activity.saveCurrent()
                    if (activity.gameActive) {
                        val movesText =
                            activity.resources.getQuantityString(R.plurals.moves_count, solvedMoves, solvedMoves)
                        val sizeLabel = activity.getString(R.string.size_format, activity.sizeN)
                        if (wasTimed) {
                            activity.solvedTime.text = IntMath.formatTime(finalElapsed)
                            activity.solvedDetail.text = activity.getString(R.string.solved_detail, sizeLabel, movesText)
                        } else {
                            activity.solvedTime.text = movesText
                            activity.solvedDetail.text = sizeLabel
                        }
                        // The first matching case wins, so a new fastest overrides the other
                        // labels. Otherwise the timed, unassisted case shows the size's stored
                        // best time.
                        activity.solvedBadge.text = when {
                            newFastest -> activity.getString(R.string.solved_new_best)
                            assisted -> activity.getString(R.string.solved_assisted)
                            !wasTimed -> activity.getString(R.string.solved_free)
                            else -> activity.getString(
                                R.string.solved_personal_best,
                                IntMath.formatTime(activity.stats.getBestTime(activity.sizeN)),
                            )
                        }
                        // Launch 140 confetti pieces alternately from the left and right edges.
                        val confetti = activity.confetti
                        val palette = ThemeData.paletteColors[activity.settings.getPalette()]
                        val density = confetti.density
                        val random = confetti.random
                        // Width and height are clamped to at least 1 so positions stay sensible
                        // when the view has not been laid out yet.
                        var width = confetti.width.toFloat()
                        if (width < 1.0f) {
                            width = 1.0f
                        }
                        var height = confetti.height.toFloat()
                        if (height < 1.0f) {
                            height = 1.0f
                        }
                        // Even indices start just off the left edge, odd ones off the right edge,
                        // giving 70 pieces per side.
                        for (i in 0 until 140) {
                            val fromLeft = i % 2 == 0
                            confetti.posX[i] = if (fromLeft) -10.0f * density else 10.0f * density + width
                            // Start heights fall between 55% and 80% of the view height.
                            confetti.posY[i] = (random.nextFloat() * 0.25f + 0.55f) * height
                            val speed = (random.nextFloat() * 900.0f + 900.0f) * density
                            val spread = random.nextDouble() * 30
                            // Left pieces aim between -80° and -50°, and right pieces between
                            // -130° and -100°. The negative sine gives an upward velocity in
                            // y-down screen coordinates, and the right side's negative cosine
                            // sends those pieces leftward.
                            val angle = Math.toRadians(if (fromLeft) -50.0 - spread else -130.0 + spread).toFloat()
                            val radians = angle.toDouble()
                            confetti.velX[i] = Math.cos(radians).toFloat() * speed
                            confetti.velY[i] = speed * Math.sin(radians).toFloat()
                            confetti.angle[i] = random.nextFloat() * 360.0f
                            confetti.spin[i] = (random.nextFloat() - 0.5f) * 900.0f
                            confetti.halfSize[i] = (random.nextFloat() * 5.0f + 4.0f) * density
                            confetti.phase[i] = random.nextFloat() * 6.28f
                            // ORing in 0xff000000 forces full alpha whatever the palette entry
                            // holds.
                            confetti.colors[i] = palette[i % palette.size] or 0xff000000.toInt()
                        }
                        // lastFrameNanos is seeded equal to startNanos so the first frame's time step
                        // starts from zero.
                        confetti.startNanos = System.nanoTime()
                        confetti.lastFrameNanos = confetti.startNanos
                        confetti.running = true
                        confetti.visibility = View.VISIBLE
                        confetti.postInvalidateOnAnimation()
                        activity.solvedShown = true
                        activity.updateBackCallback()
                        // Reveal the result card once the confetti has started.
                        activity.handler.postDelayed(MainTask(activity, 7), 650L)
                    }
                }
                if (flags and 0x15 != 0) {
                    activity.refreshGameUi()
                }
            }
            4 -> activity.updateStatus()
            5 -> activity.solvedLayer.visibility = View.GONE
            0 -> {
                // Center the selected size in the size strip.
                val selected = activity.sizeStrip.getChildAt(activity.sizeN - 2)
                if (selected != null) {
                    // This is the child's center minus half the viewport. For example, left 300,
                    // width 100 and viewport 400 give 150. Negative results are clamped to 0.
                    val x = selected.left + selected.width / 2 - activity.sizeScroll.width / 2
                    activity.sizeScroll.smoothScrollTo(x.coerceAtLeast(0), 0)
                }
            }
            6 -> {
                // Rebuild the open panel and keep its scroll position.
                val binder = activity.panelBinder
                if (binder != null && activity.panelOpen) {
                    // scrollY is read before the children are removed, because emptying the
                    // content can reset it. The saved value is posted so it is applied after the
                    // rebuild.
                    val scroller = activity.panelContent.parent as View
                    val scrollY = scroller.scrollY
                    activity.panelContent.removeAllViews()
                    binder(activity.panelContent)
                    scroller.post(ScrollRunnable(scroller, scrollY))
                }
            }
            1 -> {
                // Warm up the solver for size 3 and the current size.
                CubeSolver.submitInit(3)
                CubeSolver.submitInit(activity.sizeN)
            }
            2 -> activity.panelLayer.visibility = View.GONE
            else -> {
                // Slide in the result card.
                if (activity.solvedShown) {
                    activity.solvedLayer.visibility = View.VISIBLE
                    // Cancelling first stops a running animation from fighting the reset to alpha
                    // 0 and a 60 dp offset.
                    activity.solvedCard.animate().cancel()
                    activity.solvedCard.alpha = 0.0f
                    activity.solvedCard.translationY = activity.density * 60.0f
                    activity.solvedCard.animate().alpha(1.0f).translationY(0.0f).setDuration(320L)
                        .setInterpolator(DecelerateInterpolator(2.0f)).start()
                    // The bottom game controls are passed false while the result card is shown.
                    MainActivity.fade(activity.gameBottom, false)
                }
            }
        }
    }
}
