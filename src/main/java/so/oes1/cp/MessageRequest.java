package so.oes1.cp;

/**
 * A provider's request, answered by a MessageResponse with the same serial.
 */
public class MessageRequest extends DataMessage {

	public MessageRequest(long serial, byte[] command, byte[] entireSignature) {
		super(KIND_REQUEST, serial, command, entireSignature);
	}

}
