/*
 * Repeating-key XOR over byte arrays, so the same call both encrypts and decrypts.
 */
package app.web;

/**
 * The cipher of the data the app sends to vote servers.
 */
public class XorCipher {

	/**
	 * XORs each byte of data with the byte of key at the same position, the key repeated as often
	 * as needed. It is its own inverse: encrypting the result with the same key gives data back.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The index wraps with i % key.length, so a 5-byte key is reused from byte 5 on; an
			// empty key throws ArithmeticException.
			result[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return result;
	}
}
