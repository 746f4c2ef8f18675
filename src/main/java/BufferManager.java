/*
 * Keeps a first-in, first-out queue of WaveletParm items on a Vector, reached only through the
 * synchronized operate method, which maps an action code to a size or a status code. GET_PARM
 * copies the head into the parm field without removing it, and REMOVE drops the head separately.
 */
import java.util.Vector;

public class BufferManager extends Vector {

	public final static int GET_PARM						=0;
	public final static int PUT_PARM						=1;
	public final static int GET_SIZE						=2;
	public final static int REMOVE							=3;


	public final static int NO_ERROR     =100;
	public final static int ERROR        =-100;
	public final static int EMPTY	     =-102;
	public final static int REMOVE_ALL   =103;

	WaveletParm parm;
	private int capacity;

	public BufferManager(int _initialCapacity) {
		super(_initialCapacity);
		capacity = _initialCapacity;
	}

	public int getCapacity() {
		return capacity;
	}
	public void setCapacity(int _val) {
		capacity = _val;
	}

	public synchronized int operate(int _method, WaveletParm _parm) {
		switch(_method) {
		case	GET_SIZE   :   return this.size();
		case	GET_PARM    :  
			if(this.size() == 0) {
				// An empty queue gives ERROR here, but EMPTY from REMOVE and REMOVE_ALL.
				return ERROR;
			}
			parm = (WaveletParm) this.elementAt(0);
			return NO_ERROR;

		case	PUT_PARM  :    
			this.addElement(_parm);
			return this.size();

		case	REMOVE:
			if(this.size() == 0) {
				return EMPTY;
			}
			this.removeElementAt(0);
			System.gc();
			break;
		case    REMOVE_ALL:
			if(this.size() == 0) return EMPTY;
			removeAllElements();
			parm = null;
			break;
		}//switch



		// An action code that matches no case also ends here, returning NO_ERROR with the queue
		// unchanged.
		return NO_ERROR;
	}

}
