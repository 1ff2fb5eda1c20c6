import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class containing misc static functions and fields used by the engine
 */
public final class GameUtil {

    public static InputStream ip;
    private static int halfScreenW = GameEngine.screenWidth / 2;
    public static final int smallUnit = GameEngine.screenWidth / 90;
    private static int cellSize = GameEngine.screenWidth / 9;
    public static final int screenWidth = GameEngine.screenWidth;
    public static byte[] buffer;

    private static long randomSeed;
    private static int byteCounter;
    private static int bufferIndex;

    static {
        // Seeds the generator from a fresh Random, so each run draws its own sequence.
        randomSeed = (new Random().nextInt() >>> 1) % 14348907L;
    }

    public static int nextRandom(int min, int max) {
        if (min > max) {
            // When min > max both become the old max, so the result is always that value.
            max = min = max;
        }
        // linear congruential step
        randomSeed = (randomSeed * 59050L + 177148L) % 14348907L;
        // The int cast applies before the modulo; the seed is non-negative and under 14348907, so
        // the result stays in min..max.
        return (int) randomSeed % (max - min + 1) + min;
    }

    /**
     * @param a The first num to consider
     * @param b The second num to consider
     * @param c The third num to consider
     * @param d A fourth thing to consider
     * @return The lowest of the four specified
     */
    private static int minOfFour(final int a, final int b, final int c, final int d) {
        final int min1 = a < b ? a : b;
        final int min2 = c < d ? c : d;
        return min1 < min2 ? min1 : min2;
    }

    /**
     * Reads a big endian int from a byte array
     *
     * @param array The array containing the desired int
     * @param i     The offset into the array
     * @return The next four bytes interpreted as a big endian int
     */
    public static int readIntBE(final byte[] array, final int i) {
        return (((array[i] & 0xff) << 24)
                | (((array[i + 1] & 0xff) << 16)
                | (((array[i + 2] & 0xff) << 8)
                | (array[i + 3] & 0xff))));
    }

    /**
     * Reads a little endian int from a byte array
     *
     * @param array The array containing the desired int
     * @param i     The offset into the array
     * @return The next four bytes interpreted as a little endian int
     */
    public static int readIntLE(final byte[] array, final int i) {
        return ((array[i] & 0xff)
                | (((array[i + 1] & 0xff) << 8)
                | (((array[i + 2] & 0xff) << 16)
                | ((array[i + 3] & 0xff) << 24))));
    }

    /**
     * Reads an unsigned little endian shortfrom a byte array
     *
     * @param array The array containing the desired short
     * @param i     The offset into the array
     * @return The next two bytes interpreted as a little endian short
     */
    public static int readShortLE(final byte[] array, final int i) {
        return ((array[i] & 0xff)
                | ((array[i + 1] & 0xff) << 8));
    }

    /**
     * Gets the next four bytes from the input stream, interpreting them as a big
     * endian int
     *
     * @return The int
     * @throws IOException if an IO error occurs
     */
    static int readStreamInt() throws IOException {
        // Each byte is read in order left to right; at end of stream -1 & 0xff becomes 0xff bytes
        // rather than an error.
        return (((readStreamUnsignedByte() & 0xff) << 24)
                | ((readStreamUnsignedByte() & 0xff) << 16)
                | ((readStreamUnsignedByte() & 0xff) << 8)
                | (readStreamUnsignedByte() & 0xff));
    }

    /**
     * @return The next byte from the input stream, or -1 at the end of the stream
     * @throws IOException if an IO error occurs
     */
    private static int readStreamUnsignedByte() throws IOException {
        final int nextByte;
        if ((nextByte = ip.read()) >= 0) {
            byteCounter++;
        }
        return nextByte;
    }

    /**
     * Reads the next buffer.length bytes from the input stream into the buffer
     *
     * @param buffer The buffer to store the bytes in
     * @return The number of bytes actually read
     * @throws IOException if an IO error occurs
     */
    static int readStream(final byte[] buffer) throws IOException {
        // A single read may return fewer bytes than asked; readFully fills the buffer or throws
        // at the end of the stream.
        new DataInputStream(ip).readFully(buffer);
        final int bytesRead = buffer.length;
        byteCounter += bytesRead;
        return bytesRead;
    }

    /**
     * Closes the stream
     *
     * @throws IOException if the stream can't be closed
     */
    static void closeStream() throws IOException {
        if (ip != null) {
            ip.close();
            ip = null;
        }
    }

    /**
     * Sets the buffer and resets its offset
     *
     * @param buf_ The new buffer
     */
    public static void setBuffer(final byte[] buf_) {
        buffer = buf_;
        bufferIndex = 0;
    }

    public static boolean isEnd() {
        if (bufferIndex >= buffer.length) {
            return true;
        }
        return false;
    }

    /**
     * @return The next byte in the buffer
     */
    public static int readByte() {
        return buffer[bufferIndex++];
    }

    public static void writeByte(byte d) {
        buffer[bufferIndex] = d;
        bufferIndex++;
    }

    // Big-endian, the order readShort reads back
    public static void writeShort(short d) {
        writeByte((byte) (d >> 8));
        writeByte((byte) d);
    }

    /**
     * @return The next short in the buffer (interpreted as a big endian signed
     * short)
     */
    public static int readShort() {
        // Java evaluates the left readByte first, so the first byte is the high byte.
        return (short) (((readByte() & 0xff) << 8)
                + (readByte() & 0xff));
    }

    /**
     * @return The next int in the buffer (interpreted as a big endian int)
     */
    public static int readInt() {
        return (((readByte() & 0xff) << 24) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 8) + (readByte() & 0xff));
    }

    public static void writeInt(int i) {
        writeByte((byte) (i >>> 24));
        writeByte((byte) (i >> 16));
        writeByte((byte) (i >> 8));
        writeByte((byte) i);
    }

    /**
     * @return The next short in the buffer (interpreted as a little endian signed
     * short)
     */
    public static int readShortLittleEndian() {
        // Little endian: the first byte read is the low byte.
        return (short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8));
    }

    /**
     * @param value The value to look for
     * @return The index of the value, or -1 if absent
     */
    public static int indexOfShort(final short[] array, final int value) {
        for (int i = 0, length = array.length; i < length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the elements after indexFrom, up to but excluding indexTo, one
     * place to the left, overwriting indexFrom
     *
     * @param indexFrom the index to remove at
     * @param indexTo   the end index (exclusive)
     * @param vect      the array to manipulate
     */
    public static void removeAt(int indexFrom, int indexTo, Object vect) {
        // Moves indexTo - indexFrom - 1 elements; the last slot before indexTo keeps its old
        // value.
        System.arraycopy(vect, indexFrom + 1, vect, indexFrom, indexTo - indexFrom - 1);
    }

    /**
     * @param val    The current value
     * @param inc    The step size (its sign is ignored)
     * @param target The value to move towards
     * @return val moved by inc towards target, without passing it
     */
    static int approach(final int val, final int inc, final int target) {
        if (val == target) {
            return val;
        }
        //Add the inc if val < target, subtrct it if val > target
        final boolean addInc = val < target;
        // Only the size of inc matters; the direction comes from comparing val with target.
        final int updatedVal = val + (addInc ? Math.abs(inc) : -Math.abs(inc));
        //Make sure val doesn't go too far if we add or subtract inc
        if (addInc && (updatedVal >= target)) {
            return target;
        }
        if ((!addInc) && (updatedVal <= target)) {
            return target;
        }
        return updatedVal;
    }

    /**
     * @param value The value to format
     * @return The value converted by GameEngine.formatNumber
     */
    public static String formatInt(final int value) {
        return GameEngine.formatNumber(value, 0);
    }

    /**
     * Formats a time perameter so it can be displayed
     *
     * @param value The value to format, stored in milliseconds
     * @return value as a string with format mm:ss.SS
     */
    public static String formatTime(final long value) {
        final StringBuffer sb = new StringBuffer();
        long leftover = value;
        // Each append is one digit: 754321 ms gives 12:34.32; values of 100 minutes or more give
        // an extra leading digit group.
        sb.append(leftover / 600000L);
        leftover = leftover % 600000L;
        sb.append(leftover / 60000L);
        leftover = leftover % 60000L;
        sb.append(':');
        sb.append(leftover / 10000L);
        leftover = leftover % 10000L;
        sb.append(leftover / 1000L);
        leftover = leftover % 1000L;
        sb.append('.');
        sb.append(leftover / 100L);
        sb.append(leftover % 100L / 10L);

        return sb.toString();
    }

    /**
     * Formats a decimal number so it can be displayed
     *
     * @param value The value to format
     * @return value as a string with format xx.yy
     */
    public static String formatDecimal(final long value) {
        final StringBuffer sb = new StringBuffer();
        long leftover = value;
        // Example: 12345 gives 12.34; the last digit is truncated, not rounded.
        sb.append(leftover / 10000L);
        leftover = leftover % 10000L;
        sb.append(leftover / 1000L);
        leftover = leftover % 1000L;
        sb.append('.');
        sb.append(leftover / 100L);
        sb.append(leftover % 100L / 10L);

        return sb.toString();
    }

    /**
     * Formats a number so it can be displayed
     *
     * @param value The value to format
     * @return value as a string with format x.yy, with a leading digit group only when needed
     */
    public static String formatCompact(final long value) {
        final StringBuffer sb = new StringBuffer();
        long leftover = value;
        // Example: 2345 gives 2.34 while 12345 gives 12.34.
        if (leftover >= 10000L) {
            sb.append(leftover / 10000L);
            leftover = leftover % 10000L;
        }
        sb.append(leftover / 1000L);
        leftover = leftover % 1000L;
        sb.append('.');
        sb.append(leftover / 100L);
        sb.append(leftover % 100L / 10L);

        return sb.toString();
    }

    /**
     * @param value The value to format
     * @return value formatted with the default text format
     */
    public static String formatNumber(final int value) {
        return formatNumberCode(value, 1131);
    }

    /**
     * Formats a number using a text format
     *
     * @param value      The value to format
     * @param prefixCode The text id of the format; negative and zero values use their own
     * @return value formatted with the chosen text
     */
    public static String formatNumberCode(final int value, final int prefixCode) {
        int number = value;
        int prefix = prefixCode;
        if (number < 0) {
            number = -number;
            // A negative value always uses text 1133, regardless of prefixCode, and is formatted
            // by its absolute value.
            prefix = 1133;
        } else if (number == 0) {
            prefix = 1131;
        }

        // The digits are stored in GameEngine before the format text is looked up.
        GameEngine.setTemplateArg(0, GameEngine.formatNumber(number, 0));

        final String stringFormat = GameEngine.expandTemplate(GameEngine.getBlockString(prefix));
        GameEngine.dialogShown = false;
        return stringFormat;
    }

    public static String padTo3Digits(final int i, final int optional) {
        final StringBuffer result = new StringBuffer();
        result.append(i);

        // Pads on the left only; longer numbers are kept whole, and negative numbers get zeros
        // before the sign.
        while (result.length() < 3) {
            result.insert(0, '0');
        }

        return result.toString();
    }

    // --- rotated sprite drawing ---
    private static boolean clipping;
    static private int verticalBufferOffset;
    static private int horizontalBufferOffset;
    private static int[] rgbBuffer;

    public static void drawSprite(Sprite sprite, int frame, Graphics g, int x, int y, int angle) {
        int shift = 8;
        int palette = sprite.getPalette();
        drawSpriteInternal(sprite, frame, palette, g, x, y, GameEngine.cosine(angle), GameEngine.sine(angle), shift);
    }

    public static void drawSpriteTransformed(Sprite sprite, int frame, Graphics g, int x, int y, int cos, int sin, int reserved) {
        int shift = 8;
        drawSpriteInternal(sprite, frame, sprite.getPalette(), g, x, y, cos, sin, shift);
    }

    private static void drawSpriteInternal(Sprite sprite, int frame, int spriteState, Graphics g, int x, int y, int cos, int sin, int shift) {
        // The clipping flag is static state; it is only set during this call and always cleared
        // afterwards.
        clipping = true;
        if (renderRotated(sprite, frame, spriteState, x, y, cos, sin, shift)) {
            drawRendered(g, x, y);
        }
        clipping = false;
    }

    static private Image renderedImage;

    public static void drawRendered(Graphics g, int x, int y) {
        GameEngine.drawImageAt(g, renderedImage, x + horizontalBufferOffset, y + verticalBufferOffset, 20);
    }

    public static void renderSprite(final Sprite sprite, final int frame, final int cos, final int sin, final int reserved) {
        int state = sprite.getPalette();
        final int shift = 8;
        renderRotated(sprite, frame, state, 0, 0, cos, sin, shift);
    }

    private static boolean renderRotated(final Sprite sprite, final int frame, final int spriteState, final int x, final int y, final int cos, final int sin, final int shift) {
        int[] pixels = sprite.getPixels(frame, spriteState);
        if (pixels == null) {
            final Image image = sprite.getImage(frame, spriteState);

            if (image == null) {
                rgbBuffer = sprite.fillPixels(frame, spriteState, rgbBuffer);
            } else {
                final int nPixels = image.getWidth() * image.getHeight();
                if (rgbBuffer == null || rgbBuffer.length < nPixels) {
                    rgbBuffer = new int[nPixels];
                }
                GameEngine.getImageRgb(image, rgbBuffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            }
            pixels = rgbBuffer;

        }
        final int fx = sprite.getFrameX(frame);
        final int fy = sprite.getFrameY(frame);
        final int fw = sprite.getFrameW(frame);
        final int fh = sprite.getFrameH(frame);
        final int fxFw = fx + fw;
        final int fyFh = fy + fh;
        final int absCos = cos < 0 ? -cos : cos;
        final int absSin = sin < 0 ? -sin : sin;
        // Bounding box of the rotated frame: w*|sin| + h*|cos| by w*|cos| + h*|sin|, plus one
        // pixel.
        int imageWidth = 1 + ((fw * absSin + fh * absCos) >> shift);
        int imageHeight = 1 + ((fw * absCos + fh * absSin) >> shift);
        int minY = roundShift(minOfFour(fx * -cos + fy * sin, fxFw * -cos + fy * sin, fx * -cos + fyFh * sin, fxFw * -cos + fyFh * sin), shift);
        int minX = roundShift(minOfFour(fx * sin + fy * cos, fxFw * sin + fy * cos, fx * sin + fyFh * cos, fxFw * sin + fyFh * cos), shift);
        int left = x + minX;
        int top = y + minY;

        if (clipping) {
            // clip to the 240x320 screen
            if ((left >= 240) || ((left + imageWidth) <= 0) || (top >= 320) || ((top + imageHeight) <= 0)) {
                return false;
            }
            if (left < 0) {
                // When the left edge is cut, the source start moves so visible pixels stay
                // aligned.
                minX -= left;
                imageWidth += left;
                left = 0;
            }
            if (left + imageWidth > 240) {
                imageWidth = 240 - left;
            }
            if (top < 0) {
                minY -= top;
                imageHeight += top;
                top = 0;
            }
            if (top + imageHeight > 320) {
                imageHeight = 320 - top;
            }
        }

        if ((GameEngine.renderBuffer == null) || (GameEngine.renderBuffer.length < (imageWidth * imageHeight))) {
            // Grows by half again beyond the need so slightly larger sprites reuse the buffer.
            GameEngine.renderBuffer = new int[(imageWidth * imageHeight * 3) / 2];
        }

        final int[] p = GameEngine.renderBuffer;
        int dstIndex = 0;
        int i = 0;
        int j;

        while (i < imageHeight) {
            j = 0;

            while (j < imageWidth) {
                final int rotX = j + minX;
                final int rotY = i + minY;
                // Inverse mapping: each destination pixel looks up its source pixel, so the
                // rotated image has no holes.
                final int newX = roundShift(rotX * sin - rotY * cos, shift) - fx;
                final int newY = roundShift(rotX * cos + rotY * sin, shift) - fy;

                if (!(newX >= 0 && newX < fw && newY >= 0 && newY < fh)) {
                    // Zero is a fully transparent pixel, since the image is created with alpha.
                    p[dstIndex] = 0; // outside the source frame: transparent
                } else {
                    p[dstIndex] = pixels[newY * fw + newX];
                }

                j++;
                dstIndex++;
            }

            i++;
        }

        // Offsets are kept so drawRendered can place the image relative to the requested position.
        horizontalBufferOffset = left - x;
        verticalBufferOffset = top - y;
        renderedImage = Image.createRGBImage(p, imageWidth, imageHeight, true);

        return true;
    }

    private static int roundShift(final int value, final int shift) {
        if (value >= 0) {
            // Rounds half away from zero symmetrically: with shift 8, 128 gives 1 and -128 gives
            // -1.
            return (value + (1 << (shift - 1))) >> shift;
        } // end if
        else {
            return -((-value + (1 << (shift - 1))) >> shift);
        } // end else if
    }

    public static short[] resizeShortArray(final short[] array, final int newSize) {
        final short[] result = new short[newSize];
        // Copies the overlap only; growing pads with zeros and shrinking truncates.
        System.arraycopy(array, 0, result, 0, Math.min(newSize, array.length));
        return result;
    }

    public static void copyShortArray(final short[] from, final short[] dest) {
        System.arraycopy(from, 0, dest, 0, from.length);
    }

    public static int degreesToFixed(int degrees) {
        // Maps 360 degrees to 256 units: 90 degrees gives 64.
        return (degrees << 8) / 360;
    }

    public static int lerp(long current, long total, int a, int b) {
        // The product is done in long after the int subtraction; total 0 throws.
        return (int) (a + (((b - a) * current) / total));
    }

}
