package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Confirms the message with the same serial: a zero, then the serial.
 */
public class OKMessage extends CommunicationMessage {

	private long serial;

	public OKMessage(long serial) {
		this.serial = serial;
	}

	public static OKMessage forMessage(CommunicationMessage message) {
		return new OKMessage((Long) message.getSerial());
	}

	public Object getSerial() {
		return new Long(serial);
	}

	public void sendMessage(DataOutputStream out) throws IOException {
		out.writeLong(0);
		out.writeLong(serial);
		out.flush();
	}

}
