/*
 * Round-trip tests of the frame decoder. CameraEncoder turns synthetic RGB frames into bytes at
 * each resolution, NTSC or PAL, colour or gray; WebEyeDecoder decodes them, PixelGrabber reads the
 * result back, and the result is checked against the source by mean per-channel error. Other tests
 * cover rotation, scrambling with or without a key, truncated or corrupt frames, the delimiters
 * and bit order of BufferStreamReader, and a hand-built Huffman bit stream.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FrameDecodeTest {

    /** A smooth colour picture of a whole frame, 720 wide, with an optional white top-left mark. */
    static int[] picture(boolean ntsc, boolean mark) {
        int height = ntsc ? 486 : 576;
        int[] rgb = new int[720 * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < 720; c++) {
                int blue = (int) (128 + 90 * Math.sin(c / 90.0 + r / 70.0));
                boolean white = mark && c < 120 && r < height / 5;
                rgb[r * 720 + c] = white ? 0xFFFFFF : (40 + c * 180 / 720) << 16 | (30 + r * 200 / height) << 8 | blue;
            }
        }
        return rgb;
    }

    /**
     * Sets only the header flags that updateFrame reads; isEncrypted and encKey keep their
     * defaults unless a test sets them.
     */
    static WebEyeDecoder decoder(boolean ntsc, int resolution, boolean gray, int rotate) {
        WebEyeDecoder decoder = new WebEyeDecoder();
        decoder.isNTSC = ntsc;
        decoder.resolution = resolution;
        decoder.isGrayMode = gray;
        decoder.mRotate = rotate;
        return decoder;
    }

    /**
     * Waits up to 5000 ms for the pixels and fails unless the image is exactly width by height.
     */
    static int[] pixels(Image image, int width, int height) throws InterruptedException {
        int[] pixels = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        assertTrue(grabber.grabPixels(5000));
        assertEquals(width, grabber.getWidth());
        assertEquals(height, grabber.getHeight());
        return pixels;
    }

    /**
     * Mean error per channel of a decoded picture against the source frame, each output pixel
     * compared with the average of the frame area it stands for; doPal keeps PAL's middle rows.
     */
    static double meanError(int[] rgb, boolean ntsc, int[] out, int width, int height, boolean gray) {
        int frameHeight = ntsc ? 486 : 576;
        int full = height * frameHeight / 486;
        int top = (full - height) / 2;
        double error = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double[] sum = new double[3];
                int n = 0;
                for (int r = (y + top) * frameHeight / full; r < (y + top + 1) * frameHeight / full; r++) {
                    for (int c = x * 720 / width; c < (x + 1) * 720 / width; c++, n++) {
                        int p = rgb[r * 720 + c];
                        double luma = 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
                        for (int k = 0; k < 3; k++)
                            sum[k] += gray ? luma : p >> (16 - 8 * k) & 255;
                    }
                }
                for (int k = 0; k < 3; k++)
                    error += Math.abs(sum[k] / n - (out[y * width + x] >> (16 - 8 * k) & 255));
            }
        }
        return error / (3.0 * width * height);
    }

    /**
     * Width and height for resolutions 0 to 4, the same for NTSC and PAL; resolution 4 is the full
     * frame sent as two fields.
     */
    static final int[][] SIZES = {{90, 61}, {180, 122}, {360, 243}, {720, 486}, {720, 486}};

    @Test
    void colourAndGrayFramesComeBackAtEveryResolutionInNtscAndPal() throws Exception {
        for (boolean ntsc : new boolean[] {true, false}) {
            int[] rgb = picture(ntsc, false);
            for (int res = 0; res <= 4; res++) {
                for (boolean gray : new boolean[] {false, true}) {
                    WebEyeDecoder decoder = decoder(ntsc, res, gray, 0);
                    assertTrue(decoder.updateFrame(CameraEncoder.encode(rgb, ntsc, res, gray, 2f, 1)));
                    int[] out = pixels(decoder.getImage(), SIZES[res][0], SIZES[res][1]);
                    double error = meanError(rgb, ntsc, out, SIZES[res][0], SIZES[res][1], gray);
                    // The limit is an average of 4 levels per channel out of 255.
                    assertTrue(error < 4, "ntsc " + ntsc + " res " + res + " gray " + gray + ": " + error);
                    if (gray)
                        assertTrue(Arrays.stream(out).allMatch(p -> (p >> 16 & 255) == (p & 255)));
                }
            }
        }
    }

    @Test
    void rotationsPutTheCornerMarkInTheRightCorner() throws Exception {
        for (boolean ntsc : new boolean[] {true, false}) {
            int[] rgb = picture(ntsc, true);
            for (int res = 2; res <= 3; res++) {
                byte[] frame = CameraEncoder.encode(rgb, ntsc, res, false, 2f, 1);
                for (int rotate = 1; rotate <= 3; rotate++) {
                    WebEyeDecoder decoder = decoder(ntsc, res, false, rotate);
                    assertTrue(decoder.updateFrame(frame));
                    // Rotations 1 and 3 swap width and height; rotation 2 keeps them.
                    int w = SIZES[res][rotate == 2 ? 0 : 1], h = SIZES[res][rotate == 2 ? 1 : 0];
                    int[] out = pixels(decoder.getImage(), w, h);
                    // clockwise: top-left goes top-right (1), bottom-right (2), bottom-left (3)
                    int[] corners = {out[0], out[w - 1], out[w * h - 1], out[w * (h - 1)]};
                    for (int corner = 0; corner < 4; corner++)
                        assertEquals(corner == rotate, (corners[corner] & 0xFF00) > 0xF000,
                                "ntsc " + ntsc + " res " + res + " rotate " + rotate + " corner " + corner);
                }
            }
        }
        // Resolution 4 sends two fields: stripes one row high come back, turned, as stripes
        int[] stripes = new int[720 * 486];
        // Steps of 1440 are two rows, so even rows are white and odd rows black.
        for (int i = 0; i < stripes.length; i += 1440)
            Arrays.fill(stripes, i, i + 720, 0xFFFFFF);
        byte[] frame = CameraEncoder.encode(stripes, true, 4, true, 2f, 1);
        for (int rotate = 1; rotate <= 3; rotate++) {
            WebEyeDecoder decoder = decoder(true, 4, true, rotate);
            assertTrue(decoder.updateFrame(frame));
            int[] out = pixels(decoder.getImage(), rotate == 2 ? 720 : 486, rotate == 2 ? 486 : 720);
            // About half the pixels must have blue above 128, within 5% of the pixel count.
            assertEquals(out.length / 2, Arrays.stream(out).filter(p -> (p & 255) > 128).count(), out.length / 20, "rotate " + rotate);
        }
    }

    @Test
    void scrambledFramesDecodeWithTheSameKeyOrWithNoKey() throws Exception {
        // The keystream's taps are bits 17, 4, 1 and 0
        assertEquals(1 << 18 | 1, new WaveletImageDecoder(null).rng(1 << 17));
        int[] rgb = picture(true, false);
        byte[] frame = CameraEncoder.encode(rgb, true, 2, false, 2f, 1);
        // The same pair of checks runs for a real key and for a null key.
        for (byte[] key : new byte[][] {"secret".getBytes(), null}) {
            byte[] scrambled = CameraEncoder.scramble(frame.clone(), key);
            // Without isEncrypted, the decoder must reject the scrambled bytes.
            assertFalse(decoder(true, 2, false, 0).updateFrame(scrambled));
            WebEyeDecoder decoder = decoder(true, 2, false, 0);
            decoder.isEncrypted = true;
            decoder.encKey = key;
            assertTrue(decoder.updateFrame(scrambled));
            assertTrue(meanError(rgb, true, pixels(decoder.getImage(), 360, 243), 360, 243, false) < 4);
        }
    }

    @Test
    void truncatedOrCorruptFramesReturnFalse() {
        byte[] frame = CameraEncoder.encode(picture(true, false), true, 4, false, 2f, 1);
        byte[] badMarker = frame.clone();
        // Overwrites the top byte of the frame's second little-endian word.
        badMarker[7] = 0x42;
        byte[] badDelimiter = frame.clone();
        // Breaks the leading all-ones word.
        badDelimiter[0] = 0;
        // Cuts at half the frame, at 20 bytes, and 3 bytes short of the end.
        for (byte[] bad : new byte[][] {Arrays.copyOf(frame, frame.length / 2), Arrays.copyOf(frame, 20),
                Arrays.copyOf(frame, frame.length - 3), badMarker, badDelimiter})
            assertFalse(decoder(true, 4, false, 0).updateFrame(bad));
    }

    /**
     * Packs each int little-endian, for example 0x12345678 becomes 78 56 34 12.
     */
    static byte[] words(int... words) {
        byte[] bytes = new byte[words.length * 4];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (words[i / 4] >> (8 * (i % 4)));
        return bytes;
    }

    @Test
    void bitReaderTakesOneOrTwoDelimitersAndReadsAcrossWords() throws Exception {
        // The SOF word follows one or two all-ones delimiters; read_SOF returns its top byte, and
        // bits are then read from each word's most significant bit down.
        for (int[] header : new int[][] {{-1, 0x40000000}, {-1, -1, 0x40000000}}) {
            BufferStreamReader reader = new BufferStreamReader(words(concat(header, 0x12345678)), 2);
            assertEquals(0x40, reader.read_SOF());
            assertEquals(0x1234, reader.bs_get_bits(16));
            assertEquals(0x5678, reader.bs_get_bits(16));
        }
        // With no delimiter before the SOF word, read_SOF throws.
        assertThrows(InvalidDelimeterException.class, () -> new BufferStreamReader(words(0x40000000, 0), 2).read_SOF());

        // Resolution 2 reads the first block without a delimiter, resolution 1 needs one
        int[] field = {-1, 0x40000000, 1, 2, 3, 0x82ABCDEF, 0x01234567};
        BufferStreamReader reader = new BufferStreamReader(words(field), 2);
        reader.read_SOF();
        reader.read_VITC(new int[3]);
        assertEquals((byte) 0x82, reader.read_SOB());
        assertEquals(0xABC, reader.bs_get_bits(12));
        // read_next_word only peeks: after 0xABC the next 32 bits are 0xDEF01234, of which the top
        // 20 are 0xDEF01; flushing 16 bits then leaves 0x123 at the front.
        assertEquals(0xDEF01, reader.read_next_word() >>> 12);
        reader.bs_flush_bits(16);
        assertEquals(0x123, reader.bs_get_bits(12));
        // The same words read at resolution 1 must fail at read_SOB.
        BufferStreamReader low = new BufferStreamReader(words(field), 1);
        low.read_SOF();
        low.read_VITC(new int[3]);
        assertThrows(InvalidDelimeterException.class, low::read_SOB);
    }

    static int[] concat(int[] a, int b) {
        int[] c = Arrays.copyOf(a, a.length + 1);
        c[a.length] = b;
        return c;
    }

    @Test
    void huffmanTableDecodesValuesRunsAndEscapesAndRejectsARunPastTheBlock() throws Exception {
        // Table 2, model 1 luma.
        int t = WaveletHuffmanTable.table(1, 0);
        int[] codes = WaveletHuffmanTable.CODES[t];
        byte[] lengths = WaveletHuffmanTable.CODE_LENGTHS[t];
        // -3, a run of 4 zeros, the escape of -1000, 15
        long bits = 0;
        int count = 0;
        // Symbol 12 is -3; symbol 31 followed by 8 bits holding 3 is a run of 4 zeros; symbol 32
        // followed by 16 raw bits is -1000; symbol 30 is 15. With this table's lengths of 4, 3 and
        // 8, 4 and 16, and 8, that is 43 bits in all.
        int[][] parts = {{codes[12], lengths[12]}, {codes[31], lengths[31]}, {3, 8}, {codes[32], lengths[32]},
                {-1000 & 0xFFFF, 16}, {codes[30], lengths[30]}};
        for (int[] part : parts) {
            bits = bits << part[1] | part[0];
            count += part[1];
        }
        // Moves the 43 bits to the top of the long, so the stream starts at its most significant
        // bit.
        bits <<= 64 - count;
        // The high word comes first, so the reader sees the bits in the order they were built.
        byte[] stream = words((int) (bits >>> 32), (int) bits);
        WaveletHuffmanTable table = new WaveletHuffmanTable(new BufferStreamReader(stream, 2));
        table.switchTable(1, (short) 0);
        short[] q = new short[7];
        table.deModelBlock(1, q, 7);
        assertArrayEquals(new short[] {-3, 0, 0, 0, 0, -1000, 15}, q);

        WaveletHuffmanTable shortBlock = new WaveletHuffmanTable(new BufferStreamReader(stream, 2));
        shortBlock.switchTable(1, (short) 0);
        // After -3, the run of 4 starting at index 1 would pass a block of 3, so deModelBlock
        // throws.
        assertThrows(IOException.class, () -> shortBlock.deModelBlock(1, new short[7], 3));
    }
}
