/*
 * Stand-in for the camera's encoder (the camera is a device that is not rebuilt here). It turns an
 * RGB frame into one frame's payload the way WaveletImageDecoder reads it: 4:2:2 YUV fields, the
 * CDF 9/7 analysis that Synthesizer undoes, blocks quantised and coded with WaveletHuffmanTable.
 */
import java.io.ByteArrayOutputStream;

public class CameraEncoder {
    public static final int WIDTH = WaveletParm.w1;

    // CDF 9/7 analysis filters: Synthesizer's filters halved with alternating signs
    static final float[] LOW = {0.602949f, 0.266864f, -0.078223f, -0.016864f, 0.026749f};
    static final float[] HIGH = {0.557543f, -0.295636f, -0.028772f, 0.045636f};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long bits;
    private int bitCount;

    /**
     * rgb holds a whole frame, WIDTH wide and 486 (NTSC) or 576 (PAL) rows, as 0xRRGGBB. One field
     * is sent, two for resolution 4; NTSC's first field is the even rows, PAL's the odd rows.
     */
    public static byte[] encode(int[] rgb, boolean ntsc, int resolution, boolean gray, float step, int vitc) {
        CameraEncoder encoder = new CameraEncoder();
        for (int field = 0; field < (resolution == 4 ? 2 : 1); field++)
            encoder.encodeField(rgb, ntsc, (ntsc ? 0 : 1) ^ field, field, resolution, gray, step, vitc);
        return encoder.out.toByteArray();
    }

    /** Scrambles with the decoder's own routine; a null key is the no-key form. */
    public static byte[] scramble(byte[] payload, byte[] key) {
        WaveletParm parm = new WaveletParm();
        parm.inputBytes = payload;
        byte[] bKey = key == null ? new byte[1] : key;
        return new WaveletImageDecoder(parm).encryptBitStream(parm, bKey, key == null ? 0 : key.length).inputBytes;
    }

    private void encodeField(int[] rgb, boolean ntsc, int parity, int field, int resolution, boolean gray, float step, int vitc) {
        int height = ntsc ? WaveletParm.ntsc_h1 : WaveletParm.pal_h1;
        int chromaWidth = WIDTH / 2;
        float[][] planes = {new float[WIDTH * height], new float[chromaWidth * height], new float[chromaWidth * height]};
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < WIDTH; c++) {
                int pixel = rgb[(2 * r + parity) * WIDTH + c];
                float red = (pixel >> 16) & 0xff, green = (pixel >> 8) & 0xff, blue = pixel & 0xff;
                planes[0][r * WIDTH + c] = 0.299f * red + 0.587f * green + 0.114f * blue;
                planes[1][r * chromaWidth + c / 2] += (-0.168736f * red - 0.331264f * green + 0.5f * blue) / 2;
                planes[2][r * chromaWidth + c / 2] += (0.5f * red - 0.418688f * green - 0.081312f * blue) / 2;
            }
        }

        // Level 0 is horizontal only, then four levels in both directions, as wt_synthesis undoes
        int w = WIDTH, h = height;
        for (int level = 0; level <= 4; level++) {
            for (int comp = 0; comp < 3; comp++) {
                int stride = comp == 0 ? WIDTH : chromaWidth;
                int compWidth = comp == 0 ? w : (w + 1) / 2;
                analyse(planes[comp], 1, stride, compWidth, h);
                if (level > 0)
                    analyse(planes[comp], stride, 1, h, compWidth);
            }
            if (level > 0)
                h = (h + 1) / 2;
            w = (w + 1) / 2;
        }

        put(0xFFFFFFFF, 32);
        put((field == 0 ? WaveletParm.SOF0 : WaveletParm.SOF1) << 24, 32);
        put(vitc, 32);
        put(0, 32);
        put(0, 32);

        WaveletParm.BlockDescriptor[] desc = ntsc ? WaveletParm.blockDesc : WaveletParm.blockDescPal;
        int bw = Math.round(step * 256);
        int model = 0;
        int sent = 0;
        for (int k = 0; k < WaveletParm.NBLOCKS; k++) {
            if (desc[k].resolution > resolution || (gray && !desc[k].isGrayBlock))
                continue;
            WaveletParm.BlockDescriptor block = desc[WaveletParm.block_order[k]];
            int stride = block.comp_num == 0 ? WIDTH : chromaWidth;
            short[] q = new short[block.ww * block.hh];
            boolean zero = true;
            for (int j = 0; j < block.hh; j++) {
                for (int i = 0; i < block.ww; i++) {
                    float value = bw == 0 ? 0 : planes[block.comp_num][(block.yy + j) * stride + block.xx + i] * 256 / bw;
                    q[j * block.ww + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
                    zero &= q[j * block.ww + i] == 0;
                }
            }
            // A zero block is coded with the model in force; the lowest band uses model 0
            if (!zero)
                model = WaveletParm.block_order[k] >= 39 ? 0 : 1;
            int sob = zero ? WaveletParm.SBZ : model == 0 ? (block.comp_num == 0 ? WaveletParm.SOB0Y : WaveletParm.SOB0C)
                    : (block.comp_num == 0 ? WaveletParm.SOB1Y : WaveletParm.SOB1C);
            if (sent++ > 0 || resolution < 2)
                put(0xFFFFFFFF, 32);
            put(sob, 8);
            put(bw, 16);
            code(q, WaveletHuffmanTable.table(model, block.comp_num));
            if (bitCount > 0)
                put(0, 32 - bitCount);
        }
    }

    /**
     * One pass of the 9/7 analysis over count lines of n samples: step apart within a line, lines
     * lineStep apart. Each line becomes its (n + 1) / 2 low-band samples followed by the high band,
     * with whole-sample mirroring at both ends.
     */
    static void analyse(float[] plane, int step, int lineStep, int n, int count) {
        float[] x = new float[n];
        for (int line = 0; line < count; line++) {
            for (int i = 0; i < n; i++)
                x[i] = plane[line * lineStep + i * step];
            int half = (n + 1) / 2;
            for (int k = 0; k < half; k++) {
                float low = LOW[0] * x[2 * k];
                for (int j = 1; j < LOW.length; j++)
                    low += LOW[j] * (x[mirror(2 * k - j, n)] + x[mirror(2 * k + j, n)]);
                plane[line * lineStep + k * step] = low;
            }
            for (int k = 0; k < n / 2; k++) {
                float high = HIGH[0] * x[2 * k + 1];
                for (int j = 1; j < HIGH.length; j++)
                    high += HIGH[j] * (x[mirror(2 * k + 1 - j, n)] + x[mirror(2 * k + 1 + j, n)]);
                plane[line * lineStep + (half + k) * step] = high;
            }
        }
    }

    private static int mirror(int i, int n) {
        return i < 0 ? -i : i >= n ? 2 * (n - 1) - i : i;
    }

    private void code(short[] q, int table) {
        for (int i = 0; i < q.length; ) {
            int value = q[i];
            if (value == 0) {
                int run = 1;
                while (i + run < q.length && q[i + run] == 0 && run < 1 << WaveletHuffmanTable.RUN_BITS)
                    run++;
                i += run;
                if (run == 1) {
                    symbol(table, WaveletHuffmanTable.MAX_VALUE);
                } else {
                    symbol(table, WaveletHuffmanTable.ZERO_RUN);
                    put(run - 1, WaveletHuffmanTable.RUN_BITS);
                }
            } else {
                i++;
                if (Math.abs(value) <= WaveletHuffmanTable.MAX_VALUE) {
                    symbol(table, value + WaveletHuffmanTable.MAX_VALUE);
                } else {
                    symbol(table, WaveletHuffmanTable.ESCAPE);
                    put(value, WaveletHuffmanTable.ESCAPE_BITS);
                }
            }
        }
    }

    private void symbol(int table, int symbol) {
        put(WaveletHuffmanTable.CODES[table][symbol], WaveletHuffmanTable.CODE_LENGTHS[table][symbol]);
    }

    /** Packs bits from the top of 32-bit words, each word written little-endian. */
    private void put(int value, int count) {
        bits = (bits << count) | (value & ((1L << count) - 1));
        bitCount += count;
        if (bitCount >= 32) {
            bitCount -= 32;
            int word = (int) (bits >>> bitCount);
            out.write(word);
            out.write(word >> 8);
            out.write(word >> 16);
            out.write(word >> 24);
        }
    }
}
