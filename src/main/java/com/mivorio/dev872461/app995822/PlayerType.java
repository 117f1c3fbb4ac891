/*
 * Enum with a single constant; values() therefore holds just STREAM.
 */
package com.mivorio.dev872461.app995822;

/**
 * How the audio screens hand tracks to the player; the screens only ever use STREAM.
 */
public enum PlayerType {
    STREAM
}
