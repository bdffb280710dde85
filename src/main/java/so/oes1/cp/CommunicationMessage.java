package so.oes1.cp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every frame. A frame starts with two longs. When the first is 0 the frame has no body
 * and the second is a serial: 0 marks shutdown, Long.MAX_VALUE is the touch and any other value
 * is the OK for that serial. Otherwise the first long is the kind of a data frame (see
 * DataMessage).
 */
public abstract class CommunicationMessage implements CPConstants {

	public static boolean DEBUG = false;

	public static final CommunicationMessage TOUCH_SERVER_MESSAGE = new TouchServerMessage();
	public static final CommunicationMessage SHUTDOWNING_MESSAGE = new ShutdowningMessage();

	public abstract Object getSerial();

	public abstract void sendMessage(DataOutputStream out) throws IOException,
			CPBlockUtils.IncorrectBlockSizeException;

	/**
	 * Reads one frame that the server sent. It returns null for a kind that a provider never
	 * receives. The end of the stream is an IOException.
	 */
	public static CommunicationMessage providerReceive(DataInputStream in) throws IOException,
			CPBlockUtils.IncorrectBlockSizeException {
		long kind = in.readLong();
		long serial = in.readLong();
		if (kind == 0) {
			if (serial == 0) return SHUTDOWNING_MESSAGE;
			if (serial == Long.MAX_VALUE) return TOUCH_SERVER_MESSAGE;
			return new OKMessage(serial);
		}
		byte[] command = CPBlockUtils.receiveBlock(in);
		byte[] signature = CPBlockUtils.receiveBlock(in);
		if (kind == KIND_RESPONSE) return new MessageResponse(serial, command, signature);
		if (kind == KIND_CALLBACK_REQUEST) return new CallbackMessageRequest(serial, command, signature);
		return null;
	}

}
