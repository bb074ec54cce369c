// Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.ImageItem: its members that the client and
// MicroEmulator call, and the same layout, except that it takes the focus when it has commands, and shows
// the focus as a frame (see FocusableItem).
// Takes effect only when the stubs jar precedes microemulator-2.0.4.jar on the class path.
package javax.microedition.lcdui;

public class ImageItem extends FocusableItem {
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;

    private Image img;

    private String altText;

    public ImageItem(String label, Image img, int layout, String altText) {
        super(label);
        setLayout(layout);
        setImage(img);
        this.altText = altText;
    }

    public String getAltText() {
        return altText;
    }

    public void setImage(Image img) {
        this.img = img != null && img.isMutable() ? Image.createImage(img) : img;
        repaint();
    }

    int getHeight() {
        return super.getHeight() + (img == null ? 0 : img.getHeight());
    }

    int paint(Graphics g) {
        super.paintContent(g);
        if (img != null) {
            int x = layout == LAYOUT_RIGHT ? owner.getWidth() - img.getWidth()
                    : layout == LAYOUT_CENTER ? (owner.getWidth() - img.getWidth()) / 2 : 0;
            g.drawImage(img, x, super.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (hasFocus()) {
                g.drawRect(x, super.getHeight(), img.getWidth() - 1, img.getHeight() - 1);
            }
        }
        return getHeight();
    }
}
