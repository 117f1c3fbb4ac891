package com.mivorio.dev872461.app995822;

/**
 * The screen that Audio553062_ShoutcastCallback, _TrackInfoCallback, _ShowTrackInfoTask and
 * _TrackInfoFailed call back into. Only those four callbacks and the screen's
 * playlist manager exist, and they use nothing that Audio553065 does not hold.
 */
class Audio553062 extends Audio553065 {
}
