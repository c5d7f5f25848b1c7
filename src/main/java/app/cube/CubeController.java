/*
 * Drives an interactive N×N twisty cube: it turns touch input into whole-view rotation, pinch zoom
 * and twist, or single-layer drags, animates turns, snaps, flings, spins and idle rotation frame
 * by frame, and keeps the scramble, move history, hint and timer state. A touch starts in
 * onTouchDown, is refined in onTouchEvent and ends in onTouchUp, where a layer drag becomes an
 * animated move through snapToFace. Queued moves from scrambles, solver output or other sources
 * pass through pendingMoves, applyNextMove and completeCurrentMove, which applies each move to the
 * model, bumps stateVersion and records history. updateAnimation advances everything by the clock
 * and copies view and cube state into a RenderState. Several public entry points take lock, and
 * changes are reported as dirty bits that flushDirtyFlags merges into the activity's atomic
 * counter.
 */
package app.cube;

import android.view.MotionEvent;

import app.cube2.IntList;
import app.cube2.NxNCube;
import app.math.Quaternion;
import app.selberix.MainActivity;
import app.selberix.store.SaveState;
import app.util.ArrayUtil;
import app.util.IntMath;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Moves are packed as: bits 0-1 axis, bits 2-6 first layer, bits 7-11 last layer,
 * bits 12-13 quarter turns (1 = clockwise, 2 = half turn, 3 = counter-clockwise).
 */
public final class CubeController {
    /**
     * Cosine of the 27° tilt; with sinTilt it forms the axis (0, cos, sin) used for idle
     * auto-rotation in updateAnimation.
     */
    public static final float cosTilt;
    public static final float sinTilt;
    public final MainActivity activity;
    /**
     * Replaced by a new NxNCube only when loadState gets a different size, which also bumps
     * generation.
     */
    public NxNCube model;
    /**
     * Bumped after every applied move, load and scramble; updateAnimation recopies sticker colors
     * only when it differs from the version already in the RenderState, and setHintMoves rejects
     * solver results stamped with an older value.
     */
    public int stateVersion = 1;
    /**
     * Bumped when the cube size changes and passed to each frame, so a consumer can tell that the
     * geometry changed.
     */
    public int generation = 1;
    public final PerspectiveCamera camera = new PerspectiveCamera();
    public int cubeSize = 3;
    public final Quaternion viewRotation = new Quaternion();
    /**
     * Holds the home orientation built in the constructor; the snap animation slerps toward it, so
     * it has to keep that value and cannot serve as scratch.
     */
    public final Quaternion tempRotation = new Quaternion();
    /**
     * Scratch quaternion for incremental rotations and for the view-plus-spin rotation built in
     * updateAnimation.
     */
    public final Quaternion deltaRotation = new Quaternion();
    public final Quaternion spinRotation = new Quaternion();
    public final Quaternion snapFrom = new Quaternion();
    public final Object lock = new Object();
    /**
     * Moves of the current scramble; buildFullSequence replays their inverses when no solved
     * marker is set.
     */
    public final IntList moveList = new IntList(64);
    /**
     * Applied moves that count as history (undo side); the move count reported by fillStatus is
     * its size.
     */
    public final IntList backMoves = new IntList(64);
    /**
     * Redo side; cleared whenever a new history move is recorded in completeCurrentMove.
     */
    public final IntList frontMoves = new IntList(16);
    /**
     * Index into backMoves at which the cube was last found solved, or -1; loadState resets it to
     * -1 when it falls outside 0..history size.
     */
    public int markerIndex = -1;
    /**
     * Play state: 1 while a scramble animates, 2 once it is applied and waiting for the first
     * move, 3 while timing a solve, 0 otherwise.
     */
    public int playState = 0;
    public boolean solved = false;
    public volatile long elapsedBase = 0;
    /**
     * Axis of the layer currently drawn turned, or -1 when no layer is turned; used together with
     * firstLayer, lastLayer and angle for drawing.
     */
    public int turnAxis = -1;
    public int firstLayer = 0;
    public int lastLayer = 0;
    public float angle = 0.0f;
    public float startAngle = 0.0f;
    public float targetAngle = 0.0f;
    /**
     * Packed move being animated; completeCurrentMove applies it when the animation ends.
     */
    public int currentMove = 0;
    /**
     * Source of currentMove: 0 for a finger drag, otherwise the queueSource it came from; it
     * decides how completeCurrentMove records the move.
     */
    public int previousMoveType = 0;
    public long moveTime = 1;
    public long moveStartTime = 0;
    public boolean moving = false;
    /**
     * True for drag releases, which ease out from the current finger angle; queued moves use
     * ease-in-out instead.
     */
    public boolean instantMove = true;
    public final IntList pendingMoves = new IntList(64);
    /**
     * Who filled pendingMoves: 3 for a scramble, 4 for solver moves from setHintMoves, other
     * values from queueMove callers.
     */
    public int queueSource = 0;
    public int queueIndex = 0;
    public boolean queueActive = false;
    /**
     * Per-move animation time in nanoseconds for queued moves; half turns take 1.5 times this.
     */
    public long moveDuration = 0;
    public int[] hintMoves = null;
    public int hintIndex = 0;
    /**
     * stateVersion for which hintMoves[hintIndex] is the next expected move; -1 when no hint list
     * is held.
     */
    public int hintStamp = -1;
    public boolean hintUnavailable = false;
    public boolean invalidHint = false;
    public boolean hintActive = false;
    public int hintMove = 0;
    public long hintStartTime = 0;
    public int tiles = 0;
    public boolean prevMirrored = false;
    public float dragDirX;
    public float dragDirY;
    public final Random random = new Random();
    /**
     * Touch point on the cube surface in cubie units, centered on the cube, so each coordinate
     * lies in -n/2..n/2.
     */
    public final float[] dragPlane = new float[3];
    /**
     * Pixels of drag, along dragDirX/dragDirY, that make one radian of layer turn.
     */
    public float dragScale = 1.0f;
    /**
     * Sign that maps drag direction to turn direction for the grabbed face and chosen axis.
     */
    public float dragFactor = 1.0f;
    public int grabFace;
    public int lastSnapIndex = 0;
    /**
     * Ring buffer of the last 8 drag samples (time and angle) used to estimate release velocity.
     */
    public final long[] historyTimes = new long[8];
    public final float[] historyAngles = new float[8];
    public int historyHead = 0;
    public int historyCount = 0;
    public float touchDownX = 0.0f;
    public float touchDownY = 0.0f;
    public float lastTouchX = 0.0f;
    public float lastTouchY = 0.0f;
    public long lastMoveTime = 0;
    public float flickStartX = 0.0f;
    public float flickStartY = 0.0f;
    public long flickStartTime = 0;
    public float velocityX = 0.0f;
    public float velocityY = 0.0f;
    public float pinchCenterX;
    public float pinchCenterY;
    public float pinchSpan = 0.0f;
    public float pinchAngle = 0.0f;
    public float screenScale = 1.0f;
    public boolean flinging = false;
    /**
     * Gesture state: 0 idle, 1 face touched but not yet dragged far, 2 turning a layer, 3 pending
     * view rotation, 4 rotating the view, 5 two-finger pinch, 6 gesture ignored until release.
     */
    public int touchMode = 0;
    public boolean snapActive = false;
    public long snapStartTime;
    public int mode = 0;
    /**
     * Speed setting 0 to 3 used to pick move durations; 3 makes queued moves instant.
     */
    public int speedMode = 1;
    /**
     * Camera scale at the start of a snap; the snap eases the scale from this value back to 1.
     */
    public float snapZoomSpeed = 1.0f;
    public long lastInputTime = System.nanoTime();
    public boolean idleEnabled = false;
    public boolean idleTimerActive = false;
    public long idleStartTime = 0;
    public boolean rotationLocked;
    public boolean zoomActive;
    public long zoomStartTime;
    public final float[] zoomFrom = new float[4];
    public final float[] zoomTo = new float[4];
    public long lastFrameTime = 0;
    public volatile long timerStart = 0;
    public volatile boolean timerRunning = false;
    public long startElapsed = 0;
    public int sequenceLength = 0;
    public boolean solving;
    public boolean spinActive = false;
    public float spinAngle = 0.0f;
    public long spinStartTime = 0;
    /**
     * Bits collected by markDirty and published by flushDirtyFlags.
     */
    public int dirtyFlags = 0;
    public final float[] faceColors = new float[18];
    public int paletteRevision;
    public final float[] bodyColor = new float[3];
    public final float[] backgroundColors = new float[9];
    public final float[] tmpVec = new float[3];
    public final float[] tmpVec2 = new float[3];
    public final float[] lastPointA = new float[2];
    public final float[] lastPointB = new float[2];

    public CubeController(MainActivity mainActivity) {
        this.activity = mainActivity;
        NxNCube nxNCube = new NxNCube(3);
        this.model = nxNCube;
        // Home orientation: a -36° turn about Y followed by a 27° tilt about X, kept in
        // tempRotation as the snap target.
        this.tempRotation.setFromAxisAngle(0.0f, 1.0f, 0.0f, (float) Math.toRadians(-36.0d));
        this.deltaRotation.setFromAxisAngle(1.0f, 0.0f, 0.0f, (float) Math.toRadians(27.0d));
        this.tempRotation.multiply(this.deltaRotation);
        this.viewRotation.set(this.tempRotation);
    }

    static {
        double radians = Math.toRadians(27.0d);
        cosTilt = (float) Math.cos(radians);
        sinTilt = (float) Math.sin(radians);
    }

    /**
     * Appends the inverse of {@code move}, merging it with the last entry when both turn the same layers.
     */
    public static void appendMerged(IntList list, int move) {
        int inverse = move & 0xfff | (4 - (move >>> 12 & 3) & 3) << 12;
        if (!list.isEmpty()) {
            int[] items = list.items;
            int size = list.size;
            int lastLayers = items[size - 1] & 0xfff;
            int layers = inverse & 0xfff;
            if (lastLayers == layers) {
                int turns = (items[size - 1] >>> 12 & 3) + (inverse >>> 12 & 3);
                size--;
                list.size = size;
                if ((turns & 3) != 0) {
                    list.add((turns & 3) << 12 | layers);
                }
                return;
            }
        }
        list.add(inverse);
    }

    /**
     * Starts a gesture by cancelling inertia, snap and spin, settling moves that would clash with
     * a new touch, and then ray-casting the touch against the cube to choose between a layer drag
     * and a view rotation.
     */
    public final void onTouchDown(float x, float y, long now) {
        this.lastInputTime = now;
        this.flinging = false;
        this.snapActive = false;
        cancelSpin();
        // A finger move still animating is finished at once so the model is settled before a new
        // grab.
        if (this.moving && this.previousMoveType == 0) {
            completeCurrentMove();
        }
        if (this.queueActive) {
            int i = this.queueSource;
            // Sources 1, 2 and 5 are run to the end instantly; solver moves (4) are cut off after
            // the current one; a scramble (3) keeps animating.
            if (i != 1 && i != 2) {
                if (i == 4) {
                    int i2 = this.queueIndex;
                    if (i2 < this.pendingMoves.size) {
                        // Truncating to queueIndex drops the solver moves not yet started, so only
                        // the running move finishes.
                        this.pendingMoves.size = i2 < 0 ? 0 : i2;
                    }
                    if (this.moving) {
                        completeCurrentMove();
                    } else {
                        endMoveQueue();
                    }
                } else if (i == 5) {
                    drainMoves(now);
                }
            } else {
                drainMoves(now);
            }
        }
        this.touchDownX = x;
        this.touchDownY = y;
        this.lastTouchX = x;
        this.lastTouchY = y;
        this.lastMoveTime = now;
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        // Layer grabs are only possible in mode 1, not while a scramble animates (playState 1) and
        // not while a move is still animating; any other touch rotates the view.
        if (this.mode == 1 && this.playState != 1 && !this.moving) {
            PerspectiveCamera cam = this.camera;
            if (cam.width > 1) {
                // World units per cubie, since the cube is drawn 2 units wide; dividing by it
                // converts world positions into cubie units.
                float f9 = 2.0f / this.cubeSize;
                // Ray direction in view space through the touched pixel.
                float[] ray = this.tmpVec;
                float f2 = x * 2.0f / cam.width - 1.0f;
                float f3 = 1.0f - y * 2.0f / cam.height;
                float f4 = f2 - cam.offsetX;
                float fovTan = cam.fovTan;
                ray[0] = f4 * fovTan * cam.aspect;
                ray[1] = (f3 - cam.offsetY) * fovTan;
                ray[2] = -1.0f;
                float distance = cam.distance;
                Quaternion rotation = this.viewRotation;
                float[] dir = this.tmpVec2;
                // Camera position (0, 0, distance) rotated into cube space and, below, scaled into
                // cubie units; it is the ray origin.
                rotation.rotateVector(0.0f, 0.0f, distance, dir);
                float f10 = dir[0] / f9;
                float f11 = dir[1] / f9;
                float f12 = dir[2] / f9;
                rotation.rotateVector(ray[0], ray[1], ray[2], dir);
                // Slab intersection of the ray with the cube's bounding box.
                float f13 = this.cubeSize * 0.5f;
                float f14 = -3.4028235E38f;
                float f15 = Float.MAX_VALUE;
                int i3 = -1;
                int i4 = 0;
                for (int i5 = 0; i5 < 3; i5++) {
                    float f16 = i5 == 0 ? f10 : i5 == 1 ? f11 : f12;
                    float f18 = dir[i5];
                    // A ray parallel to a slab can only hit if its origin already lies inside that
                    // slab.
                    if (Math.abs(f18) < 1.0E-9f) {
                        if (f16 < (-f13) || f16 > f13) {
                            this.touchMode = 3;
                            return;
                        }
                    } else {
                        float f19 = ((-f13) - f16) / f18;
                        float f20 = (f13 - f16) / f18;
                        int i6;
                        if (f19 > f20) {
                            float f21 = f20;
                            f20 = f19;
                            f19 = f21;
                            i6 = 1;
                        } else {
                            i6 = -1;
                        }
                        if (f19 > f14) {
                            f14 = f19;
                            i3 = i5;
                            i4 = i6;
                        }
                        if (f20 < f15) {
                            f15 = f20;
                        }
                        if (f14 > f15) {
                            this.touchMode = 3;
                            return;
                        }
                    }
                }
                // A hit needs an entry axis and an exit parameter not behind the camera.
                if (i3 >= 0 && !(f15 < 0.0f)) {
                    this.dragPlane[0] = dir[0] * f14 + f10;
                    this.dragPlane[1] = dir[1] * f14 + f11;
                    this.dragPlane[2] = dir[2] * f14 + f12;
                    // Maps entry axis and side to a face index: X gives 1 or 4, Y gives 0 or 3, Z
                    // gives 2 or 5, positive side first.
                    this.grabFace = i3 != 0 ? i3 != 1 ? i4 > 0 ? 2 : 5 : i4 > 0 ? 0 : 3 : i4 > 0 ? 1 : 4;
                    this.touchMode = 1;
                    return;
                }
            }
        }
        this.touchMode = 3;
    }

    public final void onTouchEvent(MotionEvent event, long now) {
        switch (this.touchMode) {
            case 1: {
                this.lastTouchX = event.getX();
                float currentY = this.lastTouchY = event.getY();
                // A layer drag only starts once the finger has moved more than 9 scaled pixels, so
                // taps do not turn layers.
                if (!((float) Math.hypot(this.lastTouchX - this.touchDownX, currentY - this.touchDownY) > this.screenScale * 9.0f)) {
                    return;
                }
                int i = NxNCube.FACE_TURN_AXES[this.grabFace];
                float f = NxNCube.FACE_TURN_DIRS[this.grabFace];
                float f2 = this.lastTouchX - this.touchDownX;
                float f3 = this.lastTouchY - this.touchDownY;
                float hypot = (float) Math.hypot(f2, f3);
                float f5 = -1.0f;
                float f6 = 0.0f;
                int i2 = -1;
                float f8 = 0.0f;
                float f9 = 0.0f;
                // Pick the on-screen cube edge that best matches the drag direction.
                for (int i3 = 0; i3 < 3; i3++) {
                    if (i3 != i) {
                        projectToScreen(i3, -0.5f, this.lastPointA);
                        projectToScreen(i3, 0.5f, this.lastPointB);
                        float f10 = this.lastPointB[0] - this.lastPointA[0];
                        float f11 = this.lastPointB[1] - this.lastPointA[1];
                        float hypot2 = (float) Math.hypot(f10, f11);
                        if (hypot2 > f6) {
                            f6 = hypot2;
                        }
                        if (!(hypot2 < 1.0E-4f)) {
                            float abs = Math.abs(f11 * f3 + f10 * f2) / (hypot2 * hypot);
                            if (abs > f5) {
                                i2 = i3;
                                f5 = abs;
                                f8 = f10;
                                f9 = f11;
                            }
                        }
                    }
                }
                // No usable axis, for example when both project to near zero length: the gesture
                // is ignored until release.
                if (i2 < 0) {
                    this.touchMode = 6;
                    return;
                }
                // Axes are 0, 1 and 2, so 3 minus two of them is the third, which is the axis the
                // layer turns about.
                int i4 = 3 - i - i2;
                float half = this.cubeSize * 0.5f;
                // Layer along the turn axis under the touch, for example n = 3 with a coordinate
                // of 0.7 gives floor(2.2) = 2; clamping guards points on the outer boundary.
                int d = IntMath.clampInt((int) (float) Math.floor(this.dragPlane[i4] + half), 0, this.cubeSize - 1);
                float hypot3 = (float) Math.hypot(f8, f9);
                this.dragDirX = f8 / hypot3;
                this.dragDirY = f9 / hypot3;
                // Using at least 0.45 of the longest projected edge keeps a foreshortened edge
                // from making turns overly sensitive.
                this.dragScale = Math.max(hypot3, 0.45f * f6) * half;
                this.dragFactor = f * ((i4 + 1) % 3 == i ? 1.0f : -1.0f);
                this.turnAxis = i4;
                this.firstLayer = d;
                this.lastLayer = d;
                this.angle = 0.0f;
                this.lastSnapIndex = 0;
                this.historyCount = 0;
                this.touchMode = 2;
                // The first grab after a scramble starts the solve timer; a paused solve resumes
                // its timer.
                if (this.playState == 2) {
                    startSolvedTimer();
                } else if (this.playState == 3 && !this.timerRunning) {
                    resumeTimer();
                }
                markDirty(32);
                updateDrag(now);
                return;
            }
            case 2:
                this.lastTouchX = event.getX();
                this.lastTouchY = event.getY();
                updateDrag(now);
                return;
            case 3:
                // View rotation starts after half the layer-drag threshold, 4.5 scaled pixels.
                if ((float) Math.hypot(event.getX() - this.touchDownX, event.getY() - this.touchDownY) > this.screenScale * 9.0f * 0.5f) {
                    this.touchMode = 4;
                    rotateDrag(event.getX(), event.getY(), now);
                }
                return;
            case 4:
                rotateDrag(event.getX(), event.getY(), now);
                return;
            case 5:
                // Pinch compares against the previous two-finger state held in the pinch fields:
                // the midpoint shift rotates the view, the span ratio scales the camera and the
                // angle change twists about the view axis.
                if (event.getPointerCount() >= 2) {
                    float x = event.getX(0);
                    float y = event.getY(0);
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    float f13 = (x + x2) * 0.5f;
                    float f14 = (y + y2) * 0.5f;
                    double dx = x2 - x;
                    double dy = y2 - y;
                    float hypot4 = (float) Math.hypot(dx, dy);
                    float f15 = (float) Math.atan2(dy, dx);
                    rotateView(f13 - this.pinchCenterX, f14 - this.pinchCenterY);
                    float previousSpan = this.pinchSpan;
                    // Spans of 20 pixels or less are skipped so a near-zero previous span cannot
                    // blow up the ratio; the scale stays within 0.55..3.
                    if (previousSpan > 20.0f && hypot4 > 20.0f) {
                        this.camera.scale = IntMath.clamp(this.camera.scale * hypot4 / previousSpan, 0.55f, 3.0f);
                        this.camera.updateProjection();
                    }
                    float f17 = f15 - this.pinchAngle;
                    // Wraps the angle change into about -π..π so crossing the atan2 seam does not
                    // spin the view a full turn.
                    if (f17 > Math.PI) {
                        f17 -= 6.2831855f;
                    }
                    if (f17 < -Math.PI) {
                        f17 += 6.2831855f;
                    }
                    if (!this.rotationLocked) {
                        this.deltaRotation.setFromAxisAngle(0.0f, 0.0f, 1.0f, -f17);
                        this.viewRotation.multiply(this.deltaRotation);
                        this.viewRotation.normalize();
                    }
                    this.pinchCenterX = f13;
                    this.pinchCenterY = f14;
                    this.pinchSpan = hypot4;
                    this.pinchAngle = f15;
                }
                return;
            default:
                return;
        }
    }

    public final void onTouchUp(float x, float y, long now) {
        switch (this.touchMode) {
            // A layer drag ends by taking the final position and animating to a whole number of
            // quarter turns.
            case 2:
                this.lastTouchX = x;
                this.lastTouchY = y;
                updateDrag(now);
                snapToFace(now, false);
                break;
            case 3:
                // A second tap shortly after the first resets the view.
                if (now - this.flickStartTime < 320000000L && (float) Math.hypot(x - this.flickStartX, y - this.flickStartY) < this.screenScale * 60.0f) {
                    startSnap(now);
                    this.flickStartTime = 0L;
                } else {
                    this.flickStartTime = now;
                    this.flickStartX = x;
                    this.flickStartY = y;
                }
                break;
            case 4:
                // A fling needs a last movement within 60 ms and a smoothed speed above 150 scaled
                // pixels per second.
                if (!this.rotationLocked && now - this.lastMoveTime < 60000000L && (float) Math.hypot(this.velocityX, this.velocityY) > this.screenScale * 150.0f) {
                    this.flinging = true;
                }
                break;
            default:
                break;
        }
        this.touchMode = 0;
    }

    /**
     * Switching mode always snaps the view home; entering mode 1 resumes timing, leaving it pauses
     * the timer and drops the hint and idle countdown.
     */
    public final void setMode(int targetMode) {
        synchronized (this.lock) {
            if (this.mode != targetMode) {
                this.mode = targetMode;
                this.lastInputTime = System.nanoTime();
                startSnap(this.lastInputTime);
                if (targetMode == 1) {
                    resumeTimer();
                    startIdleTimer();
                } else {
                    stopTimer();
                    this.hintActive = false;
                    this.idleTimerActive = false;
                }
                markDirty(4);
                flushDirtyFlags();
            }
        }
    }

    /**
     * Turning the idle countdown off also cancels a running one and reports the change.
     */
    public final void setIdleEnabled(boolean enabled) {
        synchronized (this.lock) {
            this.idleEnabled = enabled;
            if (!enabled && this.idleTimerActive) {
                this.idleTimerActive = false;
                markDirty(4);
                flushDirtyFlags();
            }
        }
    }

    /**
     * Returns the remaining idle countdown in milliseconds out of 15000, or -1; for example 6 s
     * after it started it returns 9000. When it runs out the solve timer starts on its own and -1
     * is returned.
     */
    public final long getIdleRemaining() {
        synchronized (this.lock) {
            if (this.idleTimerActive) {
                long j = 15000L - ((System.nanoTime() - this.idleStartTime) / 1000000L);
                if (j <= 0) {
                    startSolvedTimer();
                    flushDirtyFlags();
                    return -1L;
                }
                return j;
            }
            return -1L;
        }
    }

    /**
     * Advances every animation by the clock, writes the frame into out and returns whether
     * anything moved, so the caller knows whether to keep drawing.
     */
    public final boolean updateAnimation(long now, RenderState out) {
        long j = this.lastFrameTime;
        float dt;
        if (j == 0L) {
            dt = 0.0f;
        } else {
            // Frame step in seconds, capped at 50 ms so a long stall does not make flings or idle
            // rotation jump; the first frame uses 0.
            dt = IntMath.clamp((now - j) / 1E09f, 0.0f, 0.05f);
        }
        this.lastFrameTime = now;
        boolean changed;
        if (this.zoomActive) {
            // Zoom insets ease in over 380 ms.
            float c2 = IntMath.clamp((now - this.zoomStartTime) / 3.8E08f, 0.0f, 1.0f);
            interpolateZoom(c2 >= 1.0f ? 1.0f : CubeMath.easeInOutCubic(c2));
            if (c2 >= 1.0f) {
                this.zoomActive = false;
            }
            changed = true;
        } else {
            changed = false;
        }
        if (this.snapActive) {
            // The snap runs 480 ms with ease-in-out; at the end the camera scale is back at 1.
            float c3 = IntMath.clamp((now - this.snapStartTime) / 4.8E08f, 0.0f, 1.0f);
            float easeInOutCubic = CubeMath.easeInOutCubic(c3);
            // Spherical interpolation from snapFrom towards the home orientation.
            Quaternion from = this.snapFrom;
            Quaternion to = this.tempRotation;
            float toX = to.x;
            float toY = to.y;
            float toZ = to.z;
            float toW = to.w;
            float dot = from.x * toX + from.y * toY + from.z * toZ + from.w * toW;
            // Negating the target picks the shorter of the two equivalent rotations; for nearly
            // equal orientations (dot above 0.9995) plain linear weights avoid dividing by a tiny
            // sine.
            if (dot < 0.0f) {
                dot = -dot;
                toX = -toX;
                toY = -toY;
                toZ = -toZ;
                toW = -toW;
            }
            float fromWeight;
            float toWeight = easeInOutCubic;
            if (dot > 0.9995f) {
                fromWeight = 1.0f - easeInOutCubic;
            } else {
                float theta = (float) Math.acos(dot);
                float sinTheta = (float) Math.sin(theta);
                fromWeight = (float) Math.sin((1.0f - easeInOutCubic) * theta) / sinTheta;
                toWeight = (float) Math.sin(theta * easeInOutCubic) / sinTheta;
            }
            Quaternion rotation = this.viewRotation;
            rotation.x = toX * toWeight + from.x * fromWeight;
            rotation.y = toY * toWeight + from.y * fromWeight;
            rotation.z = toZ * toWeight + from.z * fromWeight;
            rotation.w = toWeight * toW + fromWeight * from.w;
            rotation.normalize();
            float startScale = this.snapZoomSpeed;
            this.camera.scale = (1.0f - startScale) * easeInOutCubic + startScale;
            this.camera.updateProjection();
            if (c3 >= 1.0f) {
                this.snapActive = false;
            }
            changed = true;
        } else if (this.flinging) {
            rotateView(this.velocityX * dt, this.velocityY * dt);
            // Fling speed decays by e^(-4.5·dt), about 0.93 per 16 ms frame, and stops below 20
            // scaled pixels per second.
            float exp = (float) Math.exp(dt * -4.5f);
            this.velocityX *= exp;
            this.velocityY *= exp;
            if (((float) Math.hypot(this.velocityX, this.velocityY)) < this.screenScale * 20.0f) {
                this.flinging = false;
            }
            changed = true;
        } else if (this.mode == 0 && this.touchMode == 0) {
            // Idle auto-rotation that fades out 25 to 27 seconds after the last input.
            float c4 = IntMath.clamp((25.0f - (now - this.lastInputTime) / 1E09f) / 2.0f, 0.0f, 1.0f);
            if (c4 > 0.0f) {
                this.deltaRotation.setFromAxisAngle(0.0f, cosTilt, sinTilt, c4 * 0.42f * dt);
                this.viewRotation.multiply(this.deltaRotation);
                this.viewRotation.normalize();
                changed = true;
            }
        }
        if (this.spinActive) {
            // The celebration spin makes one full Y turn over 1.3 s with ease-out cubic; resetting
            // to 0 at the end causes no jump because a full turn equals no turn.
            float c5 = IntMath.clamp((now - this.spinStartTime) / 1.3E09f, 0.0f, 1.0f);
            float rest = 1.0f - c5;
            this.spinAngle = (1.0f - rest * rest * rest) * 6.2831855f;
            if (c5 >= 1.0f) {
                this.spinActive = false;
                this.spinAngle = 0.0f;
            }
            changed = true;
        }
        if (this.moving) {
            long duration = this.moveTime;
            float f3;
            // A zero or negative duration finishes the move on this frame.
            if (duration <= 0L) {
                f3 = 1.0f;
            } else {
                f3 = IntMath.clamp((float) (now - this.moveStartTime) / duration, 0.0f, 1.0f);
            }
            float easeInOutCubic2;
            // Drag releases use ease-out so they continue from the finger's motion; queued moves
            // ease in and out.
            if (this.instantMove) {
                float rest = 1.0f - f3;
                easeInOutCubic2 = 1.0f - rest * rest * rest;
            } else {
                easeInOutCubic2 = CubeMath.easeInOutCubic(f3);
            }
            float from = this.startAngle;
            this.angle = (this.targetAngle - from) * easeInOutCubic2 + from;
            if (f3 >= 1.0f) {
                completeCurrentMove();
            }
            changed = true;
        }
        // Queued moves are not started while a layer is being dragged. Moves with zero duration
        // complete inside this loop, so up to 4096 instant moves can run in one frame; otherwise
        // the loop stops once a move is animating.
        if (!this.moving && this.queueActive && this.touchMode != 2) {
            int i = 0;
            while (!this.moving && this.queueActive && this.queueIndex < this.pendingMoves.size) {
                if (i++ >= 4096) {
                    break;
                }
                applyNextMove(now);
                if (this.moveTime <= 0) {
                    completeCurrentMove();
                }
            }
            if (!this.moving && this.queueActive && this.queueIndex >= this.pendingMoves.size) {
                endMoveQueue();
            }
            changed = true;
        }
        if (!this.moving && this.touchMode != 2) {
            // The hint wobble repeats every 1.6 s: a 0.7 s sine bump peaking at 0.32 rad in the
            // turn's direction, negative for counter-clockwise moves, then rest; at 0.35 s the
            // angle is ±0.32.
            if (this.hintActive && this.touchMode == 0) {
                // Wobble the hinted layer to show the suggested turn.
                this.turnAxis = this.hintMove & 3;
                this.firstLayer = (this.hintMove >>> 2) & 31;
                this.lastLayer = (this.hintMove >>> 7) & 31;
                float f6 = (now - this.hintStartTime) / 1E09f % 1.6f;
                if (f6 < 0.7f) {
                    this.angle = (((this.hintMove >>> 12) & 3) == 3 ? -1.0f : 1.0f) * 0.32f * (float) Math.sin(f6 / 0.7f * 3.1415927f);
                } else {
                    this.angle = 0.0f;
                }
                changed = true;
            } else {
                this.turnAxis = -1;
                this.angle = 0.0f;
            }
        }
        out.cubeSize = this.cubeSize;
        float[] fArr = out.modelMatrix;
        out.generation = this.generation;
        ArrayUtil.copyInto(this.camera.mvpMatrix, out.viewProjMatrix);
        this.deltaRotation.set(this.viewRotation);
        if (this.spinActive) {
            this.spinRotation.setFromAxisAngle(0.0f, 1.0f, 0.0f, this.spinAngle);
            this.deltaRotation.multiply(this.spinRotation);
        }
        // Builds a column-major 4×4 rotation from the unit quaternion (view rotation plus any
        // spin), then scales the 3×3 part by 2/n so an n-cubie cube spans 2 world units.
        float f8 = 2 * this.deltaRotation.x * this.deltaRotation.x;
        float f9 = 2 * this.deltaRotation.y * this.deltaRotation.y;
        float f10 = 2 * this.deltaRotation.z * this.deltaRotation.z;
        float f11 = 2 * this.deltaRotation.x * this.deltaRotation.y;
        float f12 = 2 * this.deltaRotation.x * this.deltaRotation.z;
        float f13 = 2 * this.deltaRotation.y * this.deltaRotation.z;
        float f14 = 2 * this.deltaRotation.x * this.deltaRotation.w;
        float f15 = 2 * this.deltaRotation.y * this.deltaRotation.w;
        float f16 = 2 * this.deltaRotation.z * this.deltaRotation.w;
        fArr[0] = 1.0f - (f9 + f10);
        fArr[1] = f11 + f16;
        fArr[2] = f12 - f15;
        fArr[3] = 0.0f;
        fArr[4] = f11 - f16;
        fArr[5] = 1.0f - (f10 + f8);
        fArr[6] = f13 + f14;
        fArr[7] = 0.0f;
        fArr[8] = f12 + f15;
        fArr[9] = f13 - f14;
        fArr[10] = 1.0f - (f8 + f9);
        fArr[11] = 0.0f;
        fArr[12] = 0.0f;
        fArr[13] = 0.0f;
        fArr[14] = 0.0f;
        fArr[15] = 1.0f;
        float f17 = 2.0f / this.cubeSize;
        for (int i2 = 0; i2 < 3; i2++) {
            fArr[i2] = fArr[i2] * f17;
            fArr[i2 + 4] = fArr[i2 + 4] * f17;
            fArr[i2 + 8] = fArr[i2 + 8] * f17;
        }
        out.eyePosition[0] = 0.0f;
        out.eyePosition[1] = 0.0f;
        out.eyePosition[2] = this.camera.distance;
        out.centerX = this.camera.offsetX;
        out.centerY = this.camera.offsetY;
        out.aspect = (float) this.camera.width / this.camera.height;
        out.turnAxis = this.turnAxis;
        out.turnFirstLayer = this.firstLayer;
        out.turnLastLayer = this.lastLayer;
        out.turnAngle = this.angle;
        if (this.hintActive) {
            out.hintAxis = this.hintMove & 3;
            out.hintFirstLayer = (this.hintMove >>> 2) & 31;
            out.hintLastLayer = (this.hintMove >>> 7) & 31;
            out.hintAmount = 1.0f;
        } else {
            out.hintAxis = -1;
            out.hintAmount = 0.0f;
        }
        // Sticker colors are copied only when stateVersion changed since the last copy into this
        // RenderState, and the buffer is reallocated only when the sticker count changes.
        if (out.colorsVersion != this.stateVersion) {
            NxNCube cube = this.model;
            int stickerCount = cube.stickerCount;
            if (out.stickerColors.length != stickerCount) {
                out.stickerColors = new byte[stickerCount];
            }
            byte[] colors = cube.colors;
            System.arraycopy(colors, 0, out.stickerColors, 0, colors.length);
            out.colorsVersion = this.stateVersion;
        }
        // Face colours are recopied only when paletteRevision differs from the one stored in the
        // frame.
        if (out.paletteRevision != this.paletteRevision) {
            ArrayUtil.copyInto(this.faceColors, out.faceColors);
            out.paletteRevision = this.paletteRevision;
        }
        ArrayUtil.copyInto(this.bodyColor, out.bodyColor);
        ArrayUtil.copyInto(this.backgroundColors, out.backgroundColors);
        out.tiles = this.tiles;
        // Publishing here reports flags raised by moves that completed during this frame.
        flushDirtyFlags();
        return changed;
    }

    /**
     * Takes solver output only if it was computed for the current cube size and stateVersion; a
     * result for an older state changes nothing except clearing invalidHint. Null marks the hint
     * unavailable, showHint starts wobbling the first move, and otherwise the whole list is queued
     * as source 4.
     */
    public final void setHintMoves(int[] moves, int generation, int cubeSize, boolean showHint) {
        synchronized (this.lock) {
            this.invalidHint = false;
            if (cubeSize == this.cubeSize && generation == this.stateVersion) {
                if (moves == null) {
                    this.hintUnavailable = true;
                } else if (showHint) {
                    this.hintMoves = moves;
                    this.hintIndex = 0;
                    this.hintStamp = generation;
                    if (moves.length != 0) {
                        int i = moves[0];
                        long nanoTime = System.nanoTime();
                        this.hintActive = true;
                        this.hintMove = i;
                        this.hintStartTime = nanoTime;
                        markDirty(4);
                    }
                } else if (moves.length != 0) {
                    this.queueActive = true;
                    this.queueSource = 4;
                    this.pendingMoves.size = 0;
                    this.queueIndex = 0;
                    for (int i2 : moves) {
                        this.pendingMoves.add(i2);
                    }
                    int speed = this.speedMode;
                    // Per-move time by speed setting: 0 gives 420 ms, 2 gives 170 ms, 3 gives 0
                    // (instant) and any other value 270 ms.
                    this.moveDuration = (long) ((speed != 0 ? speed != 2 ? speed != 3 ? 270.0f : 0.0f : 170.0f : 420.0f) * 1E06f);
                }
            }
            markDirty(4);
            flushDirtyFlags();
        }
        // Rendering is requested after the lock is released.
        this.activity.cubeView.requestRender();
    }

    public final boolean isSolving() {
        boolean solvingNow;
        synchronized (this.lock) {
            // Counts as solving when the cube is scrambled or a scramble is animating or waiting
            // for its first move.
            solvingNow = !this.model.isSolved() || this.playState == 1 || this.playState == 2;
        }
        return solvingNow;
    }

    public final void resumeTimer() {
        synchronized (this.lock) {
            // Only a paused solve (playState 3) in mode 1 restarts; the idle countdown check runs
            // in any case.
            if (this.playState == 3 && !this.timerRunning && this.mode == 1) {
                this.timerStart = System.nanoTime();
                this.timerRunning = true;
            }
            startIdleTimer();
            flushDirtyFlags();
        }
    }

    public final SaveState toSaveState() {
        int i = this.cubeSize;
        byte[] colors = this.model.colors;
        byte[] copyOf = Arrays.copyOf(colors, colors.length);
        int[] scrambleCopy = Arrays.copyOf(this.moveList.items, this.moveList.size);
        int[] historyCopy = Arrays.copyOf(this.backMoves.items, this.backMoves.size);
        int[] redoCopy = Arrays.copyOf(this.frontMoves.items, this.frontMoves.size);
        // Arrays are copied so the snapshot does not share the live buffers.
        return new SaveState(i, copyOf, scrambleCopy, historyCopy, redoCopy, this.playState, this.solved, getElapsedMillis(), this.markerIndex);
    }

    /**
     * Resets all play state and loads a saved game only when its size matches n and its color data
     * has exactly one byte per sticker; otherwise the cube is left solved.
     */
    public final void loadState(int n, SaveState state) {
        synchronized (this.lock) {
            resetMoveState();
            this.lastInputTime = System.nanoTime();
            if (n != this.cubeSize) {
                this.cubeSize = n;
                this.model = new NxNCube(n);
                // The renderer needs to learn that the geometry changed.
                this.generation++;
            }
            this.model.fillColors();
            this.moveList.size = 0;
            this.backMoves.size = 0;
            this.frontMoves.size = 0;
            this.markerIndex = -1;
            this.playState = 0;
            this.solved = false;
            this.timerRunning = false;
            this.elapsedBase = 0L;
            this.idleTimerActive = false;
            if (state != null && state.size == n) {
                byte[] bArr = state.colors;
                NxNCube cube = this.model;
                if (bArr.length == cube.stickerCount) {
                    System.arraycopy(bArr, 0, cube.colors, 0, bArr.length);
                    this.moveList.assign(state.scramble);
                    this.backMoves.assign(state.history);
                    this.frontMoves.assign(state.redo);
                    int historySize = this.backMoves.size;
                    int marker = state.markerIndex;
                    this.markerIndex = (marker < 0 || marker > historySize) ? -1 : marker;
                    int savedState = state.playState;
                    // Only the states 2 and 3 are restored; an already solved cube is forced back
                    // to 0 so no timer runs for it.
                    this.playState = savedState != 2 && savedState != 3 ? 0 : savedState;
                    if (this.model.isSolved()) {
                        this.playState = 0;
                    }
                    this.solved = state.solved;
                    this.elapsedBase = state.elapsedMillis;
                }
            }
            // Forces the next frame to copy the new colors and makes older hint results stale.
            this.stateVersion++;
            this.hintActive = false;
            this.hintMoves = null;
            this.hintIndex = 0;
            this.hintStamp = -1;
            this.hintUnavailable = false;
            markDirty(4);
            flushDirtyFlags();
        }
    }

    /**
     * Generates a random scramble from a solved cube, applies most moves at once and animates the
     * tail through the queue.
     */
    public final void scramble() {
        synchronized (this.lock) {
            resetMoveState();
            this.idleTimerActive = false;
            this.model.fillColors();
            IntList scrambleMoves = this.moveList;
            scrambleMoves.size = 0;
            this.backMoves.size = 0;
            this.frontMoves.size = 0;
            this.markerIndex = -1;
            int i = this.cubeSize;
            Random rnd = this.random;
            scrambleMoves.size = 0;
            // Length: 11 moves for n = 2, 25 for n = 3, otherwise (n - 2) × 20, for example 40 for
            // n = 4 and 60 for n = 5.
            int length = i != 2 ? i != 3 ? (i - 2) * 20 : 25 : 11;
            int repeats = 0;
            int i2 = -1;
            int i3 = -1;
            while (scrambleMoves.size < length) {
                int nextInt = rnd.nextInt(3);
                int layer;
                // n = 2 turns only layer 1, n = 3 only the outer layers 0 and 2, larger cubes any
                // layer but the middle one of an odd size.
                if (i != 2) {
                    if (i != 3) {
                        // Never turn the middle layer of an odd cube.
                        do {
                            layer = rnd.nextInt(i);
                        } while (i % 2 == 1 && layer == i / 2);
                    } else if (rnd.nextBoolean()) {
                        layer = 0;
                    } else {
                        layer = 2;
                    }
                } else {
                    layer = 1;
                }
                // A move on the same axis and layer as the previous one is retried. On n ≤ 3 a
                // second consecutive move on the same axis is also refused, so n = 2, with its
                // single layer, never repeats an axis.
                if (nextInt == i2 && (layer == i3 || i <= 3 && repeats >= 1)) {
                    continue;
                }
                if (nextInt == i2) {
                    repeats++;
                } else {
                    repeats = 0;
                }
                // Single-layer move: the layer goes into both layer fields, with a random 1, 2 or
                // 3 quarter turns.
                scrambleMoves.add((rnd.nextInt(3) + 1 & 3) << 12 | (layer << 2 | nextInt | layer << 7));
                i3 = layer;
                i2 = nextInt;
            }
            this.solved = false;
            this.timerRunning = false;
            this.elapsedBase = 0L;
            this.hintActive = false;
            this.hintMoves = null;
            this.hintIndex = 0;
            this.hintStamp = -1;
            this.hintUnavailable = false;
            int i5 = this.moveList.size;
            // Per-move time clamped to 30..80 ms, with about 2.6 s of animation: 25 moves give 64
            // ms and animate all 25; 160 moves give 30 ms, apply 74 instantly and animate 86.
            float c = IntMath.clamp(1600.0f / i5, 30.0f, 80.0f);
            int i6 = (int) (2600.0f / c);
            // Apply most moves instantly and animate only the last ones.
            int max = this.speedMode == 3 ? i5 : Math.max(0, i5 - i6);
            for (int i7 = 0; i7 < max; i7++) {
                this.model.applyMove(this.moveList.items[i7]);
            }
            this.stateVersion++;
            // With speed 3 every move is already applied, so the scramble is finished at once
            // (flags 16 and 4); otherwise playState 1 lasts until endMoveQueue sees the scramble
            // queue empty.
            if (max >= i5) {
                this.playState = 2;
                startIdleTimer();
                markDirty(20);
            } else {
                this.playState = 1;
                this.queueActive = true;
                this.queueSource = 3;
                this.pendingMoves.size = 0;
                this.queueIndex = 0;
                for (int i8 = max; i8 < i5; i8++) {
                    this.pendingMoves.add(this.moveList.items[i8]);
                }
                this.moveDuration = (long) (c * 1E06f);
                markDirty(4);
            }
            flushDirtyFlags();
        }
    }

    /**
     * Finishes the running move and every pending queued move synchronously; a layer drag in
     * progress is dropped and its gesture ignored. The 100000-step cap bounds the loop.
     */
    public final void drainMoves(long now) {
        if (this.touchMode == 2) {
            this.turnAxis = -1;
            this.angle = 0.0f;
            this.touchMode = 6;
        }
        int i = 0;
        while (true) {
            int i2 = i + 1;
            if (i >= 100000) {
                return;
            }
            if (this.moving) {
                completeCurrentMove();
            } else {
                boolean active = this.queueActive;
                if (!active || this.queueIndex >= this.pendingMoves.size) {
                    if (active) {
                        endMoveQueue();
                    }
                    return;
                }
                applyNextMove(now);
            }
            i = i2;
        }
    }

    /**
     * Starts animating the next pending move; the caller has to ensure queueIndex is below
     * pendingMoves.size.
     */
    public final void applyNextMove(long now) {
        int[] iArr = this.pendingMoves.items;
        int i = this.queueIndex;
        this.queueIndex = i + 1;
        int i2 = iArr[i];
        this.turnAxis = i2 & 3;
        this.firstLayer = (i2 >>> 2) & 31;
        this.lastLayer = (i2 >>> 7) & 31;
        this.angle = 0.0f;
        int i3 = (i2 >>> 12) & 3;
        this.startAngle = 0.0f;
        // One turn animates to +π/2, two to π, any other value to -π/2.
        this.targetAngle = i3 != 1 ? i3 != 2 ? -1.5707964f : 3.1415927f : 1.5707964f;
        this.currentMove = i2;
        this.previousMoveType = this.queueSource;
        this.instantMove = false;
        this.moveStartTime = now;
        // Half turns take 1.5 times as long, for example 270 ms becomes 405 ms.
        this.moveTime = i3 == 2 ? (this.moveDuration * 3) / 2 : this.moveDuration;
        this.moving = true;
    }

    /**
     * Folding any spin into the view first makes the snap start from the orientation on screen;
     * the current camera scale is saved so the snap can ease it back to 1.
     */
    public final void startSnap(long now) {
        cancelSpin();
        this.flinging = false;
        this.snapFrom.set(this.viewRotation);
        this.snapZoomSpeed = this.camera.scale;
        this.snapStartTime = now;
        this.snapActive = true;
    }

    /**
     * Starts a new queue for source only when none is active; otherwise the move joins the running
     * queue under its existing source. The duration applies to all moves still pending.
     */
    public final void queueMove(int source, int move, long duration) {
        boolean active = this.queueActive;
        IntList queue = this.pendingMoves;
        if (!active) {
            this.queueActive = true;
            this.queueSource = source;
            queue.size = 0;
            this.queueIndex = 0;
        }
        queue.add(move);
        this.moveDuration = duration;
    }

    /**
     * Linear interpolation of the four camera insets from zoomFrom to zoomTo; progress 1 sets the
     * targets exactly.
     */
    public final void interpolateZoom(float progress) {
        float[] to = this.zoomTo;
        PerspectiveCamera cam = this.camera;
        if (progress >= 1.0f) {
            cam.paddingLeft = to[0];
            cam.paddingTop = to[1];
            cam.paddingRight = to[2];
            cam.paddingBottom = to[3];
        } else {
            float[] from = this.zoomFrom;
            float start0 = from[0];
            cam.paddingLeft = (to[0] - start0) * progress + start0;
            float start1 = from[1];
            cam.paddingTop = (to[1] - start1) * progress + start1;
            float start2 = from[2];
            cam.paddingRight = (to[2] - start2) * progress + start2;
            float start3 = from[3];
            cam.paddingBottom = (to[3] - start3) * progress + start3;
        }
        cam.updateProjection();
    }

    /**
     * Projects the point dragPlane plus localCoord along axis to pixel coordinates: cubie units
     * are scaled to world units, rotated by the view quaternion using v + w·t + q×t with t =
     * 2·(q×v), shifted by the camera distance, multiplied by the projection, divided by depth and
     * mapped to pixels with Y pointing down.
     */
    public final void projectToScreen(int axis, float localCoord, float[] out) {
        float f = 2.0f / this.cubeSize;
        float f5 = (this.dragPlane[0] + (axis == 0 ? localCoord : 0.0f)) * f;
        float f6 = (this.dragPlane[1] + (axis == 1 ? localCoord : 0.0f)) * f;
        float f7 = (this.dragPlane[2] + (axis == 2 ? localCoord : 0.0f)) * f;
        Quaternion quaternion = this.viewRotation;
        float[] fArr = this.tmpVec;
        float f9 = quaternion.y;
        float f10 = quaternion.z;
        float f13 = (f9 * f7 - f10 * f6) * 2.0f;
        float f8 = quaternion.x;
        float f14 = (f10 * f5 - f8 * f7) * 2.0f;
        float f15 = (f8 * f6 - f9 * f5) * 2.0f;
        float f11 = quaternion.w;
        fArr[0] = f9 * f15 - f10 * f14 + (f11 * f13 + f5);
        fArr[1] = f10 * f13 - f8 * f15 + (f11 * f14 + f6);
        fArr[2] = f8 * f14 - f9 * f13 + (f11 * f15 + f7);
        float f16 = fArr[0];
        float f17 = fArr[1];
        float f18 = fArr[2];
        PerspectiveCamera perspectiveCamera = this.camera;
        float depth = f18 - perspectiveCamera.distance;
        float f20 = -depth;
        float[] projection = perspectiveCamera.projectionMatrix;
        float clipX = projection[8] * depth + projection[0] * f16;
        float clipY = projection[9] * depth + projection[5] * f17;
        out[0] = (clipX / f20 * 0.5f + 0.5f) * perspectiveCamera.width;
        out[1] = (0.5f - clipY / f20 * 0.5f) * perspectiveCamera.height;
    }

    /**
     * Turn angle is the drag vector projected on the chosen screen direction, times dragFactor,
     * divided by dragScale.
     */
    public final void updateDrag(long now) {
        float f = (this.lastTouchX - this.touchDownX) * this.dragDirX;
        float f4 = (this.lastTouchY - this.touchDownY) * this.dragDirY + f;
        float f6 = this.dragFactor * f4 / this.dragScale;
        this.angle = f6;
        // The quarter-turn index truncates toward zero; crossing a multiple of π/2 raises flag 64.
        int i = (int) (f6 / 1.5707964f);
        if (i != this.lastSnapIndex) {
            this.lastSnapIndex = i;
            markDirty(64);
        }
        long[] jArr = this.historyTimes;
        int i2 = this.historyHead;
        jArr[i2] = now;
        this.historyAngles[i2] = this.angle;
        this.historyHead = (i2 + 1) % this.historyTimes.length;
        if (this.historyCount < this.historyTimes.length) {
            this.historyCount++;
        }
    }

    /**
     * Picks a whole number of quarter turns for the released layer, letting release velocity push
     * at most one step past the nearest one, and starts its animation as a finger move. soft
     * ignores velocity.
     */
    public final void snapToFace(long now, boolean soft) {
        float f;
        int count = this.historyCount;
        if (count >= 2) {
            // Estimate the release velocity over the last 100 ms of samples.
            int i = (this.historyHead + 7) % 8;
            int i2 = 1;
            int i3 = i;
            long[] times;
            while (true) {
                times = this.historyTimes;
                if (i2 >= count) {
                    break;
                }
                int candidate = (i - i2 + 8) % 8;
                if (times[i] - times[candidate] > 100000000L) {
                    break;
                }
                i2++;
                i3 = candidate;
            }
            long j = times[i];
            float f2 = (j - times[i3]) / 1E09f;
            f = (f2 > 0.005f && now - j < 80000000L) ? (this.historyAngles[i] - this.historyAngles[i3]) / f2 : 0.0f;
        } else {
            f = 0.0f;
        }
        float f3 = this.angle / 1.5707964f;
        float nearest = (float) Math.rint(f3);
        // Velocity is projected 0.12 s ahead: an angle of 0.6 rad with 6 rad/s gives 0.38 + 0.46 =
        // 0.84 quarter turns, which rounds to 1 although the nearest step is 0.
        float c = IntMath.clamp(soft ? nearest : (float) Math.rint(f * 0.12f / 1.5707964f + f3), nearest - 1.0f, nearest + 1.0f);
        // Normalized to 0..3, so -1 becomes 3, a counter-clockwise quarter turn; 0 means the layer
        // returns to rest and no move is applied.
        int i6 = ((int) c % 4 + 4) % 4;
        this.startAngle = this.angle;
        this.targetAngle = c * 1.5707964f;
        float abs = Math.min(1.0f, Math.abs(this.targetAngle - this.startAngle) / 1.5707964f);
        int speed = this.speedMode;
        // Time grows with the distance left: (fraction × 0.65 + 0.35) of 240, 160, 100 or 45 ms
        // for speeds 0, 1 (or other), 2 and 3; a full quarter at speed 1 takes 160 ms, no distance
        // 56 ms.
        this.moveTime = (long) ((abs * 0.65f + 0.35f) * (speed != 0 ? speed != 2 ? speed != 3 ? 160.0f : 45.0f : 100.0f : 240.0f) * 1E06f);
        this.currentMove = this.turnAxis | (this.firstLayer << 2) | (this.lastLayer << 7) | ((i6 & 3) << 12);
        this.previousMoveType = 0;
        this.instantMove = true;
        this.moveStartTime = now;
        this.moving = true;
        this.touchMode = 0;
    }

    public final void rotateDrag(float x, float y, long now) {
        float f = x - this.lastTouchX;
        float f2 = y - this.lastTouchY;
        rotateView(f, f2);
        float f3 = (now - this.lastMoveTime) / 1E09f;
        if (f3 < 0.004f) {
            f3 = 0.004f;
        }
        // Velocity in pixels per second, smoothed with 75% new sample; the time step is floored at
        // 4 ms so rapid events do not give huge speeds.
        this.velocityX = f / f3 * 0.75f + this.velocityX * 0.25f;
        this.velocityY = f2 / f3 * 0.75f + this.velocityY * 0.25f;
        this.lastTouchX = x;
        this.lastTouchY = y;
        this.lastMoveTime = now;
    }

    public final void rotateView(float dx, float dy) {
        if (this.rotationLocked) {
            return;
        }
        float hypot = (float) Math.hypot(dx, dy);
        if (hypot < 0.001f) {
            return;
        }
        PerspectiveCamera cam = this.camera;
        // A drag across the shorter screen side turns the view 1.1π radians, about an axis
        // perpendicular to the drag.
        float turn = 3.1415927f * hypot * 1.1f / Math.min(cam.width, cam.height);
        this.deltaRotation.setFromAxisAngle(dy / hypot, dx / hypot, 0.0f, turn);
        this.viewRotation.multiply(this.deltaRotation);
        this.viewRotation.normalize();
    }

    public final void endMoveQueue() {
        int i = this.queueSource;
        this.queueActive = false;
        this.pendingMoves.size = 0;
        this.queueIndex = 0;
        // Only a finished scramble queue moves the game to waiting for the first move and may
        // start the idle countdown.
        if (i == 3) {
            this.playState = 2;
            startIdleTimer();
            markDirty(16);
        }
        markDirty(4);
    }

    /**
     * Abandons any animating move without applying it and empties the queue; an active gesture is
     * set to ignored until release.
     */
    public final void resetMoveState() {
        this.moving = false;
        this.queueActive = false;
        this.pendingMoves.size = 0;
        this.queueIndex = 0;
        this.turnAxis = -1;
        this.angle = 0.0f;
        if (this.touchMode != 0) {
            this.touchMode = 6;
        }
        this.spinActive = false;
        this.spinAngle = 0.0f;
        this.flinging = false;
        this.hintActive = false;
        this.invalidHint = false;
    }

    public final void fillStatus(PuzzleState out) {
        synchronized (this.lock) {
            out.size = this.cubeSize;
            out.moveCount = this.backMoves.size;
            out.phase = this.playState;
            // Undo and redo are blocked while a scramble animates, while scramble or solver moves
            // are queued, and while a hint is marked invalid.
            boolean busy = this.queueActive && (this.queueSource == 4 || this.queueSource == 3);
            out.canUndo = !this.backMoves.isEmpty() && this.playState != 1 && !busy && !this.invalidHint;
            out.canRedo = !this.frontMoves.isEmpty() && this.playState != 1 && !busy && !this.invalidHint;
            out.cubeSolved = this.model.isSolved();
            boolean showingHint = this.hintActive;
            out.hintMove = showingHint ? this.hintMove : -1;
            out.solverBusy = this.invalidHint;
            out.solverFailed = this.hintUnavailable;
            out.solving = this.queueActive && this.queueSource == 4;
            out.progressDone = this.queueIndex;
            out.progressTotal = this.pendingMoves.size;
            out.inspecting = this.idleTimerActive;
            out.locked = this.rotationLocked;
            out.hintFace = -1;
            // The hint's face color is only given on a 3×3 cube, for a single-layer turn of layer
            // 0 or 2; the face uses the same mapping as grabFace and the center sticker sits at
            // index face × 9 + 4.
            if (showingHint && this.cubeSize == 3) {
                int move = this.hintMove;
                int i = (move >>> 2) & 31;
                // Only single outer-layer turns map to a face center color.
                if (i == ((move >>> 7) & 31) && (i == 0 || i == this.cubeSize - 1)) {
                    boolean outer = i == this.cubeSize - 1;
                    int sign = outer ? 1 : -1;
                    int i3 = move & 3;
                    int face = i3 != 0 ? i3 != 1 ? sign > 0 ? 2 : 5 : sign > 0 ? 0 : 3 : sign > 0 ? 1 : 4;
                    out.hintFace = this.model.colors[face * 9 + 4];
                    int i4 = (move >>> 12) & 3;
                    // Type 2 is a half turn; type 1 is 3 turns on the far layer or 1 turn on layer
                    // 0, since the same rotation looks opposite from the two faces; otherwise 0.
                    int type = 0;
                    if (i4 == 2) {
                        type = 2;
                    } else if (i4 == (outer ? 3 : 1)) {
                        type = 1;
                    }
                    out.hintDirection = type;
                }
            }
        }
    }

    /**
     * Ors the pending bits into the shared counter with a compare-and-set loop and posts stepTask
     * only if the counter was 0 before, so several flushes before the task runs cause one post.
     */
    public final void flushDirtyFlags() {
        int i = this.dirtyFlags;
        if (i != 0) {
            this.dirtyFlags = 0;
            MainActivity main = this.activity;
            AtomicInteger atomicInteger = main.counter;
            int i2;
            do {
                i2 = atomicInteger.get();
            } while (!atomicInteger.compareAndSet(i2, i2 | i));
            if (i2 == 0) {
                main.handler.post(main.refreshTask);
            }
        }
    }

    public final void markDirty(int flag) {
        this.dirtyFlags |= flag;
    }

    /**
     * Adds the running interval to elapsedBase in milliseconds and pauses; also ends the idle
     * countdown.
     */
    public final void stopTimer() {
        synchronized (this.lock) {
            this.idleTimerActive = false;
            if (this.timerRunning) {
                this.elapsedBase += (System.nanoTime() - this.timerStart) / 1000000;
                this.timerRunning = false;
            }
        }
    }

    /**
     * Restarts timing from zero and enters the timed state 3.
     */
    public final void startSolvedTimer() {
        this.idleTimerActive = false;
        this.elapsedBase = 0L;
        this.timerStart = System.nanoTime();
        this.timerRunning = true;
        this.playState = 3;
        markDirty(4);
    }

    public final void startIdleTimer() {
        // The idle countdown only starts in mode 1 for a scrambled cube still waiting for its
        // first move.
        if (this.idleEnabled && this.playState == 2 && this.mode == 1 && !this.idleTimerActive) {
            this.idleTimerActive = true;
            this.idleStartTime = System.nanoTime();
            markDirty(4);
        }
    }

    public final long getElapsedMillis() {
        long j = this.elapsedBase;
        return this.timerRunning ? ((System.nanoTime() - this.timerStart) / 1000000) + j : j;
    }

    /**
     * Bakes the partial spin into viewRotation before stopping it, so the cube does not jump back
     * when the spin is cut short.
     */
    public final void cancelSpin() {
        if (!this.spinActive) {
            return;
        }
        this.spinRotation.setFromAxisAngle(0.0f, 1.0f, 0.0f, this.spinAngle);
        this.viewRotation.multiply(this.spinRotation);
        this.viewRotation.normalize();
        this.spinActive = false;
        this.spinAngle = 0.0f;
    }

    /**
     * Builds the inverse sequence that undoes history back to markerIndex, or, with no marker, all
     * history followed by the whole scramble, newest first, merging adjacent turns of the same
     * layers through appendMerged.
     */
    public final IntList buildFullSequence() {
        IntList intList = new IntList(this.moveList.size + this.backMoves.size + 1);
        int i = this.markerIndex >= 0 ? this.markerIndex : 0;
        int i2 = this.backMoves.size - 1;
        if (i <= i2) {
            while (true) {
                appendMerged(intList, this.backMoves.items[i2]);
                if (i2 == i) {
                    break;
                }
                i2--;
            }
        }
        if (this.markerIndex < 0) {
            for (int i3 = this.moveList.size - 1; -1 < i3; i3--) {
                appendMerged(intList, this.moveList.items[i3]);
            }
        }
        return intList;
    }

    /**
     * Applies the finished move, records it according to its source, tracks hint progress and
     * detects a solve.
     */
    public final void completeCurrentMove() {
        this.moving = false;
        int move = this.currentMove;
        int i2 = this.previousMoveType;
        this.turnAxis = -1;
        this.angle = 0.0f;
        // A move with zero turns (a drag released at rest) changes nothing.
        if (((move >>> 12) & 3) != 0) {
            this.model.applyMove(move);
            this.stateVersion++;
            // Finger moves, solver moves (4) and source 5 go into history and clear redo; other
            // queued sources change the cube without history.
            if (i2 == 0) {
                this.backMoves.add(move);
                this.frontMoves.size = 0;
                markDirty(1);
                // A finger move during solver playback cancels the remaining solver moves.
                if (this.queueActive && this.queueSource == 4) {
                    int i3 = this.queueIndex;
                    if (i3 < this.pendingMoves.size) {
                        this.pendingMoves.size = i3 < 0 ? 0 : i3;
                    }
                    endMoveQueue();
                }
            } else if (i2 == 4) {
                this.backMoves.add(move);
                this.frontMoves.size = 0;
                markDirty(2);
            } else if (i2 != 5) {
                markDirty(2);
            } else {
                this.backMoves.add(move);
                this.frontMoves.size = 0;
                markDirty(1);
            }
            int[] hints = this.hintMoves;
            // If the move matches the next hint step and the hint was valid for the previous
            // version, the hint advances and is restamped for the new version.
            if (hints != null && this.hintStamp == this.stateVersion - 1 && this.hintIndex < hints.length && hints[this.hintIndex] == move) {
                this.hintIndex++;
                this.hintStamp = this.stateVersion;
            }
            this.hintActive = false;
            markDirty(4);
            // Scramble moves never count as solving. Sources 1 and 2 only set the marker; a solve
            // during timing or waiting, or by solver moves, stops the timer, records the result
            // and starts the celebration spin (flags 8 and 4).
            if (i2 != 3 && this.model.isSolved()) {
                this.markerIndex = this.backMoves.size;
                if (i2 != 1 && i2 != 2) {
                    boolean z = this.playState == 3 || this.playState == 2;
                    if (z || i2 == 4) {
                        stopTimer();
                        this.startElapsed = getElapsedMillis();
                        this.sequenceLength = this.backMoves.size;
                        this.solving = z;
                        this.prevMirrored = this.solved;
                        this.playState = 0;
                        this.spinActive = true;
                        this.spinStartTime = System.nanoTime();
                        this.spinAngle = 0.0f;
                        markDirty(12);
                    }
                }
            }
        }
        // Finger moves do not close a queue; for queued moves the queue ends once all pending
        // moves are used.
        if (i2 != 0 && this.queueActive && this.queueIndex >= this.pendingMoves.size) {
            endMoveQueue();
        }
    }
}
