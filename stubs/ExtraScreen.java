/*
 * Stand-in for the extra-content module, an outside module that is not part of this code and
 * cannot be had. It only lets the game's own code for its menu entries and screen 7 run: both
 * entries are offered, the screen shows the title it is given on a plain background, and the back
 * key (the game's action 26) leaves.
 */
import javax.microedition.lcdui.Graphics;

final class ExtraScreen {

    private static String title = "";

    private ExtraScreen() {
    }

    static boolean isMenuEntryEnabled() {
        return true;
    }

    static boolean isBonusEntryEnabled() {
        return true;
    }

    static void setTitle(String text, int unused) {
        title = text == null ? "" : text;
    }

    static void open() {
    }

    /** True when the user leaves the module. */
    static boolean handleKey(int action) {
        return action == 26;
    }

    static void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString(title, 120, 150, Graphics.TOP | Graphics.HCENTER);
    }
}
