package so.oes1.cp;

/**
 * A request that the server asks of the provider, served by the caller's Executor.
 */
public class CallbackMessageRequest extends DataMessage {

	public CallbackMessageRequest(long serial, byte[] command, byte[] entireSignature) {
		super(KIND_CALLBACK_REQUEST, serial, command, entireSignature);
	}

}
