package unnamed;

/**
 * Told by VolumeBar each time the volume (0 to 100) is set.
 */
public interface VolumeListener
{
    /**
     * The level arrives in VolumeBar's range, 0 to 100, the same range VolumeControl.setLevel
     * takes.
     */
    void onVolumeChanged(int volume);
}
