/*
 * Sends commands to the app's own content provider, whose authority is the package name, as update
 * calls on fixed paths. The client is acquired once in the constructor. Each method returns false
 * when the client is null or a RemoteException occurs, and after close every call returns false.
 */
package ro.belvino.billing;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import java.util.Set;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public final class DbProviderClient {

	protected final String packageName;
	protected ContentProviderClient client;

	public DbProviderClient(Context context) {
		packageName = context.getPackageName();
		client = context.getContentResolver().acquireContentProviderClient(packageName);
	}

	private Uri buildUri(String path) {
		return Uri.parse(String.format("content://%s/%s", packageName, path));
	}

	public final boolean reloadDatabase() {
		if (client == null)
			return false;
		try {
			client.update(buildUri("reloadDB"), null, null, null);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	public final boolean setDocuments(Set<Integer> filterSet) {
		if (client == null)
			return false;
		try {
			// The provider's list is cleared first, then each id goes in its own addDoc update
			// that reuses one ContentValues; a null or empty set leaves the list cleared.
			client.update(buildUri("clearDoc"), null, null, null);
			if (filterSet != null && filterSet.size() > 0) {
				ContentValues content = new ContentValues();

				for (Integer i : filterSet) {
					content.put("id", i);
					client.update(buildUri("addDoc"), content, null, null);
				}
			}
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	public final boolean saveToHistory() {
		if (client == null)
			return false;
		try {
			client.update(buildUri("saveToHist"), null, null, null);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	public final void close() {
		if (client != null) {
			client.release();
			client = null;
		}
	}
}
