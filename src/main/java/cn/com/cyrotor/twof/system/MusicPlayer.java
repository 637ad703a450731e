package cn.com.cyrotor.twof.system;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time. Media failures are swallowed, so a missing or unplayable
 * file only means silence. The loop count, volume and mute flag are kept across loads.
 */
public final class MusicPlayer {
    private static Player player;
    private static String currentFile;
    private static int loopCount = 1;
    private static int volume = 100;
    private static boolean muted;

    /**
     * Releases the current player and, if path is not null, prepares path for play().
     */
    public static synchronized void load(String path) {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        currentFile = path;
        if (path == null) {
            return;
        }
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            applyLoopCount();
            applyVolume();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Starts or continues the loaded track; does nothing when none is loaded.
     */
    public static synchronized void play() {
        if (player == null) {
            return;
        }
        try {
            applyLoopCount();
            applyVolume();
            player.start();
        } catch (Exception e) {
        }
    }

    public static synchronized void play(String path) {
        load(path);
        play();
    }

    /**
     * Stops the track but keeps it loaded, so play() continues it.
     */
    public static synchronized void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public static synchronized void pause() {
        stop();
    }

    public static synchronized void resume() {
        play();
    }

    /**
     * -1 loops forever, n > 0 plays n times. Applied before the next start.
     */
    public static synchronized void setLoopCount(int n) {
        loopCount = n;
        applyLoopCount();
    }

    public static synchronized void setMuted(boolean mute) {
        muted = mute;
        applyVolume();
    }

    public static synchronized boolean isMuted() {
        return muted;
    }

    /**
     * Volume 0..100.
     */
    public static synchronized void setVolume(int v) {
        volume = v;
        applyVolume();
    }

    public static synchronized int getVolume() {
        return volume;
    }

    public static synchronized String getCurrentFile() {
        return currentFile;
    }

    public static synchronized void setTrack(String path) {
        load(path);
    }

    private static void applyLoopCount() {
        if (player == null || player.getState() == Player.STARTED) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
        } catch (Exception e) {
        }
    }

    /**
     * Muted plays at level 0.
     */
    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(muted ? 0 : volume);
            }
        } catch (Exception e) {
        }
    }
}
