/*
 * Decodes one wavelet-compressed video frame into packed RGB pixels on a worker thread.
 * startDecoder calls initWaveletImageDecoder first, which optionally XOR-decodes the input bytes
 * and sizes a float YUV buffer. It then calls decompress_field, which reads markers and
 * entropy-coded blocks, dequantizes them and copies each block into the Y, U or V plane before
 * wavelet synthesis. The result goes to WaveletToBmpConverter, which writes into
 * waveletParm.outputs; for RES_HIGHEST a second field is decoded into the same buffer between the
 * two interlaced conversions. Success or failure is reported through waveletParm.decompressStatus
 * (1 or -1).
 */
import java.io.IOException;

public class WaveletImageDecoder implements Runnable{
    /**
     * Upper bound on the key array length that encryptBitStream accepts; a longer key leaves the
     * stream untouched.
     */
    public final static int ENCRYPT_KEY_LEN = 12;
    /**
     * Shared state for the whole decode: the input bytes and options are read from it, and the
     * output pixels and final dimensions are written back into it.
     */
    WaveletParm waveletParm = null;
    /**
     * One buffer holding all three planes: Y from yIndex, then U and V from uIndex and vIndex,
     * each half the size of Y.
     */
    float[] yuvImage = null;
    /**
     * Created in initWaveletImageDecoder and read by every decompress_field call, so a second
     * field continues from where the first one stopped.
     */
    BufferStreamReader bufStreamReader = null;


    public WaveletImageDecoder(WaveletParm _parm) {
        waveletParm = _parm;
    }


    public void initWaveletImageDecoder() {

        // Decryption must run before the reader is built, because the reader takes inputBytes,
        // which encryptBitStream replaces with a new array.
        if (waveletParm.bEncrypted) {
            waveletParm = encryptBitStream(waveletParm, waveletParm.encKey, waveletParm.encKeySize);
        }
        bufStreamReader = new BufferStreamReader(waveletParm.inputBytes, waveletParm.resolution);
        waveletParm.yIndex = 0;
        int size = 0;
        // At RES_HIGHEST the buffer is sized for a single field's height; startDecoder later sets
        // the full frame height before converting.
        if (waveletParm.resolution == WaveletParm.RES_HIGHEST){
            if (waveletParm.bNTSC)
                waveletParm.height = WaveletParm.ntsc_h1;
            else
                waveletParm.height = WaveletParm.pal_h1;
        }

        size = waveletParm.width * waveletParm.height;

        // Example: width 8 and height 4 give size 32, so Y uses 0..31, U starts at 32, V starts at
        // 48, and the array holds 64 floats.
        yuvImage = new float[size * 2]; //All size for UV component
        waveletParm.uIndex = size;
        waveletParm.vIndex =  size + size / 2;
    }


    /**
     * XORs every 32-bit word after the fifth with a keystream from rng seeded by the key. Applying
     * it a second time with the same key restores the input, so the same method serves for
     * decoding.
     */
    public WaveletParm encryptBitStream(WaveletParm wParm, byte[] encKey, int keyLength) {
        int i, seed = 56187030;
        byte[] src = wParm.inputBytes;


        // The check is on the array length, while the loops below use keyLength.
        if (encKey.length > ENCRYPT_KEY_LEN) return wParm;

        // Each key byte is folded into the seed, and the generator steps once per byte.
        for (i = 0; i < keyLength; i++) {
            seed ^= encKey[i];
            seed = rng(seed);
        }

        //seed 를 키로 만든다.
        for (i = 0; i < keyLength % 4; i++) {
            // Only the first keyLength % 4 key bytes are added again; for a 12-byte key this adds
            // nothing.
            seed += encKey[i];
        }

        // Bytes are packed little-endian into words, so the first five words cover input bytes
        // 0..19, which stay unchanged.
        int[] iKey = makeIntArray(src);

        int size = iKey.length;
        for (i = 5; i < size; i++) { //처음 다섯 워드는 암호화 하지 않는다.
            seed = rng(seed);
            iKey[i] ^= seed;
        }

        // Passing src.length cuts off the padding word that makeIntArray appended, so the output
        // length equals the input length.
        wParm.inputBytes = makeByteArray(iKey, src.length);
        return wParm;
    }


    /**
     * One shift-register step: the value shifts left and the new low bit is the XOR of bits 17, 4,
     * 1 and 0. Example: 1 gives 3 (bit 0 set, new bit 1), and 3 gives 6 (bits 0 and 1 cancel).
     */
    public int rng(int iseed) {
        int IB1 = 1;
        int IB2 = 1 << 1;
        int IB5 = 1 << 4;
        int IB18 = 1 << 17;
        int newBit = (((iseed & IB18) >> 17) ^ ((iseed & IB5) >> 4) ^ ((iseed & IB2) >> 1) ^ (iseed & IB1));

        iseed = (iseed << 1) | newBit;

        return iseed;

    }


    /**
     * Unpacks each int into four bytes, least significant first, and returns the first len bytes;
     * len must not exceed 4 * src.length or arraycopy throws.
     */
    public byte[] makeByteArray(int[] src, int len) {


        int size = src.length;
        byte[] temp = new byte[size * 4];
        for (int i = 0; i < size; i++) {
            temp[i * 4 + 3] = (byte) ((src[i] & 0xff000000) >> 24);
            temp[i * 4 + 2] = (byte) ((src[i] & 0x00ff0000) >> 16);
            temp[i * 4 + 1] = (byte) ((src[i] & 0x0000ff00) >> 8);
            temp[i * 4] = (byte) (src[i] & 0x000000ff);
        }
        byte[] ret = new byte[len];

        System.arraycopy(temp, 0, ret, 0, len);
        return ret;
    }


    /**
     * Packs bytes little-endian into len / 4 + 1 ints; a trailing partial word is zero-filled.
     * Example: 5 bytes give 2 ints, the second holding only byte 4; 8 bytes also give 3 ints, the
     * last being 0.
     */
    public int[] makeIntArray(byte[] bytes) {

        int len = bytes.length;
        int[] ret = new int[len / 4 + 1];

        for (int i = 0; i < len / 4 + 1; i++) {
            int temp = 0;
            for (int j = i * 4; j < (i + 1) * 4 && j < len; j++) {
                switch (j % 4) {
                    case 0:
                        // The mask stops a negative byte from sign-extending into the higher bits
                        // of the word.
                        temp += bytes[j] & 0x000000ff;
                        break;

                    case 1:
                        temp += (bytes[j] & 0x000000ff) << 8;
                        break;

                    case 2:
                        temp += (bytes[j] & 0x000000ff) << 16;
                        break;

                    case 3:
                        temp += (bytes[j] & 0x000000ff) << 24;
                        break;
                }
            }
            ret[i] = temp;
        }
        if (len == 1) {
            ret = new int[1];
            ret[0] = 0;
            return ret;
        } else {
            return ret;
        }
    }


    /**
     * Thread entry point; an interrupt drops the references to the buffers, and any other
     * exception is discarded with no status set here.
     */
    public void run() {
        try {
            startDecoder();
        }catch(InterruptedException e){
            waveletParm = null;
            yuvImage = null;
            bufStreamReader = null;
        }catch(Exception e){

        }
    }

    /**
     * Returns false only when the first field, or in the unrotated RES_HIGHEST path the second
     * field, fails to decode. Conversion errors and IOExceptions return true with decompressStatus
     * -1, so callers must check the status rather than the return value.
     */
    public boolean startDecoder() throws InterruptedException{

        try {
            initWaveletImageDecoder();

            if (!decompress_field()) {
                System.out.println("Decompress_field failed");
                yuvImage = null;

                waveletParm.outputs = null;
                waveletParm.decompressStatus = -1;
                bufStreamReader = null;
                return false;
            } else {
                // The converter reads yuvImage and writes RGB into waveletParm.outputs, which must
                // be allocated at width * height before each conversion.
                WaveletToBmpConverter converter = new WaveletToBmpConverter();

                try {
                    switch (waveletParm.resolution) {
                        case WaveletParm.RES_LOWEST:
                        case WaveletParm.RES_LOW:
                        case WaveletParm.RES_MEDIUM:
                            waveletParm.outputs = new int[waveletParm.width * waveletParm.height];
                            if (waveletParm.rotate != 0) { //Rotate    1 : 정 방향 회전, 2 : 180도 회전, 3 : 역 방향 회전
                                switch (waveletParm.rotate) {
                                    case 1:
                                        converter.ConvertYuvToRGB24BstreamRotate(yuvImage, waveletParm, waveletParm.rotate);
                                        break;
                                    case 2:
                                        converter.ConvertYuvToRGB24Bstream(yuvImage, waveletParm);
                                        // For 180 degrees the image is converted upright and then
                                        // reversed in place.
                                        converter.inverseImage(waveletParm);
                                        break;
                                    case 3:
                                        converter.ConvertYuvToRGB24BstreamRotate(yuvImage, waveletParm, waveletParm.rotate);
                                        converter.inverseImage(waveletParm);
                                        break;
                                }
                            } else
                                converter.ConvertYuvToRGB24Bstream(yuvImage, waveletParm);
                            
                            // PAL output is cropped to NTSC height unless bUsePalType keeps the
                            // native PAL size.
                            if( !waveletParm.bNTSC && !waveletParm.bUsePalType)
                                doPal();
                            break;

                        case WaveletParm.RES_HIGH:
                            if (waveletParm.bNTSC)
                                waveletParm.height = 486;
                            else
                                waveletParm.height = 576;

                            waveletParm.outputs = new int[waveletParm.width * waveletParm.height];
                            if (waveletParm.rotate == 0) { //Rotate    1 : 정 방향 회전, 2 : 180도 회전, 3 : 역 방향 회전
                                // Both calls read the one decoded field in yuvImage and differ
                                // only in the boolean, which picks the other line parity of the
                                // interlaced frame.
                                converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, !waveletParm.bNTSC);
                                converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, waveletParm.bNTSC);
                            } else {

                                switch (waveletParm.rotate) {
                                    case 1:
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, waveletParm.bNTSC);
                                        // The H conversion produces a transposed image, so width
                                        // and height are swapped to describe the stored pixels.
                                        waveletParm.width = (waveletParm.bNTSC) ? 486 : 576;
                                        waveletParm.height = WaveletParm.w1;
                                        break;
                                    case 2:
                                        converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, waveletParm.bNTSC);
                                        converter.inverseImage(waveletParm);
                                        break;
                                    case 3:
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, waveletParm.bNTSC);
                                        converter.inverseImage(waveletParm);
                                        waveletParm.width = (waveletParm.bNTSC) ? 486 : 576;
                                        waveletParm.height = WaveletParm.w1;
                                        break;
                                }
                            }

                            if( !waveletParm.bNTSC && !waveletParm.bUsePalType)
                                doPal();
                            break;
                        case WaveletParm.RES_HIGHEST:
                            if (waveletParm.bNTSC)
                                waveletParm.height = 486;
                            else
                                waveletParm.height = 576;

                            waveletParm.outputs = new int[waveletParm.width * waveletParm.height];
                            if (waveletParm.rotate == 0) { //Rotate    1 : 정 방향 회전, 2 : 180도 회전, 3 : 역 방향 회전
                                // The first field is converted before the second field is decoded,
                                // because decompress_field overwrites yuvImage with the next field
                                // from the stream.
                                converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, !waveletParm.bNTSC);
                                if (!decompress_field()) {
                                    System.out.println("Decompress_field failed");
                                    yuvImage = null;

                                    waveletParm.outputs = null;
                                    waveletParm.decompressStatus = -1;
                                    bufStreamReader = null;
                                    return false;
                                }
                                converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, waveletParm.bNTSC);
                            } else {

                                switch (waveletParm.rotate) {
                                    case 1:
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        // A failure here throws instead of returning, so it ends
                                        // in the IOException handler below with status -1 and a
                                        // true return.
                                        if (!decompress_field())
                                            throw new IOException("Decompress_field failed");
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, waveletParm.bNTSC);
                                        waveletParm.width = (waveletParm.bNTSC) ? 486 : 576;
                                        waveletParm.height = WaveletParm.w1;
                                        break;
                                    case 2:
                                        converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        if (!decompress_field())
                                            throw new IOException("Decompress_field failed");
                                        converter.ConvertYuvInterlaceToRGB24Bstream(yuvImage, waveletParm, waveletParm.bNTSC);
                                        converter.inverseImage(waveletParm);
                                        break;
                                    case 3:
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, !waveletParm.bNTSC);
                                        if (!decompress_field())
                                            throw new IOException("Decompress_field failed");
                                        converter.ConvertYuvInterlaceToRGB24BstreamH(yuvImage, waveletParm, waveletParm.bNTSC);
                                        converter.inverseImage(waveletParm);
                                        waveletParm.width = (waveletParm.bNTSC) ? 486 : 576;
                                        waveletParm.height = WaveletParm.w1;
                                        break;
                                }
                            }

                            if( !waveletParm.bNTSC && !waveletParm.bUsePalType)
                                doPal();
                            break;
                    }
                    // Reached only when every conversion in the chosen branch completed.
                    waveletParm.decompressStatus = 1;

                    converter = null;

                } catch (Exception e) {
                    yuvImage = null;

                    waveletParm.outputs = null;
                    converter = null;
                    waveletParm.decompressStatus = -1;
                    System.out.println(e);
                    return true;
                }
            }
        } catch (IOException ioe) {
            System.out.println("Decompress_field failed");
            yuvImage = null;

            waveletParm.outputs = null;
            waveletParm.decompressStatus = -1;
            System.out.println(ioe);
            return true;
        } finally {
            // Runs on every exit, including the early false returns, so the decoder must be
            // initialised again before it can decode another frame.
            yuvImage = null;
            bufStreamReader = null;
        }
        return true;
    }
	
	/**
	 * Crops PAL output to an NTSC-sized image by dropping factor lines, half from the top and half
	 * from the bottom. Example: at RES_HIGH a 576-line frame loses 45 lines at the top and keeps
	 * 486.
	 */
	public void doPal(){
		int factor = 0;
		int newHeight = waveletParm.height;
		switch(waveletParm.resolution){
			case WaveletParm.RES_LOWEST: factor = 11; newHeight = WaveletParm.ntsc_h4; break;
			case WaveletParm.RES_LOW: factor = 22; newHeight = WaveletParm.ntsc_h2; break;
			case WaveletParm.RES_MEDIUM: factor = 45; newHeight = WaveletParm.ntsc_h1; break;
			case WaveletParm.RES_HIGH: 
			case WaveletParm.RES_HIGHEST: factor = 90; newHeight = 486; break;
		}
		
		// Unrotated and 180-degree images keep lines as rows, so rows are cropped; rotations 1 and
		// 3 have the lines as columns, so each row is trimmed instead.
		if(waveletParm.rotate == 0 || waveletParm.rotate == 2){
			int[] newPixel = new int[waveletParm.width * (waveletParm.height-factor)];
			
			// The offset skips factor / 2 whole rows; newHeight rows are copied, which must fit in
			// the width * (height - factor) array.
			System.arraycopy(waveletParm.outputs, (factor / 2) * (waveletParm.width), newPixel, 0, waveletParm.width * newHeight);
			waveletParm.outputs = newPixel;
			waveletParm.height = newHeight;
		} else{
			int[] newPixel = new int[waveletParm.height * (waveletParm.width - factor)];
			for (int i = 0; i < waveletParm.height; i++) {
                // In the transposed layout the height loop runs over rows and each row keeps
                // newHeight pixels, starting factor / 2 pixels in; newHeight then becomes the
                // width.
                System.arraycopy(waveletParm.outputs, (i) * (waveletParm.width) + factor / 2, newPixel, (i) * (newHeight), newHeight);
            }
			waveletParm.outputs = newPixel;
			waveletParm.width = newHeight;
		}
	}

    public void init_decompress_field() {
    }


    /**
     * Decodes one field: the SOF marker, the VITC and then each block enabled for the current
     * resolution and grayscale mode, followed by wavelet synthesis into yuvImage. It returns false
     * on a bad marker, on interruption or on any block error, leaving yuvImage partly filled.
     */
    public boolean decompress_field() throws InterruptedException, IOException {

        int block_count = 0;
        int model = 0;
        boolean isZeroBlock = false;
        WaveletHuffmanTable huffmanTable = new WaveletHuffmanTable(bufStreamReader);

        // Scratch buffers reused for every block; a block larger than their capacity throws inside
        // the try below and makes the decode fail.
        short[] qbuff = new short[103700];      /* quant. coeffs after entropy decode */
        float[] pixbuff = new float[103700];    /* intermediate pixel buffer */

        //Read SOF
        byte _byte;

        try {
            _byte = bufStreamReader.read_SOF();
        }catch(InvalidDelimeterException e){
            System.out.println("IS NOT VALID FIELD HEADER(Exception....");
            return false;
        }
        // Field start markers SOF0 and SOF1 are the only ones accepted.
        if (_byte != WaveletParm.SOF0 && _byte != WaveletParm.SOF1) {
            System.out.println("IS NOT VALID FIELD HEADER....");
            return false;
        }

        int[] vitc = new int[3];
        //Read VITC

        if (bufStreamReader.read_VITC(vitc) < 0) {
            System.out.println("IS NOT VALID VITC .....");
            return false;
        }
        //Read block headers
        WaveletParm.BlockDescriptor[] blockDesc;

        // PAL and NTSC use different block descriptor tables for placing blocks in the planes.
        if(!waveletParm.bNTSC){
            blockDesc = WaveletParm.blockDescPal;
			waveletParm.bNTSC = false;
		}
        else{
			blockDesc = WaveletParm.blockDesc;
			waveletParm.bNTSC = true;
		}

        for (; block_count < WaveletParm.NBLOCKS; block_count++) {
            // Thread.interrupted clears the flag, so an interrupted decode ends as a plain failure
            // rather than an InterruptedException.
            if(Thread.interrupted()) return false;
            // The skip test uses the descriptor at block_count, while reading and placement use
            // the descriptor at block_order[block_count].
            if (blockDesc[block_count].resolution > waveletParm.resolution) continue;
            if (waveletParm.bGrayScale && blockDesc[block_count].isGrayBlock == false) continue;

            try {
                _byte = bufStreamReader.read_SOB();
            } catch (InvalidDelimeterException e) {
                System.out.println("Invalid Delimeter Exception....");
                return false;
            }

            switch (_byte & 0x0ff) {                                        //mask off the sign extension of the byte
                case WaveletParm.SOB0C:
                case WaveletParm.SOB0Y:
                    model = 0;
                    break;
                case WaveletParm.SOB1C:
                case WaveletParm.SOB1Y:
                    model = 1;
                    break;


                // A zero block leaves model at its value from the previous block.
                case WaveletParm.SBZ:
                    isZeroBlock = true;
                    break;
                default:
                    System.out.println("BLOCK TYPE ERROR");
                    return false;
            }

            // The block's step size read from the stream, used below to scale every coefficient.
            float bw = bufStreamReader.read_BW();


            // The Huffman table is selected per block from the model and the component, since
            // chroma and luma blocks can be coded with different tables.
            huffmanTable.switchTable(model, blockDesc[WaveletParm.block_order[block_count]].comp_num);

            int blockSize = blockDesc[WaveletParm.block_order[block_count]].ww * blockDesc[WaveletParm.block_order[block_count]].hh;
            try {
                huffmanTable.deModelBlock(model, qbuff, blockSize);
                deQuantizationBlock(bw, qbuff, pixbuff, blockSize);


                if (!foldBlock(blockDesc[WaveletParm.block_order[block_count]], pixbuff)) {

                    qbuff = null;
                    pixbuff = null;
                    huffmanTable = null;
                    return false;
                }
            } catch (Exception e) {

                qbuff = null;
                pixbuff = null;
                huffmanTable = null;
                return false;
            }
        }

        qbuff = null;
        pixbuff = null;
        huffmanTable = null;


        // Synthesis runs only after every enabled block has been placed, since it reads all planes
        // in yuvImage.
        Synthesizer synthesizer = new Synthesizer();
        synthesizer.wt_synthesis(yuvImage, waveletParm);
        synthesizer = null;

        return true;
    }


    /**
     * Multiplies each quantized coefficient by the step size bw. Example: q = -3 with bw = 0.5
     * gives -1.5; bw = 0 zeroes the whole block.
     */
    private void deQuantizationBlock(float bw, short[] _qbuff, float[] _pixbuff, int _block_size) {
        int i;

        if (bw == 0) {
            for (i = 0; i < _block_size; i++) _pixbuff[i] = 0;
        } else {
            for (i = 0; i < _block_size; i++) _pixbuff[i] = _qbuff[i] * bw;

        }
    }


    /**
     * Copies a block of ww by hh coefficients from pixbuff into its plane at column xx and row yy,
     * and returns false if a row falls outside the buffer. Example: a Y block with width 8, xx =
     * 2, yy = 1 and ww = hh = 2 fills indices 10..11 and 18..19.
     */
    private boolean foldBlock(WaveletParm.BlockDescriptor _blockDesc, float[] _pixbuff) {

        int comp_address_idx = 0;
        int comp_width = 0;

        switch (_blockDesc.comp_num) {
            case 0:
                comp_width = waveletParm.width;
                comp_address_idx = waveletParm.yIndex + _blockDesc.yy * comp_width + _blockDesc.xx;

                break;
            case 1:
                // The chroma planes have half the luma width, so their row stride is width / 2.
                comp_width = waveletParm.width / 2;
                comp_address_idx = waveletParm.uIndex + _blockDesc.yy * comp_width + _blockDesc.xx;
                break;
            case 2:
                comp_width = waveletParm.width / 2;
                comp_address_idx = waveletParm.vIndex + _blockDesc.yy * comp_width + _blockDesc.xx;
                break;
            default:
                break;
        }

        try {
            for (int j = 0; j < _blockDesc.hh; j++) { // block height
                System.arraycopy(_pixbuff, (j) * (_blockDesc.ww), yuvImage, (comp_address_idx) + (j) * (comp_width), _blockDesc.ww);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


}
