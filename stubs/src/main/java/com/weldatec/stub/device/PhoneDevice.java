// Stand-in for the phone's screens and event thread: MicroEmulator 2.0.4's device (J2SEDevice), with the
// screens' command changes made one at a time and an event thread that goes on after an event throws.
// MicroEmulator's command menu (CommandManager, one for all screens) is not safe against a MIDlet that changes
// the shown screen's commands on its own thread, which MIDP allows (PicoMail adds and removes Stop while a list
// fills): now and then a screen change on the event thread then throws, the new screen is never shown, and
// MicroEmulator's event thread dies with it, so the phone stops changing screens. That menu is also a screen of
// its own: on a choice it shows its screen again and hands the command on at once, while that change of screen
// still waits in the event queue, so the screen's command handler found the menu current. Here the menu's choice
// (MenuChoice) shows the screen first, as on a phone, whose menu is no screen. The start commands choose this
// device with --device com.weldatec.stub.device.PhoneDevice.
package com.weldatec.stub.device;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {
    private static final Object COMMANDS = new Object();

    private UIFactory ui;

    /** The screen's UI, whose command changes (which update the one command menu) wait for each other. */
    private static Object serialized(Class<? extends DisplayableUI> type, final DisplayableUI screen) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    if (method.getName().endsWith("CommandUI") || method.getName().equals("showNotify")) {
                        synchronized (COMMANDS) {
                            return method.invoke(screen, args);
                        }
                    }
                    return method.invoke(screen, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    /** The command menu whose choices go through MenuChoice, and the thread that is making a choice. */
    private static List chooser;
    private static Thread choosing;

    private static Object menuField(String name) {
        try {
            Field field = CommandManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(CommandManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A choice in the command menu: its screen is shown again at once, then the chosen command reaches it. */
    private static final class MenuChoice implements CommandListener {
        public void commandAction(Command command, Displayable menu) {
            Displayable screen = (Displayable) menuField("previous");
            Vector commands = (Vector) menuField("menuCommands");
            int index = ((List) menu).getSelectedIndex();
            DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
            choosing = Thread.currentThread();
            try {
                access.setCurrent(screen);
            } finally {
                choosing = null;
            }
            if (command.getCommandType() != Command.BACK && index >= 0) {
                access.commandAction((Command) commands.elementAt(index), screen);
            }
        }
    }

    public UIFactory getUIFactory() {
        if (ui == null) {
            final UIFactory host = super.getUIFactory();
            ui = new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher dispatcher = new EventDispatcher() {
                        public void put(Event event) {
                            if (!(event instanceof ShowNotifyEvent)) {
                                super.put(event);
                            } else if (choosing == Thread.currentThread()) {
                                // A screen set from a menu choice gets showNotify at once on this
                                // thread instead of queued, so it is current before the command is
                                // handed on.
                                event.run();
                            } else {
                                super.put(event);
                                List menu = (List) menuField("menuList");
                                if (menu != null && menu != chooser) {
                                    menu.setCommandListener(new MenuChoice());
                                    chooser = menu;
                                }
                            }
                        }

                        protected void post(Event event) {
                            try {
                                super.post(event);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                    thread.setDaemon(true);
                    thread.start();
                    return dispatcher;
                }

                public AlertUI createAlertUI(Alert alert) {
                    return (AlertUI) serialized(AlertUI.class, host.createAlertUI(alert));
                }

                public CanvasUI createCanvasUI(Canvas canvas) {
                    return (CanvasUI) serialized(CanvasUI.class, host.createCanvasUI(canvas));
                }

                public CommandUI createCommandUI(Command command) {
                    return host.createCommandUI(command);
                }

                public FormUI createFormUI(Form form) {
                    return (FormUI) serialized(FormUI.class, host.createFormUI(form));
                }

                public ListUI createListUI(List list) {
                    return (ListUI) serialized(ListUI.class, host.createListUI(list));
                }

                public TextBoxUI createTextBoxUI(TextBox textBox) {
                    return (TextBoxUI) serialized(TextBoxUI.class, host.createTextBoxUI(textBox));
                }
            };
        }
        return ui;
    }
}
