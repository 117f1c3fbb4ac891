/*
 * Plain mutable holder; its fields stay null until whoever builds it sets them.
 */
package com.mivorio.dev872461.app995822;

/**
 * Tags of a track, as a TrackInfoListener gets them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
