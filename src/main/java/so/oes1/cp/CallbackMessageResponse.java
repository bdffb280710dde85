package so.oes1.cp;

/**
 * The provider's answer to the CallbackMessageRequest with the same serial.
 */
public class CallbackMessageResponse extends DataMessage {

	public CallbackMessageResponse(long serial, byte[] command, byte[] entireSignature) {
		super(KIND_CALLBACK_RESPONSE, serial, command, entireSignature);
	}

}
