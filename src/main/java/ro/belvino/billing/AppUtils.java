/*
 * Static helpers: a name table filled when the class loads, a delimiter joiner for any Iterable, a
 * per-app external files path that works below and above API 8, and a form-urlencoded body builder
 * that rethrows any encoding failure unchecked.
 */
package ro.belvino.billing;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;

public final class AppUtils {

	/**
	 * The static block fills only slot 0 of each array; the other slots stay null.
	 */
	public static final String[] fullNames = new String[10];
	public static final String[] shortNames = new String[10];

	static {
		final int LAW = 0;
		fullNames[LAW] = "Legea";
		shortNames[LAW] = "L.";
	}

	public static final class Joiner {
		public static String join(String delim, Iterable<?> iterable) {
			if (iterable != null) {
				Iterator<?> iter = iterable.iterator();
				if (iter.hasNext()) {
					// The first element goes in without a delimiter, so join(",", [a, b, c]) gives
					// "a,b,c"; a null or empty iterable gives "".
					StringBuilder builder = new StringBuilder(String.valueOf(iter.next()));
					while (iter.hasNext()) {
						builder.append(delim).append(iter.next());
					}
					return builder.toString();
				}
			}
			return "";
		}
	}

	public static String externalFilesPath(Context context) {
		File result;
		// Below API 8 there is no getExternalFilesDir, so the path is built under external storage
		// and created by hand; both branches return null when storage is unavailable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			result = context.getExternalFilesDir(null);
			if (result == null)
				return null;
		} else {
			File extDir = Environment.getExternalStorageDirectory();
			if (!extDir.exists())
				return null;
			result = new File(extDir.getAbsolutePath() + "/Android/ro.belvino.android.legi/files");
			result.mkdirs();
		}
		return result.getPath();
	}

	public static String encodeForm(List<NameValuePair> params) {
		try {
			StringBuilder builder = new StringBuilder();
			boolean isFirst = true;

			// Pairs are joined by & and each name and value is URL-encoded as UTF-8, so (a b, 1)
			// and (c, x&y) give a+b=1&c=x%26y.
			for (NameValuePair pair : params) {
				if (isFirst) {
					isFirst = false;
				} else {
					builder.append("&");
				}

				builder.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				builder.append("=");
				builder.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			return builder.toString();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	public static void init() {
	}
}
