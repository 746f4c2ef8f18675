/*
 * Opens a TCP socket with a time limit: openSocket waits up to the timeout in milliseconds for a
 * worker thread, then returns whatever socket it has made.
 */
import java.io.IOException;
import java.net.Socket;

// Connects in a separate thread so that opening the socket can time out
class SocketOpener implements Runnable {
	private String host;
	private int port;
	private Socket socket = null;

	public static Socket openSocket(String _host, int _port, int _timeout) {
		SocketOpener opener = new SocketOpener(_host, _port);
		Thread thread = new Thread(opener);

		thread.start();
		try {
			// A timeout of 0 makes join wait until the connect attempt ends.
			thread.join(_timeout);
		} catch (InterruptedException bail) {
		}
		// Null if connecting failed or has not finished; a socket made after the timeout is not
		// returned here.
		return opener.getSocket();
	}

	public SocketOpener(String _host, int _port) {
		this.host = _host;
		this.port = _port;
	}

	@Override
	public void run() {
		try {
			socket = new Socket(host, port);
		} catch (IOException bail) {
		}
	}

	public Socket getSocket() {
		return socket;
	}
}
