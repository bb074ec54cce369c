// Stand-in for the phone's event thread: MicroEmulator 2.0.4's device (J2SEDevice) with an event thread that
// goes on after an event throws. MicroEmulator's command menu (CommandManager, one for all screens) is not safe
// against a MIDlet that changes the shown screen's commands on its own thread, which MIDP allows (PicoMail adds
// and removes Stop while a list fills): now and then a screen change on the event thread then throws, and
// MicroEmulator's event thread dies with it, so the phone stops changing screens. This one prints the throw and
// goes on, as a phone's would. The start commands choose it with --device com.weldatec.stub.device.PhoneDevice.
package com.weldatec.stub.device;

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
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class PhoneDevice extends J2SEDevice {
    private UIFactory ui;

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
                    return host.createAlertUI(alert);
                }

                public CanvasUI createCanvasUI(Canvas canvas) {
                    return host.createCanvasUI(canvas);
                }

                public CommandUI createCommandUI(Command command) {
                    return host.createCommandUI(command);
                }

                public FormUI createFormUI(Form form) {
                    return host.createFormUI(form);
                }

                public ListUI createListUI(List list) {
                    return host.createListUI(list);
                }

                public TextBoxUI createTextBoxUI(TextBox textBox) {
                    return host.createTextBoxUI(textBox);
                }
            };
        }
        return ui;
    }
}
