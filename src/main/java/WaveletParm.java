/**
 * Holds the settings for decoding one wavelet-coded frame, plus shared tables of subband block
 * rectangles. A static initializer fills two 42-entry block tables, one for a 720×243 NTSC frame
 * and one for a 720×288 PAL frame. Each table is built by halving the frame size again and again
 * and placing each block in the low or the high part of a level. Each block also gets a component
 * index and scale level from its slot, and a resolution and gray flag from block_order. The
 * four-argument constructor picks the NTSC or PAL row counts and, from the resolution code, the
 * output width, height and scale level.
 */
public class WaveletParm {
//Resolution
	public static final int RES_LOWEST = 0;
	public static final int RES_LOW = 1;
	public static final int RES_MEDIUM = 2;
	public static final int RES_HIGH = 3;
	public static final int RES_HIGHEST = 4;
	public static final int SOF0 = 0x40;
	public static final int SOF1 = 0x41;
	public static final int SOB0C = 0x81;
	public static final int SOB0Y = 0x82;
	public static final int SOB1C = 0x83;
	public static final int SOB1Y = 0x84;
	public static final int SBZ = 0x8f;

//NTSC Resolution
	public static final int NBLOCKS = 42;
	/**
	 * Each width is half the one before it, rounded up when odd: 720, 360, 180, 90, 45, then 23.
	 */
	public static final int w32 = 23;
	public static final int w16 = 45;
	public static final int w8 = 90;
	public static final int w4 = 180;
	public static final int w2 = 360;
	public static final int w1 = 720;
	/**
	 * Row counts halve 243 and round up: 243, 122, 61, 31, 16.
	 */
	public static final int ntsc_h16 = 16;
	public static final int ntsc_h8 = 31;
	public static final int ntsc_h4 = 61;
	public static final int ntsc_h2 = 122;
	public static final int ntsc_h1 = 243;

//PAL Resolution
	public static final int pal_h16 = 18;
	/**
	 * 288 halves exactly: 144, 72, 36, 18.
	 */
	public static final int pal_h8 = 36;
	public static final int pal_h4 = 72;
	public static final int pal_h2 = 144;
	public static final int pal_h1 = 288;

/**
 * These default to NTSC; only the four-argument constructor switches them to PAL.
 */
public int h16 = ntsc_h16;
public int h8 = ntsc_h8;
public int h4 = ntsc_h4;
public int h2 = ntsc_h2;
public int h1 = ntsc_h1;


	static class BlockDescriptor {
		short xx, yy, ww, hh;
		short comp_num;
		short scale_level;
		short resolution;
		boolean isGrayBlock;
	}

	/**
	 * Sets only the rectangle, so desc[blockNum] must already have been created by the loop in
	 * initBlockDesc.
	 */
	static void BP(BlockDescriptor[] desc, int blockNum, int x, int y, int width, int height)
	{
		desc[blockNum].xx = (short)x;
		desc[blockNum].yy = (short)y;
		desc[blockNum].ww = (short)width;
		desc[blockNum].hh = (short)height;
	}

	// Subband block order
	static int[] block_order = {
		  6,
		  9,
		 20,
		 22,
		 19,
		 23,
		 17,
		 25,
		 16,
		 26,
		 14,
		 28,
		 13,
		 29,
		 11,
		 31,
		 10,
		 32,
		  8,
		 34,
		  7,
		 35,
		  5,
		 37,
		  4,
		 38,
		  2,
		 40,
		  1,
		 41,
		  0,
		 39,
		 12,
		 36,
		 15,
		 33,
		 18,
		 30,
		 21,
		 27,
		 24,
		  3
	};

	static BlockDescriptor[] blockDesc = new BlockDescriptor[NBLOCKS];
	static BlockDescriptor[] blockDescPal = new BlockDescriptor[NBLOCKS];
	static void initBlockDesc(BlockDescriptor[] desc, int full_width, int full_height)
	{
		int w1,h1,w2,h2,w4,h4,w8,h8,w16,h16,w32,w64;
		int w2c,h2c,w4c,h4c,w8c,h8c,w16c,h16c,w32c,w64c;
		for(int i=0;i<NBLOCKS;i++)
		{
			desc[i] = new BlockDescriptor();
// resolution
			if (block_order[i]<3) desc[i].resolution = 3;
			else
			if (block_order[i]<12) desc[i].resolution = 2;
			else
			if (block_order[i]<21) desc[i].resolution = 1;
			else
				desc[i].resolution = 0;
			// Example: slot 0 holds order 6, giving resolution 2 and gray; slot 2 holds 20, giving
			// resolution 1 and not gray.
			desc[i].isGrayBlock = block_order[i] % 3 == 0;
// level
			if (i<3)
				desc[i].scale_level = 0;
			else
			if (i<12)
				desc[i].scale_level = 1;
			else
			if (i<21)
				desc[i].scale_level = 2;
			else
			if (i<30)
				desc[i].scale_level = 3;
			else
			if (i<39)
				desc[i].scale_level = 4;
			else
				desc[i].scale_level = 5;
		}
// component
		for(int i=0;i<NBLOCKS;i++)
		{
			// Components cycle 0, 1, 2 by slot, so slot 5 is component 2.
			int cnum = i % 3;
			desc[i].comp_num = (short)cnum;
		}
// sizes ....
		w1 = full_width; h1 = full_height;
		// The low part takes the extra pixel and the c part takes the rest: 243 rows give h2 = 122
		// and h2c = 121.
		w2 = (w1+1)/2; w2c = w1-w2; h2 = (h1+1)/2; h2c = h1-h2;
		w4 = (w2+1)/2; w4c = w2-w4; h4 = (h2+1)/2; h4c = h2-h4;
		w8 = (w4+1)/2; w8c = w4-w8; h8 = (h4+1)/2; h8c = h4-h8;
		w16 = (w8+1)/2; w16c = w8-w16; h16 = (h8+1)/2; h16c = h8-h16;
		// Only widths go down to the 32 and 64 levels. For 720, w32 = 23, w32c = 22, w64 = 12 and
		// w64c = 11.
		w32 = (w16+1)/2; w32c = w16-w32;
		w64 = (w32+1)/2; w64c = w32-w64;

// Block positions

		BP(desc, 0, w2,0,w2c,h1);
		BP(desc, 1, w4,0,w4c,h1);
		BP(desc, 2, w4,0,w4c,h1);

		// For NTSC, slot 3 starts at (180, 122) and is 180×121.
		BP(desc, 3, w4,h2,w4c,h2c);
		BP(desc, 4, w8,h2,w8c,h2c);
		BP(desc, 5, w8,h2,w8c,h2c);
		BP(desc, 6, w4,0,w4c,h2);
		BP(desc, 7, w8,0,w8c,h2);
		BP(desc, 8, w8,0,w8c,h2);
		BP(desc, 9, 0,h2,w4,h2c);
		BP(desc, 10, 0,h2,w8,h2c);
		BP(desc, 11, 0,h2,w8,h2c);

		BP(desc, 12, w8,h4,w8c,h4c);
		BP(desc, 13, w16,h4,w16c,h4c);
		BP(desc, 14, w16,h4,w16c,h4c);
		BP(desc, 15, w8,0,w8c,h4);
		BP(desc, 16, w16,0,w16c,h4);
		BP(desc, 17, w16,0,w16c,h4);
		BP(desc, 18, 0,h4,w8,h4c);
		BP(desc, 19, 0,h4,w16,h4c);
		BP(desc, 20, 0,h4,w16,h4c);

		BP(desc, 21, w16,h8,w16c,h8c);
		BP(desc, 22, w32,h8,w32c,h8c);
		BP(desc, 23, w32,h8,w32c,h8c);
		BP(desc, 24, w16,0,w16c,h8);
		BP(desc, 25, w32,0,w32c,h8);
		BP(desc, 26, w32,0,w32c,h8);
		BP(desc, 27, 0,h8,w16,h8c);
		BP(desc, 28, 0,h8,w32,h8c);
		BP(desc, 29, 0,h8,w32,h8c);


		BP(desc, 30, w32,h16,w32c,h16c);
		BP(desc, 31, w64,h16,w64c,h16c);
		BP(desc, 32, w64,h16,w64c,h16c);
		BP(desc, 33, w32,0,w32c,h16);
		BP(desc, 34, w64,0,w64c,h16);
		BP(desc, 35, w64,0,w64c,h16);
		BP(desc, 36, 0,h16,w32,h16c);
		BP(desc, 37, 0,h16,w64,h16c);
		BP(desc, 38, 0,h16,w64,h16c);

		// For NTSC these blocks start at the origin and are 23×16, 12×16 and 12×16.
		BP(desc, 39, 0,0,w32,h16);
		BP(desc, 40, 0,0,w64,h16);
		BP(desc, 41, 0,0,w64,h16);
	}
	static {
		// Here w1 is the static 720, not the local in initBlockDesc.
		initBlockDesc(blockDesc,w1,ntsc_h1);
		// This runs once when the class loads, so every instance shares both tables.
		initBlockDesc(blockDescPal,w1,pal_h1);
	}
	int resolution;
	boolean bGrayScale = false;
	boolean bDeleteZero = true;
	boolean bProgressive = false;
	boolean bNTSC = true;
	boolean bUsePalType = false;
	boolean bEncrypted = false;
	byte encKey[];
	int encKeySize;
	byte[] inputBytes = null;
	int[] outputs = null;
	int rotate = 0;
	int width;
	int height;
	int scaleLevel=0;
	String time = "";
	public WaveletParm()
	{
	}
	public WaveletParm(boolean _isNTSC, int _resolution, boolean _isGray, byte[] _bytes)
	{
		bNTSC = _isNTSC;
		resolution =  _resolution;
		bGrayScale = _isGray;
		inputBytes = _bytes;
		if(bNTSC){
			h16 = ntsc_h16;
			h8 = ntsc_h8;
			h4 = ntsc_h4;
			h2 = ntsc_h2;
			h1 = ntsc_h1;
		}else{
			h16 = pal_h16;
			h8 = pal_h8;
			h4 = pal_h4;
			h2 = pal_h2;
			h1 = pal_h1;
		}

		// Example: RES_LOW on PAL gives width 180, height 144 and scale level 2. An unknown code
		// leaves width and height at 0.
		switch (resolution) {
			case RES_LOWEST:
				width = w8;
				height = bNTSC ? ntsc_h4 : pal_h4;
				scaleLevel = 3;
				break;
			case RES_LOW:
				width = w4;
				height = bNTSC ?  ntsc_h2:  pal_h2;
				scaleLevel = 2;
				break;
			case RES_MEDIUM:
				width = w2;
				height = bNTSC ?  ntsc_h1: pal_h1;
				scaleLevel = 1;
				break;
			case RES_HIGH:
				width = w1;
				height = bNTSC ?  ntsc_h1: pal_h1;
				scaleLevel = 0;
				break;
			case RES_HIGHEST:
				width = w1;
				// The row count doubles: 486 for NTSC, 576 for PAL.
				height = bNTSC ?  ntsc_h1 << 1: pal_h1 << 1;
				scaleLevel = 0;
				break;
		}
	}

	static public final int DECOMPRESS_ERROR = -1;
	static public final int DECOMPRESS_END = 1;
	static public final int DECOMPRESS_START = 0;

	int decompressStatus = DECOMPRESS_START;
	int yIndex = 0, uIndex = 0, vIndex = 0; 
	

}
