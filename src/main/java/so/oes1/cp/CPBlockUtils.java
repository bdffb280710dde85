/*
 * Writes and reads length-prefixed byte blocks for the frame protocol. Both sides refuse any
 * length outside 0 to MAX_BLOCK_SIZE, so an oversized block is never sent and a bad length from
 * the stream is never used to allocate.
 */
package so.oes1.cp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Length-prefixed blocks: an int length, then that many bytes.
 */
public class CPBlockUtils implements CPConstants {

	/**
	 * A block length below 0 or above MAX_BLOCK_SIZE.
	 */
	public static class IncorrectBlockSizeException extends Exception {

		private static final long serialVersionUID = 1L;

		public IncorrectBlockSizeException(String message) {
			super(message);
		}
	}

	public static void checkBlockSize(int size) throws IncorrectBlockSizeException {
		// The bounds are inclusive: a length of exactly MAX_BLOCK_SIZE (1048576) passes, and
		// 1048577 or -1 throws.
		if (size < 0 || size > MAX_BLOCK_SIZE) {
			throw new IncorrectBlockSizeException("Incorrect block size " + size
					+ " (maximum " + MAX_BLOCK_SIZE + ")");
		}
	}

	public static void sendBlock(DataOutputStream out, byte[] block) throws IOException,
			IncorrectBlockSizeException {
		checkBlockSize(block.length);
		out.writeInt(block.length);
		out.write(block);
	}

	public static byte[] receiveBlock(DataInputStream in) throws IOException,
			IncorrectBlockSizeException {
		int size = in.readInt();
		// The length is checked before the array is created, so a negative or huge value read from
		// the stream throws here. readFully then blocks until every byte has arrived, or throws
		// EOFException.
		checkBlockSize(size);
		byte[] block = new byte[size];
		in.readFully(block);
		return block;
	}

}
