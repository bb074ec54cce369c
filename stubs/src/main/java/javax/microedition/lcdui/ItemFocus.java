// Stand-in for the item focus that MicroEmulator 2.0.4 lacks: its StringItem and ImageItem never take the
// focus, and no item's commands reach the soft keys, so a Form item's commands can't be chosen in the
// phone window (its setDefaultCommand also leaves the command out of the item's commands). The stand-in
// StringItem and ImageItem take the focus when they have commands, also on a Form that got them after it was
// shown; while one has it, its commands, the default command too, stand in its screen's command menu as item
// commands, which the host hands on to the item's ItemCommandListener. Takes effect only when the stubs jar precedes microemulator-2.0.4.jar on the
// class path.
package javax.microedition.lcdui;

import org.microemu.device.ui.CommandUI;

final class ItemFocus {
    private ItemFocus() {
    }

    static boolean focusable(Item item) {
        return !item.commands.isEmpty() || item.defaultCommand != null;
    }

    /** Adds the item's commands to its screen's menu as it takes the focus, and takes them out as it loses it. */
    static void setFocus(Item item, boolean focus) {
        if (item.owner == null || item.hasFocus() == focus) {
            return;
        }
        if (item.defaultCommand != null && !item.commands.contains(item.defaultCommand)) {
            show(item, item.defaultCommand, focus);
        }
        for (int i = 0; i < item.commands.size(); i++) {
            show(item, (Command) item.commands.elementAt(i), focus);
        }
    }

    private static void show(Item item, Command command, boolean shown) {
        CommandUI ui = command.getItemCommand(item).ui;
        if (shown) {
            item.owner.ui.addCommandUI(ui);
        } else {
            item.owner.ui.removeCommandUI(ui);
        }
    }

    /** Takes the focus from an item as it leaves its Form, which then has no focused item. */
    static void removed(Item item) {
        if (item.hasFocus()) {
            item.setFocus(false);
            if (item.owner instanceof Form) {
                ((Form) item.owner).focusItemIndex = -1;
            }
        }
    }

    /**
     * Gives a Form that was shown before its first focusable item came the focus that showing it would have
     * given: to its first focusable item.
     */
    static void added(Item item) {
        if (!(item.owner instanceof Form) || item.owner.currentDisplay == null || !focusable(item)) {
            return;
        }
        final Form form = (Form) item.owner;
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

    /** Scrolls a line within an item taller than the view (top, bottom: the view's edges from the item's top) or leaves it. */
    static int traverse(Item item, int gameAction, int top, int bottom) {
        int line = Font.getDefaultFont().getHeight();
        if (gameAction == Canvas.UP) {
            return top > 0 ? -(top % line == 0 ? line : top % line) : Integer.MAX_VALUE;
        }
        if (gameAction == Canvas.DOWN) {
            return bottom < item.getHeight() ? Math.min(line, item.getHeight() - bottom) : Integer.MAX_VALUE;
        }
        return 0;
    }
}
