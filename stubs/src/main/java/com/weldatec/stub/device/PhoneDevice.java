// Stand-in for the phone's screens and event thread: MicroEmulator 2.0.4's device (J2SEDevice), with the
// screens' command changes made one at a time and an event thread that goes on after an event throws.
// MicroEmulator's command menu (CommandManager, one for all screens) is not safe against a MIDlet that changes
// the shown screen's commands on its own thread, which MIDP allows (PicoMail adds and removes Stop while a list
// fills): now and then a screen change on the event thread then throws, the new screen is never shown, and
// MicroEmulator's event thread dies with it, so the phone stops changing screens. The start commands choose
// this device with --device com.weldatec.stub.device.PhoneDevice.
package com.weldatec.stub.device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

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

    public UIFactory getUIFactory() {
        if (ui == null) {
            final UIFactory host = super.getUIFactory();
            ui = new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher dispatcher = new EventDispatcher() {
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
