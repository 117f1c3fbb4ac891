/*
 * Immutable holder of one parsed Shoutcast status, filled by ShoutcastInfoTask from the seven
 * comma-separated fields in the constructor's order.
 */
package com.mivorio.dev872461.app995822;

/**
 * A Shoutcast server's status line (its 7.html page): listeners, whether the source is on the
 * air, bitrate and the song playing.
 */
public class ShoutcastInfo {
    /**
     * All counts are zero and the title is empty. A parsed status with the same values is still a
     * different object, so identity checks tell the two apart.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero while the source is on the air.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept private behind getSongTitle; the task passes it in already trimmed, with its HTML
     * entities decoded.
     */
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no status" value, which callers compare by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song on the air; empty when none is named.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
