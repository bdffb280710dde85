/*
 * Marker message with serial 0 that writes two zero longs and flushes. close writes the same two
 * longs.
 */
package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

public class ShutdowningMessage extends CommunicationMessage {

	public Object getSerial() {
		return new Long(0);
	}

	public void sendMessage(DataOutputStream out) throws IOException {
		out.writeLong(0);
		out.writeLong(0);
		out.flush();
	}

}
