/*
 * Example of a provider using the library: one execute and one executeAndObserve against the
 * server at host:port (the stand-in of stubs/ in the README), answering each callback.
 */
package so.oes1.example;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import so.oes1.cp.CallbackMessageRequest;
import so.oes1.cp.CallbackMessageResponse;
import so.oes1.cp.CommunicationMessage;
import so.oes1.cp.Executor;
import so.oes1.cp.MessageRequest;
import so.oes1.cp.MessageResponse;
import so.oes1.cp.RemoteExecutor;
import so.oes1.cp.ResponseObserver;
import so.oes1.utils.xml.OES1CallbackRequest;
import so.oes1.utils.xml.OES1CallbackResponse;
import so.oes1.utils.xml.OES1Request;
import so.oes1.utils.xml.OES1Response;

/**
 * Arguments: host, port, user, password. The server's certificate is trusted through
 * -Djavax.net.ssl.trustStore.
 */
public class Example {

	/**
	 * Sends one request and waits for it, then sends one observed request and waits on a latch
	 * before closing. The latch stops close from running while the second request still waits for
	 * its response.
	 */
	public static void main(String[] args) throws Exception {
		// Serves each callback the server sends by printing it and always answering ok=true with
		// no error.
		Executor callbacks = new Executor() {
			public CommunicationMessage execute(CommunicationMessage message) {
				CallbackMessageRequest request = (CallbackMessageRequest) message;
				OES1CallbackRequest callback = OES1CallbackRequest.parseXml(request.getCommand());
				System.out.println("Callback " + callback.getId() + " asks " + callback.getOperation()
						+ " " + callback.getProperties());
				// The answer keeps the request's serial, so the server can pair it with its
				// callback, and sends back the request's own signature bytes.
				return new CallbackMessageResponse((Long) request.getSerial(),
						new OES1CallbackResponse(callback.getId(), true, null).createXML(),
						request.getEntireSignature());
			}
		};
		// User and password come before the address and port in the constructor's arguments.
		RemoteExecutor executor = new RemoteExecutor(args[2], args[3],
				InetAddress.getByName(args[0]), Integer.parseInt(args[1]), callbacks);

		// execute blocks and returns the server's MessageResponse for serial 1.
		print(executor.execute(request(1, "order-1", "create", "customer", "ACME")));

		// Only handleResponse counts down, not handleOK, so await returns after the full response
		// and not after the server's confirmation.
		final CountDownLatch answered = new CountDownLatch(1);
		executor.executeAndObserve(request(2, "order-2", "cancel", "reason", "duplicate"),
				new ResponseObserver() {
					public void handleOK() {
						System.out.println("Request order-2 confirmed by the server");
					}
					public void handleResponse(MessageResponse response) {
						print(response);
						answered.countDown();
					}
				});
		answered.await();
		executor.close();
	}

	/**
	 * The key "number" is the part of the id after its first '-', so "order-2" gives "2". An id
	 * with no '-' gives indexOf -1, which becomes 0, so the whole id is used. The signature is
	 * empty.
	 */
	private static MessageRequest request(long serial, String id, String operation,
			String property, String value) {
		LinkedHashMap keys = new LinkedHashMap();
		keys.put("number", id.substring(id.indexOf('-') + 1));
		keys.put("year", "2026");
		LinkedHashMap properties = new LinkedHashMap();
		properties.put(property, value);
		return new MessageRequest(serial, new OES1Request(id, "order", operation, keys,
				properties).createXML(), new byte[0]);
	}

	/**
	 * Each error adds " [code message]". " none" is printed both when the error array is null and
	 * when it is empty.
	 */
	private static void print(MessageResponse message) {
		OES1Response response = OES1Response.parseXml(message.getCommand());
		String errors = "";
		for (int i = 0; response.getErrors() != null && i < response.getErrors().length; i++) {
			errors += " [" + response.getErrors()[i].getCode() + " " + response.getErrors()[i].getMessage() + "]";
		}
		System.out.println("Response " + response.getId() + " ok=" + response.isOk() + " keys="
				+ response.getKeys() + " errors:" + (errors.length() == 0 ? " none" : errors));
	}

}
