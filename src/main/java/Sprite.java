import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite block: palettes, modules (palette-indexed bitmaps), frames (modules placed around an
 * origin) and anims (timed frame steps), optionally a font. loadData reads the block (written by
 * sprite() in tools/gen_data.py); everything is little-endian.
 *
 * Transform bits of frames, cells and draw calls: 1 flip x, 2 flip y, 4 turn 90° clockwise, flips
 * first. Internally a transform is an "op": bit 2 = mirror (x flip), bits 0-1 = quarter turns
 * clockwise applied after it; that is the order of the MIDP TRANS_* constants.
 *
 * Indices out of range are clamped, so one placeholder block can stand in for any slot.
 */
public class Sprite {

    // ---- static pixel scratch (setFillColor and the pixel-effect code) ----

    static int width = 240, height = 320;

    /** Shared scratch; null until first needed, then at least 256 ints (setFillColor uses 256). */
    static int[] pixels;
    static int[] scratchBuffer = new int[256];
    private static short[] shortA, shortB;

    /** A scratch buffer other than avoid, big enough for the screen. */
    static int[] getPixelBuffer(int[] avoid) {
        return resize(avoid, width, height);
    }

    static short[] getShortBuffer(short[] avoid) {
        return resize(avoid, width, height);
    }

    /** A scratch buffer other than src with room for w * h pixels; its contents are undefined. */
    static int[] resize(int[] src, int w, int h) {
        int n = w * h < 256 ? 256 : w * h;
        if (src != pixels) {
            if (pixels == null || pixels.length < n) {
                pixels = new int[n];
            }
            return pixels;
        }
        if (scratchBuffer == null || scratchBuffer.length < n) {
            scratchBuffer = new int[n];
        }
        return scratchBuffer;
    }

    static short[] resize(short[] src, int w, int h) {
        int n = w * h < 256 ? 256 : w * h;
        if (src != shortA) {
            if (shortA == null || shortA.length < n) {
                shortA = new short[n];
            }
            return shortA;
        }
        if (shortB == null || shortB.length < n) {
            shortB = new short[n];
        }
        return shortB;
    }

    /**
     * src transformed by t into a scratch buffer. w, h is the size of the result, so with bit 4
     * the source is h wide and w high. t without transform bits returns src itself.
     */
    static int[] transform(int[] src, int w, int h, int t) {
        if ((t & 7) == 0) {
            return src;
        }
        int[] dst = resize(src, w, h);
        int op = codeOp(t);
        int sw = (op & 1) != 0 ? h : w;
        int sh = (op & 1) != 0 ? w : h;
        for (int i = 0, y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++, i++) {
                dst[target(x, y, sw, sh, op)] = src[i];
            }
        }
        return dst;
    }

    static short[] transform(short[] src, int w, int h, int t) {
        if ((t & 7) == 0) {
            return src;
        }
        short[] dst = resize(src, w, h);
        int op = codeOp(t);
        int sw = (op & 1) != 0 ? h : w;
        int sh = (op & 1) != 0 ? w : h;
        for (int i = 0, y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++, i++) {
                dst[target(x, y, sw, sh, op)] = src[i];
            }
        }
        return dst;
    }

    /** Index of pixel x, y of a w x h image after op, in the result (h wide for odd turns). */
    private static int target(int x, int y, int w, int h, int op) {
        if ((op & 4) != 0) {
            x = w - 1 - x;
        }
        switch (op & 3) {
        case 1:
            return x * h + h - 1 - y;
        case 2:
            return (h - 1 - y) * w + w - 1 - x;
        case 3:
            return (w - 1 - x) * h + y;
        default:
            return y * w + x;
        }
    }

    /** Transform bits to op: flip y is a mirror plus a half turn. */
    private static int codeOp(int code) {
        int fy = (code >> 1) & 1;
        return ((code ^ fy) & 1) << 2 | ((fy << 1) + ((code >> 2) & 1));
    }

    /** Op a followed by op b; a mirror reverses the turns made before it. */
    private static int compose(int a, int b) {
        int k = (b & 4) != 0 ? (b & 3) - (a & 3) : (b & 3) + (a & 3);
        return ((a ^ b) & 4) | (k & 3);
    }

    /** Applies op to the box {x0, y0, x1, y1} (end exclusive) around the origin; x0 = x1 for a point. */
    private static void turn(int[] r, int op) {
        if ((op & 4) != 0) {
            int t = r[0];
            r[0] = -r[2];
            r[2] = -t;
        }
        for (int k = op & 3; k > 0; k--) {
            int x0 = r[0];
            int x1 = r[2];
            r[0] = -r[3];
            r[2] = -r[1];
            r[1] = x0;
            r[3] = x1;
        }
    }

    private static final int[] TRANS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
    };

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static int clamp(int v, int n) {
        return v < 0 ? 0 : v >= n ? n - 1 : v;
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int color4444(int c) {
        return (c & 0xf000) * 0x11000 | (c & 0xf00) * 0x1100 | (c & 0xf0) * 0x110 | (c & 0xf) * 0x11;
    }

    // Scratch boxes; the game draws from one thread.
    private static final int[] box = new int[4];
    private static final int[] tmp = new int[4];

    /** Width of the text last measured or drawn by any font. */
    private static int lastWidth;

    // ---- block data ----

    /** Number of palettes in the block. */
    int layerCount;
    /**
     * Per palette, the modules asked for by setRange/setLayerTransform and not built yet (1 =
     * wanted); null = nothing pending.
     */
    int[][] layerTransforms;
    /** Set by the loader after it changed module data: the next build drops the cached images. */
    boolean dirty;

    private int flags;                 // 1 font, 2 glyphs drawn with the system font
    private int[][] colors;            // ARGB per palette; at least one (maybe empty) palette
    private byte[] raw;                // the block, while module pixels may still be needed
    private int[] modOff, modW, modH;
    private Image[][] images;          // per palette, per module
    private int[][] framePix;          // per palette * frames + frame, for getPixels
    private int[] fFirst, fCells, cMod, cX, cY, cFl;
    private int[] aFirst, aSteps, sFrame, sDur, sDx, sDy, sFl;
    private byte[][] maps;             // module-map tables (u16 from, u16 to)*
    private int mapMode;               // table in use, -1 = none
    private int[] remap;               // module -> module under mapMode, built on demand
    private boolean locked;
    private int pal;

    private char[] chars;              // sorted
    private int[] glyphs;              // frame of chars[i]
    private int lineHeight = 1, charSpacing, spaceWidth, lineSpacing, blockLineSpacing;
    private short[] textColors;
    private int color, drawColor;
    private Font sysFont;

    Sprite() {
    }

    /** Parses the block at off; a module-map trailer after it is left to the caller. */
    void loadData(byte[] data, int off) {
        raw = data;
        int p = off + 1; // version
        flags = data[p++];
        int np = u16(data, p);
        int nc = u16(data, p + 2);
        p += 4;
        layerCount = np;
        colors = new int[np > 0 ? np : 1][];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = new int[i < np ? nc : 0];
            for (int c = 0; c < colors[i].length; c++, p += 2) {
                colors[i][c] = color4444(u16(data, p));
            }
        }
        images = new Image[colors.length][];

        int nm = u16(data, p);
        p += 2;
        modW = new int[nm];
        modH = new int[nm];
        modOff = new int[nm];
        for (int i = 0; i < nm; i++) {
            modW[i] = data[p++] & 0xff;
            modH[i] = data[p++] & 0xff;
        }
        for (int i = 0; i < nm; i++) {
            modOff[i] = p;
            p += modW[i] * modH[i];
        }

        int nf = u16(data, p);
        p += 2;
        fFirst = new int[nf];
        fCells = new int[nf];
        int n = records(data, p, nf, 7);
        cMod = new int[n];
        cX = new int[n];
        cY = new int[n];
        cFl = new int[n];
        for (int i = 0, c = 0; i < nf; i++) {
            fFirst[i] = c;
            fCells[i] = data[p++] & 0xff;
            for (int j = 0; j < fCells[i]; j++, c++, p += 7) {
                cMod[c] = u16(data, p);
                cX[c] = (short) u16(data, p + 2);
                cY[c] = (short) u16(data, p + 4);
                cFl[c] = data[p + 6] & 7;
            }
        }

        int na = u16(data, p);
        p += 2;
        aFirst = new int[na];
        aSteps = new int[na];
        n = records(data, p, na, 6);
        sFrame = new int[n];
        sDur = new int[n];
        sDx = new int[n];
        sDy = new int[n];
        sFl = new int[n];
        for (int i = 0, s = 0; i < na; i++) {
            aFirst[i] = s;
            aSteps[i] = data[p++] & 0xff;
            for (int j = 0; j < aSteps[i]; j++, s++, p += 6) {
                sFrame[s] = u16(data, p);
                sDur[s] = Math.max(1, data[p + 2] & 0xff);
                sDx[s] = data[p + 3];
                sDy[s] = data[p + 4];
                sFl[s] = data[p + 5] & 7;
            }
        }

        if ((flags & 1) != 0) {
            n = u16(data, p);
            p += 2;
            chars = new char[n];
            glyphs = new int[n];
            for (int i = 0; i < n; i++, p += 4) {
                // insertion sort, so glyph() can search
                char c = (char) u16(data, p);
                int j = i;
                for (; j > 0 && chars[j - 1] > c; j--) {
                    chars[j] = chars[j - 1];
                    glyphs[j] = glyphs[j - 1];
                }
                chars[j] = c;
                glyphs[j] = u16(data, p + 2);
            }
            lineHeight = Math.max(1, data[p] & 0xff);
            charSpacing = data[p + 1];
            spaceWidth = data[p + 2] & 0xff;
            lineSpacing = blockLineSpacing = data[p + 3];
        }
    }

    /** Total entries of count lists of (u8 n; n records of size bytes) starting at p. */
    private static int records(byte[] d, int p, int count, int size) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            int n = d[p] & 0xff;
            p += 1 + n * size;
            total += n;
        }
        return total;
    }

    // ---- palettes, module maps and the image cache ----

    /** Stores module-map table i (4-byte entries u16 from, u16 to); null = none. */
    void setFrameData(int table, byte[] map) {
        if (table < 0) {
            return;
        }
        if (maps == null || maps.length <= table) {
            byte[][] t = new byte[table + 1][];
            if (maps != null) {
                System.arraycopy(maps, 0, t, 0, maps.length);
            }
            maps = t;
        }
        maps[table] = map;
        remap = null;
        framePix = null;
    }

    /** -1 draws modules as they are; m >= 0 maps them through table m. */
    void setMode(int m) {
        mapMode = m;
        remap = null;
        framePix = null;
    }

    /** Asks for modules first..last (last -1 = all) in palette pal; x is not used. */
    void setRange(int pal, int first, int last, int x) {
        request(pal, first, last);
    }

    /** Setup modes 2 and 5 ask through here; the cache is the same as for setRange. */
    void setLayerTransform(int pal, int first, int last) {
        request(pal, first, last);
    }

    /** Locked: reset() keeps the module pixels, so palettes not set up can still be drawn. */
    void setLocked(boolean on) {
        locked = on;
    }

    private void request(int pal, int first, int last) {
        int nm = modW.length;
        if (nm == 0) {
            return;
        }
        if (layerTransforms == null) {
            layerTransforms = new int[colors.length][];
        }
        pal = clamp(pal, layerTransforms.length);
        if (layerTransforms[pal] == null) {
            layerTransforms[pal] = new int[nm];
        }
        if (last < 0 || last >= nm) {
            last = nm - 1;
        }
        for (int m = first < 0 ? 0 : first; m <= last; m++) {
            layerTransforms[pal][m] = 1;
        }
    }

    /** Builds the images asked for in palette pal. */
    void commitLayer(int pal) {
        if (layerTransforms == null || layerTransforms.length == 0) {
            return;
        }
        pal = clamp(pal, layerTransforms.length);
        int[] want = layerTransforms[pal];
        layerTransforms[pal] = null;
        for (int m = 0; want != null && m < want.length; m++) {
            if (want[m] != 0) {
                moduleImage(clamp(pal, colors.length), m);
            }
        }
    }

    /**
     * Ends the setup: builds what is still asked for (the rider setup never commits), then drops
     * the module pixels unless nothing got cached or the sprite is locked.
     */
    void reset() {
        boolean cached = false;
        for (int p = 0; p < colors.length; p++) {
            commitLayer(p);
            cached |= images[p] != null;
        }
        layerTransforms = null;
        if (cached && !locked) {
            raw = null;
        }
    }

    /** Text colours: colour c is entry c (ARGB4444). */
    void setPalette(short[] pal) {
        textColors = pal;
    }

    /** Selects the palette for later draws. */
    void selectPalette(int pal) {
        this.pal = pal;
    }

    int getPalette() {
        return pal;
    }

    /** The module drawn for module id m under the active map, or -1 without modules. */
    private int module(int m) {
        int nm = modW.length;
        if (nm == 0) {
            return -1;
        }
        m = clamp(m, nm);
        if (mapMode < 0 || maps == null || mapMode >= maps.length || maps[mapMode] == null) {
            return m;
        }
        if (remap == null) {
            remap = new int[nm];
            for (int i = 0; i < nm; i++) {
                remap[i] = i;
            }
            byte[] t = maps[mapMode];
            for (int p = 0; p + 3 < t.length; p += 4) {
                int from = u16(t, p);
                if (from < nm) {
                    remap[from] = clamp(u16(t, p + 2), nm);
                }
            }
        }
        return remap[m];
    }

    /** Cached image of module m in palette pal, built while the pixels are there; null if none. */
    private Image moduleImage(int pal, int m) {
        if (dirty && raw != null) {
            images = new Image[colors.length][];
            framePix = null;
            dirty = false;
        }
        Image[] row = images[pal];
        if (row != null && row[m] != null) {
            return row[m];
        }
        if (raw != null) {
            if (modW[m] == 0 || modH[m] == 0) {
                return null;
            }
            if (row == null) {
                row = images[pal] = new Image[modW.length];
            }
            return row[m] = Image.createRGBImage(moduleArgb(pal, m), modW[m], modH[m], true);
        }
        // Pixels are gone and this palette was not set up: use another palette's copy.
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i][m] != null) {
                return images[i][m];
            }
        }
        return null;
    }

    private int[] moduleArgb(int pal, int m) {
        int w = modW[m];
        int h = modH[m];
        int[] out = new int[w * h];
        if (raw != null) {
            int[] cs = colors[pal];
            for (int i = 0, p = modOff[m]; i < out.length; i++) {
                int c = raw[p + i] & 0xff;
                out[i] = c == 0 || cs.length == 0 ? 0 : cs[c < cs.length ? c : cs.length - 1];
            }
        } else {
            Image img = moduleImage(pal, m);
            if (img != null) {
                img.getRGB(out, 0, w, 0, 0, w, h);
            }
        }
        return out;
    }

    // ---- frames, cells and anims ----

    /** Flat step index of step in anim, or -1 when there is no step. */
    private int stepIndex(int anim, int step) {
        if (aSteps.length == 0) {
            return -1;
        }
        anim = clamp(anim, aSteps.length);
        return aSteps[anim] == 0 ? -1 : aFirst[anim] + clamp(step, aSteps[anim]);
    }

    int frameCount(int anim) {
        int n = aSteps.length == 0 ? 0 : aSteps[clamp(anim, aSteps.length)];
        return n > 0 ? n : 1;
    }

    /** Step length in ticks (one tick = one 66 ms game frame), at least 1. */
    int frameDuration(int anim, int step) {
        int s = stepIndex(anim, step);
        return s < 0 ? 1 : sDur[s];
    }

    int frameIndex(int anim, int step) {
        int s = stepIndex(anim, step);
        return s < 0 ? 0 : sFrame[s];
    }

    /** Box of cell c before any transform of its frame. */
    private void cellBox(int c, int[] r) {
        int m = module(cMod[c]);
        int w = m < 0 ? 0 : modW[m];
        int h = m < 0 ? 0 : modH[m];
        if ((cFl[c] & 4) != 0) {
            int t = w;
            w = h;
            h = t;
        }
        r[0] = cX[c];
        r[1] = cY[c];
        r[2] = r[0] + w;
        r[3] = r[1] + h;
    }

    /** Bounding box of a frame around its origin; all 0 for an empty frame. */
    private void frameBox(int frame, int[] r) {
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        if (fCells.length > 0) {
            frame = clamp(frame, fCells.length);
            int first = fFirst[frame];
            for (int c = first; c < first + fCells[frame]; c++) {
                cellBox(c, tmp);
                if (c == first || tmp[0] < x0) x0 = tmp[0];
                if (c == first || tmp[1] < y0) y0 = tmp[1];
                if (c == first || tmp[2] > x1) x1 = tmp[2];
                if (c == first || tmp[3] > y1) y1 = tmp[3];
            }
        }
        r[0] = x0;
        r[1] = y0;
        r[2] = x1;
        r[3] = y1;
    }

    /** Frame width, at least 1 (callers divide by it). */
    int frameWidth(int frame) {
        frameBox(frame, box);
        return Math.max(1, box[2] - box[0]);
    }

    int getFrameX(int frame) {
        frameBox(frame, box);
        return box[0];
    }

    int getFrameY(int frame) {
        frameBox(frame, box);
        return box[1];
    }

    int getFrameW(int frame) {
        frameBox(frame, box);
        return box[2] - box[0];
    }

    int getFrameH(int frame) {
        frameBox(frame, box);
        return box[3] - box[1];
    }

    /**
     * Resolves step of anim drawn at x, y with flags: at = {x, y, op} for the frame, which is
     * returned.
     */
    private int place(int anim, int step, int x, int y, int flags, int[] at) {
        int s = stepIndex(anim, step);
        int op = codeOp(flags);
        int frame = 0;
        if (s >= 0) {
            at[0] = at[2] = sDx[s];
            at[1] = at[3] = sDy[s];
            turn(at, op);
            x += at[0];
            y += at[1];
            op = compose(codeOp(sFl[s]), op);
            frame = sFrame[s];
        }
        at[0] = x;
        at[1] = y;
        at[2] = op;
        return frame;
    }

    /** out = {left, top, right, bottom} of the frame at step of anim as drawn at x, y. */
    void getFrameBounds(int[] out, int anim, int step, int x, int y, int flags) {
        int frame = place(anim, step, x, y, flags, tmp);
        x = tmp[0];
        y = tmp[1];
        int op = tmp[2];
        frameBox(frame, box);
        turn(box, op);
        out[0] = x + box[0];
        out[1] = y + box[1];
        out[2] = x + box[2];
        out[3] = y + box[3];
    }

    private int cell(int frame, int i) {
        if (fCells.length == 0) {
            return -1;
        }
        frame = clamp(frame, fCells.length);
        return fCells[frame] == 0 ? -1 : fFirst[frame] + clamp(i, fCells[frame]);
    }

    int cellCount(int frame) {
        return fCells.length == 0 ? 0 : fCells[clamp(frame, fCells.length)];
    }

    /** Module id of cell i, before module mapping. */
    int cellModule(int frame, int i) {
        int c = cell(frame, i);
        return c < 0 ? 0 : cMod[c];
    }

    int cellFlags(int frame, int i, int unused) {
        int c = cell(frame, i);
        return c < 0 ? 0 : cFl[c];
    }

    /** Size of the cell's module, not turned by the cell's flags. */
    int cellWidth(int frame, int i) {
        int c = cell(frame, i);
        int m = c < 0 ? -1 : module(cMod[c]);
        return m < 0 ? 0 : modW[m];
    }

    int cellHeight(int frame, int i) {
        int c = cell(frame, i);
        int m = c < 0 ? -1 : module(cMod[c]);
        return m < 0 ? 0 : modH[m];
    }

    int cellX(int frame, int i) {
        int c = cell(frame, i);
        return c < 0 ? 0 : cX[c];
    }

    int cellY(int frame, int i) {
        int c = cell(frame, i);
        return c < 0 ? 0 : cY[c];
    }

    // ---- drawing ----

    private void paint(Graphics g, int frame, int x, int y, int op, int pal) {
        if (fCells.length == 0) {
            return;
        }
        frame = clamp(frame, fCells.length);
        pal = clamp(pal, colors.length);
        for (int c = fFirst[frame], end = c + fCells[frame]; c < end; c++) {
            int m = module(cMod[c]);
            Image img = m < 0 ? null : moduleImage(pal, m);
            if (img != null) {
                int cop = codeOp(cFl[c]);
                cellBox(c, tmp);
                turn(tmp, op);
                g.drawRegion(img, 0, 0, modW[m], modH[m], TRANS[compose(cop, op)],
                        x + tmp[0], y + tmp[1], TOP_LEFT);
            }
        }
    }

    /** Draws a frame with its origin at x, y. */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        paint(g, frame, x, y, codeOp(flags), pal);
    }

    /** Draws the frame at step of anim, with the step's offset and flags. */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        int frame = place(anim, step, x, y, flags, tmp);
        paint(g, frame, tmp[0], tmp[1], tmp[2], pal);
    }

    /**
     * Draws module image * 9 + angle36 % 9 through the module map, centred on x, y. Modules of an
     * image are pre-turned 0..80° counter-clockwise; angle36 / 9 adds quarter turns the same way.
     * mirror 1 mirrors the turned module.
     */
    void drawCell(Graphics g, int image, int angle36, int x, int y, int mirror) {
        int a = angle36 % 36;
        if (a < 0) {
            a += 36;
        }
        int m = module(image * 9 + a % 9);
        Image img = m < 0 ? null : moduleImage(clamp(pal, colors.length), m);
        if (img == null) {
            return;
        }
        int q = a / 9;
        // q counter-clockwise turns are 4 - q clockwise; mirroring afterwards reverses them.
        int op = mirror != 0 ? 4 | q : (4 - q) & 3;
        int w = modW[m];
        int h = modH[m];
        int tw = (q & 1) != 0 ? h : w;
        int th = (q & 1) != 0 ? w : h;
        g.drawRegion(img, 0, 0, w, h, TRANS[op], x - (tw >> 1), y - (th >> 1), TOP_LEFT);
    }

    /** The frame's pixels in palette pal (getFrameW x getFrameH ARGB), built once and kept. */
    int[] getPixels(int frame, int pal) {
        int nf = fCells.length;
        if (nf == 0) {
            return null;
        }
        int k = clamp(pal, colors.length) * nf + clamp(frame, nf);
        if (framePix == null || framePix[k] == null) {
            int[] px = fillPixels(frame, pal, null);
            if (framePix == null) {
                framePix = new int[colors.length * nf][];
            }
            framePix[k] = px;
        }
        return framePix[k];
    }

    /** No frame images are kept; getPixels answers for every frame there is. */
    Image getImage(int frame, int pal) {
        return null;
    }

    /** Renders the frame into buf (replaced when too short) as getFrameW x getFrameH ARGB. */
    int[] fillPixels(int frame, int pal, int[] buf) {
        frameBox(frame, box);
        int fx = box[0];
        int fy = box[1];
        int fw = box[2] - fx;
        int fh = box[3] - fy;
        if (buf == null || buf.length < fw * fh) {
            buf = new int[fw * fh];
        }
        for (int i = fw * fh - 1; i >= 0; i--) {
            buf[i] = 0;
        }
        if (fCells.length == 0) {
            return buf;
        }
        frame = clamp(frame, fCells.length);
        pal = clamp(pal, colors.length);
        for (int c = fFirst[frame], end = c + fCells[frame]; c < end; c++) {
            int m = module(cMod[c]);
            if (m < 0) {
                continue;
            }
            int w = modW[m];
            int h = modH[m];
            int[] src = moduleArgb(pal, m);
            int op = codeOp(cFl[c]);
            cellBox(c, tmp);
            int tw = tmp[2] - tmp[0];
            int base = (tmp[1] - fy) * fw + tmp[0] - fx;
            for (int i = 0, y = 0; y < h; y++) {
                for (int x = 0; x < w; x++, i++) {
                    if ((src[i] >>> 24) != 0) {
                        int t = target(x, y, w, h, op);
                        buf[base + t / tw * fw + t % tw] = src[i];
                    }
                }
            }
        }
        return buf;
    }

    /** Called for the loading-screen sprite; its anims are drawn with explicit times, so no-op. */
    void playAnim(int anim, int a, int b, int c) {
    }

    /** See playAnim. */
    void setAnim(int anim, int b) {
    }

    // ---- font ----

    void setColor(int c) {
        color = c;
    }

    int getHeight() {
        return lineHeight;
    }

    /** Callers step lines by getWidth() + getHeight(), so this is the line spacing. */
    int getWidth() {
        return lineSpacing;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int s) {
        lineSpacing = s;
    }

    /** Back to the block's line spacing. */
    void restoreLineSpacing() {
        lineSpacing = blockLineSpacing;
    }

    int getCharSpacing() {
        return charSpacing;
    }

    int getSpaceWidth() {
        return spaceWidth;
    }

    /** Width (widest line) of the text last passed to measure or a draw call. */
    static int getLastWidth() {
        return lastWidth;
    }

    void measure(String s) {
        lastWidth = block(null, s, null, 0, Integer.MAX_VALUE, 0, 0, 0);
    }

    /**
     * Draws text at x, y; '\n' starts a new line. A backslash and the character after it are an
     * escape and are not drawn: "\0".."\9" switch to colour 0..9, others ("\_", "\^") are skipped.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        lastWidth = block(g, s, null, 0, Integer.MAX_VALUE, x, y, anchor);
    }

    void drawLines(Graphics g, String s, int x, int y, int anchor) {
        lastWidth = block(g, s, null, 0, Integer.MAX_VALUE, x, y, anchor);
    }

    /** Draws count lines from line first of the break table from wrapText(s, width, maxLines). */
    void drawWrapped(Graphics g, String s, short[] breaks, int x, int y, int first, int count,
            int anchor) {
        lastWidth = block(g, s, breaks, first, count, x, y, anchor);
    }

    /** s with '\n' put in place of the spaces (or inside words) where lines exceed width. */
    String wrapText(String s, int width) {
        short[] t = wrapText(s, width, Integer.MAX_VALUE);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t[0]; i++) {
            if (i > 0) {
                b.append('\n');
            }
            b.append(s.substring(t[2 * i + 1] & 0xffff, t[2 * i + 2] & 0xffff));
        }
        return b.toString();
    }

    /**
     * Break table of s wrapped to width, at most maxLines lines: [0] = line count n, then n pairs
     * of start and end (exclusive) offsets into s.
     */
    short[] wrapText(String s, int width, int maxLines) {
        short[] t = new short[17];
        int len = s == null ? 0 : s.length();
        int n = 0;
        for (int pos = 0; pos < len && n < maxLines; n++) {
            int hard = s.indexOf('\n', pos);
            if (hard < 0) {
                hard = len;
            }
            int end = hard;
            int next = hard + 1;
            if (hard > pos && line(null, s, pos, hard, 0, 0) > width) {
                // the last space where the line still fits
                end = -1;
                for (int sp = s.indexOf(' ', pos); sp >= 0 && sp < hard
                        && line(null, s, pos, sp, 0, 0) <= width; sp = s.indexOf(' ', sp + 1)) {
                    end = sp;
                }
                if (end >= 0) {
                    next = end + 1;
                } else {
                    // one word wider than the line: cut it, never inside an escape
                    end = pos + (s.charAt(pos) == '\\' ? 2 : 1);
                    while (end < hard) {
                        int e = end + (s.charAt(end) == '\\' ? 2 : 1);
                        if (e > hard || line(null, s, pos, e, 0, 0) > width) {
                            break;
                        }
                        end = e;
                    }
                    if (end > hard) {
                        end = hard;
                    }
                    next = end;
                }
            }
            if (2 * n + 3 > t.length) {
                short[] u = new short[t.length * 2];
                System.arraycopy(t, 0, u, 0, t.length);
                t = u;
            }
            t[2 * n + 1] = (short) pos;
            t[2 * n + 2] = (short) end;
            pos = next;
        }
        t[0] = (short) n;
        return t;
    }

    /**
     * Measures (g null) or draws lines first..first+count-1 of s, split by the break table br or,
     * when br is null, at '\n'. Returns the widest line.
     */
    private int block(Graphics g, String s, short[] br, int first, int count, int x, int y,
            int anchor) {
        if (s == null) {
            s = "";
        }
        int n = 1;
        if (br != null) {
            n = br[0];
        } else {
            for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
                n++;
            }
        }
        if (first < 0) {
            first = 0;
        }
        if (count > n - first) {
            count = n - first;
        }
        if (count <= 0) {
            return 0;
        }
        int step = lineHeight + lineSpacing;
        int total = count * step - lineSpacing;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= total;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= total / 2;
        }
        Font oldFont = null;
        int oldColor = 0;
        if (g != null) {
            oldFont = g.getFont();
            oldColor = g.getColor();
            if ((flags & 2) != 0) {
                g.setFont(font());
            }
        }
        setDrawColor(g, color);
        int widest = 0;
        for (int i = 0, start = 0; i < first + count; i++) {
            int from;
            int to;
            if (br != null) {
                from = br[2 * i + 1] & 0xffff;
                to = br[2 * i + 2] & 0xffff;
            } else {
                from = start;
                to = s.indexOf('\n', start);
                if (to < 0) {
                    to = s.length();
                }
                start = to + 1;
            }
            if (i >= first) {
                int w = line(null, s, from, to, 0, 0);
                if (g != null) {
                    int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2
                            : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
                    line(g, s, from, to, lx, y);
                    y += step;
                }
                if (w > widest) {
                    widest = w;
                }
            }
        }
        if (g != null) {
            g.setFont(oldFont);
            g.setColor(oldColor);
        }
        return widest;
    }

    /** Width of s[from, to) as one line; draws it with its top left at x, y when g is set. */
    private int line(Graphics g, String s, int from, int to, int x, int y) {
        int cx = x;
        if ((flags & 2) != 0) {
            Font f = font();
            int top = y + (lineHeight - f.getHeight()) / 2;
            for (int run = from, i = from; i <= to; i++) {
                if (i < to && s.charAt(i) != '\\') {
                    continue;
                }
                if (i > run) {
                    if (g != null) {
                        g.drawSubstring(s, run, i - run, cx, top, TOP_LEFT);
                    }
                    cx += f.substringWidth(s, run, i - run);
                }
                if (i + 1 < to) {
                    escape(g, s.charAt(i + 1));
                }
                i++;
                run = i + 1;
            }
            return cx - x;
        }
        int n = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (i + 1 < to) {
                    escape(g, s.charAt(i + 1));
                }
                i++;
                continue;
            }
            int fr = c == ' ' ? -1 : glyph(c);
            if (fr < 0) {
                cx += spaceWidth;
            } else {
                frameBox(fr, box);
                if (g != null) {
                    paint(g, fr, cx - box[0], y, 0, drawColor);
                }
                cx += box[2] - box[0];
            }
            cx += charSpacing;
            n++;
        }
        return cx - x - (n > 0 ? charSpacing : 0);
    }

    private void escape(Graphics g, char c) {
        if (g != null && c >= '0' && c <= '9') {
            setDrawColor(g, c - '0');
        }
    }

    /** Text colour c: palette c for bitmap glyphs, setPalette entry c for system-font glyphs. */
    private void setDrawColor(Graphics g, int c) {
        drawColor = c;
        if (g != null && (flags & 2) != 0) {
            int rgb = 0xffffff;
            if (textColors != null && textColors.length > 0) {
                rgb = color4444(textColors[clamp(c, textColors.length)]);
            } else if (colors[0].length > 0) {
                rgb = colors[0][clamp(c, colors[0].length)];
            }
            g.setColor(rgb);
        }
    }

    private Font font() {
        if (sysFont == null) {
            sysFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            if (sysFont.getHeight() > lineHeight) {
                sysFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        }
        return sysFont;
    }

    /** Frame of character c, or -1. */
    private int glyph(char c) {
        if (chars == null) {
            return -1;
        }
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (chars[mid] < c) {
                lo = mid + 1;
            } else if (chars[mid] > c) {
                hi = mid - 1;
            } else {
                return glyphs[mid];
            }
        }
        return -1;
    }
}
