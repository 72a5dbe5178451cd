/*
 * Encodes with the basic encoder and decodes with the MIME decoder, which skips line separators
 * and other characters outside the alphabet.
 */
package ro.belvino.leg.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Codare Base64 fara separatori de linie.
 */
public final class Base64Codec {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Malformed input reaches callers as a checked IOException that wraps the original
			// cause.
			throw new IOException(e);
		}
	}
}
