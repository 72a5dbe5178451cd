package ro.belvino.billing;

// Replaces the Romanian comma-below letters ș, Ș, ț, Ț with their cedilla
// forms ş, Ş, ţ, Ţ, for the letter pairs enabled in the mask.
public final class StringDecoder {
	/**
	 * Indexed by code: ș 0, Ș 1, ț 2, Ț 3.
	 */
	private static final char[] CEDILLA_CHARS = {'ş', 'Ş', 'ţ', 'Ţ'};

	// Bit 0 converts ș/Ș, bit 1 converts ț/Ț
	private static int decodeMask = 0;

	public static String decode(String s) {
		if (s == null) return null;
		if (decodeMask == 0) return s;

		char[] arr = new char[s.length()];
		for (int i = s.length() - 1; i >= 0; i--)
			arr[i] = s.charAt(i);

		boolean changed = false;
		int idx = 0;
		int code;
		for (char c : arr) {
			if (c == 'ș') code = 0;
			else if (c == 'Ș') code = 1;
			else if (c == 'ț') code = 2;
			else if (c == 'Ț') code = 3;
			else code = 4;

			// code >> 1 maps each letter pair to its mask bit: ș and Ș (0, 1) check bit 0, ț and Ț
			// (2, 3) check bit 1.
			if (code < 4 && (decodeMask & (1 << (code >> 1))) != 0) {
				arr[idx] = CEDILLA_CHARS[code];
				changed = true;
			}
			idx++;
		}

		// The input instance comes back when no letter was replaced.
		return changed ? new String(arr) : s;
	}

	public static void setDecodeMask(int mask) {
		decodeMask = mask;
	}
}
