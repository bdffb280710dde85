/*
 * Writes frames into a byte array with sendMessage and reads them back with providerReceive. This
 * covers each way a frame can be decoded, the end of the stream, and the refusal of an oversized
 * block on both the sending and the receiving side.
 */
package so.oes1.cp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

/**
 * Frames written by sendMessage and read back by providerReceive.
 */
public class FramesTest {

	/**
	 * Writes the frames one after another into one stream, so each providerReceive call must
	 * consume exactly one whole frame for the next call to start at the right place.
	 */
	private static DataInputStream written(CommunicationMessage... messages) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < messages.length; i++) messages[i].sendMessage(out);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	void whatAProviderReceives() throws Exception {
		// The six frames cover each branch of providerReceive. Kind 0 with serials 5,
		// Long.MAX_VALUE and 0 gives an OK, the touch and shutdown. The frames of kind response
		// and callback request follow, and the request kind gives null.
		DataInputStream in = written(new OKMessage(5), CommunicationMessage.TOUCH_SERVER_MESSAGE,
				CommunicationMessage.SHUTDOWNING_MESSAGE,
				new MessageResponse(6, "<r/>".getBytes(), new byte[] { 1, 2 }),
				new CallbackMessageRequest(7, "<c/>".getBytes(), new byte[0]),
				new MessageRequest(8, "<q/>".getBytes(), new byte[0]));
		CommunicationMessage ok = CommunicationMessage.providerReceive(in);
		assertTrue(ok instanceof OKMessage);
		assertEquals(5L, ok.getSerial());
		assertTrue(CommunicationMessage.providerReceive(in) instanceof TouchServerMessage);
		// assertSame holds because a shutdown frame is mapped to the shared constant rather than
		// to a new object.
		assertSame(CommunicationMessage.SHUTDOWNING_MESSAGE, CommunicationMessage.providerReceive(in));
		MessageResponse response = (MessageResponse) CommunicationMessage.providerReceive(in);
		assertEquals(6L, response.getSerial());
		assertArrayEquals("<r/>".getBytes(), response.getCommand());
		assertArrayEquals(new byte[] { 1, 2 }, response.getEntireSignature());
		CallbackMessageRequest callback = (CallbackMessageRequest) CommunicationMessage.providerReceive(in);
		assertEquals(7L, callback.getSerial());
		assertArrayEquals("<c/>".getBytes(), callback.getCommand());
		// a provider never receives a request
		assertNull(CommunicationMessage.providerReceive(in));
		// The request's two blocks were read before null was returned, so the stream is now
		// exactly at its end and readLong throws EOFException.
		assertThrows(EOFException.class, () -> CommunicationMessage.providerReceive(in));
	}

	@Test
	void oversizedBlockRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The command is one byte over the limit. sendMessage checks both sizes before writing, so
		// nothing reaches the stream and its size stays 0.
		MessageRequest big = new MessageRequest(9, new byte[CPConstants.MAX_BLOCK_SIZE + 1], new byte[0]);
		assertThrows(CPBlockUtils.IncorrectBlockSizeException.class,
				() -> big.sendMessage(new DataOutputStream(bytes)));
		assertEquals(0, bytes.size());

		// A hand-built header with an oversized length and no body after it. receiveBlock refuses
		// it from the length alone, without trying to read the missing bytes.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		out.writeLong(CPConstants.KIND_RESPONSE);
		out.writeLong(10);
		out.writeInt(CPConstants.MAX_BLOCK_SIZE + 1);
		assertThrows(CPBlockUtils.IncorrectBlockSizeException.class, () -> CommunicationMessage
				.providerReceive(new DataInputStream(new ByteArrayInputStream(frame.toByteArray()))));
	}

}
