/*
 * Shows a transient notice of wrapped text with an optional icon at the top of the screen. show
 * resets the bubble and starts it sliding in; the first paint wraps the lines and then moves
 * scrollY toward the full height. tick counts the timeout down and starts the slide out, after
 * which the bubble is hidden and canvas.onBack is called. With animations off, showing and hiding
 * take effect at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBubble {

    // private vars
    private int scrollY = 0; // current slide position

    private int height = 0;  // current height

    private String text;
    private String[] lines;
    private int lineCount = 0;

    private Image icon;

    private int width;
    private int textX;
    private int timeout;

    // public vars
    public MainCanvas canvas; // reference to canvas

    public boolean hidden = true;
    public boolean scrollingIn = false;
    public boolean scrollingOut = false;

    // public functions

    public MessageBubble(final MainCanvas parent) {
        canvas = parent;
    }

    private void showImmediately() {
        hidden = false;
        scrollY = height;
    }

    private void hideImmediately() {
        hidden = true;
        canvas.onBack();
    }

    /**
     * Counts down once per call while visible; at zero the slide out begins.
     */
    public final void tick() {
        if (true == hidden)
            return;

        timeout--;
        if (timeout <= 0)
            startHide();
    }

    public final void show(final String aText, int anIconCode,
            final int newTimeout) {
        // reset lines
        lineCount = 0;
        hidden = true;
        timeout = newTimeout;

        height = 0;

        // Below 176 pixels wide the icon is dropped. Example: at 176 with an icon the text is 126
        // wide starting at x 42; without one it is 156 wide at x 8.
        if (canvas.canvasWidth < 176)
            anIconCode = 0;
        if (anIconCode == 0) {
            width = canvas.canvasWidth - 20;
            textX = 8;
            icon = null;
        } else {
            width = canvas.canvasWidth - 50;
            textX = 42;
            icon = canvas.getIcon(anIconCode);
        }

        text = Localizer.localize(aText);

        startShow();
        MainCanvas.repaintNeeded = true;
    }

    private void layoutLines() {
        final Vector newLines = new Vector(3);
        lineCount = canvas.textWrapper.wrap(text, width, newLines);
        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++)
            lines[i] = (String) newLines.elementAt(i);

        // Example: 3 lines of 14 pixels give 50; 1 line gives 22, raised to 36.
        height = canvas.lineHeight * lineCount + 8;
        if (height < 36)
            height = 36;
    }

    private void startShow() {
        if (AppController.getInstance().useAnimations == false)
            showImmediately();
        else {
            scrollingIn = true;
            scrollingOut = false;

            scrollY = 0;
            hidden = false;
        }
        MainCanvas.repaintNeeded = true;
    }

    private void startHide() {
        if (AppController.getInstance().useAnimations == false)
            hideImmediately();
        else {
            scrollingIn = false;
            scrollingOut = true;
        }
        MainCanvas.repaintNeeded = true;
    }

    public final void hide() {
        startHide();
    }

    public final void paint(final Graphics g) {
        if (hidden)
            return;

        // lineCount 0 marks a newly shown text, so wrapping happens once per show.
        if (lineCount == 0)
            layoutLines();

        // Per frame the bubble moves 16 pixels in and 24 out. Example: height 50 slides in at 16,
        // 32, 48, then clamps at 50; out it goes 26, 2, then below 0 hides it.
        if (scrollingIn) {
            scrollY += 16;
            if (scrollY > height) {
                scrollingIn = false;
                scrollY = height;
            }
            MainCanvas.repaintNeeded = true;
        } else if (scrollingOut) {
            scrollY -= 24;
            if (scrollY < 0) {
                scrollingOut = false;
                scrollY = 0;
                hidden = true;
                canvas.onBack();
            }
            MainCanvas.repaintNeeded = true;
        } else
            scrollY = height;

        g.setColor(0x00FFFFFF);
        // The box spans y from scrollY - height - 8 to scrollY, so at scrollY 0 it sits wholly
        // above the screen.
        g.fillRoundRect(3, scrollY - height - 7, canvas.canvasWidth - 6,
                height + 8, 9, 9);

        g.setColor(canvas.barColor);
        g.fillRoundRect(4, scrollY - height - 8, canvas.canvasWidth - 8,
                height + 8, 8, 8);
        g.setColor(canvas.borderColor);
        g.fillRoundRect(6, scrollY - height - 8, canvas.canvasWidth - 12,
                height + 6, 6, 6);

        if (icon != null)
            g.drawImage(icon, 8, scrollY - height + 4, Graphics.TOP | Graphics.LEFT);

        canvas.setDefaultStyle(g, 0x00FFFFFF);

        for (int i = 0; i < lineCount; i++)
            g.drawString(lines[i], textX, 4 + i * canvas.lineHeight + scrollY
                    - height, Graphics.TOP | Graphics.LEFT);
    }
}
