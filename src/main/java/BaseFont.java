/*
 * Loads a bitmap font resource into per-character tables indexed by codes 0 to 255, which
 * subclasses use to measure and draw text. The file holds a two-byte length, then a header with
 * height, leading, spacing and character range, then one record per character in one of three
 * formats. The String overloads delegate to the abstract range methods.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class BaseFont
{
    public byte[] charWidths;
    public byte[][] glyphData;
    public byte baseHeight;
    public byte leading;
    public byte spacing;
    public ImageSource imageSource;
    public int[] glyphCodes;
    
    public BaseFont(final String filepath) throws Exception {
        this.charWidths = new byte[256];
        this.load(filepath);
    }
    
    public final void load(final String filepath) throws Exception {
        final InputStream resourceAsStream = "".getClass().getResourceAsStream(filepath);
        // Two big-endian bytes give the payload size, e.g. 0x01 0x2C reads 300 bytes.
        byte[] array = new byte[(resourceAsStream.read() << 8) + resourceAsStream.read()];
        
        new DataInputStream(resourceAsStream).readFully(array);
        resourceAsStream.close();
        int pos = 0;
        this.baseHeight = array[pos++];
        // Leading sits in the high nibble and spacing in the low one; a nibble above 9 counts as
        // negative, so 0xF gives -1.
        this.leading = (byte)((array[pos] & 0xFF) >> 4);
        if (this.leading > 9) {
            this.leading -= 16;
        }
        this.spacing = (byte)(array[pos] & 0xF);
        if (this.spacing > 9) {
            this.spacing -= 16;
        }
        final int firstChar;
        // The range starts at the third byte's code and spans the fourth byte's count, end
        // exclusive: 32 and 95 cover codes 32 to 126.
        final int endChar = (firstChar = (array[++pos] & 0xFF)) + (array[++pos] & 0xFF);
        // Flag bit 1 selects raw rectangles and bit 2 packed codes, raw taking precedence; the
        // next post-increment passes the flag byte.
        final boolean rawRects = (array[++pos] & 0xFF & 0x2) != 0x0;
        final boolean packedCodes = (array[pos++] & 0xFF & 0x4) != 0x0;
        if (rawRects) {
            if (this.glyphData == null) {
                this.glyphData = new byte[256][];
            }
            // Each raw record is a width byte, a rectangle count, then four bytes per rectangle.
            for (int i = firstChar; i < endChar && i < 256; ++i) {
                this.charWidths[i] = array[pos++];
                this.glyphData[i] = new byte[(array[pos++] & 0xFF) << 2];
                System.arraycopy(array, pos, this.glyphData[i], 0, this.glyphData[i].length);
                pos += this.glyphData[i].length;
            }
        }
        else if (packedCodes) {
            if (this.glyphCodes == null) {
                this.glyphCodes = new int[256];
            }
            for (int j = firstChar; j < endChar && j < 256; ++j) {
                // Four bytes form a big-endian code whose bits 5 to 9 give the width, e.g. 0x1A0
                // yields 13.
                this.glyphCodes[j] = ((array[pos++] & 0xFF) << 24) + ((array[pos++] & 0xFF) << 16) + ((array[pos++] & 0xFF) << 8) + (array[pos++] & 0xFF);
                this.charWidths[j] = (byte)(this.glyphCodes[j] >> 5 & 0x1F);
            }
        }
        else {
            if (this.glyphData == null) {
                this.glyphData = new byte[256][];
            }
            for (int k = firstChar; k < endChar && k < 256; ++k) {
                // One byte packs width and rectangle count, then each byte holds two 4-bit values,
                // so coordinates range 0 to 15; 0x53 means width 5 with three rectangles from six
                // bytes.
                this.charWidths[k] = (byte)((array[pos] & 0xFF) >> 4);
                this.glyphData[k] = new byte[(array[pos++] & 0xF) << 2];
                for (int l = 0; l < this.glyphData[k].length; l += 2) {
                    this.glyphData[k][l] = (byte)((array[pos] & 0xFF) >> 4);
                    this.glyphData[k][l + 1] = (byte)(array[pos++] & 0xF);
                }
            }
        }
        System.gc();
        Thread.yield();
    }
    
    public static final BaseFont create(final String filepath) throws Exception {
        return new RectFont(filepath);
    }
    
    public final int getLineHeight() {
        return this.baseHeight + this.leading;
    }
    
    public final int measureChars(final char[] array, int start, final int count) {
        int width = 0;
        // Start and end are clamped to the array, codes outside 0 to 255 or with zero width add
        // nothing, and trailing spacing is dropped: widths 5 and 5 with spacing 1 give 11.
        if (array != null && count > 0 && start < array.length) {
            if (start < 0) {
                start = 0;
            }
            int end;
            if ((end = start + count) > array.length) {
                end = array.length;
            }
            for (int i = start; i < end; ++i) {
                char ch;
                if ((ch = array[i]) < '\0' || ch > '\u00ff') {
                    continue;
                }
                if (this.charWidths[ch] == 0) {
                    continue;
                }
                width += this.charWidths[ch] + this.spacing;
            }
            if (width > 0) {
                width -= this.spacing;
            }
        }
        return width;
    }
    
    public final int measureString(final String str) {
        int width = 0;
        if (str != null && str.length() > 0) {
            width = this.measureWidth(str, 0, str.length());
        }
        return width;
    }
    
    public final void drawString(final Graphics graphics, final String str, final int x, final int y, final int anchor) {
        if (str != null && str.length() > 0) {
            this.drawString(graphics, str, 0, str.length(), x, y, anchor);
        }
    }
    
    public abstract int measureWidth(final String str, final int firstChar, final int count);
    
    public abstract void drawString(final Graphics graphics, final String str, final int firstChar, final int count, final int x, final int y, final int anchor);
}
