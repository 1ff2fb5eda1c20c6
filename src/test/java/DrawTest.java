import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawTest {

    @Test
    public void drawsLoadedSpritesAndReadsTheLevelsCollisionLayer() throws Exception {
        Game game = Game.toMainMenu();
        // The logo (sprite slot 74) is a 120 x 60 block centred on the point it is drawn at.
        Object logo = ((Object[]) game.get("sprites"))[74];
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Method draw = logo.getClass().getDeclaredMethod("draw", Graphics.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        draw.invoke(logo, g, new Integer(0), new Integer(120), new Integer(160), new Integer(0));
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 59, 160, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);

        // Continue loads the first level: its ground is tile 24 from row 14 down, air above.
        game.press(Game.FIRE);
        game.waitScreen(37, 30000);
        assertEquals(24, game.call("getTileType", new Integer(3), new Integer(10), new Integer(14)));
        assertEquals(255, game.call("getTileType", new Integer(3), new Integer(10), new Integer(13)));
        game.stop();
    }

    @Test
    public void pixelEffectsAnchorsAndOffScreenDrawsWorkOnPlainInput() throws Exception {
        Game game = Game.start();
        game.waitScreen(1, 30000);
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        int[] pixel = new int[1];

        // drawImageAt honours its anchor: a 10 x 10 white block centred on 20, 20 covers 15..24.
        Image block = Image.createImage(10, 10);
        Graphics bg = block.getGraphics();
        bg.setColor(0xffffff);
        bg.fillRect(0, 0, 10, 10);
        game.call("drawImageAt", g, block, new Integer(20), new Integer(20), new Integer(Graphics.HCENTER | Graphics.VCENTER));
        image.getRGB(pixel, 0, 1, 16, 16, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);

        // A draw wholly off the back buffer keeps the context's translation.
        g.translate(5, 5);
        game.set("backGraphics", g);
        game.call("drawPixels", g, new int[] {-1}, new Integer(0), new Integer(1), new Integer(1000), new Integer(1000), new Integer(1), new Integer(1), Boolean.TRUE);
        assertEquals(5, g.getTranslateX());
        g.translate(-5, -5);

        Object zero = new Integer(0), one = new Integer(1), no = Boolean.FALSE;
        // Grayscale with fill: white stays white, only the 0xF0F key becomes transparent.
        game.call("setEffectFlag", new Integer(8));
        game.call("setTableEntry", zero, one, new Integer(255));
        short[] out = (short[]) game.call("renderImage", g, new short[] {(short) 0xffff, (short) 0xff0f}, zero, zero, new Integer(2), one, zero, Boolean.TRUE, no);
        assertEquals((short) 0xffff, out[0]);
        assertEquals(0, out[1]);
        game.call("clearEffectFlags");
        // Band 0..8 on an opaque image: column 2 gets alpha 127, whose top nibble is 7.
        game.call("setEffectFlag", new Integer(9));
        game.call("setTableEntry", zero, zero, one);
        game.call("setTableEntry", zero, one, zero);
        game.call("setTableEntry", zero, new Integer(2), new Integer(8));
        game.call("setTableEntry", zero, new Integer(3), new Integer(0xffffff));
        short[] band = new short[8];
        java.util.Arrays.fill(band, (short) 0xf888);
        out = (short[]) game.call("renderImage", g, band, zero, zero, new Integer(8), one, zero, no, no);
        assertEquals((short) 0x7fff, out[2]);
        game.call("clearEffectFlags");
        // Alpha level 128 gives alpha nibble 8.
        game.call("setEffectFlag", new Integer(11));
        game.call("setTableEntry", zero, one, new Integer(128));
        out = (short[]) game.call("renderImage", g, new short[] {(short) 0xf123}, zero, zero, one, one, zero, no, no);
        assertEquals((short) 0x8123, out[0]);
        game.call("clearEffectFlags");
        // Fill colour replaces the pixels with the top bit set.
        game.call("setEffectFlag", new Integer(13));
        game.call("setTableEntry", zero, zero, new Integer(0xf00f));
        out = (short[]) game.call("renderImage", g, new short[] {(short) 0xf123, 0x0123}, zero, zero, new Integer(2), one, zero, no, no);
        assertEquals((short) 0xf00f, out[0]);
        assertEquals(0x0123, out[1]);
        game.call("clearEffectFlags");
        // Add over the screen (read back as 0) with step 15 gives the pixel at alpha 15.
        game.call("setEffectFlag", new Integer(5));
        game.call("setTableEntry", zero, zero, new Integer(15));
        out = (short[]) game.call("renderImage", g, new short[] {0x0123}, zero, zero, one, one, zero, no, no);
        assertEquals((short) 0xf123, out[0]);
        game.call("clearEffectFlags");
        // Scaling 200 percent draws a red and a blue pixel as two 2 x 2 blocks.
        game.call("setEffectFlag", new Integer(12));
        game.call("setTableEntry", zero, zero, zero);
        game.call("setTableEntry", zero, one, new Integer(200));
        game.call("setTableEntry", zero, new Integer(2), new Integer(-1));
        assertNull(game.call("renderImage", g, new short[] {(short) 0xff00, (short) 0xf00f}, zero, zero, new Integer(2), one, zero, no, no));
        image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 3, 1, 1, 1);
        assertEquals(0x0000ff, pixel[0] & 0xffffff);
        game.call("clearEffectFlags");
        game.stop();
    }
}
