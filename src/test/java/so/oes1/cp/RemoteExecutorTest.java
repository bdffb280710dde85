package so.oes1.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import so.oes1.stub.StubServer;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

/**
 * Each job of RemoteExecutor, logged in over TLS to the stand-in server on 127.0.0.1.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class RemoteExecutorTest {

	/**
	 * Chosen free before each test. Scripted tests overwrite it with the scripted server's port,
	 * so login connects there.
	 */
	private int port;
	private StubServer server;
	private RemoteExecutor executor;
	/**
	 * Kept so that stop can close it, which ends the accept loop of the scripted server's thread.
	 */
	private ServerSocket scripted;

	/**
	 * Answers ok, or for the operations "refuse", "throw" and "null": ok=false with error 77, an
	 * exception, and null.
	 */
	private static final Executor CALLBACKS = new Executor() {
		public CommunicationMessage execute(CommunicationMessage message) {
			CallbackMessageRequest request = (CallbackMessageRequest) message;
			OES1CallbackRequest callback = OES1CallbackRequest.parseXml(request.getCommand());
			if (callback.getOperation().equals("throw")) throw new IllegalStateException("boom");
			if (callback.getOperation().equals("null")) return null;
			boolean refuse = callback.getOperation().equals("refuse");
			// Only "refuse" sets ok=false and attaches error 77 with data "d". Every other
			// operation that reaches this point answers ok=true with no error element.
			return new CallbackMessageResponse((Long) request.getSerial(),
					new OES1CallbackResponse(callback.getId(), !refuse, refuse
							? new OES1CallbackResponse.MessageData("77", "d", "refused") : null)
							.createXML(), request.getEntireSignature());
		}
	};

	@BeforeEach
	void startServer() throws Exception {
		// A socket on port 0 gets a port from the system. It is closed again at once so that
		// StubServer can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new StubServer(port, "provider", "secret");
	}

	@AfterEach
	void stop() throws Exception {
		// executor stays null when a test fails before logging in. A test that already closed its
		// executor skips closeNow.
		if (executor != null && !executor.isClosed()) executor.closeNow();
		server.close();
		if (scripted != null) scripted.close();
	}

	/**
	 * For what the stand-in does not do: frame gets each frame that connection number connection
	 * (from 1) sends after logging in, and false drops that connection.
	 */
	private interface Script {
		boolean frame(int connection, long kind, long serial, DataOutputStream out) throws Exception;
	}

	/**
	 * Starts a server that logs every connection in and runs the script, and returns its port.
	 */
	private int scripted(final Script script) throws Exception {
		// Uses the default factory, so the certificate comes from the key store the test JVM is
		// configured with. The server listens only on loopback, with a backlog of 5.
		scripted = SSLServerSocketFactory.getDefault().createServerSocket(0, 5,
				InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				// Connections are numbered in the order they are accepted, counting those dropped
				// earlier. After scripted is closed, accept throws, the exception is caught, and
				// the loop condition ends the thread.
				for (int connection = 1; !scripted.isClosed(); connection++) {
					try (Socket sock = scripted.accept()) {
						DataInputStream in = new DataInputStream(new BufferedInputStream(sock
								.getInputStream()));
						DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock
								.getOutputStream()));
						// Reads the login (an int and two UTF strings) without checking it. It
						// then answers with a fixed int and the byte 0x01, after which the
						// executor's constructor returns logged in.
						in.readInt();
						in.readUTF();
						in.readUTF();
						out.writeInt(1364022357);
						out.writeByte(0x01);
						out.flush();
						// Each frame header is two longs. A data frame (kind other than 0) also
						// carries two blocks, which must be read to keep the stream aligned. A
						// kind-0 frame has no body.
						while (true) {
							long kind = in.readLong();
							long serial = in.readLong();
							if (kind != 0) {
								CPBlockUtils.receiveBlock(in);
								CPBlockUtils.receiveBlock(in);
							}
							// When the script returns false, the loop breaks and
							// try-with-resources closes the socket, so the executor sees a dropped
							// connection.
							if (!script.frame(connection, kind, serial, out)) break;
						}
					} catch (Exception e) {
						// the connection ended, or the server was closed
					}
				}
			}
		}.start();
		return scripted.getLocalPort();
	}

	/**
	 * Observes any number of requests and keeps the first error message of each response.
	 */
	private static class Answers extends Vector implements ResponseObserver {
		/**
		 * Counted down once per response. Confirmations alone never release it.
		 */
		final CountDownLatch done;

		Answers(int count) {
			done = new CountDownLatch(count);
		}

		public void handleOK() {
		}

		public void handleResponse(MessageResponse response) {
			// Used only where every response carries an error, so the first error's message is
			// what is compared.
			add(xml(response).getErrors()[0].getMessage());
			done.countDown();
		}
	}

	/**
	 * getLoopbackAddress is used so that the certificate's name check passes, as the login test
	 * shows by contrast.
	 */
	private RemoteExecutor login(String password) throws Exception {
		return new RemoteExecutor("provider", password, InetAddress.getLoopbackAddress(), port,
				CALLBACKS);
	}

	/**
	 * The serial also becomes the key "number", so serial 3 is echoed back as {number=3}. The
	 * signature is the one byte 5.
	 */
	private static MessageRequest request(long serial, String id, String operation, String property) {
		LinkedHashMap keys = new LinkedHashMap();
		keys.put("number", "" + serial);
		LinkedHashMap properties = new LinkedHashMap();
		properties.put("text", property);
		return new MessageRequest(serial, new OES1Request(id, "order", operation, keys, properties)
				.createXML(), new byte[] { 5 });
	}

	private static OES1Response xml(MessageResponse response) {
		return OES1Response.parseXml(response.getCommand());
	}

	@Test
	void login() throws Exception {
		executor = login("secret");
		assertFalse(executor.isClosed());
		assertThrows(TPLoginException.class, () -> login("wrong"));
		// the certificate names localhost, not the name the address is asked for under
		assertThrows(SSLHandshakeException.class, () -> new RemoteExecutor("provider", "secret",
				InetAddress.getByAddress("otherhost", new byte[] { 127, 0, 0, 1 }), port, CALLBACKS));
	}

	@Test
	void execute() throws Exception {
		executor = login("secret");
		// The response carries the serial of its request.
		MessageResponse response = executor.execute(request(3, "r-3", "create", "x"));
		assertEquals(3L, response.getSerial());
		OES1Response answer = xml(response);
		assertEquals("r-3", answer.getId());
		assertTrue(answer.isOk());
		assertEquals("{number=3}", answer.getKeys().toString());
		// a serial used again gets its new response, not the one before
		assertEquals("r-3b", xml(executor.execute(request(3, "r-3b", "create", "x"))).getId());
	}

	@Test
	void executeAndObserve() throws Exception {
		executor = login("secret");
		final List seen = new Vector();
		final CountDownLatch done = new CountDownLatch(1);
		executor.executeAndObserve(request(4, "r-4", "create", "x"), new ResponseObserver() {
			public void handleOK() {
				seen.add("OK");
			}
			public void handleResponse(MessageResponse response) {
				seen.add(xml(response).getId());
				done.countDown();
			}
		});
		// The wait is bounded so that a lost response fails the test. The recorded order proves
		// that handleOK ran before handleResponse.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals("[OK, r-4]", seen.toString());
	}

	@Test
	void callbacks() throws Exception {
		executor = login("secret");
		// The stub answers each request only after a callback whose result it reports. A refusal
		// arrives as error 77. A thrown exception and a null answer arrive as code 1001, with the
		// message prefixed by "Message: ".
		OES1Response refused = xml(executor.execute(request(1, "r-1", "refuse", "x")));
		assertFalse(refused.isOk());
		assertEquals("77", refused.getErrors()[0].getCode());
		assertEquals("refused", refused.getErrors()[0].getMessage());

		OES1Response thrown = xml(executor.execute(request(2, "r-2", "throw", "x")));
		assertFalse(thrown.isOk());
		assertEquals("1001", thrown.getErrors()[0].getCode());
		assertEquals("Message: boom", thrown.getErrors()[0].getMessage());

		OES1Response none = xml(executor.execute(request(3, "r-3", "null", "x")));
		assertEquals("1001", none.getErrors()[0].getCode());
		assertEquals("Message: The provider returned null instead of response",
				none.getErrors()[0].getMessage());
	}

	@Test
	void requestOverBlockMaximum() throws Exception {
		executor = login("secret");
		// The command is the full maximum of characters plus the XML markup, so it is over the
		// limit. The refusal comes back as an error response with serial 1, id r-1 and code 1001.
		// The second request then succeeds, so the connection is still usable.
		MessageResponse refused = executor.execute(request(1, "r-1", "create",
				"x".repeat(CPConstants.MAX_BLOCK_SIZE)));
		assertEquals(1L, refused.getSerial());
		OES1Response error = xml(refused);
		assertEquals("r-1", error.getId());
		assertFalse(error.isOk());
		assertEquals("1001", error.getErrors()[0].getCode());
		assertTrue(error.getErrors()[0].getMessage().startsWith("CPBlockUtils: Incorrect block size"));

		assertTrue(xml(executor.execute(request(2, "r-2", "create", "x"))).isOk());
	}

	@Test
	void reconnect() throws Exception {
		executor = login("secret");
		// Restarting the stub on the same port drops the connection. The next execute has to
		// connect and log in again before it gets its answer.
		server.close();
		server = new StubServer(port, "provider", "secret");
		OES1Response answer = xml(executor.execute(request(6, "r-6", "create", "x")));
		assertEquals("r-6", answer.getId());
		assertTrue(answer.isOk());
	}

	/**
	 * The server's shutdown message, then a connection dropped after the request was sent again
	 * but before its OK: the request is sent once more after the next login.
	 */
	@Test
	void reconnectAfterShutdownAndDrop() throws Exception {
		// Connection 1 replies to its first frame with shutdown and drops. Connection 2 drops on
		// the request before confirming it. Connection 3 confirms the request and answers with id
		// "r-" plus the serial. Getting "r-7" back therefore proves the request was sent a third
		// time.
		port = scripted((connection, kind, serial, out) -> {
			if (connection == 1) {
				// the first frame is the touch sent after login
				CommunicationMessage.SHUTDOWNING_MESSAGE.sendMessage(out);
				return false;
			}
			if (kind != CPConstants.KIND_REQUEST) return true;
			if (connection == 2) return false;
			new OKMessage(serial).sendMessage(out);
			new MessageResponse(serial, new OES1Response("r-" + serial, new LinkedHashMap(), true,
					(OES1Response.MessageData) null, null).createXML(), new byte[0]).sendMessage(out);
			return true;
		});
		executor = login("secret");
		assertEquals("r-7", xml(executor.execute(request(7, "r-7", "create", "x"))).getId());
	}

	@Test
	void closing() throws Exception {
		executor = login("secret");
		// After close, isClosed is true and execute returns null. Calling closeNow on an executor
		// that is already closed throws nothing.
		executor.close();
		assertTrue(executor.isClosed());
		assertNull(executor.execute(request(1, "r-1", "create", "x")));
		executor.closeNow();

		executor = login("secret");
		executor.closeNow();
		assertTrue(executor.isClosed());
		assertNull(executor.execute(request(2, "r-2", "create", "x")));
		executor.close();

		// closed while the server is down: the waiting execute ends
		executor = login("secret");
		// With the server closed, the request waits unconfirmed. close ends that wait, and the
		// observer gets an error response whose message names the closing.
		server.close();
		Answers answers = new Answers(1);
		executor.executeAndObserve(request(3, "r-3", "create", "x"), answers);
		Thread.sleep(1000); // the execute waits and the lost connection is noticed
		executor.close();
		assertTrue(answers.done.await(20, TimeUnit.SECONDS));
		assertEquals("[CPBlockUtils: The provider application was closed]", answers.toString());
	}

	/**
	 * Closed while one execute waits for its response and another for its OK: both end.
	 */
	@Test
	void closingWhileWaiting() throws Exception {
		// Counts both requests reaching the script, so close runs only after request 1 has its OK
		// and request 2 has none.
		final CountDownLatch sent = new CountDownLatch(2);
		port = scripted((connection, kind, serial, out) -> {
			if (kind == CPConstants.KIND_REQUEST) {
				// request 1 is confirmed and never answered, request 2 not even confirmed
				if (serial == 1) new OKMessage(1).sendMessage(out);
				sent.countDown();
			}
			return true;
		});
		executor = login("secret");
		Answers answers = new Answers(2);
		executor.executeAndObserve(request(1, "r-1", "create", "x"), answers);
		executor.executeAndObserve(request(2, "r-2", "create", "x"), answers);
		assertTrue(sent.await(20, TimeUnit.SECONDS));
		executor.close();
		assertTrue(answers.done.await(20, TimeUnit.SECONDS));
		// Both entries hold the same text, so the order in which the two waits end does not
		// matter.
		assertEquals("[CPBlockUtils: The provider application was closed, "
				+ "CPBlockUtils: The provider application was closed]", answers.toString());
	}

}
