// Stand-in for the item focus that MicroEmulator 2.0.4 lacks: its StringItem and ImageItem never take the
// focus, and no item's commands reach the soft keys, so a Form item's commands can't be chosen in the phone
// window (its setDefaultCommand also leaves the command out of the item's commands). The stand-in StringItem
// and ImageItem are items of this kind: they take the focus when they have commands, also on a Form that got
// them after it was shown, and while one has it, its commands, the default command too, stand in its screen's
// command menu as item commands, which the host hands on to the item's ItemCommandListener. Takes effect only
// when the stubs jar precedes microemulator-2.0.4.jar on the class path.
package javax.microedition.lcdui;

import org.microemu.device.ui.CommandUI;

abstract class FocusableItem extends Item {
    FocusableItem(String label) {
        super(label);
    }

    boolean isFocusable() {
        return !commands.isEmpty() || defaultCommand != null;
    }

    /** Adds the item's commands to its screen's menu as it takes the focus, and takes them out as it loses it. */
    void setFocus(boolean focus) {
        if (owner != null && hasFocus() != focus) {
            if (defaultCommand != null && !commands.contains(defaultCommand)) {
                show(defaultCommand, focus);
            }
            for (int i = 0; i < commands.size(); i++) {
                show((Command) commands.elementAt(i), focus);
            }
        }
        super.setFocus(focus);
    }

    private void show(Command command, boolean shown) {
        CommandUI ui = command.getItemCommand(this).ui;
        if (shown) {
            owner.ui.addCommandUI(ui);
        } else {
            owner.ui.removeCommandUI(ui);
        }
    }

    /**
     * Takes the focus from the item as it leaves its Form, which then has no focused item; and gives a Form that
     * was shown before its first focusable item came the focus that showing it would have given: to its first
     * focusable item.
     */
    void setOwner(Screen owner) {
        if (hasFocus()) {
            setFocus(false);
            if (this.owner instanceof Form) {
                ((Form) this.owner).focusItemIndex = -1;
            }
        }
        super.setOwner(owner);
        if (owner instanceof Form && owner.currentDisplay != null && isFocusable()) {
            final Form form = (Form) owner;
            form.currentDisplay.callSerially(new Runnable() {
                public void run() {
                    for (int i = 0; i < form.size() && form.focusItemIndex == -1; i++) {
                        if (form.get(i).isFocusable()) {
                            form.get(i).setFocus(true);
                            form.focusItemIndex = i;
                            form.repaint();
                        }
                    }
                }
            });
        }
    }

    /** Scrolls a line within an item taller than the view (top, bottom: the view's edges from the item's top) or leaves it. */
    int traverse(int gameAction, int top, int bottom, boolean focused) {
        int line = Font.getDefaultFont().getHeight();
        if (gameAction == Canvas.UP) {
            return top > 0 ? -(top % line == 0 ? line : top % line) : Integer.MAX_VALUE;
        }
        if (gameAction == Canvas.DOWN) {
            return bottom < getHeight() ? Math.min(line, getHeight() - bottom) : Integer.MAX_VALUE;
        }
        return 0;
    }
}
