/**
 * Rebuilds image samples in place in one float array from their wavelet bands. wt_synthesis goes
 * through the levels from coarsest to finest; for each level it calls v_synthesis and then
 * h_synthesis on the V, U and Y planes, each plane starting at its own offset in the shared array.
 * Each pass copies one column or row into tmpBuffer with mirrored ends, then writes filtered
 * samples back over the same place, the even ones from the low band and the odd ones from the high
 * band. tmpBuffer, yuv_image and parm are instance state, so one instance serves one synthesis at
 * a time.
 */
public class Synthesizer {
	/**
	 * 800 slots cover the widest pass: with pivot 5 and block width 720, the highest index used is
	 * 5 + 720 + 3 = 728.
	 */
	float[] tmpBuffer = new float[800];
	float g0 = 0.602949f;
	float g1 = 0.266864f;
	float g2 = -0.078223f;
	float g3 = -0.016864f;
	float g4 = 0.026749f;
	float h0 = 0.557543f;
	float h1 = 0.295636f;
	float h2 = -0.028772f;
	float h3 = -0.045636f;
	/**
	 * Each _2 coefficient is twice its unsuffixed partner, e.g. 1.205898 = 2 × 0.602949; the
	 * passes below apply the _2 set.
	 */
	float g0_2 = 1.205898f;
	float g1_2 = 0.533728f;
	float g2_2 = -0.156446f;
	float g3_2 = -0.033728f;
	float g4_2 = 0.053498f;
	float h0_2 = 1.115086f;
	float h1_2 = 0.591272f;
	float h2_2 = -0.057544f;
	float h3_2 = -0.091272f;

	float[] yuv_image;
	WaveletParm parm;


	// Inverse wavelet transform, coarsest level first down to scaleLevel
	public void wt_synthesis(float[] _yuv_image, WaveletParm _parm) {
		yuv_image = _yuv_image;
		parm = _parm;
		// Chroma planes are half the width rounded up: width 720 gives 360.
		int chrom_width = (_parm.width + 1) / 2;
		int lum_width = _parm.width;

		// Coarsest first, because each pass reads its low band from the top-left block that the
		// level before has just rebuilt (45 luma columns become the low half of 90). scaleLevel
		// sets where to stop: 2 runs the blocks for 4, 3 and 2 and ends at 90-wide chroma and
		// 180-wide luma.
		if (_parm.scaleLevel <= 4) {
			v_synthesis(_parm.vIndex, 23, _parm.h8, chrom_width);
			v_synthesis(_parm.uIndex, 23, _parm.h8, chrom_width);
			v_synthesis(_parm.yIndex, 45, _parm.h8, lum_width);
			h_synthesis(_parm.vIndex, 23, _parm.h8, chrom_width);
			h_synthesis(_parm.uIndex, 23, _parm.h8, chrom_width);
			h_synthesis(_parm.yIndex, 45, _parm.h8, lum_width);
		}
		if (_parm.scaleLevel <= 3) {
			v_synthesis(_parm.vIndex, 45, _parm.h4, chrom_width);
			v_synthesis(_parm.uIndex, 45, _parm.h4, chrom_width);
			v_synthesis(_parm.yIndex, 90, _parm.h4, lum_width);
			h_synthesis(_parm.vIndex, 45, _parm.h4, chrom_width);
			h_synthesis(_parm.uIndex, 45, _parm.h4, chrom_width);
			h_synthesis(_parm.yIndex, 90, _parm.h4, lum_width);
		}
		if (_parm.scaleLevel <= 2) {
			v_synthesis(_parm.vIndex, 90, _parm.h2, chrom_width);
			v_synthesis(_parm.uIndex, 90, _parm.h2, chrom_width);
			v_synthesis(_parm.yIndex, 180, _parm.h2, lum_width);
			h_synthesis(_parm.vIndex, 90, _parm.h2, chrom_width);
			h_synthesis(_parm.uIndex, 90, _parm.h2, chrom_width);
			h_synthesis(_parm.yIndex, 180, _parm.h2, lum_width);
		}
		if (_parm.scaleLevel <= 1) {
			v_synthesis(_parm.vIndex, 180, _parm.h1, chrom_width);
			v_synthesis(_parm.uIndex, 180, _parm.h1, chrom_width);
			v_synthesis(_parm.yIndex, 360, _parm.h1, lum_width);
			h_synthesis(_parm.vIndex, 180, _parm.h1, chrom_width);
			h_synthesis(_parm.uIndex, 180, _parm.h1, chrom_width);
			h_synthesis(_parm.yIndex, 360, _parm.h1, lum_width);
		}
		// Level 0 adds only a horizontal pass at height h1, doubling widths to 360 and 720.
		if (_parm.scaleLevel <= 0) {
			h_synthesis(_parm.vIndex, 360, _parm.h1, chrom_width);
			h_synthesis(_parm.uIndex, 360, _parm.h1, chrom_width);
			h_synthesis(_parm.yIndex, 720, _parm.h1, lum_width);
		}
	}

	/**
	 * Inverse-filters _block_height rows of a block _block_width wide at _addr_index, in a plane
	 * whose rows are _comp_width apart. Each row holds half_len low-band samples followed by the
	 * high band; width 45 gives 23 low and 22 high.
	 */
	public void h_synthesis(int _addr_index, int _block_width, int _block_height, int _comp_width) {
		int pivot = 5;
		int half_len = (_block_width + 1) / 2;
		int length = _block_width - 1;

		// After each row the loops have moved lIndex and hIndex by _block_width - half_len and
		// oIndex by twice that, so these steps return them to the next row start. For width 45 the
		// moves are 22 and 44; for width 90 they are 45 and 90.
		int lp_step = _comp_width - (_block_width - half_len);
		int op_step = _comp_width - 2 * (_block_width - half_len);
		int lIndex = _addr_index;
		int hIndex = _addr_index + half_len;
		int oIndex = _addr_index;

		try {
			for (int row = 0; row < _block_height; row++) {
				// mirror the row start into the slots before the pivot
				tmpBuffer[pivot - 1] = this.yuv_image[hIndex];
				// Position -k takes the value at +k in the interleaved row: -1 is the first high
				// sample, -2 the second low one, -3 the second high one.
				tmpBuffer[pivot - 2] = this.yuv_image[lIndex + 1];
				tmpBuffer[pivot - 3] = this.yuv_image[hIndex + 1];
				int i = 0;

				// interleave low and high band samples
				for (i = 0; i < length; i += 2) {
					tmpBuffer[pivot + i] = this.yuv_image[lIndex++];
					tmpBuffer[pivot + i + 1] = this.yuv_image[hIndex++];
				}

				// An odd width leaves one low-band sample with no high partner; it goes in the
				// last even slot.
				if (i < _block_width) {
					tmpBuffer[i + pivot] = this.yuv_image[lIndex];
				}

				// mirror the row end
				tmpBuffer[pivot + _block_width] = tmpBuffer[pivot + _block_width - 2];
				// Position width + k copies width - 2 - k, mirroring about the last sample so the
				// taps near the end have inputs.
				tmpBuffer[pivot + _block_width + 1] = tmpBuffer[pivot + _block_width - 3];
				tmpBuffer[pivot + _block_width + 2] = tmpBuffer[pivot + _block_width - 4];
				tmpBuffer[pivot + _block_width + 3] = tmpBuffer[pivot + _block_width - 5];

				// Even outputs use the h0, g1, h2, g3 taps over seven neighbours; odd outputs use
				// the g0, h1, g2, h3, g4 taps over nine, centred on i + 1. The row can be
				// overwritten because its inputs are already in tmpBuffer.
				for (i = 0; i < length; i += 2) {
					this.yuv_image[oIndex++] = h0_2
							* tmpBuffer[pivot + i]
							- g1_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 1])
							+ h2_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 2])
							- g3_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 3]);
					this.yuv_image[oIndex++] = g0_2
							* tmpBuffer[pivot + i + 1]
							+ h1_2
							* (tmpBuffer[pivot + i] + tmpBuffer[pivot + i + 2])
							+ g2_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 3])
							+ h3_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 4])
							+ g4_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 5]);
				}
				// For an odd width the last output is an even sample, computed with the same seven
				// taps.
				if (i < _block_width) {
					this.yuv_image[oIndex] = h0_2
							* tmpBuffer[pivot + i]
							- g1_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 1])
							+ h2_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 2])
							- g3_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 3]);
				}
				hIndex += lp_step;
				lIndex += lp_step;
				oIndex += op_step;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The same inverse filtering down columns: samples in a column are _comp_width apart, the low
	 * band fills the first half_len rows, and the high band starts half_len rows lower, at hIndex.
	 */
	public void v_synthesis(int _addr_index, int _block_width, int _block_height, int _comp_width) {
		// pivot is 4 here because the column start also mirrors the third low sample into slot 0.
		int pivot = 4;
		int half_len = (_block_height + 1) / 2;
		int length = _block_height - 1;
		// A column moves lIndex and hIndex down by _block_height - half_len rows and oIndex by
		// twice that; these steps return them to the top of the next column. Height 23 gives 1 -
		// 11 × _comp_width and 1 - 22 × _comp_width.
		int lp_step = 1 - _comp_width * (_block_height - half_len);
		int op_step = 1 - 2 * _comp_width * (_block_height - half_len);
		int lIndex = _addr_index;
		int hIndex = _addr_index + _comp_width * half_len;
		int oIndex = _addr_index;

		try {
			for (int column = 0; column < _block_width; column++) {
				// mirror the column start into the slots before the pivot
				tmpBuffer[pivot - 1] = this.yuv_image[hIndex];
				tmpBuffer[pivot - 2] = this.yuv_image[lIndex + _comp_width];
				tmpBuffer[pivot - 3] = this.yuv_image[hIndex + _comp_width];
				tmpBuffer[pivot - 4] = this.yuv_image[lIndex + 2 * _comp_width];
				int i = 0;

				// interleave low and high band samples
				for (i = 0; i < length; i += 2) {
					tmpBuffer[pivot + i] = this.yuv_image[lIndex];
					tmpBuffer[pivot + i + 1] = this.yuv_image[hIndex];
					lIndex += _comp_width;
					hIndex += _comp_width;
				}

				// An odd height leaves one low sample without a high partner, stored in the last
				// even slot.
				if (i < _block_height) {
					tmpBuffer[i + pivot] = this.yuv_image[lIndex];
				}

				// mirror the column end
				tmpBuffer[pivot + _block_height] = tmpBuffer[pivot + _block_height - 2];
				tmpBuffer[pivot + _block_height + 1] = tmpBuffer[pivot + _block_height - 3];
				tmpBuffer[pivot + _block_height + 2] = tmpBuffer[pivot + _block_height - 4];
				tmpBuffer[pivot + _block_height + 3] = tmpBuffer[pivot + _block_height - 5];

				for (i = 0; i < length; i += 2) {
					this.yuv_image[oIndex] = h0_2
							* tmpBuffer[pivot + i]
							- g1_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 1])
							+ h2_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 2])
							- g3_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 3]);

					// Each output steps one row down, so even and odd samples land on alternate
					// rows.
					oIndex += _comp_width;

					this.yuv_image[oIndex] = g0_2
							* tmpBuffer[pivot + i + 1]
							+ h1_2
							* (tmpBuffer[pivot + i] + tmpBuffer[pivot + i + 2])
							+ g2_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 3])
							+ h3_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 4])
							+ g4_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 5]);

					oIndex += _comp_width;
				}

				// An odd height ends with an even sample computed with the seven-tap formula.
				if (i < _block_height) {
					this.yuv_image[oIndex] = h0_2
							* tmpBuffer[pivot + i]
							- g1_2
							* (tmpBuffer[pivot + i - 1] + tmpBuffer[pivot + i + 1])
							+ h2_2
							* (tmpBuffer[pivot + i - 2] + tmpBuffer[pivot + i + 2])
							- g3_2
							* (tmpBuffer[pivot + i - 3] + tmpBuffer[pivot + i + 3]);
				}
				hIndex += lp_step;
				lIndex += lp_step;
				oIndex += op_step;
			}
		} catch (Exception e) {
		}
	}

}
