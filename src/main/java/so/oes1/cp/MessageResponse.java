package so.oes1.cp;

/**
 * The server's response to the MessageRequest with the same serial.
 */
public class MessageResponse extends DataMessage {

	public MessageResponse(long serial, byte[] command, byte[] entireSignature) {
		super(KIND_RESPONSE, serial, command, entireSignature);
	}

}
