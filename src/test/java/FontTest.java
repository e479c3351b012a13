/*
 * Checks BaseFont on small fonts from the test resources: loading each glyph encoding, measuring
 * text with and without tags, anchoring, colour tags and inline images. Each test starts from a
 * freshly loaded nibble.bin font and a 40x30 offscreen image, which is white until drawn on, with
 * black as the drawing colour. Drawing is checked through single pixels and through the bounding
 * box of every non-white pixel. The emulator is launched once for the whole class and destroyed
 * after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The test fonts in src/test/resources: nibble.bin (flags 0; baseHeight 4, leading 2, spacing 1;
 * "/" a 1x4 bar, "A" a 3x4 block, "B" a 1x4 bar with a dot at 1,1), raw.bin (flags 0x6; leading
 * -1, spacing -2; "C" a 20x9 block) and packed.bin (flags 0x4; leading 9, spacing -6; "D" coded
 * 0xFFFFFDBF).
 */
public class FontTest
{
    private static MIDlet app;
    private BaseFont font;
    private Image image;
    private Graphics graphics;
    
    @BeforeClass
    public static void launch()
    {
        // Images need the emulator's device.
        app = Emulator.launch();
    }
    
    @AfterClass
    public static void destroy() throws Exception
    {
        MIDletBridge.getMIDletAccess(app).destroyApp(true);
    }
    
    @Before
    public void load() throws Exception
    {
        // For nibble.bin's flags 0, create returns a RectFont.
        this.font = BaseFont.create("/nibble.bin");
        // Image 1 fits baseHeight 4, image 2 is too tall.
        this.font.imageSource = new ImageSource() {
            public int imageWidth(int id)
            {
                return 5;
            }
            
            public int imageHeight(int id)
            {
                return id == 1 ? 4 : 5;
            }
        };
        this.image = Image.createImage(40, 30);
        this.graphics = this.image.getGraphics();
        // Black, so drawn glyph pixels read as 0.
        this.graphics.setColor(0);
    }
    
    private int pixel(final int x, final int y)
    {
        final int[] rgb = new int[1];
        this.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }
    
    /**
     * The smallest box, as left, top, right, bottom, that holds every pixel that is not white.
     */
    private int[] drawn()
    {
        // Starts inverted, so a blank image yields exactly this array, which
        // harmlessMistakesDrawAndMeasureNothing relies on.
        final int[] box = { 40, 30, -1, -1 };
        for (int i = 0; i < 40 * 30; ++i) {
            if (pixel(i % 40, i / 40) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % 40);
                box[1] = Math.min(box[1], i / 40);
                box[2] = Math.max(box[2], i % 40);
                box[3] = Math.max(box[3], i / 40);
            }
        }
        return box;
    }
    
    private int[] drawnAt(final int anchor) throws Exception
    {
        // Reloading gives a white image, so each anchor is checked on its own; "AB" is 6 wide and
        // 4 tall, anchored at 20,15.
        load();
        this.font.drawString(this.graphics, "AB", 20, 15, anchor);
        return drawn();
    }
    
    @Test
    public void loadsTheThreeEncodingsAndKeepsGlyphsOutsideALaterRange() throws Exception
    {
        assertTrue(this.font instanceof RectFont);
        assertEquals(4, this.font.baseHeight);
        assertEquals(2, this.font.leading);
        assertEquals(1, this.font.spacing);
        assertEquals(3, this.font.charWidths['A']);
        // '0' is not in the font, so its width stays 0.
        assertEquals(0, this.font.charWidths['0']);
        // Glyph data comes in groups of four bytes, x, y, width and height of one rectangle: A is
        // one 3x4 rectangle, B its bar plus the 1x1 dot at 1,1.
        assertArrayEquals(new byte[] { 0, 0, 3, 4 }, this.font.glyphData['A']);
        assertArrayEquals(new byte[] { 0, 0, 1, 4, 1, 1, 1, 1 }, this.font.glyphData['B']);
        
        // Loading a second file into the same font replaces the metrics but only the glyphs the
        // new file has, so 'A' keeps its earlier data.
        this.font.load("/raw.bin");
        assertEquals(9, this.font.baseHeight);
        assertEquals(-1, this.font.leading);
        assertEquals(-2, this.font.spacing);
        assertEquals(20, this.font.charWidths['C']);
        assertArrayEquals(new byte[] { 0, 0, 20, 9 }, this.font.glyphData['C']);
        assertNull("0x2 wins over 0x4", this.font.glyphCodes);
        assertArrayEquals(new byte[] { 0, 0, 3, 4 }, this.font.glyphData['A']);
        
        // packed.bin stores 'D' as one int code, so it has no rectangle data; its width is 13.
        this.font.load("/packed.bin");
        assertEquals(9, this.font.leading);
        assertEquals(-6, this.font.spacing);
        assertEquals(0xFFFFFDBF, this.font.glyphCodes['D']);
        assertEquals(13, this.font.charWidths['D']);
        assertNull(this.font.glyphData['D']);
        assertEquals(20, this.font.charWidths['C']);
    }
    
    @Test
    public void measuresSkipTagsAndCountOnlyImagesThatFit()
    {
        // baseHeight 4 plus leading 2.
        assertEquals(6, this.font.getLineHeight());
        // A 3, spacing 1, B 2 and a last spacing that is dropped: 3 + 1 + 2 = 6; B is 2 wide
        // because of its dot at x 1.
        assertEquals("trailing spacing removed", 6, this.font.measureString("AB"));
        // Colour and alignment tags add nothing, so the width is that of "AB".
        assertEquals(6, this.font.measureString("A/co1F8/cc/al/ac/ar/adB"));
        // Image 1 is 4 high, which fits baseHeight 4, so it takes its 5 pixels and a spacing;
        // image 2 is 5 high and adds nothing.
        assertEquals(3 + 1 + 5 + 1 + 2, this.font.measureString("A/i01B"));
        assertEquals(6, this.font.measureString("A/i02B"));
        assertEquals("a \"/\" at the end is a glyph", 5, this.font.measureString("A/"));
        // "/" counts as a glyph and "c", "o" have no width.
        assertEquals(3 + 1 + 1 + 1 + 2, this.font.measureChars("A/coB".toCharArray(), 0, 5));
    }
    
    @Test
    public void anchorsMoveTheTextAsGraphicsAnchorsDo() throws Exception
    {
        // Top left puts the box at x 20 to 25 and y 15 to 18; RIGHT moves it left by the width 6,
        // HCENTER by half of it, 3.
        assertArrayEquals(new int[] { 20, 15, 25, 18 }, drawnAt(Graphics.TOP | Graphics.LEFT));
        assertArrayEquals(new int[] { 14, 15, 19, 18 }, drawnAt(Graphics.TOP | Graphics.RIGHT));
        assertArrayEquals(new int[] { 17, 15, 22, 18 }, drawnAt(Graphics.TOP | Graphics.HCENTER));
        // BOTTOM moves it up by the line height 6, leaving the 2 leading rows above y 15; BASELINE
        // moves it up 3, so its fourth and last row lies on y 15.
        assertArrayEquals(new int[] { 20, 9, 25, 12 }, drawnAt(Graphics.BOTTOM | Graphics.LEFT));
        assertArrayEquals(new int[] { 20, 12, 25, 15 }, drawnAt(Graphics.BASELINE | Graphics.LEFT));
    }
    
    @Test
    public void colourTagsPaintTheDoubledColourAndReturnToTheStartingOne()
    {
        this.graphics.setColor(0x0000FF);
        // Anchor 0 draws from the top left; each A is 3 wide plus spacing, so they start at x 0, 4
        // and 8, and "/co1F8" doubles each digit into 11FF88 before "/cc" returns to the blue set
        // here.
        this.font.drawString(this.graphics, "A/co1F8A/ccA", 0, 0, 0);
        assertEquals(0x0000FF, pixel(0, 0));
        assertEquals(0x11FF88, pixel(4, 0));
        assertEquals(0x0000FF, pixel(8, 0));
    }
    
    @Test
    public void glyphsAreTheirRectanglesAndImageTagsLeaveRoom()
    {
        // The first B is its bar at x 0 and its dot at 1,1; the pixels above and below the dot
        // stay white.
        this.font.drawString(this.graphics, "B/i01B/", 0, 0, 0);
        assertEquals(0, pixel(0, 3));
        assertEquals(0, pixel(1, 1));
        assertEquals(0xFFFFFF, pixel(1, 0));
        assertEquals(0xFFFFFF, pixel(1, 2));
        // After "B" and its spacing, the image's 5 pixels and spacing; then "B" and "/".
        assertEquals(0xFFFFFF, pixel(3, 0));
        // The second B starts at 3 + 5 + 1 = 9, and the "/" at the end is drawn as its 1x4 bar at
        // x 12.
        assertEquals(0, pixel(9, 0));
        assertEquals(0, pixel(12, 3));
        // The box ends at x 12 and pixel 3,0 is white, so the font leaves the image's room empty.
        assertArrayEquals(new int[] { 0, 0, 12, 3 }, drawn());
    }
    
    @Test
    public void harmlessMistakesDrawAndMeasureNothing()
    {
        final char[] chars = "AB".toCharArray();
        // Null and empty strings, empty ranges and ranges starting at index 2, past the last of
        // the two chars, all measure 0.
        assertEquals(0, this.font.measureString(null));
        assertEquals(0, this.font.measureString(""));
        assertEquals(0, this.font.measureWidth("AB", 0, 0));
        assertEquals(0, this.font.measureWidth("AB", 2, 1));
        assertEquals(0, this.font.measureChars(null, 0, 1));
        assertEquals(0, this.font.measureChars(chars, 0, 0));
        assertEquals(0, this.font.measureChars(chars, 2, 1));
        // The same inputs must draw nothing, so the box keeps its inverted start value.
        this.font.drawString(this.graphics, null, 0, 0, 0);
        this.font.drawString(this.graphics, "", 0, 0, 0);
        this.font.drawString(this.graphics, "AB", 0, 0, 0, 0, 0);
        this.font.drawString(this.graphics, "AB", 2, 1, 0, 0, 0);
        assertArrayEquals(new int[] { 40, 30, -1, -1 }, drawn());
    }
}
