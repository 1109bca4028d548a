package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound resource through MMAPI and follows the volume that VolumeBar sets. A host that
 * cannot play it leaves the player null, and the game goes on silent.
 */
public final class SoundPlayer implements VolumeListener
{
    private Player player;
    private boolean looping;

    /**
     * Any failure while opening, realizing or prefetching, including a missing resource, leaves
     * player null. Every other method then returns quietly.
     */
    public SoundPlayer(final String resource, final String mime) {
        try {
            final InputStream in = SoundPlayer.class.getResourceAsStream(resource);
            this.player = Manager.createPlayer(in, mime);
            // Realizing and prefetching up front keeps the load delay out of the first play.
            this.player.realize();
            this.player.prefetch();
        }
        catch (Exception ex) {
            System.err.println("Failed creating player " + resource + ": " + ex);
            this.player = null;
        }
    }

    public final void setLooping(final boolean looping) {
        this.looping = looping;
    }

    /**
     * Sets the level from 0 to 100, where the host gives a VolumeControl.
     */
    public final void setVolume(final int volume) {
        if (this.player == null) {
            return;
        }
        // VolumeControl is optional in MMAPI, so a null control means the level cannot be set.
        final VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    /**
     * Starts playback count times, or endlessly when looping.
     */
    public final void play(final int count) {
        if (this.player == null) {
            return;
        }
        try {
            // -1 is MMAPI's endless loop. setLoopCount throws for a count of 0 and on a started
            // player, and both cases land in the catch.
            this.player.setLoopCount(this.looping ? -1 : count);
            this.player.start();
        }
        catch (Exception ex) {
            System.err.println("Failed playing: " + ex);
        }
    }

    public final void close() {
        if (this.player != null) {
            this.player.close();
            // The field is nulled so that later calls stop at the null checks instead of reaching
            // a closed player.
            this.player = null;
        }
    }

    public final void onVolumeChanged(final int volume) {
        this.setVolume(volume);
    }
}
