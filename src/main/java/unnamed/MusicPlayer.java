package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI resource played through the MIDP media API. Without a sound device the game goes on
 * silently.
 */
public final class MusicPlayer {

    private Player player;

    public MusicPlayer(GameScreen2 owner, String name) {
        try {
            // Any failure leaves player null. play and release then do nothing, and the game runs
            // without music.
            player = Manager.createPlayer(owner.getClass().getResourceAsStream("/" + name),
                    "audio/midi");
        } catch (Exception e) {
            player = null;
        }
    }

    /** Starts playing; loopCount -1 loops forever. */
    public void play(int loopCount) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            // A failure to start is ignored, so the game goes on silently.
            player.start();
        } catch (Exception e) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            // Clearing the field makes a second release do nothing.
            player = null;
        }
    }
}
