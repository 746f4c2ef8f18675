import java.io.IOException;

/**
 * Entropy decoding of the quantised coefficients of a block. Each model (0 for SOB 0x81/0x82, 1
 * for 0x83/0x84) has a canonical Huffman code for luma (comp 0) and one for chroma (comp 1 and
 * 2). Symbols 0 to 30 are the values -15 to 15, ZERO_RUN is followed by RUN_BITS bits holding a
 * run of zeros less one, and ESCAPE by a raw 16-bit value.
 */
public class WaveletHuffmanTable {
    static final int MAX_VALUE = 15;
    static final int ZERO_RUN = 31;
    static final int ESCAPE = 32;
    static final int RUN_BITS = 8;
    static final int ESCAPE_BITS = 16;
    static final int MAX_LENGTH = 16;

    /**
     * Code length of each symbol, one table each for model 0 luma, model 0 chroma, model 1 luma
     * and model 1 chroma (see table()), from symbol counts of pictures coded at steps 1.5 to 6.
     * Model 0 suits the lowest band, whose values are mostly escapes, model 1 the detail bands.
     */
    static final byte[][] CODE_LENGTHS = {
        {4, 5, 5, 5, 5, 7, 6, 8, 8, 10, 8, 9, 8, 9, 9, 10, 9, 9, 9, 9, 8, 9, 8, 8, 6, 7, 5, 5, 5, 4, 4, 9, 1},
        {8, 8, 7, 7, 7, 6, 6, 6, 6, 6, 5, 5, 4, 4, 3, 6, 3, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 8, 8, 4, 4},
        {8, 8, 8, 8, 7, 7, 7, 7, 6, 6, 6, 5, 4, 4, 3, 4, 3, 4, 4, 5, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 3, 4},
        {13, 13, 12, 11, 11, 10, 10, 9, 9, 8, 7, 6, 5, 4, 2, 3, 2, 4, 5, 7, 7, 8, 9, 9, 10, 10, 11, 11, 12, 13, 13, 3, 10},
    };

    /** The canonical code of each symbol, made from CODE_LENGTHS. */
    static final int[][] CODES = new int[CODE_LENGTHS.length][];

    // For each table and code length: the first code, how many codes and where their symbols start
    private static final int[][] FIRST_CODE = new int[CODE_LENGTHS.length][MAX_LENGTH + 1];
    private static final int[][] CODE_COUNT = new int[CODE_LENGTHS.length][MAX_LENGTH + 1];
    private static final int[][] SYMBOL_OFFSET = new int[CODE_LENGTHS.length][MAX_LENGTH + 1];
    private static final int[][] SYMBOLS = new int[CODE_LENGTHS.length][];

    static {
        for (int t = 0; t < CODE_LENGTHS.length; t++) {
            byte[] lengths = CODE_LENGTHS[t];
            CODES[t] = new int[lengths.length];
            SYMBOLS[t] = new int[lengths.length];
            int code = 0;
            int n = 0;
            for (int length = 1; length <= MAX_LENGTH; length++) {
                FIRST_CODE[t][length] = code;
                SYMBOL_OFFSET[t][length] = n;
                for (int symbol = 0; symbol < lengths.length; symbol++) {
                    if (lengths[symbol] == length) {
                        CODES[t][symbol] = code++;
                        SYMBOLS[t][n++] = symbol;
                    }
                }
                CODE_COUNT[t][length] = n - SYMBOL_OFFSET[t][length];
                code <<= 1;
            }
        }
    }

    static int table(int model, int comp_num) {
        return model * 2 + (comp_num == 0 ? 0 : 1);
    }

    private final BufferStreamReader reader;
    private int table = 0;

    public WaveletHuffmanTable(BufferStreamReader _reader) {
        reader = _reader;
    }

    public void switchTable(int model, short comp_num) {
        table = table(model, comp_num);
    }

    /**
     * Decodes exactly blockSize coefficients into qbuff with the table that switchTable chose.
     */
    public void deModelBlock(int model, short[] qbuff, int blockSize) throws IOException {
        int i = 0;
        while (i < blockSize) {
            int symbol = readSymbol();
            if (symbol == ZERO_RUN) {
                int run = reader.bs_get_bits(RUN_BITS) + 1;
                if (i + run > blockSize)
                    throw new IOException("Zero run past the end of the block");
                while (run-- > 0)
                    qbuff[i++] = 0;
            } else if (symbol == ESCAPE) {
                qbuff[i++] = (short) reader.bs_get_bits(ESCAPE_BITS);
            } else {
                qbuff[i++] = (short) (symbol - MAX_VALUE);
            }
        }
    }

    private int readSymbol() throws IOException {
        int word = reader.read_next_word();
        for (int length = 1; length <= MAX_LENGTH; length++) {
            int index = (word >>> (32 - length)) - FIRST_CODE[table][length];
            if (index < CODE_COUNT[table][length]) {
                reader.bs_flush_bits(length);
                return SYMBOLS[table][SYMBOL_OFFSET[table][length] + index];
            }
        }
        throw new IOException("Invalid Huffman code");
    }
}
