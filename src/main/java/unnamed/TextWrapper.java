package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Canvas-based word wrapping algorithm

public final class TextWrapper {
    // singleton instance of this class
    private static TextWrapper instance = null;

    private Graphics graphics = null;

    private int clipWidth = 0;

    private int clipHeight = 0;

    private TextWrapper() {
    }

    public static TextWrapper getInstance() {
        if (null == instance) {
            if (null == instance)
                instance = new TextWrapper();
        }

        return instance;
    }

    public final void attach(final Graphics g, final int width,
            final int height) {
        graphics = g;
        clipWidth = width;
        clipHeight = height;

        if (graphics != null)
            graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public final int wrap(final String s, final int textWidth,
            final Vector result) {
        return wrapText(s, textWidth, result, null, null);
    }

    // breaks the lines more smartly - at nearest " " (space, 0x20)
    // has the unique feature of accepting an additional Vector which will be filled
    // with indices of line beginnings, and also the string can contain \n and \r
    // characters
    private int wrapText(final String msg, final int textWidth,
            final Vector lines, final Vector lineStartIndices, Font f) {
        final int stringLength = msg.length(); // store it for better timings
        int currentIndex = 0;

        int beginning = 0;
        int lastSpaceIndex = -1;
        int resultNumLines = 0;

        // store current font
        if (f == null)
            f = graphics.getFont();

        while (currentIndex < stringLength) // format visible text only
        {
            int measuredWidth = 0; // compute line
            int measuredChars = 0;

            // prepare string width via display measuring
            while (measuredWidth < textWidth && currentIndex < stringLength)
            {
                final char currentChar = msg.charAt(currentIndex++);

                if (currentChar == '\n' || currentChar == '\r')
                    break;

                measuredWidth += f.charWidth(currentChar);
                measuredChars++;
            }

            char endingChar = 0;

            final int temp = measuredChars;
            if (currentIndex < stringLength) {
                // step back to the last space or line break
                do {
                    currentIndex--;
                    endingChar = msg.charAt(currentIndex);
                } while (--measuredChars > 0 && endingChar != ' '
                        && endingChar != '\n' && endingChar != '\r'
                        && currentIndex > 0);

                if (measuredChars == 0) { // no space
                    currentIndex = lastSpaceIndex + temp; // cut in the middle of word (as much chars')
                    lastSpaceIndex = currentIndex;
                } else {
                    lastSpaceIndex = currentIndex;
                    if (endingChar != '\n' && endingChar != '\r')
                        currentIndex++; // skip space
                } // next cut pos kept
            } // if one more line

            if (currentIndex >= beginning) {
                if (lines != null)
                    lines.addElement(msg.substring(beginning, currentIndex)
                            .replace('\n', ' '));
                if (lineStartIndices != null)
                    lineStartIndices.addElement(new Integer(beginning));
            }

            if (endingChar == '\n' || endingChar == '\r') {
                currentIndex++; // the next line starts past the break
                beginning = currentIndex;
            } else
                beginning = currentIndex;

            resultNumLines++;
        }

        return resultNumLines;
    }
}
