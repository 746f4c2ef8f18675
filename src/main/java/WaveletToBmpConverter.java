/**
 * Turns the decoded float planes into 0xRRGGBB pixels in parm.outputs. Y sits at yIndex with stride
 * width, U and V at uIndex and vIndex with stride width / 2 (4:2:2), both centred on 0.
 */
public class WaveletToBmpConverter {

    public void ConvertYuvToRGB24Bstream(float[] yuv, WaveletParm parm) {
        convert(yuv, parm, parm.height, 1, 0, false);
    }

    /**
     * Turns the picture 90 degrees clockwise and swaps width and height. Rotation 3 follows this
     * with inverseImage, which makes it a counter-clockwise turn.
     */
    public void ConvertYuvToRGB24BstreamRotate(float[] yuv, WaveletParm parm, int rotate) {
        convert(yuv, parm, parm.height, 1, 0, true);
        int width = parm.width;
        parm.width = parm.height;
        parm.height = width;
    }

    /**
     * parm.height is the whole frame here; the field's height / 2 rows fill every other row,
     * the odd ones when odd is true.
     */
    public void ConvertYuvInterlaceToRGB24Bstream(float[] yuv, WaveletParm parm, boolean odd) {
        convert(yuv, parm, parm.height / 2, 2, odd ? 1 : 0, false);
    }

    /**
     * The same field rows written into the clockwise turned layout: frame height wide and width
     * tall. The caller sets width and height afterwards.
     */
    public void ConvertYuvInterlaceToRGB24BstreamH(float[] yuv, WaveletParm parm, boolean odd) {
        convert(yuv, parm, parm.height / 2, 2, odd ? 1 : 0, true);
    }

    /**
     * Turns outputs 180 degrees.
     */
    public void inverseImage(WaveletParm parm) {
        int[] out = parm.outputs;
        for (int i = 0, j = out.length - 1; i < j; i++, j--) {
            int pixel = out[i];
            out[i] = out[j];
            out[j] = pixel;
        }
    }

    /**
     * Field row r goes to frame row r * rowStep + rowOffset of a frame rows * rowStep high, or to
     * that frame's column counted from the right when turned.
     */
    private void convert(float[] yuv, WaveletParm parm, int rows, int rowStep, int rowOffset, boolean turn) {
        int width = parm.width;
        int chromaWidth = width / 2;
        int frameHeight = rows * rowStep;

        for (int r = 0; r < rows; r++) {
            int frameRow = r * rowStep + rowOffset;
            for (int c = 0; c < width; c++) {
                float y = yuv[parm.yIndex + r * width + c];
                float u = yuv[parm.uIndex + r * chromaWidth + c / 2];
                float v = yuv[parm.vIndex + r * chromaWidth + c / 2];
                // ITU-R BT.601
                int red = clamp(y + 1.402f * v);
                int green = clamp(y - 0.344136f * u - 0.714136f * v);
                int blue = clamp(y + 1.772f * u);
                int index = turn ? c * frameHeight + frameHeight - 1 - frameRow : frameRow * width + c;
                parm.outputs[index] = (red << 16) | (green << 8) | blue;
            }
        }
    }

    private int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }
}
