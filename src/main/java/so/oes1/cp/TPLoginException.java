/*
 * IOException thrown by login when the server rejects the login, so the reconnector retries.
 */
package so.oes1.cp;

import java.io.IOException;

public class TPLoginException extends IOException {

	private static final long serialVersionUID = 4808808546833L;

	public TPLoginException(String message) {
		super(message);
	}

}
