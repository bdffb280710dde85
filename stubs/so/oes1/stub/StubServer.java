/*
 * Stand-in for the message server, for the tests and the example only; it is not the real
 * server. It logs one user in over TLS, speaks the frame protocol of so.oes1.cp, and answers
 * each request after asking the same provider one callback. Its key comes from the standard
 * javax.net.ssl.keyStore properties (stubs/localhost.p12).
 */
package so.oes1.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import so.oes1.cp.CPConstants;
import so.oes1.cp.CallbackMessageRequest;
import so.oes1.cp.CallbackMessageResponse;
import so.oes1.cp.CommunicationMessage;
import so.oes1.cp.MessageRequest;
import so.oes1.cp.MessageResponse;
import so.oes1.cp.OKMessage;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

/**
 * Listens on the loopback address, a thread per connection. It prints one line for each frame
 * it gets.
 */
public class StubServer implements CPConstants {

	private ServerSocket listener;
	private Thread acceptor;
	private String user;
	private String password;
	private List connections = Collections.synchronizedList(new LinkedList());
	private long lastCallbackSerial = 0;

	public StubServer(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		this.listener = SSLServerSocketFactory.getDefault().createServerSocket();
		// so that a new server can take the port of one just closed
		this.listener.setReuseAddress(true);
		this.listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.acceptor = new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket sock = listener.accept();
						connections.add(sock);
						new Thread() {
							public void run() {
								serve(sock);
							}
						}.start();
					} catch (IOException e) {
						return; // closed
					}
				}
			}
		};
		this.acceptor.start();
		System.out.println("[stub] listening on port " + port);
	}

	/**
	 * Arguments: port, user, password.
	 */
	public static void main(String[] args) throws IOException {
		new StubServer(Integer.parseInt(args[0]), args[1], args[2]);
	}

	/**
	 * Closes the listening socket and every connection at once, with no shutdown marker, as a
	 * server that goes down would. It returns once the port is free again.
	 */
	public void close() throws IOException, InterruptedException {
		listener.close();
		// the socket is released when the blocked accept returns
		acceptor.join();
		List open = new ArrayList(connections);
		for (Iterator it = open.iterator(); it.hasNext();) {
			((Socket) it.next()).close();
		}
	}

	private synchronized long nextCallbackSerial() {
		return ++lastCallbackSerial;
	}

	/**
	 * Reads the magic number, the encoded user name and the password, and answers the reply
	 * magic and 0x01 when they match, else 0x00.
	 */
	private boolean login(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readInt() != 1364022356) {
			System.out.println("[stub] no login magic");
			return false;
		}
		// VersionEncoder writes "version;subVersion;userName"
		String userName = in.readUTF().split(";", 3)[2];
		boolean accepted = user.equals(userName) && password.equals(in.readUTF());
		out.writeInt(1364022357);
		out.writeByte(accepted ? 0x01 : 0x00);
		out.flush();
		System.out.println("[stub] login of " + userName + (accepted ? " accepted" : " refused"));
		return accepted;
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		byte[] block = new byte[in.readInt()];
		in.readFully(block);
		return block;
	}

	private void serve(Socket sock) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			if (!login(in, out)) {
				return;
			}
			// callback serial -> the MessageRequest it was asked for
			Map asked = new HashMap();
			while (true) {
				long kind = in.readLong();
				long serial = in.readLong();
				if (kind == 0 && serial == 0) {
					System.out.println("[stub] shutdown marker");
					return;
				}
				if (kind == 0 && serial == Long.MAX_VALUE) {
					System.out.println("[stub] touch");
					CommunicationMessage.TOUCH_SERVER_MESSAGE.sendMessage(out);
					continue;
				}
				if (kind == 0) {
					System.out.println("[stub] OK " + serial);
					continue;
				}
				byte[] command = readBlock(in);
				byte[] signature = readBlock(in);
				if (kind == KIND_REQUEST) {
					MessageRequest request = new MessageRequest(serial, command, signature);
					OES1Request xml = OES1Request.parseXml(command);
					System.out.println("[stub] request " + serial + " " + xml.getId() + " "
							+ xml.getOperation());
					OKMessage.forMessage(request).sendMessage(out);
					long callbackSerial = nextCallbackSerial();
					asked.put(new Long(callbackSerial), request);
					new CallbackMessageRequest(callbackSerial, new OES1CallbackRequest(xml.getId(),
							xml.getOperation(), xml.getProperties()).createXML(), new byte[0])
							.sendMessage(out);
				} else if (kind == KIND_CALLBACK_RESPONSE) {
					OES1CallbackResponse answer = OES1CallbackResponse.parseXml(command);
					System.out.println("[stub] callback response " + serial + " ok=" + answer.isOk());
					OKMessage.forMessage(new CallbackMessageResponse(serial, command, signature))
							.sendMessage(out);
					MessageRequest request = (MessageRequest) asked.remove(new Long(serial));
					OES1Request xml = OES1Request.parseXml(request.getCommand());
					new MessageResponse((Long) request.getSerial(), new OES1Response(xml.getId(),
							xml.getKeys(), answer.isOk(), answer.getError(), null).createXML(),
							request.getEntireSignature()).sendMessage(out);
				} else {
					System.out.println("[stub] frame of kind " + kind + " ignored");
				}
			}
		} catch (Exception e) {
			System.out.println("[stub] connection ended: " + e);
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
			connections.remove(sock);
		}
	}

}
