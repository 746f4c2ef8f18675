/*
 * Turns a little-endian byte array into 32-bit words and reads fields from them most-significant
 * bit first. read_SOF and read_SOB check for an all-ones delimiter word and reset the bit state;
 * after that, bs_get_bits, bs_flush_bits and read_BW take bits across word boundaries. current
 * holds the vbits bits not yet read, left-aligned, and bufPos indexes the next word to load.
 */
import java.io.IOException;

public class BufferStreamReader {

	public final static int NO_ERROR =100;
	public final static int ERROR_FIELD_HEADER =-100; 


	int current;
	int vbits ;
	int block_num ;
	int bufPos ;
	int[] buffer;
	int resolution;

	int block_type;
	int blocknum;

	public BufferStreamReader(byte[] _bytes, int _res) {
		current = 0;
		vbits = 0;
		block_num = 0;
		bufPos = 0;
		buffer = null;
		resolution = _res;
		convertByteArrayToIntArray(_bytes);
	}


	public void convertByteArrayToIntArray(byte[] _bytes) {

		// The two extra zero words let checkDelimeter and read_next_word look one word past the
		// data.
		buffer = new int[_bytes.length/4+2];
		int i;
		int count = 0;

		// little-endian: four bytes per int
		for(i = 0; i< _bytes.length;) {
			buffer[count] = ((_bytes[i++]&0xff) + ((_bytes[i++]& 0xff) << 8) +
					((_bytes[i++]& 0xff) << 16) + ((_bytes[i++]& 0xff) << 24));
			count ++;
		}
		_bytes = null;
	}

	public boolean checkDelimeter() {
		// A delimiter is one all-ones word or two in a row; with two, bufPos moves onto the second
		// so the caller's single step skips both.
		if(buffer[bufPos] == 0xffffffff) {
			if(buffer[bufPos+1] == 0xffffffff) {
				bufPos += 1;
			}
			return true;
		}
		return false;
	}

	public byte read_SOF() throws InvalidDelimeterException {
		byte	_retByte;

		current = 0;
		vbits = 0;
		block_num = 0;

		if(!checkDelimeter()) {
			throw new InvalidDelimeterException();
		} 

		bufPos += 1;

		// Takes the top byte of the word after the delimiter, e.g. 0x12 from 0x12345678, and skips
		// the rest of that word.
		_retByte = (byte)((buffer[bufPos]>>24) & 0xff);
		bufPos += 1;

		return _retByte;
	}

	public int read_VITC(int[] _vitc) throws IOException {

		for(int i=0; i<3;i++) {
			// Copies raw words at bufPos and leaves current and vbits alone, so bits still held in
			// current are not consumed.
			_vitc[i] = buffer[bufPos++]; 
		}

		return NO_ERROR;
	}



	public byte read_SOB() throws InvalidDelimeterException, IOException {
		byte _retByte;
		int  _ret_bits;

		block_num ++;

		// The first block of a stream with resolution 2 or more has no delimiter before it.
		if(block_num > 1 || (block_num == 1 && resolution < 2)) {
			if(!checkDelimeter()) {
				throw new InvalidDelimeterException();
			} 
			bufPos += 1;
		}

		current = 0;
		vbits = 0;

		// With vbits at 0 this loads a fresh word, returns its top byte and keeps the other 24
		// bits in current.
		_ret_bits = bs_get_bits(8);

		_retByte = (byte) (_ret_bits&0xff);

		return _retByte; 

	}

	public int bs_get_bits(int _nbits) throws IOException {

		int	_ret_bits;
		int next = 0;
		int xbits;
		_ret_bits = 0;

		if(_nbits <= vbits) {
			_ret_bits = (int) ((current&0xffffffffL)>>(32-_nbits));
			current <<= _nbits;
			vbits -= _nbits;
		} 
		else {
			next = buffer[bufPos++];
			xbits = _nbits - vbits;
			// Example: vbits 4, current 0xA0000000, _nbits 8, next 0xBCDEF012 gives the window
			// 0xABCDEF01 and the result 0xAB; current becomes 0xCDEF0120 and vbits 28.
			_ret_bits = current|((int) ((next & 0xffffffffL) >> vbits));
			_ret_bits = (int) ((_ret_bits & 0xffffffffL) >> (32-_nbits));
			if(xbits<32) {
				current = (next << (xbits));
			} else {
				current = 0;
			}
			vbits = (32 - xbits);
		}

		return _ret_bits;
	}

	public int read_next_word() throws IOException {

		// Peeks at the next 32 bits without moving bufPos or changing current and vbits.
		return current | (int) ((buffer[bufPos]&0xffffffffL)>>vbits);
	}

	public void bs_flush_bits(int _nbits) throws IOException {

		int next;
		int xbits; 

		if(_nbits <= vbits) {
			current = (int) ((current&0xffffffffL)<<_nbits);
			vbits -= _nbits;
		} else {
			next = buffer[bufPos++];
			xbits = _nbits - vbits;
			// As in bs_get_bits, a shift by 32 would leave next unchanged, so current is zeroed.
			current = (xbits < 32) ? next << xbits : 0;
			vbits = 32 - _nbits + vbits;
		}
	}

	public float read_BW() throws IOException {
		int _ret_bits;
		float _retBW;

		_ret_bits = bs_get_bits(16);

		// The 16 bits are 8.8 fixed point: 0x0180 (384) gives 1.5.
		_retBW = (float) _ret_bits / 256;
		return _retBW;
	}





}
