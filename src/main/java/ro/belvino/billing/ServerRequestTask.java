/*
 * Posts a purchase's sku, signature, token and order id as a form to a server endpoint on a
 * background thread. The base URL comes from a system property and falls back to a built-in value.
 * The response body is read line by line into a builder, and the connection is then closed.
 */
package ro.belvino.billing;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ro.belvino.leg.billing.LegalItem;

public final class ServerRequestTask extends AsyncTask {
	private Context context;
	private LegalItem purchase;

	public ServerRequestTask(Context callingContext, LegalItem purchase) {
		this.context = callingContext;
		this.purchase = purchase;
	}

	private Boolean sendRequest() {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("g", ""));
			params.add(new BasicNameValuePair("sku", purchase.sku));
			params.add(new BasicNameValuePair("sig", purchase.signature));
			params.add(new BasicNameValuePair("token", purchase.token));
			params.add(new BasicNameValuePair("o", purchase.orderId));

			// The action is appended as a query string, while the form fields travel in the POST
			// body.
			URL url = new URL(System.getProperty("legi.server", "https://api.example/legislativ/") + "gWS/?a=1");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Legislativ/Android");

			// The body is encoded with the platform's default charset; fixed-length streaming
			// sends a Content-Length header without buffering and must be set before connect.
			byte[] out = AppUtils.encodeForm(params).getBytes();
			connection.setFixedLengthStreamingMode(out.length);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			OutputStream stream = connection.getOutputStream();
			stream.write(out);
			stream.close();

			InputStream inputStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);

			String line;
			StringBuilder builder = new StringBuilder();
			// readLine strips line breaks, so the lines are joined without separators.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			inputStream.close();
			connection.disconnect();
		} catch (Exception ignored) {
		}
		return true;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return sendRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {

	}
}
