/*
 * Holds the salt and iteration count for password-based encryption, with a toString that prints
 * the salt in hex.
 */
package cz.i.jcrypta.profile;

import cz.i.jcrypta.Byte2Hex;

public class ProfileParams implements IProfileParams {
	
	/**
	 * The array is kept and returned as given, with no copy, so every holder shares it.
	 */
	private final byte[] salt;
	private final int iterationCount;
	
	public ProfileParams(byte[] salt, int iterationCount) {
		this.salt = salt;
		this.iterationCount = iterationCount;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("salt = ");
		sb.append(Byte2Hex.toHexString(salt));
		sb.append("\n");
		sb.append("iterationCount = ");
		sb.append(iterationCount);
		return sb.toString();
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public byte[] getSalt() {
		return salt;
	}

}
