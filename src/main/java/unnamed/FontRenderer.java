package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font: glyphs stacked top to bottom in one image column, in the order of the character
 * list of the metrics file. Characters not in the list (such as the space) only advance.
 */
public final class FontRenderer {

    /** Height of a glyph cell and of a line of text. */
    public int lineHeight;

    private int charWidth;
    private String chars;
    private Image image;

    /** The metrics file holds the line height, the advance width and the character list. */
    public FontRenderer(GameScreen2 owner, Image image, String metricsFile) {
        this.image = image;
        DataReader dr = new DataReader(owner, metricsFile, 1);
        dr.skipHeader();
        // Each numeric record is read and then the rest of its line is skipped, so the three
        // records must come in this order: line height, advance width, characters.
        lineHeight = dr.readInt();
        dr.skipRecord();
        dr.skipHeader();
        charWidth = dr.readInt();
        dr.skipRecord();
        dr.skipHeader();
        // The character list runs to the end of the line, so every character in it, including a
        // space, takes a glyph cell.
        chars = dr.readString();
    }

    /** Draws text with its top left at (x, y); each glyph leaves a one pixel gap. */
    public void drawString(int x, int y, String text, Graphics g) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                // Glyph n starts n * lineHeight pixels down the image. For example, with
                // lineHeight 10, glyph 3 is at y 30. Drawing one pixel short in each direction
                // leaves the gap.
                g.drawRegion(image, 0, glyph * lineHeight, charWidth - 1, lineHeight - 1,
                        Sprite.TRANS_NONE, x, y, 0);
            }
            x += charWidth;
        }
    }

    public int stringWidth(String text) {
        // Every character advances by the same width, including characters that have no glyph.
        return text.length() * charWidth;
    }
}
