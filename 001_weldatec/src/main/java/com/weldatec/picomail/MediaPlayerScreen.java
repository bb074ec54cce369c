/*
 * Plays a media locator through JSR 135 on its own form, with a progress gauge, stop, volume and
 * mute commands, and an optional video handler for other commands. After construction the caller
 * runs play, which creates, prefetches, realizes and starts the player, relabelling the gauge at
 * each step. A known duration switches to a percent gauge and starts a once-a-second ProgressTask
 * that reads the package-visible microsPerPercent, progressGauge and finished fields. Back or
 * shutdown closes the player, cancels the timer and returns to the parent form, which collects the
 * log lines.
 */
package com.weldatec.picomail;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import com.weldatec.b.VideoHandler;

//// JSR135 PART  /////

public final class MediaPlayerScreen extends Form implements CommandListener, ItemStateListener, PlayerListener {

    public MediaPlayerScreen(Display display, String locator, Form parent, VideoHandler videoHandler) {
        super("Acme Media player");
        // The parent form doubles as a log; this line and the shutdown messages are appended to
        // it.
        parent.append("Starting media player\n");
        this.videoHandler = videoHandler;
        this.locator = locator;
        player = null;
        this.display = display;
        this.parent = parent;
        // A value of -1 marks that the duration is not yet known, so setStatus keeps probing it.
        microsPerPercent = -1L;
        progressGauge = null;
        timer = null;
        progressIndex = -1;
        finished = false;
        volumeCommand = new Command("Volume", Command.SCREEN, 3);
        backCommand = new Command("Back", Command.SCREEN, 2);
        stopCommand = new Command("Stop", Command.STOP, 2);
        muteCommand = new Command("Mute", Command.SCREEN, 4);
        unmuteCommand = new Command("Mute Off", Command.SCREEN, 4);
        addCommand(backCommand);
    }

    public final void shutdown(boolean success) {
        // Reuses the stop branch to close the player; a second call skips the close, because
        // player is then null.
        commandAction(stopCommand, this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!success) parent.append("Unable to play this media URL\n");
        parent.append("Media player shutdown\n");
        display.setCurrent(parent);
    }

    public final boolean play() {
        boolean ok = true;
        try {
            player = Manager.createPlayer(locator);
            player.addPlayerListener(this);
            // A loop count of 1 plays the media once.
            player.setLoopCount(1);
            setStatus("Fetching");
            // Each setStatus call also probes the duration, so the gauge can turn from indefinite
            // to percent as soon as the player knows the length.
            player.prefetch();
            setStatus("Buffering");
            // prefetch already passes through the realized state, so this call returns at once.
            player.realize();
            String type = player.getContentType();
            // Only video content types reach the handler, which adds the picture item and a
            // full-screen command to this form.
            if (type.startsWith("video/") && videoHandler != null) videoHandler.attach(player, this);
            setStatus("Starting");
            player.start();
            setStatus("Playing");
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        } catch (Exception e) {
            // A failure at any step, such as an unsupported locator, returns false and adds no
            // playback commands.
            ok = false;
        }
        if (ok) {
            addCommand(stopCommand);
            // Volume and mute are offered only when a volume control exists, since those branches
            // call it without checking.
            if (volumeControl != null) {
                addCommand(volumeCommand);
                addCommand(muteCommand);
            }
        }
        return ok;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == stopCommand) {
            if (player != null) {
                player.close();
                player = null;
            }
            removeCommand(stopCommand);
        } else if (cmd == volumeCommand) {
            volumeForm = new Form("Volume");
            // The gauge runs from 0 to 10 and the control from 0 to 100, so level 57 shows as 5,
            // and gauge 5 later sets 50.
            volumeGauge = new Gauge(null, true, 10, volumeControl.getLevel() / 10);
            volumeForm.append(volumeGauge);
            volumeForm.addCommand(backCommand);
            volumeForm.setCommandListener(this);
            volumeForm.setItemStateListener(this);
            display.setCurrent(volumeForm);
        } else if (cmd == muteCommand) {
            volumeControl.setMute(true);
            removeCommand(muteCommand);
            addCommand(unmuteCommand);
        } else if (cmd == unmuteCommand) {
            volumeControl.setMute(false);
            removeCommand(unmuteCommand);
            addCommand(muteCommand);
        } else if (cmd == backCommand) {
            // Back from the volume form returns to the player; Back from the player shuts
            // everything down and reports success.
            if (d == volumeForm) display.setCurrent(this); else shutdown(true);
        } else if (videoHandler != null) {
            // Every other command, such as the video handler's full-screen toggle, goes to the
            // handler.
            videoHandler.handleCommand(cmd);
        }
    }

    public final void itemStateChanged(Item item) {
        if (item == volumeGauge) {
            // Moving the gauge while muted first unmutes, swapping Mute Off back to Mute.
            if (volumeControl.isMuted()) commandAction(unmuteCommand, this);
            volumeControl.setLevel(volumeGauge.getValue() * 10);
        }
    }

    /**
     * Once microsPerPercent is set, later calls only relabel. While the duration is unknown, one
     * indefinite gauge is kept.
     */
    private void setStatus(String status) {
        if (microsPerPercent == -1L) {
            duration = player.getDuration();
            if (duration == Player.TIME_UNKNOWN) {
                if (progressGauge == null) {
                    progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                    progressIndex = append(progressGauge);
                }
            } else {
                // An indefinite gauge from an earlier call is deleted first, so only one gauge
                // shows.
                if (progressGauge != null) delete(progressIndex);
                // Durations are in microseconds: a 90-second clip gives 90000000 / 100 = 900000
                // per percent.
                microsPerPercent = duration / 100L;
                progressGauge = new Gauge(null, false, 100, 0);
                progressIndex = append(progressGauge);
                timer = new Timer();
                // The task starts at once and repeats every second until shutdown cancels the
                // timer.
                timer.schedule(new ProgressTask(this), 0L, 1000L);
            }
        }
        if (progressGauge != null) progressGauge.setLabel(status);
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
            // Both end of media and a stop mark the screen finished, which halts ProgressTask
            // updates.
            finished = true;
            removeCommand(stopCommand);
            if (progressGauge != null) {
                if (duration == Player.TIME_UNKNOWN) {
                    // On an indefinite gauge, 0 is CONTINUOUS_IDLE, which stops the running
                    // animation; 100 fills the percent gauge.
                    progressGauge.setValue(0);
                } else {
                    progressGauge.setValue(100);
                }
                progressGauge.setLabel("Done");
            }
        }
    }

    /**
     * Static accessor that lets ProgressTask read the private player; it returns null once the
     * player is closed.
     */
    static Player getPlayer(MediaPlayerScreen screen) {
        return screen.player;
    }

    private VideoHandler videoHandler;
    private String locator;
    private Player player;
    private Form parent;
    private Command stopCommand;
    private Command volumeCommand;
    private Command muteCommand;
    private Command unmuteCommand;
    private Command backCommand;
    private VolumeControl volumeControl;
    private Gauge volumeGauge;
    private Form volumeForm;
    private Timer timer;
    private int progressIndex;
    private Display display;
    /**
     * Package-visible, like progressGauge and finished, so ProgressTask can read it.
     */
    long microsPerPercent;
    private long duration;
    Gauge progressGauge;
    boolean finished;

}
