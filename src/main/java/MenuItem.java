/*
 * Wraps a text to a pixel width and lays it out with an optional sprite, giving a height for
 * MenuForm and MessageScreen layouts. setText picks the wrap width, wraps the text, then sets
 * height from the line count and sprite size. draw places the sprite and lines by the same rules,
 * so the height matches what is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text word-wrapped to a width, with an optional sprite: type 0 puts the sprite left of
 * the text (messages), other types above it; type 3 (a menu choice) centres its lines.
 */
public final class MenuItem {

    /**
     * One fixed font, so the text height is simply the line count times its height.
     */
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int GAP = 4;

    public int height;
    final int width;
    private final int type;
    private final int image;
    private int imageWidth;
    private int imageHeight;
    private String[] lines;

    public MenuItem(String text, int width, int type) {
        this(text, width, type, -1);
    }

    public MenuItem(String text, int width, int type, int image) {
        this.width = width;
        this.type = type;
        // Ids of 0 or less become -1, so image > 0 means a sprite is present.
        this.image = image > 0 ? image : -1;
        if (this.image > 0) {
            imageWidth = Resources.getSpriteInfo(image, 2);
            imageHeight = Resources.getSpriteInfo(image, 3);
        }
        setText(text);
    }

    void setText(String text) {
        boolean beside = type == 0 && image > 0;
        // Only a type 0 item with a sprite wraps beside it; e.g. width 136 and a 24-pixel sprite
        // leave 136 - 24 - 4 = 108.
        lines = wrap(text == null ? "" : text, beside ? width - imageWidth - GAP : width);
        int textHeight = lines.length * FONT.getHeight();
        if (image < 0) {
            height = textHeight;
        } else if (beside) {
            height = Math.max(imageHeight, textHeight);
        } else {
            // The sprite goes above the text with a GAP between, and there is no gap when the text
            // has no lines.
            height = imageHeight + (textHeight > 0 ? GAP + textHeight : 0);
        }
    }

    public void draw(Graphics g, int x, int y) {
        int textX = x;
        int textWidth = width;
        int textY = y;
        if (image > 0) {
            if (type == 0) {
                Resources.drawSprite(x, y, image, g);
                textX += imageWidth + GAP;
                textWidth -= imageWidth + GAP;
            } else {
                Resources.drawSprite(x + (width - imageWidth) / 2, y, image, g);
                textY += imageHeight + GAP;
            }
        }
        g.setFont(FONT);
        for (int i = 0; i < lines.length; i++) {
            int lineX = textX;
            if (type == 3) {
                // Type 3 centres each line within the text width.
                lineX += (textWidth - FONT.stringWidth(lines[i])) / 2;
            }
            g.drawString(lines[i], lineX, textY + i * FONT.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Greedy word wrap; '\n' breaks a line, a word wider than the line is cut by characters.
    private static String[] wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        // Empty text yields no lines, giving height 0; a trailing newline adds one empty line.
        while (start <= text.length() && text.length() > 0) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), maxWidth, out);
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Adds words while the joined line fits, and otherwise flushes the line and starts a new one
     * with the word. The last line is always added, so an empty paragraph gives one empty line.
     */
    private static void wrapParagraph(String text, int maxWidth, Vector out) {
        String line = "";
        int i = 0;
        while (i < text.length()) {
            int next = text.indexOf(' ', i);
            if (next < 0) {
                next = text.length();
            }
            String word = text.substring(i, next);
            i = next + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (FONT.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                out.addElement(line);
            }
            // cut a word that is too long on its own
            while (word.length() > 1 && FONT.stringWidth(word) > maxWidth) {
                int cut = word.length() - 1;
                // Shortens the prefix one character at a time until it fits or one character is
                // left.
                while (cut > 1 && FONT.stringWidth(word.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                out.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        out.addElement(line);
    }
}
