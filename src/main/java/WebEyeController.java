import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

public class WebEyeController extends Thread{

	public static final int RDS_SELECT_CAM		= 0x20;						/* Select camera (delay the response until a camera becomes available) */
	public static final int REQ_FRAME			= 0x30;                  /* Request frame data                      */
	public static final int SET_IDLE_TIMEOUT	= 0x31;        /* Set Idle time out                       */
	public static final int REQ_AUTH			= 0x32;                  /* Authorization Info                      */
	public static final int REQ_DISCONNECT		= 0x40;            /* Graceful disconnect                     */
	public static final int SET_HAV_END			= 0x50;            /* Extended playback mode OFF              */
	public static final int SET_HAV_BEGIN		= 0x60;        /* Extended playback mode ON               */
	public static final int SET_VIDEO_SOURCE	= 0x70;                  /* Set the video channel                   */
	public static final int SET_QUALITY_BOX		= 0x80;                  /* Set quality and box position            */
	public static final int SET_QUALITY_LEVEL	= 0x81;                  /* Set the video quality level             */
	public static final int SET_QBOX_AMBIENT_LEVEL	= 0x82;              /* Set the quality box ambient level       */
	public static final int SET_FOCUS_LEVEL		= 0x83;                  /* Set the resize auto focus level         */
	public static final int REQ_PTZ				= 0x90;                  /* Move the camera or lens                 */
	public static final int REQ_PARM			= 0xA0;                   /* Send/Get the parameters						*/

	public static final byte VER_MAJOR = 0x01;                      /* Major version of the protocol           */
	public static final byte VER_MINOR = 0x02;                      /* Minor version of the protocol           */


// m1 - flags bits

	public	static final byte M1_RESOLUTION_BITS     = (byte)0x07;    /* bits for the resolution                 */
	public	static final byte M1_SIGNAL_TYPE_BIT     = (byte)0x08;   /* Flag for the analog in NTSC(1) or PAL(0)*/
	public	static final byte M1_GRAY_MODE_BIT       = (byte)0x10;   /* Flag for the gray mode ON/OFF           */
	public	static final byte M1_PROGRESSIVE_MODE_BIT = (byte)0x20;                /* Flag for the progressive mode ON/OFF    */
	public	static final byte M1_PANTILT_USE_BIT       = (byte)0x40;                /* Flag for pan/tilt use */
	public	static final byte M1_ZOOM_USE_BIT          = (byte)0x80;                /* Flag for zoom use */

// m2 - frame flags
	public	static final byte M2_CAM_ROT_BITS        = (byte)0x03;
	public	static final byte M2_IMG_ENC_BIT          = 0x04;
	public	static final byte M2_VID_CHAN_BITS        = (byte)0x38;

// Frame type (byte 2 of the response)

	public static final byte TOF_NO_VIDEO                   = 0x00;         /* no video device available    */
	public static final byte TOF_UNAUTHORIZED          = 0x01;              /* unknown ID / username / password */
	public static final byte TOF_DISABLED_CHANNEL           = 0x03;         /* video channel is disabled */
	public static final byte TOF_SERVER_FULL          = 0x02;               /* no more free connection slots   */
	public static final byte TOF_NORMAL_FRAME              = 0x30;          /* normal frame followed by 32bit size */
	public static final byte TOF_UNAUTHORIZED_USER           = 0x40;        /* unknown ID / username / password */
	public static final byte TOF_UNAUTHORIZED_VIDEO_ACCESS        = 0x41;       /* user ID does not allow video access */
	public static final byte TOF_UNAUTHORIZED_PTZ_ACCESS          = 0x42;       /* user ID does not allow PAN/TILT/ZOOM access */
	public static final byte TOF_BAD_IMAGE_FORMAT             = 0x50;          /* unsupported image format   */


	public static final byte TOF_RES_PARM           = (byte)0xA0;

// PTZ operations
	public	static final byte PTZ_OP_LEFT     = 0x00;
	public	static final byte PTZ_OP_RIGHT    = 0x01;
	public	static final byte PTZ_OP_TOP      = 0x02;
	public	static final byte PTZ_OP_BOTTOM   = 0x03;
	public	static final byte PTZ_OP_HOME     = 0x04;
	public	static final byte PTZ_OP_WIDE     = 0x05;
	public	static final byte PTZ_OP_TELE     = 0x06;

// PTZ speeds
	public	static final byte PTZ_SPEED_SLOW   = 0x00;
	public	static final byte PTZ_SPEED_MEDIUM = 0x01;
	public	static final byte PTZ_SPEED_FAST   = 0x02;

	public static final int __ERROR__ = -1;

	ResponseParameter resParam;
	
	class ResponseParameter
	{
		int qualityLevel;
		int qBOXEnable;		//boolean
		int qBOXAmbientLevel;
		int focusSensitivityLevel;
		int displayType;
		byte mColor;
		String userString;

	}

private Socket socket;
private DataInputStream inStream;
private DataOutputStream outStream;

	private int resolution = WaveletParm.RES_MEDIUM;
	private int grayMode = 0;
	private int channelNum = 0;

	private boolean isSendAuthenticationCode = false;
		private boolean isRequestSuspend = false;
		private boolean isAuthorizedUser = false;

	private boolean isConnected = false;

	private boolean isFirstStart = true;
	byte[] frameBytes;

	// The flags of the last reply's header, which WebEyeDecoder decodes the frame with
	int recv_frm_res = 0;
	boolean isGrayMode = false;
	boolean isProgressMode = false;
	boolean isNTSC = true;
	boolean isEncrypted = false;
	int mRotate = 0;
	int chan_id = 0;
	boolean isZoomUse = false;


	private byte qEnable = -1;
	private int alevel = -1;
	private int flevel = -1;
	private int qlevel = -1;
	private String userString = null;

	private byte version;

	private String username = "";
	private String password = "";

	public WebEyeController(int _initialRes, int _initCH, boolean _isGrayMode)
	{
		
		resolution = _initialRes;
		grayMode = _isGrayMode ? 1 : 0;
		channelNum = _initCH;
	
	}
	
	
	String host = "";
	int port = 0;
	int timeout = 0;
	private boolean connect(String _host, int _port, int _timeout) {
		// These are saved so requestResume can reconnect to the same endpoint.
		host = _host;
		port = _port;
		timeout = _timeout;
		socket = SocketOpener.openSocket(_host, _port, _timeout);
		if (socket == null)
			return false;

		isConnected = true;
		try {
			inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			outStream = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (IOException e) {
			return false;
		}
	}
public boolean connect(String _host, int _port) {
	int _timeout = 5000;
	// Saved as the three-argument connect saves them, for requestResume.
	host = _host; port = _port; timeout = _timeout;
	socket = SocketOpener.openSocket(_host, _port, _timeout);
	if (socket == null)
		return false;

	isConnected = true;
	try {
		inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		outStream = new DataOutputStream(socket.getOutputStream());
		return true;
	} catch (IOException e) {
		return false;
	}
}


	public void setImageResolution(int _resolution)
	{
		resolution = _resolution;
	}

	public DataInputStream getInputStream()
	{
		return inStream;
	}

	public DataOutputStream getOutputStream()
	{
		return outStream;
	}

	public synchronized void requestSuspend()
	{
		isRequestSuspend = true;
	}

	public synchronized void checkSuspend() throws InterruptedException
	{
		// This sleeps a second while holding the monitor, then waits. The loop re-checks the flag
		// after each notify.
		while(isRequestSuspend)
		{
			Thread.sleep(1000);
			wait();
		}
	}

	public synchronized boolean requestResume()
	{
		isRequestSuspend = false;

		// This closes a connection still open, then reconnects with the host, port and timeout
		// saved by either connect. On failure no notify is sent, so a thread in checkSuspend stays
		// parked, and false is returned.
		disconnect();
		if(connect(host,port,timeout) == false)
			return false;

		notify();
		return true;
	}

	private boolean connect(String _host)
	{
		int _port = 8839;
		int _timeout = 5000;
		socket = SocketOpener.openSocket(_host, _port, _timeout);
		if (socket == null)
			return false;

		try
		{
			inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			outStream = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public void disconnect()
	{
		try
		{
			// REQ_DISCONNECT is written before closing so the server sees a graceful end. On a
			// broken connection the write fails, and the socket is closed all the same.
			if(isConnected)
			{
				outStream.writeByte(REQ_DISCONNECT);
				outStream.close(); 
				socket.close();
			}
			isConnected = false;
		} catch ( IOException e )
		{
			try { socket.close(); } catch ( IOException x ) {}
			isConnected = false;
		}

	}

	public boolean stopAllDecoder()
	{
		return true;
	}

	private boolean isLastFrmIsNotNormalTOF = false;

	private void sendOneFrame()
	{
		try
		{
			byte tmpRes = (grayMode == 1) ? M1_GRAY_MODE_BIT : 0x00;
			outStream.write(new byte[]{(byte)WebEyeController.REQ_FRAME, (byte)(resolution | tmpRes)},0,2);
			outStream.flush();

		}
		catch ( IOException e ) {}
	}

	public void run()
	{
	}
	
	public void setEnableQBOX()
	{
		if(!isConnected)
			return;
		try
		{
			// Ten bytes: the opcode, the enable flag, then four big-endian zero shorts for the box
			// position.
			outStream.writeByte(SET_QUALITY_BOX);
			outStream.writeByte(1);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}
	public void setDisableQBOX()
	{
		if(!isConnected)
			return;
		try
		{
			outStream.writeByte(SET_QUALITY_BOX);
			outStream.writeByte(0);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.writeShort(0);
			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}

	public void setAmbientLevel(byte level)
	{
		if(!isConnected)
			return;
		try
		{


				outStream.writeByte(WebEyeController.SET_QBOX_AMBIENT_LEVEL);
				outStream.writeByte(level);

			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}


	public void setFocusLevel(byte level)
	{
		if(!isConnected)
			return;
		try
		{

				outStream.writeByte(WebEyeController.SET_FOCUS_LEVEL);
				outStream.writeByte(level);

			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}


	public void setQualityLevel(byte level)
	{
		if(!isConnected)
			return;
		try
		{

				outStream.writeByte(WebEyeController.SET_QUALITY_LEVEL);
				outStream.writeByte(level);

			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}


	public void setPTZ(byte op, byte param1, byte param2, byte param3, byte param4)
	{
		if(!isConnected)
			return;
		try
		{
			// Six bytes: the opcode, a PTZ_OP_ value, then four parameters sent unchanged.
			outStream.writeByte(WebEyeController.REQ_PTZ);
			outStream.writeByte(op);
			outStream.writeByte(param1);
			outStream.writeByte(param2);	
			outStream.writeByte(param3);
			outStream.writeByte(param4);		
			outStream.flush();
		}
		catch ( IOException e )
		{
		}
		catch ( Exception e )
		{
		}
	}

	public void setGrayMode(boolean _grayMode)
	{
		grayMode = _grayMode ? 1 : 0;
	}

	public boolean setVideoSource(byte _byte)
	{
		try
		{	
			channelNum = _byte;

			// This is not flushed here; requestResParm flushes both messages together. Without a
			// stream, the NullPointerException is caught and false is returned.
			outStream.write(new byte[]{(byte)WebEyeController.SET_VIDEO_SOURCE, _byte},0,2);
			return requestResParm();
		}
		catch ( IOException e ) {}
		catch ( Exception e ){}
		return false;
	}

	public synchronized void reqSuspend() throws InterruptedException
	{
		// This blocks until reqResume or requestResume calls notify, which wakes only one waiting
		// thread.
		wait();
	}

	public synchronized void reqResume()
	{
		
		notify();
	}

	public void sendAuthenticationCode( String uName, String uPass)
	{
	    // The message is 21 bytes: the opcode, the username in bytes 1-10 and the password in
	    // bytes 11-20, each cut to 10 bytes and padded with zeros.
	    byte[] sendMsg = new byte[21];
	    sendMsg[0] = REQ_AUTH;
		username = uName;
		password = uPass;
	    int l1 = username.length();
	    int l2 = password.length();
	    System.arraycopy(username.getBytes(),0,sendMsg,1,l1 > 10 ? 10 : l1);
	    System.arraycopy(password.getBytes(),0,sendMsg,11,l2 > 10 ? 10 : l2);
	    try
	    {
	    	outStream.write(sendMsg,0,21);
	    	outStream.flush();
	    }catch(IOException e){}
	    
		isSendAuthenticationCode = true;
		// This also sends REQ_PARM, and requestOneFrame returns TOF_RES_PARM when that reply is
		// read.
		setVideoSource((byte)channelNum);

	}

	boolean isLastIsResParm = false;

	private boolean requestResParm()
	{

		try
		{
			// Five bytes: the opcode followed by four zero bytes.
			outStream.writeByte(REQ_PARM);
			outStream.writeByte(0); 
			outStream.writeByte(0);
			outStream.writeByte(0);
			outStream.writeByte(0);
			outStream.flush();
			return true;
		}
		catch ( IOException e )
		{	
			return false;
		}
		

	}

	public byte[] readFrame()
	{
		return frameBytes;
	}

	public byte requestOneFrame()
	{
		byte tmpRes = (grayMode == 1) ? M1_GRAY_MODE_BIT : (byte)0x00;

		byte frameType;
		try
		{
			// The second byte carries the resolution in the low three bits together with
			// M1_GRAY_MODE_BIT; RES_MEDIUM in gray mode sends 0x12.
			outStream.write(new byte[]{(byte)WebEyeController.REQ_FRAME, (byte)(resolution | tmpRes)},0,2);
			outStream.flush();
			// The reply header is eight bytes: version, frame type, resolution byte, frame flags,
			// then a 32-bit little-endian payload size.
			version = inStream.readByte();
			frameType = inStream.readByte();
			int m1 = inStream.readByte();
			recv_frm_res = m1 & M1_RESOLUTION_BITS;
			isNTSC = (m1 & M1_SIGNAL_TYPE_BIT) != 0;
			isGrayMode = (m1 & M1_GRAY_MODE_BIT) != 0;
			isProgressMode = (m1 & M1_PROGRESSIVE_MODE_BIT) != 0;
			isZoomUse = (m1 & M1_ZOOM_USE_BIT) != 0;
			int frm_arg = inStream.readByte();
			isEncrypted = ( (frm_arg & M2_IMG_ENC_BIT) != 0 );
			mRotate = frm_arg & M2_CAM_ROT_BITS;
			// The channel sits in bits 3-5. frm_arg 0x2D gives channel 5, rotation 1 and the
			// encryption bit set.
			chan_id = (frm_arg & M2_VID_CHAN_BITS) >> 3;
			channelNum =  chan_id;
			int fsize = inStream.readInt();
			 // frameType is a signed byte, so TOF_RES_PARM is stored as (byte)0xA0 for this
			 // comparison to hold. Its payload is read field by field in receiveResParm, not by
			 // fsize.
			 if(frameType == TOF_RES_PARM)
			 {
				 fsize = convertToJavaType(fsize);
				 isLastIsResParm = true;
				 receiveResParm();
			return frameType;
			 }
			 else if(frameType == TOF_NORMAL_FRAME)
			 {
				 isLastIsResParm = false;
				 fsize = convertToJavaType(fsize);

				 frameBytes = readFrameBytes(fsize);
				 if(resolution != recv_frm_res)
					 return TOF_NORMAL_FRAME;
			 }
			 else
			 {
				 isLastIsResParm = false;
				 return frameType;
			 }
		 return frameType;
		}
		catch(FileNotFoundException e){}
		catch(NullPointerException e)
		{
			// Both streams are null before any connect.
			disconnect();
			return TOF_BAD_IMAGE_FORMAT;
		}
		catch(IOException e)
		{
			disconnect();
			System.out.println(e);
			// After a read or write failure the socket is closed, and -1 comes back as (byte)0xFF,
			// which matches no TOF_ code.
			return (byte)__ERROR__;
		}
		return TOF_NORMAL_FRAME;
	}

	private byte[] readFrameBytes(int size) throws IOException
	{
		if (size < 0)
			throw new IOException("Invalid frame size: " + size);
		// Reading through a buffer of at most 64 KiB means a large declared size grows memory only
		// as bytes actually arrive. A negative size throws, zero returns an empty array, and an
		// early end of stream throws EOFException.
		byte[] buf = new byte[Math.min(size, 65536)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = size;
		while (remaining > 0)
		{
			int n = inStream.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void receiveResParm()
	{
		try
		{
			this.resParam = new ResponseParameter();
			// Fixed layout: int quality, byte QBOX flag, int ambient level, int focus level, an
			// unread int and double, byte display type (low 3 bits), byte color, then a 129-byte
			// text field, 156 bytes in all. The kept ints are little-endian.
			this.resParam.qualityLevel = convertToJavaType(inStream.readInt());
			this.resParam.qBOXEnable = inStream.readByte();
			this.resParam.qBOXAmbientLevel = convertToJavaType(inStream.readInt());
			this.resParam.focusSensitivityLevel = convertToJavaType(inStream.readInt());
			inStream.readInt();
			inStream.readDouble();
			this.resParam.displayType = inStream.readByte() & 0x07;
			this.resParam.mColor = inStream.readByte();
			byte[] temp = new byte[129];
			inStream.readFully(temp, 0, 129);
			// If the field holds no zero byte, index stays 0 and the user string is empty.
			int index = 0;
			for ( int i = 0; i < temp.length; i++ )
			{
				if ( temp[i] == 0x0 )
				{
					index = i;
					break;
				}
			}
			userString = "";
			String tempString = new String(temp, 0, index);

			// decode "&#NNN;" character references
			for ( int i = 0; i < tempString.length(); i++ )
			{
				// A '&' starts a reference only when followed by '#'; otherwise it is copied as
				// is. "A&#66;C" becomes "ABC".
				if ( tempString.charAt(i) == '&' )
				{
					if ( i + 1 < tempString.length() && tempString.charAt(i+1) == '#' )
					{
						int find = tempString.indexOf(";", i);
						if ( find == -1 )
						{
							find = tempString.length();
						}
						try
						{
							userString += parseString(tempString.substring(i+2, find));
							// This sets i to the ';' position, so the loop increment steps past it.
							i = find;
						}
						catch ( NumberFormatException e )
						{
							// Not a number: the '&' is copied as is, and so is the rest
							userString += tempString.charAt(i);
						}
					}
					else
					{
						userString += tempString.charAt(i);
					}
				}
				else
				{
					userString += tempString.charAt(i);
				}
			}
			this.resParam.userString = userString;
		}
		catch(EOFException e){}
		catch(IOException e){}
	}

	public String parseString(String string)
	{
		// Integer.parseInt throws NumberFormatException on non-digit text, and receiveResParm then
		// keeps the text as it is. The cast keeps the low 16 bits: 65 gives 'A'.
		int value = Integer.parseInt(string);
		char character = (char) value;
		string = "";
		string += character;
		return string;
	}

	
	public boolean setResolution(int _resolution)
	{
		resolution = _resolution;
		return false;
	}

	public int convertToJavaType(int _value)
			throws IOException
	{
		// Reverses the byte order of an int that readInt read big-endian, so little-endian wire
		// values come out right. Bytes 00 10 00 00 read as 0x00100000 and convert to 4096.
		return ((_value >> 24) & 0x000000ff) | ((_value >> 8) & 0x0000ff00) | ((_value << 8) & 0x00ff0000) | ((_value << 24) & 0xff000000);
	}

}
