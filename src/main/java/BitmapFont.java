/*
 * Draws text from a glyph atlas image using metrics read from a matching ".xfont" resource. That
 * resource holds a height byte, the charset as a UTF string, a page count, each page's character
 * high byte and highest low byte, one advance byte per charset character, and an optional signed
 * spacing byte. The constructor lays the glyphs out across the atlas and indexes them by high byte
 * (page) and low byte. charWidth, stringWidth, drawString and wrap all look glyphs up the same way
 * and fall back to the '?' glyph when a character is missing. Text may embed '§' (0xa7) plus a
 * digit to switch to fallback font n, with 0 meaning this font; setFallbacks must supply those
 * fonts first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    public BitmapFont(final String fontPath) {
        // The atlas has to exist before the delegated constructor runs, so it is built as the
        // argument; any failure loading it leaves as the same throwable.
        this(fontPath, loadImage(fontPath + ".png"));
    }

    public BitmapFont(final String fontPath, final Image fontImage) {
        img = null;
        pageCount = 0;
        pageIds = null;
        glyphs = null;
        fb = null;
        color = 0;
        scol = 0;
        smode = 0;
        
        spRaw = 0;
        font = null;

        try {
            DataInputStream dis = null;
            int currentX = 0;
            int currentY = 0;
            img = fontImage;

            // The metrics sit beside the atlas, so a path "/f" reads "/f.xfont" here and "/f.png"
            // in the one-argument constructor.
            InputStream stream = this.getClass().getResourceAsStream(fontPath + ".xfont");
            if (stream == null) {
                throw new IOException("file \"" + fontPath + "\" not found!");
            }

            dis = new DataInputStream(stream);
            height = dis.read();
            String charset = dis.readUTF();
            pageCount = dis.read();
            pageIds = new int[pageCount];
            glyphs = new Marker[pageCount][];

            for (int p = 0; p < pageCount; p++) {
                pageIds[p] = dis.read();
                // Each page array covers low bytes 0 up to the stored highest one, hence the +1;
                // slots for characters not in the charset stay null.
                glyphs[p] = new Marker[dis.read() + 1];
            }

            int charLength = charset.length();
            int imgWidth = img.getWidth();

            // Glyphs sit in the atlas left to right in charset order, each as wide as its advance,
            // and move to a new row of height pixels when the next one would pass the image edge:
            // with a 100-pixel atlas, currentX 95 and advance 8, 103 > 100, so the glyph goes to x
            // 0 on the next row.
            for (int c = 0; c < charLength; c++) {
                int advance = dis.read();
                if (currentX + advance > imgWidth) {
                    currentX = 0;
                    currentY += height;
                }

                char ch = charset.charAt(c);
                // The high byte picks the page and the low byte the slot, so 'A' (0x41) goes to
                // page id 0, slot 0x41.
                int hi = (ch >> 8) & 0xff;
                int lo = ch & 0xff;

                // A character whose high byte matches no page gets no marker but still takes its
                // place in the atlas, which keeps later positions aligned.
                for (int j = 0; j < pageCount; j++) {
                    if (pageIds[j] != hi) {
                        continue;
                    }

                    glyphs[j][lo] = new Marker(this, currentX, currentY, advance);
                    // The '?' glyph becomes the fallback that is measured and drawn for characters
                    // the font lacks.
                    if (ch == '?') {
                        fb = glyphs[j][lo];
                    }
                    break;
                }

                currentX += advance;
            }

            int defaultSpacing = 0;
            // The spacing byte is optional: at end of stream readByte throws and spacing stays 0.
            // The byte is signed, so a negative value widens the gap between glyphs.
            try {
                defaultSpacing = dis.readByte();
            } catch (Exception _ex) {
                // Ignore
            }

            spacing = defaultSpacing;
            dis.close();
            dis = null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Loads the glyph atlas, passing an I/O error on without declaring it
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void setFallbacks(final BitmapFont[] fallbacks) {
        this.fallbackFonts = fallbacks;
    }

    /**
     * Returns ch's advance in pixels, treating a no-break space (0xa0) as a space. The first page
     * with a matching id decides. A null slot or an out-of-range low byte throws inside the try
     * and falls through to the '?' advance, or to 0 when there is no '?' glyph.
     */
    public int charWidth(char ch) {
        int result = 0;

        if (font != null) {
            result = font.charWidth(ch);
        } else {
            if (ch == 0xa0) {
                ch = ' ';
            }

            int hi = (ch >> 8) & 0xff;
            int lo = ch & 0xff;

            try {
                for (int i = 0; i < pageCount; i++) {
                    if (pageIds[i] == hi) {
                        return glyphs[i][lo].kind;
                    }
                }
            } catch (Exception _ex) {
                // Ignore
            }

            if (fb != null) {
                result = fb.kind;
            }
        }

        return result;
    }

    /**
     * Sums each character's advance minus its font's spacing, then adds the last active font's
     * spacing back once, since spacing only falls between glyphs: advances 6 and 7 with spacing 1
     * give 5 + 6 + 1 = 12. A '§' and its digit add nothing and switch the font for the characters
     * that follow; empty text gives 0.
     */
    public int stringWidth(String text) {
        int result = 0;

        // With a platform Font set, '§' pairs are stripped, no-break spaces become spaces and
        // spRaw is added to that font's own measure.
        if (font != null) {
            StringBuffer sb = new StringBuffer();
            int textLen = text.length();

            for (int i = 0; i < textLen; i++) {
                char ch = text.charAt(i);
                if (ch == 0xa0) {
                    ch = ' ';
                } else if (ch == 0xa7) {
                    i++;
                    continue;
                }
                sb.append(ch);
            }

            result = font.stringWidth(sb.toString()) + spRaw;
        } else {
            int textLen = text.length();
            if (textLen > 0) {
                BitmapFont currentFont = this;
                for (int i = 0; i < textLen; i++) {
                    char current = text.charAt(i);
                    if (current == 0xa7) {
                        i++;
                        int fontId = text.charAt(i) - '0';
                        currentFont = (fontId == 0) ? this : fallbackFonts[fontId - 1];
                    } else {
                        result += currentFont.charWidth(current) - currentFont.spacing;
                    }
                }
                result += currentFont.spacing;
            }
        }

        return result;
    }

    /**
     * flags uses the Graphics anchor values. 1 (HCENTER) shifts left by half the measured width
     * and 8 (RIGHT) by all of it. 2 (VCENTER) shifts up by half this font's height and 0x20
     * (BOTTOM) by the full height. Otherwise the text starts at the top-left, so width 40 at x 100
     * with HCENTER starts at 80.
     */
    public void drawString(Graphics gfx, String text, int x, int y, int flags) {
        int baseWidth = stringWidth(text);
        int finalX = x;

        if ((flags & 1) != 0) {
            finalX = x - (baseWidth >> 1);
        } else if ((flags & 8) != 0) {
            finalX = x - baseWidth;
        }

        int finalY = y;
        if ((flags & 2) != 0) {
            finalY = y - (height >> 1);
        } else if ((flags & 0x20) != 0) {
            finalY = y - height;
        }

        if (font != null) {
            StringBuffer sb = new StringBuffer();
            int textLen = text.length();

            for (int i = 0; i < textLen; i++) {
                char ch = text.charAt(i);
                if (ch == 0xa0) {
                    ch = ' ';
                } else if (ch == 0xa7) {
                    i++;
                    continue;
                }
                sb.append(ch);
            }

            String cleanText = sb.toString();
            int oldColor = gfx.getColor();

            gfx.setFont(font);

            // Shadow mode 2 draws the text in scol at four one-pixel offsets around a centre moved
            // by (1, 1), forming an outline, and the main text then goes at that centre. Mode 1
            // draws a single shadow one pixel down and right.
            if (smode == 2) {
                gfx.setColor(scol);
                gfx.drawString(cleanText, finalX + 1, finalY, 20);
                gfx.drawString(cleanText, finalX + 2, finalY + 1, 20);
                gfx.drawString(cleanText, finalX + 1, finalY + 2, 20);
                gfx.drawString(cleanText, finalX, finalY + 1, 20);
            } else if (smode == 1) {
                gfx.setColor(scol);
                gfx.drawString(cleanText, finalX + 1, finalY + 1, 20);
            }

            gfx.setColor(color);
            gfx.drawString(cleanText, (smode == 2) ? (finalX + 1) : finalX, (smode == 2) ? (finalY + 1) : finalY, 20);
            gfx.setColor(oldColor);
        } else {
            Marker glyph = null;
            int textLen = text.length();
            // This local hides the font field and holds whichever font the last '§' switch
            // selected.
            BitmapFont font = this;

            for (int i = 0; i < textLen; i++) {
                char ch = text.charAt(i);

                if (ch == 0xa0) {
                    ch = ' ';
                } else if (ch == 0xa7) {
                    i++;
                    int fontId = text.charAt(i) - '0';
                    font = (fontId == 0) ? this : fallbackFonts[fontId - 1];
                    continue;
                }

                int hi = (ch >> 8) & 0xff;
                int lo = ch & 0xff;
                glyph = null;

                try {
                    // The loop does not stop at a match, so if several pages share an id the last
                    // one wins; an out-of-range low byte throws and leaves glyph null.
                    for (int j = 0; j < font.pageCount; j++) {
                        if (font.pageIds[j] == hi) {
                            glyph = font.glyphs[j][lo];
                        }
                    }
                } catch (Exception _ex2) {
                    // Ignore
                }

                // A missing glyph falls back to the active font's '?' glyph; when that is absent
                // too, the character is skipped without moving the pen.
                if (glyph == null) {
                    glyph = font.fb;
                }

                if (glyph != null) {
                    // Each glyph is drawn by the font it came from, using that font's atlas and
                    // height, and the pen advances by its width minus that font's spacing,
                    // matching stringWidth.
                    font.drawGlyph(gfx, glyph, finalX, finalY);
                    finalX += glyph.kind - font.spacing;
                }
            }
        }
    }

    /**
     * Copies the glyph's cell, as wide as its advance and as tall as this font's height, from the
     * atlas untransformed (transform 0) to x, y with a top-left anchor (20).
     */
    private void drawGlyph(Graphics gfx, Marker glyph, int x, int y) {
        gfx.drawRegion(img, glyph.posX, glyph.posY, glyph.kind, height, 0, x, y, 20);
    }

    /**
     * Returns text from start up to end with every '~' removed, adding '-' when the last character
     * in range is '~', so a soft hyphen shows only where a line breaks: "co~op" from 0 to 3 gives
     * "co-". With no '~' in range it is a plain substring.
     */
    private String substringSkipTilde(String text, int start, int end) {
        int tildeIndex = text.indexOf('~', start);

        if (tildeIndex != -1 && tildeIndex < end) {
            StringBuffer sb = new StringBuffer(end - start);

            for (int i = start; i < end; i++) {
                if (text.charAt(i) != '~') {
                    sb.append(text.charAt(i));
                }
            }

            if (text.charAt(end - 1) == '~') {
                sb.append('-');
            }

            return sb.toString();
        }

        return text.substring(start, end);
    }

    // '§' plus a digit switches font, '~' marks a soft hyphen and '\\' forces a line break
    public Vector wrap(String text, int maxWidth) {
        // Lines break at the last space, '-' or '~' seen on the line; a space is dropped, while
        // '-' stays and '~' shows as '-'. A word with no such point is cut just before the
        // overflowing character. Every line after a font switch is prefixed with '§' and that
        // digit, so it draws correctly on its own. With 10-pixel characters, spacing 0 and
        // maxWidth 30, "ab cd" gives "ab" and "cd"; empty text gives one empty line.
        Vector lines = new Vector();
        int textLen = text.length();
        int start = 0;
        int lineWidth = 0;
        int breakPoint = -1;
        int breakStyle = 0;
        int fontId = 0;
        int lineFont = 0;
        int breakFont = 0;
        BitmapFont currentFont = this;

        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);

            if (ch == '§') {
                i++;
                fontId = text.charAt(i) - '0';
                currentFont = (fontId != 0 && fallbackFonts != null) ? fallbackFonts[fontId - 1] : this;
                continue;
            }

            if (ch != '~') {
                // lineWidth sums advances minus this font's spacing and skips '~', which takes no
                // width unless a break lands on it.
                lineWidth += currentFont.charWidth(ch) - spacing;
            }

            // nextWidth is the width the line would have if it ended after this character: a
            // trailing space does not count, and a '~' adds the hyphen it would become.
            int nextWidth = lineWidth + spacing;

            if (ch == ' ') {
                nextWidth -= currentFont.charWidth(' ');
            } else if (ch == '~') {
                nextWidth += currentFont.charWidth('-') - spacing;
            }

            // The first character of a line always fits, even when it is wider than maxWidth.
            if ((nextWidth <= maxWidth || i == start) && ch != '\\') {
                // A fitting space records a break that drops it (breakStyle 0); a '-' or '~'
                // records one that keeps it (breakStyle 1). Either way the font active there is
                // recorded too.
                if (ch == ' ') {
                    breakPoint = i;
                    breakStyle = 0;
                    breakFont = fontId;
                } else if (ch == '-' || ch == '~') {
                    breakPoint = i;
                    breakStyle = 1;
                    breakFont = fontId;
                }
            } else {
                // A '\\' forces a break on itself and is dropped. On overflow with no break point
                // yet on this line, the line is cut before the current character.
                if (ch == '\\') {
                    breakPoint = i;
                    breakStyle = 0;
                    breakFont = fontId;
                } else if (breakPoint < start) {
                    breakPoint = i - 1;
                    breakStyle = 1;
                    breakFont = fontId;
                }

                // breakStyle decides whether the character at breakPoint ends the line (1) or is
                // left out (0).
                String lineText = substringSkipTilde(text, start, breakPoint + breakStyle);

                // lineFont is the font active where this line began, so the line keeps it when
                // drawn alone.
                if (lineFont > 0) {
                    lineText = '§' + String.valueOf(lineFont) + lineText;
                }

                lines.addElement(lineText);
                lineWidth = 0;
                start = breakPoint + 1;
                lineFont = breakFont;
                // The loop resumes after the break, re-measuring any characters already counted in
                // the font that was active at the break.
                i = breakPoint;
                fontId = breakFont;
                currentFont = (fontId != 0 && fallbackFonts != null) ? fallbackFonts[fontId - 1] : this;
            }
        }

        // Whatever follows the last break is always added as the final line, which is empty when
        // text ends with a forced break.
        String finalLine = substringSkipTilde(text, start, textLen);
        if (lineFont > 0) {
            finalLine = '§' + String.valueOf(lineFont) + finalLine;
        }

        lines.addElement(finalLine);
        return lines;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable passes through as it is; the
        // RuntimeException return type only lets callers write "throw rethrow(t)" so the statement
        // ends the method.
        throw (T) thrown;
    }

    private Image img;
    private Font font;
    private int pageCount;
    /**
     * High byte of the characters on each page, parallel to the first index of glyphs.
     */
    private int[] pageIds;
    /**
     * Markers indexed by page, then low byte; a marker's kind is its advance and also its drawn
     * width.
     */
    private Marker[][] glyphs;
    /**
     * Row height in the atlas, and the line height used for drawing and vertical alignment.
     */
    public final int height;
    /**
     * Pixels subtracted from each glyph advance; stringWidth adds it back once per string.
     */
    public final int spacing;
    private BitmapFont[] fallbackFonts;
    /**
     * The '?' glyph, or null when the charset lacks one.
     */
    private Marker fb;
    private static final char[] lowerAccents = {'ç', 'ñ', 'ê'};
    private static final char[] upperAccents = {'Ç', 'Ñ', 'Ê'};
    private int color;
    private int scol;
    private int smode;
    private int spRaw;
}
