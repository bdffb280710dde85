package so.oes1.cp;

/**
 * Handed to RemoteExecutor by the caller to serve the server's callback requests. It runs on a
 * new thread for each callback and answers a CallbackMessageRequest with a
 * CallbackMessageResponse of the same serial.
 */
public interface Executor {
	CommunicationMessage execute(CommunicationMessage message);
}
