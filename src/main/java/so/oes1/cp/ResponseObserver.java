/*
 * Callbacks from executeAndObserve: handleOK after confirmation, then handleResponse on that
 * thread.
 */
package so.oes1.cp;

public interface ResponseObserver {
	void handleOK();
	void handleResponse(MessageResponse response);
}
