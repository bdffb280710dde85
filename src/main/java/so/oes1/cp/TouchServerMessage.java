/*
 * Keep-alive message that writes 0 then Long.MAX_VALUE and has serial Long.MAX_VALUE. The receiver
 * ignores incoming ones.
 */
package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

public class TouchServerMessage extends CommunicationMessage {

	public Object getSerial() {
		return new Long(Long.MAX_VALUE);
	}

	public void sendMessage(DataOutputStream out) throws IOException {
		out.writeLong(0);
		out.writeLong(Long.MAX_VALUE);
		out.flush();
	}

}
