package so.oes1.utils;

/**
 * Login encoding of the user name with two version numbers.
 */
public class VersionEncoder {

	/**
	 * Returns "version;subVersion;userName". The numbers hold no ';', so a server splits the
	 * string at its first two semicolons and the user name may contain any character.
	 */
	public static String encodeUserNameAndVersion(String userName, int subVersion, int version) {
		return version + ";" + subVersion + ";" + userName;
	}

}
