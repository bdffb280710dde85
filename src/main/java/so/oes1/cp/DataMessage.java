package so.oes1.cp;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame with a body: its kind, its serial, then the XML command and the signature as blocks.
 * Serials 0 and Long.MAX_VALUE are not used here.
 */
public abstract class DataMessage extends CommunicationMessage {

	private long kind;
	private long serial;
	private byte[] command;
	private byte[] entireSignature;

	protected DataMessage(long kind, long serial, byte[] command, byte[] entireSignature) {
		this.kind = kind;
		this.serial = serial;
		this.command = command;
		this.entireSignature = entireSignature;
	}

	public Object getSerial() {
		return new Long(serial);
	}

	public byte[] getCommand() {
		return command;
	}

	public byte[] getEntireSignature() {
		return entireSignature;
	}

	/**
	 * Both block sizes are checked before anything is written, so a refused message leaves the
	 * stream as it was.
	 */
	public void sendMessage(DataOutputStream out) throws IOException,
			CPBlockUtils.IncorrectBlockSizeException {
		CPBlockUtils.checkBlockSize(command.length);
		CPBlockUtils.checkBlockSize(entireSignature.length);
		out.writeLong(kind);
		out.writeLong(serial);
		CPBlockUtils.sendBlock(out, command);
		CPBlockUtils.sendBlock(out, entireSignature);
		out.flush();
	}

}
