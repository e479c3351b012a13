/*
 * Draws and measures text as filled rectangles per glyph, honouring inline tags that begin with a
 * slash. drawString and measureWidth walk a string the same way: each visible character adds its
 * width plus spacing, while a tag recognised by parseTag is skipped whole and may change colour or
 * reserve room for an image. parseTag reports through the imageId and colorCode fields, read right
 * after it returns.
 */
import javax.microedition.lcdui.Graphics;

public final class RectFont extends BaseFont
{
    private int savedColor;
    private short imageId;
    private short colorCode;
    
    public RectFont(String filepath) throws Exception
    {
        super(filepath);
    }
    
    public final void drawString(Graphics graphics, String str, int firstChar, int count, int destX, int destY, int anchor)
    {
        short tagLength;
        if (str != null && count > 0 && firstChar < str.length()) {
            // "/cc" returns to the colour the caller set before this call.
            this.savedColor = graphics.getColor();
            if (firstChar < 0) {
                firstChar = 0;
            }
            if (firstChar + count > str.length()) {
                count = str.length() - firstChar;
            }
            // RIGHT shifts left by the full width and HCENTER by half, so a 41-pixel string moves
            // 20.
            if ((anchor & Graphics.RIGHT) != 0) {
                destX -= measureWidth(str, firstChar, count);
            }
            else if ((anchor & Graphics.HCENTER) != 0) {
                destX -= measureWidth(str, firstChar, count) >> 1;
            }
            // Shift binds looser than addition, so BASELINE lifts by half the line height: height
            // 11 and leading 1 lift 6.
            if ((anchor & Graphics.BOTTOM) != 0) {
                destY -= this.baseHeight + this.leading;
            }
            else if ((anchor & Graphics.BASELINE) != 0) {
                destY -= this.baseHeight + this.leading >> 1;
            }
            // A character outside 0 to 255 or with zero width is skipped, so tags work only when
            // the font gives '/' a width.
            for (int i = firstChar; i < firstChar + count; ++i) {
                final char ch = str.charAt(i);
                if (ch >= '\0' && ch <= '\u00ff' && this.charWidths[ch] != 0) {
                    try {
                        // "/" starts an inline tag: colour change, embedded image or alignment
                        if (ch == '/' && (tagLength = parseTag(str, i)) != 0) {
                            if (imageId == -1 && str.charAt(i + 1) == 'c') {
                                if (colorCode == -1) {
                                    graphics.setColor(savedColor);
                                }
                                else {
                                    graphics.setColor(expandColor(colorCode));
                                }
                            }
                            else if (imageId != -1 && imageSource != null && imageSource.imageHeight(imageId) <= baseHeight) {
                                destX += imageSource.imageWidth(imageId) + this.spacing;
                            }
                            // With the loop's own increment this skips the whole tag, e.g. five
                            // characters after the slash of /co0F0.
                            i += tagLength;
                            continue;
                        }
                    } catch (Exception ex) {}
                    drawGlyph(graphics, ch, destX, destY);
                    destX += this.charWidths[ch] + this.spacing;
                }
            }
        }
    }
    
    /**
     * Rectangles are offsets from the pen position: (1,0,2,7) at (10,20) fills a 2-by-7 block at
     * (11,20).
     */
    public final void drawGlyph(final Graphics g, int ch, int x, int y)
    {
        // glyph data is a list of rectangles: x, y, width, height
        byte[] array = this.glyphData[ch];
        int i = 0;
        while (i < array.length) {
            g.fillRect(x + array[i++], y + array[i++], array[i++], array[i++]);
        }
    }
    
    /**
     * Sums widths the way drawString advances x, including room for fitting images, then drops
     * trailing spacing.
     */
    public final int measureWidth(String str, int firstChar, int count)
    {
        int width = 0;
        short tagLength;
        if (str != null && count > 0 && firstChar < str.length()) {
            if (firstChar < 0) {
                firstChar = 0;
            }
            int end;
            if ((end = count + firstChar) > str.length()) {
                end = str.length();
            }
            for (int i = firstChar; i < end; ++i) {
                char ch;
                if ((ch = str.charAt(i)) >= '\0' && ch <= '\u00ff' && this.charWidths[ch] != 0) {
                    try {
                        if (ch == '/' && (tagLength = parseTag(str, i)) != 0) {
                            i += tagLength;
                            if (imageId != -1 && imageSource != null && imageSource.imageHeight(imageId) <= baseHeight) {
                                width += imageSource.imageWidth(imageId) + this.spacing;
                            }
                            continue;
                        }
                    } catch (Exception ex) {}
                    width += this.charWidths[ch] + this.spacing;
                }
            }
            if (width > 0) {
                width -= this.spacing;
            }
        }
        return width;
    }
    /**
     * Each 4-bit channel n becomes n plus n shifted by 4, that is n times 17, so 0xF80 expands to
     * 0xFF8800.
     */
    private static int expandColor(final short rgb444) {
        int red = (rgb444 & 0xF00) >> 8;
        red += red << 4;
        int green = (rgb444 & 0xF0) >> 4;
        green += green << 4;
        int blue = rgb444 & 0xF;
        blue += blue << 4;
        return (red << 16) + (green << 8) + blue;
    }
    
    /**
     * Returns how many characters follow the slash in a recognised tag, or 0 for an unknown one so
     * the slash is drawn as text; alignment tags are only consumed.
     */
    private short parseTag(final String str, final int index) throws Exception {
        short tagLength = 0;
        final char kind;
        // Reset on every call, so -1 marks any tag other than an image.
        this.imageId = -1;
        if ((kind = str.charAt(index + 1)) == 'c') {
            final char option;
            if ((option = str.charAt(index + 2)) == 'o') {
                // Three hex digits give a 12-bit colour, e.g. /co0F0 stores 0x0F0.
                this.colorCode = Short.parseShort(str.substring(index + 3, index + 6), 16);
                tagLength = 5;
            }
            else if (option == 'c') {
                this.colorCode = -1;
                tagLength = 2;
            }
        }
        else if (kind == 'i') {
            // Two hex digits give the image id, e.g. /i0A gives 10.
            this.imageId = Short.parseShort(str.substring(index + 2, index + 4), 16);
            tagLength = 3;
        }
        else if (kind == 'a') {
            final char option;
            if ((option = str.charAt(index + 2)) == 'l') {
                tagLength = 2;
            }
            else if (option == 'c') {
                tagLength = 2;
            }
            else if (option == 'r') {
                tagLength = 2;
            }
            else if (option == 'd') {
                tagLength = 2;
            }
        }
        return tagLength;
    }
}
