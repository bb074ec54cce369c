package com.weldatec.picomail;

import java.util.TimerTask;

import javax.microedition.media.Player;

/**
 * Runs every second to move the progress gauge. It does nothing after playback ends or the player
 * closes.
 */
final class ProgressTask extends TimerTask {

    ProgressTask(MediaPlayerScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if (!screen.finished) {
            if ((screen.progressGauge != null) && (MediaPlayerScreen.getPlayer(screen) != null)) {
                long mediaTime = MediaPlayerScreen.getPlayer(screen).getMediaTime();
                if (mediaTime != Player.TIME_UNKNOWN) {
                    // microsPerPercent is set before this task is scheduled. A duration under 100
                    // gives 0 here and makes this division throw.
                    int percent = (int) (mediaTime / screen.microsPerPercent);
                    screen.progressGauge.setValue(percent);
                }
            }
        }
    }

    private final MediaPlayerScreen screen;

}
