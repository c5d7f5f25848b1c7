/*
 * Builds the content of one of four screens (solve statistics, settings, help, about) into a
 * vertical LinearLayout handed to invoke, with kind choosing the screen and host supplying the
 * MainActivity. The activity provides the stores, theme colours, screen density and row-building
 * helpers. The statistics screen reads counts and times from the activity's stats store and
 * derives the average and trimmed five-solve figures here. The settings screen reads each stored
 * preference and wires a SettingsChangeListener for each row. The remaining members give this
 * Kotlin function object its equality, hash and text form.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.selberix.MainActivity;
import app.selberix.store.CubeStorage;
import app.selberix.store.Stats;
import app.selberix.store.ThemeData;
import app.selberix.ui.TimerView;

import io.github.zk_haunt.selberix.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.util.IntMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Serves as a Kotlin one-argument function whose argument is the container to fill and whose
 * result is always Unit; it is also Serializable, so the non-transient fields below travel with
 * it.
 */
public final class ScreenBuilder implements Function1, Serializable {
    /**
     * Caches the object that toString resolves to; being transient, it is not serialized and is
     * filled again lazily on first use after deserialization.
     */
    public transient ScreenBuilder resolvedSelf;

    /**
     * Selects the screen in invoke: 0 is statistics, 1 settings, 2 help, and any other value the
     * about screen; it takes no part in equals or hashCode.
     */
    public final int kind;

    /**
     * Cast to MainActivity by every branch of invoke, so any other type fails with
     * ClassCastException when the function runs.
     */
    public final Object host;
    public final String methodName;
    public final String signature;
    public final boolean reflective;

    public ScreenBuilder(Object host, String methodName, String signature, boolean reflective, int kind) {
        this.kind = kind;
        this.host = host;
        this.methodName = methodName;
        this.signature = signature;
        this.reflective = reflective;
    }

    /**
     * The argument must be a non-null LinearLayout; null fails the Kotlin parameter check and
     * other types fail the cast, and views are only appended, never cleared, so the caller
     * supplies an empty container.
     */
    @Override
    public final Object invoke(Object p0) {
        switch (kind) {
            case 0: {
                LinearLayout content = (LinearLayout) p0;
                Intrinsics.checkNotNullParameter(content, "p0");
                MainActivity activity = (MainActivity) host;
                boolean any = false;
                // Walks puzzle sizes 2 through 20 inclusive, adding one card per size that has at
                // least one recorded solve.
                for (int sz =2; sz<21; sz++) {
                    // The stats property is a Kotlin late-initialized field; reading it before
                    // MainActivity sets it throws UninitializedPropertyAccessException, and the
                    // throw null after it is never reached.
                    CubeStorage stats = activity.stats;
                    if (stats == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("stats");
                        throw null;
                    }
                    SharedPreferences prefs = (SharedPreferences) stats.storage;
                    // Each size keeps its own preference keys built by appending the size, e.g.
                    // size 3 uses solves_3, total_3 and fewest_3.
                    int count = prefs.getInt("solves_" + sz, 0);
                    Stats entry;
                    // A size with no solves yields no Stats object, so no card is drawn for it,
                    // and the division by count further down never sees zero.
                    if (count == 0) {
                        entry = null;
                    } else {
                        List recentTimes = stats.getRecentTimes(sz);

                        // Average of the last five solves without the best and the worst one.
                        long averageOf5;
                        // With five or more times this takes the last five, sorts them and
                        // averages the middle three; e.g. 12000, 9000, 15000, 11000, 10000 sort to
                        // 9000…15000, and (10000 + 11000 + 12000) / 3 = 11000.
                        if (recentTimes.size() >= 5) {
                            int size = recentTimes.size();
                            List lastFive;
                            // Because the outer check guarantees at least five entries, this
                            // branch is the exactly-five case; longer lists copy only their last
                            // five elements in the loop below.
                            if (5 >= size) {
                                lastFive = kotlin.collections.CollectionsKt.toList(recentTimes);
                            } else {
                                ArrayList tail = new ArrayList<>(5);
                                for (int k = size - 5; k < size; k++) {
                                    tail.add(recentTimes.get(k));
                                }
                                lastFive = tail;
                            }
                            List sorted;
                            if (lastFive.size() <= 1) {
                                sorted = kotlin.collections.CollectionsKt.toList(lastFive);
                            } else {
                                // Sorts a copied array of the stored values by their natural
                                // order, so indices 1 to 3 below are the middle three and the
                                // fastest and slowest are dropped.
                                Object[] values = lastFive.toArray(new Comparable[0]);
                                Comparable[] comparables = (Comparable[]) values;
                                if (comparables.length > 1) {
                                    Arrays.sort(comparables);
                                }
                                sorted = Arrays.asList(values);
                            }
                            long second = ((Number) sorted.get(1)).longValue();
                            long secondAndThird = ((Number) sorted.get(2)).longValue() + second;
                            averageOf5 = (((Number) sorted.get(3)).longValue() + secondAndThird) / 3;
                        } else {
                            // A negative value marks that fewer than five solves exist; the card
                            // shows a dash instead of a time for it.
                            averageOf5 = -1;
                        }
                        // The third argument is the mean time per solve by integer division, e.g.
                        // total 95000 over 8 solves gives 11875; a missing fewest value defaults
                        // to -1.
                        entry = new Stats(count, stats.getBestTime(sz), prefs.getLong("total_" + sz, 0) / count, averageOf5,
                                prefs.getInt("fewest_" + sz, -1));
                    }
                    if (entry != null) {
                        LinearLayout card = new LinearLayout(activity);
                        card.setOrientation(LinearLayout.VERTICAL);
                        // The card background comes from three drawable variants chosen by the
                        // activity's theme helper, the third being the light-style card.
                        card.setBackgroundResource(activity.pickThemeResource(R.drawable.bg_stat_card, R.drawable.bg_stat_card, R.drawable.bg_stat_card_light));
                        // Sizes are given in dp and converted to pixels with the activity's
                        // density, truncated by the int cast, e.g. 14 × 2.75 = 38.5 becomes 38.
                        int pad = (int) (14 * activity.density);
                        card.setPadding(pad, pad, pad, pad);

                        LinearLayout header = new LinearLayout(activity);
                        header.setOrientation(LinearLayout.HORIZONTAL);
                        TextView title = new TextView(activity);

                        {
                            title.setText(activity.getString(R.string.size_format, sz));

                            title.setTextColor(activity.textPrimary);
                            title.setTextSize(17);
                            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        }

                        // Zero width with weight 1 lets the title take all spare space, pushing
                        // the solve count to the right end of the header.
                        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                        TextView countView = new TextView(activity);

                        {
                            // The plural resource picks its wording from entry.count, and the same
                            // count is passed again as the format argument.
                            countView.setText(
                                    countView.getResources().getQuantityString(R.plurals.solves_count, entry.count, entry.count));
                            countView.setTextColor(activity.textTertiary);
                            countView.setTextSize(13);
                        }

                        header.addView(countView);
                        card.addView(header);

                        LinearLayout row = new LinearLayout(activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setPadding(0, (int) (10 * activity.density), 0, 0);

                        {
                            int timerState = TimerView.NO_SHADOW_STATE;
                            String bestText = IntMath.formatTime(entry.bestMillis);
                            String bestLabel = activity.getString(R.string.stats_best);
                            Intrinsics.checkNotNullExpressionValue(bestLabel, "getString(...)");

                            // Each of the four stat columns has zero width and weight 1, so they
                            // split the row into equal quarters whatever their text length.
                            row.addView(activity.statItem(bestText, bestLabel), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                            String averageText = IntMath.formatTime(entry.averageMillis);
                            String averageLabel = activity.getString(R.string.stats_average);
                            Intrinsics.checkNotNullExpressionValue(averageLabel, "getString(...)");

                            row.addView(activity.statItem(averageText, averageLabel), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                            // The dash is kept when entry.averageOf5Millis is negative, which
                            // happens when fewer than five solves exist.
                            String averageOf5Text = "\u2013";
                            if (entry.averageOf5Millis >= 0) {
                                averageOf5Text = IntMath.formatTime(entry.averageOf5Millis);
                            }

                            String averageOf5Label = activity.getString(R.string.stats_ao5);
                            Intrinsics.checkNotNullExpressionValue(averageOf5Label, "getString(...)");
                            row.addView(activity.statItem(averageOf5Text, averageOf5Label),
                                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                            // A stored value below zero, including the -1 default, means no fewest
                            // count is recorded and shows the same dash.
                            String fewestText = entry.fewestMoves >= 0 ? String.valueOf(entry.fewestMoves) : "\u2013";
                            String fewestLabel = activity.getString(R.string.stats_fewest);
                            Intrinsics.checkNotNullExpressionValue(fewestLabel, "getString(...)");
                            row.addView(activity.statItem(fewestText, fewestLabel),
                                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            card.addView(row);
                        }

                        CubeStorage statsForSize = activity.stats;
                        if (statsForSize == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("stats");
                            throw null;
                        }

                        // Reads the recent times again from the stats store to build the line of
                        // latest results under the stat row.
                        List recentTimes = statsForSize.getRecentTimes(sz);

                        // Up to five most recent times, newest first.
                        List recentList;
                        {
                            List recent = kotlin.collections.CollectionsKt.asReversed(recentTimes);
                            // With more than five entries, at most five are copied by stepping
                            // backwards from the end of the list, so the newest time comes first.
                            if (5 < recent.size()) {
                                ArrayList newest = new ArrayList<>(5);
                                recentList = newest;
                                Iterator iterator = recentTimes.listIterator(recentTimes.size());
                                int taken = 0;
                                // Stops after five elements or when the backward iterator runs
                                // out, whichever comes first.
                                do {
                                    ListIterator backwards = (ListIterator) iterator;
                                    if (!backwards.hasPrevious()) {
                                        break;
                                    }
                                    newest.add(backwards.previous());
                                } while (++taken != 5);
                                int size = newest.size();
                                // A one-element result is replaced by an immutable singleton list
                                // and an empty one by a shared empty list; larger results stay in
                                // the ArrayList.
                                if (size != 0) {
                                    if (size == 1) {
                                        recentList = Collections.singletonList(newest.get(0));
                                    }
                                } else {
                                    recentList = kotlin.collections.CollectionsKt.emptyList();
                                }
                            } else {
                                recentList = kotlin.collections.CollectionsKt.toList(recent);
                            }
                        }
                        // The recent line only appears when at least two times are available; a
                        // single time would just repeat information already on the card.
                        if (recentList.size() > 1) {
                            TextView recentView = new TextView(activity);

                            String dot = "  \u00b7  ";
                            {
                                // The times are joined with a spaced middle-dot separator, each
                                // converted through ValueConverter(2), and the joined text is put
                                // into the stats_recent format string.
                                recentView.setText(activity.getString(R.string.stats_recent, kotlin.collections.CollectionsKt.joinToString(recentList, dot, "", "", -1, "...", new ValueConverter(2))));

                                recentView.setTextColor(activity.textTertiary);
                                recentView.setTextSize(12);
                                // The OpenType tnum feature gives digits equal widths, so times in
                                // the recent line keep a steady width as values change.
                                recentView.setFontFeatureSettings("tnum");
                                recentView.setPadding(0, (int) (10 * activity.density), 0, 0);
                            }

                            card.addView(recentView);
                        }

                        LinearLayout.LayoutParams lp =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = (int) (10 * activity.density);
                        content.addView(card, lp);
                        // Records that at least one card was added, so the empty-state message
                        // below is skipped.
                        any = true;
                    }
                }

                if (!any) {
                    TextView empty = new TextView(activity);

                    {
                        empty.setTextAppearance(R.style.BodyText);
                        empty.setTextColor(activity.textSecondary);
                        empty.setText(activity.getString(R.string.stats_empty));
                        // CENTER_HORIZONTAL combined with CENTER_VERTICAL centres the
                        // empty-state message.
                        empty.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        int pad = (int) (24 * activity.density);
                        empty.setPadding(0, pad, 0, pad);
                    }

                    content.addView(empty,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                return Unit.INSTANCE;
            }
            // Builds the settings screen section by section, each reading its stored value from
            // the settings store and attaching a listener whose kind number selects the setting it
            // writes.
            case 1: {
                LinearLayout content = (LinearLayout) p0;
                Intrinsics.checkNotNullParameter(content, "p0");
                MainActivity activity = (MainActivity) host;
                content.addView(activity.sectionLabel(R.string.settings_colors));
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    // The palette row is a segment row seeded with the stored palette, using two
                    // change listeners and ValueConverter(0) for its values.
                    int mode = settings.getPalette();
                    ValueConverter labelFor = new ValueConverter(0);
                    SettingsChangeListener previewFor = new SettingsChangeListener(activity, 4);
                    SettingsChangeListener onSelect = new SettingsChangeListener(activity, 5);
                    content.addView(activity.optionGrid(mode, labelFor, previewFor, 4, onSelect));
                }
                content.addView(activity.sectionLabel(R.string.settings_tiles));
                {
                    // The label order sets the stored index, so 0 means stickerless and 1 means
                    // stickers.
                    final String[] tiles = {activity.getString(R.string.tiles_stickerless), activity.getString(R.string.tiles_stickers)};
                    List choices = kotlin.collections.ArraysKt.asList(tiles);

                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    // The stored index is passed through IntMath.clamp with bounds 0 and 1,
                    // matching the two labels of this row.
                    int idx = IntMath.clamp(((SharedPreferences) settings.storage).getInt("tiles", 0), 0, 1);
                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 6);

                    View row = activity.chipRow(choices, idx, onChange);

                    content.addView(row);
                }
                content.addView(activity.sectionLabel(R.string.settings_body));
                {
                    String[] arr = ThemeData.themeNames;

                    // Only the first three theme names are offered; if the array held fewer,
                    // Arrays.copyOf would pad the list with nulls.
                    List options = Arrays.asList(Arrays.copyOf(arr, 3));

                    Intrinsics.checkNotNullExpressionValue(options, "asList(...)");

                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    int idx = IntMath.clamp(((SharedPreferences) settings.storage).getInt("body", 0), 0, 2);
                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 7);

                    View row = activity.chipRow(options, idx, onChange);

                    content.addView(row);
                }
                content.addView(activity.sectionLabel(R.string.settings_background));
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    // The background uses the background_v2 key with bounds 0 to 3, built as a
                    // segment row with its own pair of listeners.
                    int idx = IntMath.clamp(((SharedPreferences) settings.storage).getInt("background_v2", 0), 0, 3);

                    ValueConverter labelFor = new ValueConverter(1);
                    SettingsChangeListener previewFor = new SettingsChangeListener(activity, 8);
                    SettingsChangeListener onSelect = new SettingsChangeListener(activity, 9);
                    content.addView(activity.optionGrid(idx, labelFor, previewFor, 2, onSelect));

                }
                content.addView(activity.sectionLabel(R.string.settings_speed));
                {
                    final String[] speeds = {activity.getString(R.string.speed_slow), activity.getString(R.string.speed_normal), activity.getString(R.string.speed_fast), activity.getString(R.string.speed_instant)};
                    List choices = kotlin.collections.ArraysKt.asList(speeds);

                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    // Speed defaults to index 1, the second label, when nothing is stored, and the
                    // bounds 0 to 3 match the four labels.
                    int idx = IntMath.clamp(((SharedPreferences) settings.storage).getInt("speed", 1), 0, 3);

                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 10);

                    View row = activity.chipRow(choices, idx, onChange);

                    content.addView(row);
                }
                content.addView(activity.sectionLabel(0));
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    // Inspection is off by default, while sound, haptics and the timer display
                    // below all default to on.
                    boolean val = ((SharedPreferences) settings.storage).getBoolean("inspection", false);

                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 11);

                    View row = activity.switchRow(R.string.settings_inspection, val, onChange);

                    content.addView(row);
                }
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    boolean val = ((SharedPreferences) settings.storage).getBoolean("sound", true);

                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 1);

                    View row = activity.switchRow(R.string.settings_sound, val, onChange);

                    content.addView(row);
                }
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    boolean val = ((SharedPreferences) settings.storage).getBoolean("haptics", true);

                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 2);

                    View row = activity.switchRow(R.string.settings_haptics, val, onChange);

                    content.addView(row);
                }
                {
                    CubeStorage settings = activity.settings;
                    if (settings == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("settings");
                        throw null;
                    }

                    boolean val = ((SharedPreferences) settings.storage).getBoolean("show_timer", true);

                    SettingsChangeListener onChange = new SettingsChangeListener(activity, 3);

                    View row = activity.switchRow(R.string.settings_timer, val, onChange);

                    content.addView(row);
                }

                Button reset = new Button(activity);

                {
                    reset.setText(R.string.settings_reset_stats);
                    reset.setTextAppearance(R.style.SecondaryButton);
                    reset.setAllCaps(false);
                    reset.setBackgroundResource(activity.pickThemeResource(R.drawable.bg_button_secondary, R.drawable.bg_button_secondary, R.drawable.bg_button_secondary_light));
                    reset.setTextColor(activity.textPrimary);
                    // Clearing the state list animator removes the default button elevation change
                    // on press, so the button stays flat like the other rows.
                    reset.setStateListAnimator(null);

                    // The click is handled by MenuClickListener with kind 18 on the same activity.
                    reset.setOnClickListener(new MenuClickListener(activity, 18));
                }

                // The reset button spans the full width at 48 dp tall, with 20 dp above it to
                // separate it from the toggles.
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * activity.density));
                rp.topMargin = (int) (20 * activity.density);
                content.addView(reset, rp);

                View privacyNote = activity.privacyNote();

                content.addView(privacyNote);
                return Unit.INSTANCE;
            }
            // The help screen holds just the help body text followed by the same privacy note used
            // at the end of the settings screen.
            case 2: {
                LinearLayout content = (LinearLayout) p0;
                Intrinsics.checkNotNullParameter(content, "p0");
                MainActivity activity = (MainActivity) host;
                TextView tv = new TextView(activity);

                {
                    tv.setTextAppearance(R.style.BodyText);
                    tv.setTextColor(activity.textSecondary);
                    tv.setText(activity.getString(R.string.help_text));
                }

                content.addView(tv);

                View privacyNote = activity.privacyNote();

                content.addView(privacyNote);
                return Unit.INSTANCE;
            }
            // Any kind other than 0, 1 or 2 builds the about screen: an icon and name header, a
            // tagline, then developer, source, privacy and credits sections.
            default: {
                LinearLayout content = (LinearLayout) p0;
                Intrinsics.checkNotNullParameter(content, "p0");
                MainActivity activity = (MainActivity) host;
                LinearLayout header = new LinearLayout(activity);
                {
                    header.setOrientation(LinearLayout.HORIZONTAL);
                    // CENTER_VERTICAL lines the icon and the name block up on their vertical
                    // centres.
                    header.setGravity(Gravity.CENTER_VERTICAL);
                    header.setPadding(0, (int) (6 * activity.density), 0, 0);

                    ImageView mark = new ImageView(activity);
                    {
                        mark.setImageResource(R.mipmap.ic_launcher);
                        // Screen readers skip the decorative icon next to the app name.
                        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }

                    // The icon is a 60 dp square in pixels, used for both its width and its
                    // height.
                    int iconSize = (int) (60 * activity.density);
                    header.addView(mark, new LinearLayout.LayoutParams(iconSize, iconSize));

                    LinearLayout nameBlock = new LinearLayout(activity);
                    {
                        nameBlock.setOrientation(LinearLayout.VERTICAL);
                        nameBlock.setPadding((int) (14 * activity.density), 0, 0, 0);

                        TextView appName = new TextView(nameBlock.getContext());
                        appName.setText(activity.getString(R.string.app_name));
                        appName.setTextColor(activity.textPrimary);
                        appName.setTextSize(20);
                        appName.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        nameBlock.addView(appName);

                        TextView docs = new TextView(nameBlock.getContext());

                        String version = "";
                        try {
                            // On API 33 and later the overload taking a PackageInfoFlags object is
                            // used, older releases get the int-flags overload with 0; any
                            // exception leaves the version text empty.
                            PackageInfo pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? activity.getPackageManager()
                                    .getPackageInfo(activity.getPackageName(), BackCallbackHelper.emptyPackageInfoFlags()) :
                                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                            String s = pi.versionName;
                            // A null versionName also falls back to an empty string, so the format
                            // call never receives null.
                            version = s != null ? s : "";
                        } catch (Exception ignored) {
                        }

                        {
                            docs.setText(activity.getString(R.string.about_version, version));
                            docs.setTextColor(activity.textTertiary);
                            docs.setTextSize(12);
                        }

                        nameBlock.addView(docs);
                    }
                    header.addView(nameBlock);
                }
                content.addView(header);

                TextView ver1 = new TextView(activity);
                {
                    ver1.setTextAppearance(R.style.BodyText);
                    ver1.setTextColor(activity.textSecondary);
                    ver1.setText(activity.getString(R.string.about_tagline));

                    ver1.setPadding(0, (int) (14 * activity.density), 0, 0);
                }
                content.addView(ver1);

                // The account names and repository name come from string resources and are reused
                // below to build both the displayed text and the link targets.
                String username = activity.getString(R.string.about_github_user);
                Intrinsics.checkNotNullExpressionValue(username, "getString(...)");
                String xUser = activity.getString(R.string.about_x_user);
                Intrinsics.checkNotNullExpressionValue(xUser, "getString(...)");
                String repo = activity.getString(R.string.about_repo_name);
                Intrinsics.checkNotNullExpressionValue(repo, "getString(...)");
                content.addView(activity.sectionLabel(R.string.about_developer));
                {
                    String madeBy = activity.getString(R.string.about_made_by, activity.getString(R.string.about_author));
                    Intrinsics.checkNotNullExpressionValue(madeBy, "getString(...)");

                    View mk = activity.bodyText(madeBy);

                    content.addView(mk);
                    String github = activity.getString(R.string.about_github);
                    Intrinsics.checkNotNullExpressionValue(github, "getString(...)");

                    // Each link row gets an icon, a label, a short displayed handle and the full
                    // https address passed to buildLinkRow.
                    View row2 = activity.linkRow(R.drawable.ic_github, github, "github.com/" + username, "https://github.com/" + username);

                    content.addView(row2);

                    String xd = activity.getString(R.string.about_x);
                    Intrinsics.checkNotNullExpressionValue(xd, "getString(...)");

                    View row3 = activity.linkRow(R.drawable.ic_x, xd, "@" + xUser, "https://x.com/" + xUser);

                    content.addView(row3);
                }
                content.addView(activity.sectionLabel(R.string.about_source));
                {
                    // The repository address is built from the same user and repository names,
                    // with the scheme left off for the version shown on screen.
                    String ghRepoUrl = "https://github.com/" + username + "/" + repo;

                    String ghRepoPath = "github.com/" + username + "/" + repo;
                    String sourceDesc = activity.getString(R.string.about_source_detail);
                    Intrinsics.checkNotNullExpressionValue(sourceDesc, "getString(...)");
                    View repoRow = activity.linkRow(R.drawable.ic_code, ghRepoPath, sourceDesc, ghRepoUrl);

                    content.addView(repoRow);
                }
                content.addView(activity.sectionLabel(R.string.about_privacy));
                {
                    String pn = activity.getString(R.string.privacy_note);
                    Intrinsics.checkNotNullExpressionValue(pn, "getString(...)");

                    View privacyNote3 = activity.bodyText(pn);

                    content.addView(privacyNote3);

                    String about = activity.getString(R.string.about_links_note);
                    Intrinsics.checkNotNullExpressionValue(about, "getString(...)");

                    TextView tv2 = activity.bodyText(about);

                    // Adds 8 dp above the links note to separate it from the privacy note.
                    tv2.setPadding(0, (int) (8 * activity.density), 0, 0);

                    content.addView(tv2);
                }
                content.addView(activity.sectionLabel(R.string.about_credits));
                {
                    String creditText = activity.getString(R.string.about_credits_text);
                    Intrinsics.checkNotNullExpressionValue(creditText, "getString(...)");
                    View credit = activity.bodyText(creditText);
                    content.addView(credit);
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Returns one of two objects depending on the reflective flag; equals and hashCode both call
     * it, so the flag takes part in both comparisons.
     */
    public final kotlin.reflect.KDeclarationContainer owner() {
        if (reflective) {
            return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(ScreenBuilder.class);
        } else {
            return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(ScreenBuilder.class);
        }
    }

    /**
     * Two builders are equal when method name, signature, host and the owner object all match;
     * kind is not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ScreenBuilder) {
            ScreenBuilder l = (ScreenBuilder) other;
            return methodName.equals(l.methodName) && signature.equals(l.signature) && Intrinsics.areEqual(host, l.host) && owner().equals(l.owner());
        }
        // Repeats the type check already made above, so the lines inside it are never reached.
        if (other instanceof ScreenBuilder) {
            ScreenBuilder self = resolvedSelf;
            if (self == null) {
                self = this;
                resolvedSelf = this;
            }
            return other.equals(self);
        }
        return false;
    }

    /**
     * Mixes the owner hash, methodName and signature with multiplier 31, leaving host out;
     * objects equal under equals still get equal hashes.
     */
    @Override
    public int hashCode() {
        return (((31 * owner().hashCode()) + methodName.hashCode()) * 31) + signature.hashCode();
    }

    /**
     * Resolves and caches the object to print in resolvedSelf, then delegates to it when it is a
     * different object.
     */
    @Override
    public String toString() {
        ScreenBuilder self = resolvedSelf;
        if (self == null) {
            self = this;
            resolvedSelf = this;
        }
        if (self != this) {
            return self.toString();
        }
        String name = methodName;
        // The JVM constructor name <init> is reported as a constructor, and any other name as a
        // function, each with a note that Kotlin reflection is unavailable.
        return "<init>".equals(name) ? "constructor (Kotlin reflection is not available)" : "function " + name + " (Kotlin reflection is not available)";
    }
}
