package so.oes1.cp;

/**
 * Constants of the frame protocol. A data frame's first long is its kind, never 0.
 */
public interface CPConstants {
	/**
	 * Largest block, in bytes, that CPBlockUtils sends or accepts.
	 */
	int MAX_BLOCK_SIZE = 1024 * 1024;

	long KIND_REQUEST = 1;
	long KIND_RESPONSE = 2;
	long KIND_CALLBACK_REQUEST = 3;
	long KIND_CALLBACK_RESPONSE = 4;
}
