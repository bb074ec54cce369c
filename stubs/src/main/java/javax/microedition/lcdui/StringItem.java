// Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.StringItem: its members that the client and
// MicroEmulator call, and the same layout, except that it takes the focus when it has commands, and shows
// the focus inverted (see FocusableItem).
// Takes effect only when the stubs jar precedes microemulator-2.0.4.jar on the class path.
package javax.microedition.lcdui;

public class StringItem extends FocusableItem {
    StringComponent stringComponent;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        stringComponent = new StringComponent(text);
    }

    /**
     * Ignores the font, unlike MIDP's StringItem, which draws its text in the given font.
     */
    public void setFont(Font font) {
    }

    public String getText() {
        return stringComponent.getText();
    }

    public void setText(String text) {
        stringComponent.setText(text);
        repaint();
    }

    int getHeight() {
        return super.getHeight() + stringComponent.getHeight();
    }

    int paint(Graphics g) {
        super.paintContent(g);
        g.translate(0, super.getHeight());
        stringComponent.invertPaint(hasFocus());
        stringComponent.paint(g);
        g.translate(0, -super.getHeight());
        return getHeight();
    }
}
