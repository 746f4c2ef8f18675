/*
 * Turns one compressed frame at a time into an AWT Image for this panel. Callers set the public
 * mode fields (gray, NTSC, rotation, encryption, resolution), then call updateFrame. It copies
 * those fields into a fresh WaveletParm, runs the wavelet decoder in the calling thread and, on
 * success, wraps the decoded pixels in a new MemoryImageSource. getImage returns the image from
 * the latest successful frame; a failed frame leaves the previous image in place.
 */
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

//Decodes wavelet-compressed frames into an image.

public class WebEyeDecoder extends Panel{
    private WaveletParm parm = new WaveletParm();
    private MemoryImageSource memorySource;
    private DirectColorModel dmodel;
    private Image image;

    //VITC mark
    private int vitcMark[] = {-1, 64};

    private	byte[] frameBytes;
    private int[] outputInt;
    
    public boolean isGrayMode = false;
    public boolean isProgressMode = false;
    public boolean isNTSC = true;
    public boolean isEncrypted = false;
    public boolean bUsePalType = false;
    public byte[] encKey;
    public int chan_id = 0;    
    public int resolution;
    public int mRotate = 0;
    
    private boolean isRequestSuspend = false;
    
    private synchronized void requestSuspend() {		
		isRequestSuspend = true;
	}
  
    private synchronized void checkSuspend() throws InterruptedException {		
		while(isRequestSuspend)  	
	    	wait();
  	}
    	
    private synchronized void requestResume() {		
		isRequestSuspend = false;
		notify();
	}
    	
    public WebEyeDecoder() {       
        width = 0;
        height = 0;
       
        // Pixels are packed ints with red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7;
        // with no alpha mask given, the top byte is ignored.
        dmodel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF);
    }
    
    private int width, height;

    public boolean updateFrame(byte frameBytes[]) {
               
        // Each call builds its own parameter object from the current field values, so changing a
        // field affects only later frames.
        WaveletParm parm = new WaveletParm(isNTSC, resolution, false, frameBytes);    
        parm.bGrayScale = isGrayMode;
        parm.rotate = mRotate;
        parm.bEncrypted = isEncrypted;
        parm.bUsePalType = bUsePalType;
        
        if(isEncrypted) {
        	if (encKey == null) {
        		// no key: pass a single zero byte with zero key size
        		parm.encKey = new byte[1];
        		parm.encKey[0] = 0;
        		parm.encKeySize = 0;
        	}
        	else {
	        	parm.encKey = encKey;
	        	// The key size is taken from the length of the supplied array.
	        	parm.encKeySize = parm.encKey.length;
        	}
        }
              
        WaveletImageDecoder decoder = new WaveletImageDecoder(parm);
        decoder.run();
        
    	// run() decodes in this thread, so the status is final here: only 1 means a picture, and a
    	// frame that failed (-1, or 0 when run() swallowed an exception) returns false.
    	if (parm.decompressStatus != 1)
    		return false;
        outputInt = parm.outputs;
        // The image size comes from the decoder's output, not from the resolution field.
        width = parm.width;
        height = parm.height;  
                
        memorySource = null;
        image = null;
        
            // The scan size equals the width, so the outputs must hold at least width times height
            // pixels in row order.
            memorySource = new MemoryImageSource(width, height, dmodel, outputInt, 0, width);
        memorySource.setAnimated(true);
        image = createImage(memorySource);
        // Because the source is animated, newPixels sends the buffer's contents to the image's
        // consumers.
        memorySource.newPixels(outputInt, dmodel, 0, width);
        
        return true;
    }
    
    private int[] pixel = null;
    
    public Image getImage(){
    	return image;
    }
}
