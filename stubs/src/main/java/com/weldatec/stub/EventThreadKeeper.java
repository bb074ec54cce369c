// Not a stand-in: a mend for the host. MicroEmulator 2.0.4's command menu (CommandManager, one for all screens)
// is not safe against a MIDlet that changes the commands of the current screen on its own thread (PicoMail adds
// and removes Stop while its message list fills, as MIDP allows): now and then the screen change on the event
// thread then throws, and the event thread dies with it, so the phone no longer changes screens. keepAlive
// replaces a Display's event thread by one that prints such a throw and goes on, as a phone's would.
package com.weldatec.stub;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.device.ui.EventDispatcher;

public final class EventThreadKeeper {
    private EventThreadKeeper() { }

    /** Swaps the display's event thread on that thread (queued after what is pending there). */
    public static void keepAlive(final Display display) {
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    Field field = Display.class.getDeclaredField("eventDispatcher");
                    field.setAccessible(true);
                    EventDispatcher robust = new EventDispatcher() {
                        protected void post(Event event) {
                            try {
                                super.post(event);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Thread thread = new Thread(robust, EventDispatcher.EVENT_DISPATCHER_NAME);
                    thread.setDaemon(true);
                    thread.start();
                    EventDispatcher old = (EventDispatcher) field.get(display);
                    field.set(display, robust);
                    old.cancel();
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
