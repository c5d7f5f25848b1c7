/* Move and solved sounds from res/raw, played through one SoundPool when sound is on. */
package app.feedback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import io.github.zk_haunt.selberix.R;

public final class SoundPlayer {
    public final SoundPool pool;
    public final int moveId;
    public final int solvedId;
    public boolean enabled = true;

    public SoundPlayer(final Context context) {
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        moveId = pool.load(context, R.raw.move, 1);
        solvedId = pool.load(context, R.raw.solved, 1);
    }

    /** A turn made by the player plays at full volume, an automatic one softer. */
    public void playMove(final boolean byPlayer) {
        if (!enabled) return;
        final float volume = byPlayer ? 1f : 0.5f;
        pool.play(moveId, volume, volume, 0, 0, 1f);
    }
}
