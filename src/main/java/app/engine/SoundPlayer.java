package app.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Sound id n is the asset snd<n>.wav. Effects play through a SoundPool, music through one
 * MediaPlayer. While disabled every play does nothing, and a missing or unplayable sound is
 * skipped without an exception.
 */
public class SoundPlayer {
  private Context context;
  private SoundPool pool;
  private SparseIntArray sounds = new SparseIntArray();
  private MediaPlayer music;
  private int musicId = -1;
  private boolean enabled;

  public void init(Context context, int[] ids) {
    this.context = context;
    pool = new SoundPool.Builder().setMaxStreams(4).build();
    for (int id : ids) {
      try (AssetFileDescriptor fd = context.getAssets().openFd("snd" + id + ".wav")) {
        sounds.put(id, pool.load(fd, 1));
      } catch (Exception e) {
      }
    }
  }

  public void reset() {
    stopMusic();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Asking for the track already playing does nothing unless restart is set. */
  public void playMusic(int id, boolean loop, boolean restart) {
    if (!enabled || id == musicId && !restart) {
      return;
    }
    stopMusic();
    // Set before loading, so a track that fails is not retried on every call.
    musicId = id;
    try (AssetFileDescriptor fd = context.getAssets().openFd("snd" + id + ".wav")) {
      music = new MediaPlayer();
      music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      music.setLooping(loop);
      music.prepare();
      music.start();
    } catch (Exception e) {
    }
  }

  /** One-shot effect. */
  public void play(int id) {
    if (enabled && pool != null) {
      pool.play(sounds.get(id), 1, 1, 1, 0, 1);
    }
  }

  public void stopMusic() {
    if (music != null) {
      music.release();
      music = null;
    }
    musicId = -1;
  }

  /** Pauses the music and keeps its id; resume() continues it. */
  public void pauseMusic() {
    try {
      music.pause();
    } catch (Exception e) {
    }
  }

  public void resume() {
    try {
      if (enabled) {
        music.start();
      }
    } catch (Exception e) {
    }
  }

  public void stopAll() {
    stopMusic();
    if (pool != null) {
      pool.release();
      pool = null;
    }
  }
}
