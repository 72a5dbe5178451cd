/*
 * Runs a background worker that first negotiates a session with the server and then relays queued
 * JSON requests to it. The key exchange sends a Diffie-Hellman public value, checks the server's
 * RSA signature over its reply, and derives a 32-byte secret: bytes 0-15 are the AES key and bytes
 * 16-31 the HMAC-SHA1 key. The public methods then build requests and hand them to the worker
 * through pendingRequest and state under requestLock. The worker encrypts each request, posts it
 * synchronously, and Session.onResponse dispatches the decrypted reply using state; that can post
 * Handler messages, call the UpdateStore, queue follow-up requests, wait on waitLock for
 * setConsent, or download and decrypt an archive. start must be called first, and requests queued
 * before the key exchange finishes are sent once it does.
 */
package ro.belvino.billing;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.belvino.leg.util.Base64Codec;
import ro.belvino.leg.model.LegalItem;

/**
 * Implementeaza protocolul de autentificare server - client.
 */
public final class SecureSessionClient implements Runnable {
	/**
	 * Date despre fisierul pentru download.
	 */
	public static final class DownloadInfo {
		/**
		 * Marimea arhivei descarcate.
		 */
		public int size;
		/**
		 * Marimea estimativa necesara pe disc pentru arhiva.
		 */
		public int resumeSize;
		/**
		 * Identificator numeric al fisierului de download.
		 */
		public int fileId;
		/**
		 * URL absolut de download.
		 */
		public String url;
		/**
		 * Checksum arhiva, codat Base64.
		 */
		public String digest;
	}

	/**
	 * Interfata pentru intermediere operatii asupra locatiei unde se vor depune fisierele.
	 */
	public static interface UpdateStore {
		/**
		 * Called by Session.onResponse: with autoRestart on status 5, and with true when a login
		 * reply carries r == 2. On status 5, returning false makes the client post message 103
		 * with the user credit.
		 */
		boolean resumeSession(boolean resume);

		/**
		 * @return versiunea locala a datelor.
		 */
		int getVersion();

		/**
		 * @param need octetii necesari pentru operatie.
		 * @return path catre loc liber suficient sau null.
		 */
		String reserveDownloadDir(int need);

		/**
		 * @param is InputStream cu continutul arhivei.
		 * @param estimatedSize estimarea privind utilizarea necesara pe disc.
		 * @return <code>true</code> daca extragerea datelor din arhiva a reusit.
		 */
		boolean storeDownload(InputStream is, long estimatedSize);

		/**
		 * Its result is sent as the ti field of the report that follows a successful
		 * storeDownload.
		 */
		int getFreeSpace();

		/**
		 * @param disabled lista cu ID-urile anulate.
		 */
		void setDisabledIds(Set<Integer> disabled);
	}

	/**
	 * Receives the outcome of one transport exchange: the parsed JSON body, an exception thrown
	 * while posting or reading, or an error text for a bad status or body.
	 */
	interface ResponseHandler {
		void onResponse(JSONObject response);

		void onException(Exception e);

		void onError(String s);
	}

	/**
	 * Fully synchronous: send blocks the calling thread until the response has been read and the
	 * pending request's callbacks have run. One HttpPost and one parameter list are reused across
	 * sends.
	 */
	final class HttpTransport implements Transport {
		private List<BasicNameValuePair> params;
		private HttpClient client;
		private HttpPost post;
		private boolean isExecuting;
		private Request pending;

		public HttpTransport() {
			isExecuting = false;
			params = new ArrayList<BasicNameValuePair>(3);
			client = new DefaultHttpClient();
			// From here the local HttpParams named params shadows the list field, so these
			// settings go to the client and post parameters, not to the form fields.
			HttpParams params = client.getParams();
			// Without Expect: 100-continue, the form body goes out with the headers instead of
			// waiting for an interim reply.
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpProtocolParams.setUserAgent(params, "Legislativ/Android");

			// The endpoint is the legi.server system property, or the built-in default, with
			// api-s/ appended.
			post = new HttpPost(System.getProperty("legi.server", "https://api.example/legislativ/") + "api-s/");
			params = post.getParams();
			// A connect timeout of 15 s surfaces in execute as ConnectTimeoutException, which also
			// posts message 1.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
		}

		@Override
		public boolean send(Request r, String sessionToken) {
			// Form fields: a is the request type, b the Base64 payload, and s the session token
			// when one is given.
			params.clear();
			params.add(new BasicNameValuePair("a",
					String.valueOf(r.type)));
			// android.util.Base64 exists only from API 8, so older devices use Base64Codec.
			// NO_WRAP keeps the value on a single line.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				params.add(new BasicNameValuePair("b",
					Base64.encodeToString((byte[]) r.payload, Base64.NO_WRAP)));
			}else{
				params.add(new BasicNameValuePair("b",
					Base64Codec.encode((byte[]) r.payload)));
			}
			// run passes null during the key exchange, so the first request carries no s field.
			if (null != sessionToken) {
				params.add(new BasicNameValuePair("s",
						sessionToken));
			}
			try {
				UrlEncodedFormEntity input = new UrlEncodedFormEntity(params);
				post.setEntity(input);
				// pending must be set before execute, because every callback in execute goes to
				// pending.callback.
				pending = r;
				execute();
				return true;
			} catch (UnsupportedEncodingException e) {
				Message.obtain(handler, 100, e)
						.sendToTarget();
				return false;
			}
		}

		@Override
		public void cancel() {
			// Called from another thread while execute is blocked. abort makes client.execute
			// throw, which reaches pending.callback.onException.
			if (isExecuting) {
				post.abort();
				isExecuting = false;
			}
		}

		private void execute() {
			try {
				isExecuting = true;
				HttpResponse rsp = client.execute(post);
				isExecuting = false;

				int status = rsp.getStatusLine().getStatusCode();
				// Only status 200 is accepted. Any other code is passed to the callback and also
				// posted as message 101 with the same text.
				if (200 != status) {
					String error = "HTTP: status code nesuportat:"
							+ String.valueOf(status);
					pending.callback.onError(error);
					Message.obtain(handler, 101, error)
							.sendToTarget();
					return;
				}
				InputStream in = rsp.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in), 1024);
				String line;
				StringBuilder response = new StringBuilder();
				// Lines are joined without separators, which drops the newlines.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				if (response.length() == 0) {
					String error = "HTTP: raspuns invalid";
					pending.callback.onError("HTTP: raspuns invalid!");
					Message.obtain(handler, 101, error)
							.sendToTarget();
					return;
				}
				JSONObject json = null;
				// An unparsable body reaches only the callback, with the raw text appended; no
				// Handler message is posted.
				try {
					json = new JSONObject(response.toString());
				} catch (JSONException e) {
					pending.callback
							.onError("Eroare procesare raspuns: "
									+ String.valueOf(response));
				}
				if (null == json) {
					return;
				}
				pending.callback.onResponse(json);
			} catch (ConnectTimeoutException e) {
				Message.obtain(handler, 1)
						.sendToTarget();
				pending.callback.onException(e);
			} catch (Exception e) {
				pending.callback.onException(e);
			}
		}
	}

	protected interface KeyCallback {
		void onSessionReady(String sessionToken, byte[] key);

		void onFailure(Exception e);

		void onFailureMessage(String message);
	}

	/**
	 * One key-exchange attempt. run creates a new instance per attempt and sets keyPair through
	 * generateKeyPair before sending Y. onResponse checks the signature over sid and yk, agrees on
	 * a secret with yk, and decrypts sid into the session token. secret keeps the SHA-256 of the
	 * shared value for Session.
	 */
	final class KeyExchange implements ResponseHandler {
		private byte[] secret = null;
		KeyPair keyPair;
		KeyCallback callback;

		public KeyExchange(KeyCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				byte[] sid, yk, sig;
				// A server error code arrives as e, with the optional text m appended directly
				// after the number.
				if (response.has("e")) {
					StringBuilder err = new StringBuilder("Eroare server #"
							+ String.valueOf(response
									.getInt("e")));
					if (response.has("m")) {
						err.append(response.getString("m"));
					}
					callback.onFailureMessage(err.toString());
				} else if (response.has("sid")
						&& response.has("yk")
						&& response.has("sig")) {
					Message.obtain(handler, 108,
							"Verificare semn\u0103tur\u0103...")
							.sendToTarget();
					sid = decodeBase64(response.getString("sid"));
					yk = decodeBase64(response
							.getString("yk"));
					sig = decodeBase64(response
							.getString("sig"));
					// yk is only used after the signature over sid followed by yk checks out.
					if (verifySignature(sid, yk, sig)) {
						// sid holds a 16-byte IV followed by AES-CBC ciphertext; the decrypted
						// bytes, Base64-encoded, become the session token.
						byte[] decrypted = decryptSession(yk, sid);
						// decryptSession may already have reported a failure; this path adds its
						// own message as well.
						if (null == decrypted) {
							callback.onFailureMessage("Nu am putut crea o sesiune. Date invalide");
							return;
						}
						String token;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
							token = Base64.encodeToString(decrypted,
								Base64.NO_WRAP);
						}else{
							token = Base64Codec.encode(decrypted);
						}
						// The key handed over is the whole 32-byte digest, which Session splits
						// into the AES and HMAC halves.
						callback.onSessionReady(token, secret);
					} else {
						callback.onFailureMessage("Semn\u0103tura r\u0103spunsului de la server a e\u015fuat. Tentativ\u0103 de hijack sau erori fizice.");
					}
				} else {
					callback.onFailureMessage("Negociere invalid\u0103 din partea server-ului.");
				}
			} catch (Exception e) {
				callback.onFailure(e);
			}
		}

		@Override
		public void onException(Exception e) {
			callback.onFailure(e);
		}

		@Override
		public void onError(String s) {
			callback.onFailureMessage("din onError() "
					+ s);
		}

		private byte[] decryptSession(byte[] dhpubkey, byte[] aesdata) {
			DHPublicKeySpec dhParamSpec;
			// BigInteger(1, bytes) reads yk as a positive big-endian number even when its top bit
			// is set. Modulus and base must equal the p and g of generateKeyPair, or the agreement
			// fails.
			dhParamSpec = new DHPublicKeySpec(new BigInteger(1, dhpubkey),
					new BigInteger(
							"149256378660728344414207456866018154905735214666894590385565894768054760319863539534211863092128757026960420999075458919391563769054414662032327670288673386966637644391083409046607621168163798900719969781366447551634187577669744185023920034260532576322627874122680318890322876356065393624083309987369486031183"),
					new BigInteger(
							"63651672060373852759867323486813144135741731486445757426667602812550007195594474862361829179419651527312284450263874850557898942995858478857364271535371208952990261694083917829105250206717192316939613666378089930141052845964122248402452116586320529759799658226897421995061156413196999859799832450529786064919"));
			try {
				Message.obtain(handler, 108,
						"Negociere chei...")
						.sendToTarget();
				KeyFactory keyFactory = KeyFactory.getInstance("DH");
				PublicKey pubKey = keyFactory.generatePublic(dhParamSpec);
				secret = deriveSharedSecret(pubKey);
				if (null == secret) {
					callback.onFailureMessage("Key agreement failed!");
					return null;
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// Key and IV both take 16 bytes: the AES key from the front of the digest, the IV
				// from the front of aesdata. For example, 48 bytes of aesdata give a 16-byte IV
				// and 32 bytes of ciphertext, which PKCS7 unpads to 16 to 31 bytes of token.
				cipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
						secret, 0, 16, "AES"),
						new javax.crypto.spec.IvParameterSpec(aesdata, 0, 16));
				return cipher.doFinal(aesdata, 16, aesdata.length - 16);
			} catch (Exception e) {
				// Two 100 messages are posted: first a fixed marker exception, then the real one.
				Message.obtain(handler, 100,
						new Exception("aja"))
						.sendToTarget();
				Message.obtain(handler, 100, e)
						.sendToTarget();
				return null;
			}
		}

		/**
		 * Needs keyPair from generateKeyPair. Hashing the agreed value with SHA-256 always yields
		 * 32 bytes, enough for both 16-byte keys. Exceptions other than the two caught here
		 * propagate to decryptSession's handler.
		 */
		private byte[] deriveSharedSecret(PublicKey pubKey) {
			try {
				KeyAgreement keyAgree = KeyAgreement
						.getInstance("DH");
				keyAgree.init(keyPair.getPrivate());
				keyAgree.doPhase(pubKey, true);
				MessageDigest sha256 = MessageDigest
						.getInstance("SHA-256");
				return sha256.digest(keyAgree.generateSecret());
			} catch (NoSuchAlgorithmException e) {
			} catch (InvalidKeyException e) {
			}
			return null;
		}

		private boolean verifySignature(final byte[] sessionID,
				final byte[] pubkey, final byte[] signature) {
			// The server key comes from the legi.server.key property or the built-in Base64 value,
			// which X509EncodedKeySpec reads as an encoded public key.
			final byte[] SRV_PUBKEY = decodeBase64(System.getProperty("legi.server.key", "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA2Bi03TG+6g41R4l7E2lOYyLuG+c86blkdwpB4X+dZN1hlLnFYGdA71LN0+yK1Xjd8Wt1Duf8P5gg+uYfWWuGqnHzITptc+4UdjACTUcd32yTs3g+frKKPkR4oSPkpTUN0RkYTXAsAPxu3pWrgFuw0DGvSmZ3HyPIqy6uNyjRzFW5Y285+Em7fY6+WEMPLjhel6bNDz5sw/1B9anw2DEcfj5nA4r/APCSiy0gEFROafOpfgZD1HcpnHmDlTvzmYbeRsgI9FlKDjclgGX7S5k9AZUrNgNyvPyBkyGhmBzZ/4uWlL4w+0gxL9fKjmYiOEcjn1xhGZPqqh80X1Ci5zKTedkaiBU+nve7ks/ysSeRcz8njY1sQNjegdOTA7gF6Mttgpx1I9HwOweNM0pFj7LUtDKtUVy7lx15XVgENKM7y++IMDSOFlTmkeaTBFgAjz+cS5GnehUXPcEvj4O7l9HzNTfnVo7VJWcRe17YC+iR6X3hHOWz1reRBzUQlvSVCIY8DJLnvBE8b+Wee23t24XN9y9u3RdY8ISLaX9pzWKUbPUEpEEl0A+ojBsMYahYBjRdfZBqXTlZQnTVek029wyj4Hti2WruZxwlGuheB0iYg6Vg7kfKs+4OqIXikuuZJI5lRR8ARAgzE2Vl8Cs019QAbUdJvrlaAsU0RrOqGQOBejUCAwEAAQ=="));
			try {
				X509EncodedKeySpec spec = new X509EncodedKeySpec(SRV_PUBKEY);
				KeyFactory factory = KeyFactory
						.getInstance("RSA");
				PublicKey publicKey = factory.generatePublic(spec);

				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey);
				// The signed data is sid followed by yk, in that order, under SHA1withRSA.
				sig.update(sessionID);
				sig.update(pubkey);
				return sig.verify(signature);
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * From API 20 the BC provider is requested by name. On any failure onFailure is called and
		 * null is returned, which run checks.
		 */
		final KeyPair generateKeyPair() {
			BigInteger p = new BigInteger(
					"149256378660728344414207456866018154905735214666894590385565894768054760319863539534211863092128757026960420999075458919391563769054414662032327670288673386966637644391083409046607621168163798900719969781366447551634187577669744185023920034260532576322627874122680318890322876356065393624083309987369486031183");
			BigInteger g = new BigInteger(
					"63651672060373852759867323486813144135741731486445757426667602812550007195594474862361829179419651527312284450263874850557898942995858478857364271535371208952990261694083917829105250206717192316939613666378089930141052845964122248402452116586320529759799658226897421995061156413196999859799832450529786064919");
			KeyPairGenerator kpg;
			DHParameterSpec dhSpec = new DHParameterSpec(p, g);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
					kpg = KeyPairGenerator.getInstance(
							"DH", "BC");
				else
					kpg = KeyPairGenerator.getInstance("DH");

				kpg.initialize(dhSpec);
				return kpg.generateKeyPair();
			} catch (Exception e) {
				callback.onFailure(e);
			}
			return null;
		}
	}

	/**
	 * Pairs the request type sent as field a with its payload, which HttpTransport casts to
	 * byte[], and the handler for the reply.
	 */
	final class Request {
		int type;
		Object payload;
		ResponseHandler callback;

		public Request(int atype, Object apayload, ResponseHandler acallback) {
			type = atype;
			payload = apayload;
			callback = acallback;
		}
	}

	interface Transport {
		boolean send(Request r, String sessionToken);

		void cancel();
	}

	/**
	 * Holds the token and keys once onSessionReady has run. It encrypts outgoing requests and
	 * decrypts and dispatches replies, and KeyExchange reports to it as its KeyCallback.
	 */
	final class Session implements ResponseHandler, KeyCallback {
		String token;
		Transport transport;
		int state;
		KeyExchange keyExchange;
		byte[] sessionKey;

		public Session() {
			transport = new HttpTransport();
		}

		/**
		 * Output layout is a 20-byte HMAC, a 16-byte IV, then ciphertext. PKCS7 always adds 1 to
		 * 16 bytes, so the ciphertext is length/16+1 blocks: a 40-byte JSON gives 48 bytes, 84 in
		 * total; a 32-byte JSON also gives 48, since a full padding block is added.
		 */
		final byte[] encryptPayload(JSONObject json) {
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// No IV is passed, so the cipher creates one for encryption, and getIV reads it
				// back to store in the output.
				cipher.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
						sessionKey, 0, 16, "AES"));
				byte[] iv = cipher.getIV();
				byte[] aesInput = json.toString().getBytes();
				/* [hmac (20 octeti f.), iv (16 f.), aesPayload (f. m.)] */
				byte[] payload = new byte[(aesInput.length / 16 + 1) * 16 + 16
						+ 20];
				System.arraycopy(iv, 0, payload, 20, 16);

				int resultSize = cipher.doFinal(aesInput, 0,
						aesInput.length, payload, 20 + 16);
				Mac hmac = Mac.getInstance("HmacSHA1");
				hmac.init(new SecretKeySpec(sessionKey, 16, 16, "HmacSHA1"));
				// The MAC covers the IV plus the ciphertext, keyed with sessionKey bytes 16-31,
				// and is written into the first 20 bytes.
				hmac.update(payload, 20, resultSize + 16);
				hmac.doFinal(payload, 0);
				return payload;
			} catch (Exception e) {
				Message.obtain(handler, 100,
						new Exception("2"))
						.sendToTarget();
				Message.obtain(handler, 100, e)
						.sendToTarget();
				return null;
			}
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				// A top-level e is a server-level error. Every code stops the key-exchange retry
				// flag except 2, which keeps running and posts 107.
				if (response.has("e")) {
					running = false;
					switch (response.getInt("e")) {
					case 1:
						{
							String err = "Eroare temporara pe server. Incercati mai tarziu.";
							Message.obtain(handler,
									101, err)
									.sendToTarget();
						}
						break;
					case 2:
						running = true;
						Message.obtain(handler,
								107).sendToTarget();
						break;
					case 3:
						{
							String err = "Probleme server";
							Message.obtain(handler,
									101, err)
									.sendToTarget();
						}
						break;
					case 4:
						/* invalid request */
						{
							String err = "Serverul nu a putut interpreta cererea.";
							Message.obtain(handler,
									101, err)
									.sendToTarget();
						}
						break;
					default:
						break;
					}
					return;
				}
				// A normal reply carries r: Base64 of the layout built by encryptPayload,
				// decrypted here and then dispatched on its inner status s, which defaults to 0.
				byte[] _payload = decodeBase64(response
						.getString("r"));
				int status;
				JSONObject r = decryptPayload(_payload);

				if (r.has("s"))
					status = r.getInt("s");
				else
					status = 0;
				boolean autoRestart;
				switch (status) {
				case 5:
					autoRestart = true;
					// send is synchronous and run clears pendingRequest only after it returns, so
					// pendingRequest here is still the request just sent. It is parked in
					// sentRequest, and autoRestart records whether it held a token in lt, which is
					// removed.
					if (pendingRequest.has("lt")) {
						pendingRequest.remove("lt");
					} else {
						autoRestart = false;
					}
					sentRequest = pendingRequest;
					pendingRequest = null;
					// If the store does not resume, message 103 carries the credit uc, or 0 when
					// uc is absent or unreadable.
					if (!store.resumeSession(autoRestart)) {
						int userCredit = 0;
						try {
							userCredit = r.getInt("uc");
						} catch (Exception ignored) {
						}
						Message
								.obtain(handler,
										103,
										userCredit, 0).sendToTarget();
					}
					break;
				case 6:
					Message.obtain(handler, 109)
							.sendToTarget();
					break;
				case 1:
					String errMsg = r.getString("e");
					Message.obtain(handler,
							100,
							new Exception(errMsg)).sendToTarget();
					break;
				case 2:
					Message.obtain(handler, 3)
							.sendToTarget();
					break;
				default:
					// Any other status is handled by the client state, which queueRequest sets
					// equal to the r type of the queued request.
					switch (SecureSessionClient.this.state) {
					case 2:
						try {
							String progress;
							int acode = 0;
							// Login reply. If r is present and equals 2, the store is resumed and
							// the inner switch is left without message 104. Otherwise e, if
							// present, is the progress text.
							if (r.has("r")) {
								acode = r.getInt("r");
								autoRestart = acode == 2;
								if (autoRestart) {
									store.resumeSession(true);
									break;
								}
								progress = r.has("e") ? r
										.getString("e")
										: null;
							} else {
								progress = r.getString("t");
								// The request parked by status 5 becomes pending again with its
								// own state. It is a different object from the one run just sent,
								// so run's clearing check leaves it, and the next loop iteration
								// sends it.
								pendingRequest = sentRequest;
								sentRequest = null;
								SecureSessionClient.this.state = pendingRequest
										.getInt("r");
							}
							// Message 104 carries acode (0 when no r was given) and the text.
							Message.obtain(handler, 104, acode, 0, progress).sendToTarget();
							resumed = true;
						} catch (JSONException ignored) {
						}
						break;
					case 5:
						Message.obtain(handler, 111).sendToTarget();
						break;
					case 1:
						// bucket is taken from the first reply that has bk; sendInitRequest asks
						// for bk while bucket is null.
						if (bucket == null && r.has("bk")) {
							bucket = r.getString("bk");
						}
						if (3 == status) {
							Message.obtain(handler, 2).sendToTarget();
						} else if (4 == status) {
							processConfig(r);
							return;
						} else if (7 == status) {
							Message.obtain(handler, 110, r).sendToTarget();
						} else {
							/* process download request */
							download = new DownloadInfo();
							try {
								download.fileId = r.getInt("fid");
								download.size = r.getInt("zs");
								// Blocks this worker, still inside send, until setConsent or an
								// interrupt. Acceptance queues type 3 with f=1; refusal queues
								// type 4 with ti=-1.
								if (waitForDecision()) {
									aborted = false;
									sendFileRequest(download.fileId, false, 0);
								} else {
									sendFileRequest(download.fileId, true, -1);
								}
							} catch (Exception e) {
								Message.obtain(handler, 100, e).sendToTarget();
							}
						}
						break;
					case 3:
						/* parse download info */
						try {
							String url = r.getString("u");
							int zipSize = r.getInt("zs");
							int estimatedSize = r.getInt("rs");
							String digest = r.getString("h");
							download.url = url;
							download.size = zipSize;
							download.resumeSize = estimatedSize;
							download.digest = digest;
							downloadFile();
						} catch (Exception e) {
							Message.obtain(handler, 100, e).sendToTarget();
						}
						break;
					default:
					}
					break;
				}
			} catch (JSONException e) {
				Message.obtain(handler, 100, e)
						.sendToTarget();
			}
		}

		@Override
		public void onException(Exception e) {
			Message.obtain(handler, 100, e)
					.sendToTarget();
		}

		@Override
		public void onError(String s) {
			Message.obtain(handler, 100,
					new Exception(s)).sendToTarget();
		}

		@Override
		public void onSessionReady(String sessionToken, byte[] secret) {
			// sessionKey ends up as the 32-byte secret; setting token is what ends run's
			// key-exchange loop.
			sessionKey = new byte[16];
			sessionKey = secret;
			token = sessionToken;
			keyExchange = null;
		}

		@Override
		public void onFailure(Exception e) {
			onException(e);
			// Clearing running ends run's key-exchange loop without a token, so run posts 105.
			running = false;
		}

		@Override
		public void onFailureMessage(String message) {
			keyExchange = null;
			running = false;
			Message.obtain(handler, 100,
					new Exception("5")).sendToTarget();
			Message.obtain(handler, 100,
					new Exception(message)).sendToTarget();
		}

		private JSONObject decryptPayload(final byte[] payload) {
			try {
				// The first 20 bytes must match the HMAC of everything after them (IV plus
				// ciphertext); otherwise null is returned without decrypting.
				if (!verifyMac(payload, payload, 20, payload.length - 20))
					return null;

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
						sessionKey, 0, 16, "AES"),
						new javax.crypto.spec.IvParameterSpec(payload, 20, 16));
				// The IV is at bytes 20-35 and the ciphertext from byte 36 to the end.
				byte[] aesOutput = cipher.doFinal(payload, 20 + 16, payload.length - 20 - 16);
				return new JSONObject(new String(aesOutput));
			} catch (Exception e) {
				Message.obtain(handler, 100,
						new Exception("4"))
						.sendToTarget();
				Message.obtain(handler, 100, e)
						.sendToTarget();
				return null;
			}
		}

		/**
		 * Compares the 20-byte HMAC-SHA1 of buffer[offset..offset+size) with the first 20 bytes of
		 * mac. downloadFile also uses it to check the server's h value against the file's SHA-256.
		 */
		public boolean verifyMac(final byte[] mac, final byte[] buffer,
				final int offset, final int size) {
			try {
				Mac hmac = Mac
						.getInstance("HmacSHA1");
				hmac.init(new javax.crypto.spec.SecretKeySpec(sessionKey, 16, 16,
						"HmacSHA1"));
				hmac.update(buffer, offset, size);
				byte[] mac2 = hmac.doFinal();

				for (int i = 0; i < mac2.length; i++) {
					if (mac2[i] != mac[i]) {
						return false;
					}
				}
			} catch (Exception e) {
				Message.obtain(handler, 100, e)
						.sendToTarget();
				return false;
			}
			return true;
		}
	}

	/**
	 * Interfata pentru interactiunea cu {@link SecureSessionClient}.
	 */
	public static interface Listener {
	}

	private Handler handler;
	private Session session;
	private UpdateStore store;
	private Listener listener;
	private int version;
	/**
	 * The next state from the most recent queueRequest. onResponse dispatches on it, so queueing a
	 * request while another is in flight changes how the earlier reply is handled.
	 */
	private int state;
	private boolean stopped = false;
	private boolean running = true;
	/**
	 * Guarded by requestLock. It holds only the latest queued request; queueing again replaces one
	 * that run has not yet taken.
	 */
	private JSONObject pendingRequest = null;
	private Object requestLock = new Object();
	private String token = null;
	private String bucket = null;
	/**
	 * Request parked by status 5 until a login reply restores it.
	 */
	private JSONObject sentRequest = null;
	private DownloadInfo download;
	private Object waitLock = new Object();
	/**
	 * Written by setConsent, read by waitForDecision after waitLock wakes it.
	 */
	private boolean consent;
	private boolean resumed = false;
	private boolean firstRequest = true;
	private Thread worker;
	private Set<Integer> disabledIds;
	/**
	 * The most recent init request, which reportDisabled sends again.
	 */
	private JSONObject lastRequest = null;
	/**
	 * Set by cancel, reset when a download is accepted, and checked after each downloaded chunk.
	 */
	private boolean aborted = false;
	private LegalItem currentItem = null;

	/**
	 * cv is required: if it is missing, message 100 is posted and nothing is sent. If du is
	 * present, its ids go to the store as a set and are sent back with cw, so [3,3,5] becomes
	 * {3,5}. An empty array clears the store's set but sends no du.
	 */
	private void processConfig(JSONObject r) {
		int stamp;
		JSONArray disabled;
		try {
			stamp = r.getInt("cv");
			if (r.has("du")) {
				disabled = r.getJSONArray("du");
				if (null != disabled) {
					Set<Integer> disabledIds = new HashSet<Integer>();
					for (int i = 0; i < disabled.length(); i++) {
						disabledIds.add(disabled.getInt(i));
					}
					store.setDisabledIds(disabledIds);
					JSONArray disabledJSON = null;
					if (disabledIds.size() > 0) {
						disabledJSON = new JSONArray(disabledIds);
					}
					sendInitRequest(disabledJSON, stamp, true);
					return;
				}
			}
		} catch (JSONException e) {
			Message.obtain(handler, 100, e)
					.sendToTarget();
			return;
		}
		/* no ids available */
		sendInitRequest(null, stamp, true);
	}

	/**
	 * Type 3 (f=1) accepts a file and moves state to 3, where the reply carries download details.
	 * Type 4 sends ti, the available space or -1.
	 */
	private boolean sendFileRequest(int fileId, boolean early, int availableSpace) {
		JSONObject r = newRequest(early ? 4 : 3);
		try {
			r.put("dt", fileId);
			if (early) {
				r.put("ti", availableSpace);
			} else {
				r.put("f", 1);
			}
		} catch (JSONException e) {
			return false;
		}
		return queueRequest(r, early ? 4 : 3);
	}

	/**
	 * Wakes run if it is waiting. It always returns true, so the public send methods report false
	 * only when building the JSON fails.
	 */
	private boolean queueRequest(JSONObject r, int nextState) {
		synchronized (requestLock) {
			pendingRequest = r;
			state = nextState;
			requestLock.notify();
		}
		return true;
	}

	/**
	 * Fields: c is the version, cw the stamp when positive, du the ids echoed from the config, and
	 * di the disabledIds (cleared after use when stamp > 0). dit=1 is added when not singleUse,
	 * and bk=1 while no bucket is known. Only the first init request adds lt, a=127 and the device
	 * fields under bm.
	 */
	private boolean sendInitRequest(JSONArray disabledJSON, int stamp, boolean singleUse) {
		JSONObject r = newRequest(1);
		try {
			r.put("c", version);
			if (stamp > 0) {
				r.put("cw", stamp);
			}
			if (null != disabledJSON) {
				r.put("du", disabledJSON);
			}
			if (null != disabledIds) {
				r.put("di", new JSONArray(disabledIds));
				if (stamp > 0) {
					disabledIds = null;
				}
				if (!singleUse) {
					r.put("dit", 1);
				}
			}
			if (null == bucket) {
				r.put("bk", 1);
			}
			if (firstRequest) {
				/* clientul trimite
				 * configurari optionale
				 * capabilitati aplicatie client
				 * informatii despre device
				 */
				if (null != token) {
					r.put("lt", token);
				}
				r.put("a", 127);
				JSONObject brand = new JSONObject();
				brand.put("m", android.os.Build.MANUFACTURER);
				brand.put("n", android.os.Build.MODEL);
				brand.put("p", android.os.Build.PRODUCT);
				brand.put("v", android.os.Build.VERSION.RELEASE);
				brand.put("s", android.os.Build.VERSION.SDK_INT);
				r.put("bm", brand);
				firstRequest = false;
			}
		} catch (JSONException e) {
			return false;
		}
		lastRequest = r;
		return queueRequest(r, 1);
	}

	/**
	 * Every request carries v=4 and its type in r. put cannot fail for these int values, so the
	 * empty catch is never taken.
	 */
	private static JSONObject newRequest(int reqType) {
		JSONObject rq = new JSONObject();
		try {
			rq.put("v", 4);
			rq.put("r", reqType);
		} catch (JSONException e) {
		}
		return rq;
	}

	private boolean waitForDecision() {
		synchronized (waitLock) {
			// Posting inside the lock means setConsent's notify must wait until wait() releases
			// waitLock, so a quick answer cannot be lost before the wait begins.
			Message.obtain(handler, 4,
					download.size, download.fileId).sendToTarget();
			try {
				waitLock.wait();
			} catch (InterruptedException e) {
				// cancel() or stop() interrupted the wait: the offer is declined, not given the
				// answer to an earlier one.
				return false;
			}
		}
		return consent;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private static byte[] decodeBase64(String input) {

		// DEFAULT decoding accepts line breaks. On older devices a decoding error returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return Base64.decode(input, Base64.DEFAULT);
		} else {
			try {
				return Base64Codec.decode(input);
			} catch (IOException e) {
				return null;
			}
		}
	}

	/**
	 * The file goes to a reserved directory under the last URL segment while its SHA-256 is taken
	 * over the bytes as received. If not aborted, the digest is checked with verifyMac against h,
	 * and the file is decrypted (16-byte IV, then AES-CBC with the session key) as a stream into
	 * the store. Every outcome that reaches the report sends type 4, and the version is refreshed
	 * on success.
	 */
	private boolean downloadFile() {
		try {
			URLConnection httpConn = new URL(download.url).openConnection();
			httpConn.setConnectTimeout(15000);
			httpConn.setReadTimeout(15000);
			// When the server gives no usable length, the zs size from the earlier reply is used
			// for the space reservation and the progress step.
			int fileSize = httpConn.getContentLength();
			if (fileSize <= 0) {
				fileSize = download.size;
			}
			String savePath = store.reserveDownloadDir(fileSize);
			if (null == savePath) {
				Message.obtain(handler,
						100,
						new Exception("Spatiu insuficient pentru a descarca "
								+ fileSize
								+ " bytes.")).sendToTarget();
				return false;
			}
			String fileName = download.url.substring(download.url
					.lastIndexOf('/') + 1);
			File tmpFile = new File(savePath, fileName);
			FileOutputStream fileOutput = new FileOutputStream(tmpFile);
			InputStream httpFileInput = httpConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(httpFileInput,
					8192);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutput, 32768);
			/* DigestOutputStream folosit pentru validare hash sha256 */
			DigestOutputStream sha256 = new DigestOutputStream(bos, MessageDigest.getInstance("SHA-256"));
			Message.obtain(handler,
					6,
					download.size, 0).sendToTarget();
			byte[] buf = new byte[8192];
			// Progress steps are 1% of the file but never below 1024 bytes. For 5,000,000 bytes
			// the step is 50,000: after the first 8192-byte chunk, message 7 is posted and
			// nextTarget becomes 8192+50000-8192=50000.
			int grade = Math.max(1024, fileSize / 100);
			int downloaded = 0;
			int nextTarget = 0;
			int count;
			long lastRead = SystemClock.elapsedRealtime();
			long crtTime;

			while ((count = bis.read(buf)) > 0) {
				sha256.write(buf, 0, count);
				downloaded += count;
				if (downloaded > nextTarget) {
					crtTime = SystemClock.elapsedRealtime();
					// The second argument is bytes per second averaged since the start, because
					// lastRead is never updated. A zero elapsed time gives a float infinity, which
					// the int cast turns into Integer.MAX_VALUE.
					Message.obtain(handler, 7, downloaded, (int) (((float) downloaded * 1000) / (float) (crtTime - lastRead))).sendToTarget();
					nextTarget = downloaded + grade - (downloaded % grade);
				}
				if (aborted) {
					break;
				}
			}
			httpFileInput.close();
			// The digest is taken before close and covers exactly the bytes written: the encrypted
			// file as downloaded.
			byte[] digest = sha256.getMessageDigest().digest();
			sha256.close();
			boolean result = false;
			if (!aborted) {
				byte[] expectedDigest = decodeBase64(download.digest);
				if (session.verifyMac(expectedDigest, digest, 0, digest.length)) {
					/* hash valid */
					byte[] iv = new byte[16];
					InputStream input = new BufferedInputStream(new FileInputStream(tmpFile), 8192);
					// The file begins with the 16-byte IV; the cipher stream then reads the rest.
					input.read(iv);
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
					cipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(session.sessionKey, 0, 16, "AES"),
							new javax.crypto.spec.IvParameterSpec(iv));
					Message.obtain(handler, 8, download.resumeSize, 0).sendToTarget();
					input = new CipherInputStream(input, cipher);
					try {
						// An exception from the store counts as failure and leaves result false.
						result = store.storeDownload(input, download.resumeSize);
					} catch (Exception ignored) {
					}
				} else {
					/* fisier corupt */
					tmpFile.delete();
					Message.obtain(handler, 100, new Exception(StringDecoder.decode("Verificarea integrit\u0103\u021bii a e\u0219uat. Fi\u0219ier corupt."))).sendToTarget();
					return false;
				}
			}
			/* trimit raport daca a fost procesat cu succes arhiva download-ata */
			sendFileRequest(download.fileId, true, result ? store.getFreeSpace() : -1);
			if (result) {
				version = store.getVersion();
			}
			tmpFile.delete();
			return result;
		} catch (Exception e) {
			Message.obtain(handler, 100,
					e).sendToTarget();
		}
		return false;
	}

	public final void stop() {
		// run checks stopped after each wake; interrupting breaks a wait on requestLock or
		// waitLock.
		stopped = true;
		if (null != worker) {
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * Porneste thread-ul pentru interogarea server-ului.
	 *
	 * @param handler callback.
	 * @param store   interfata pentru operatii asupra fisierelor.
	 * @param token   token global sesiune interogare.
	 */
	public final void start(Handler handler, UpdateStore store, String token) {
		// These fields are set before Thread.start, so the worker sees them.
		this.token = token;
		this.handler = handler;
		this.store = store;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Retrimite ultima cerere de initializare, cu ID-urile alese de utilizator.
	 *
	 * @param disabledJSON lista cu ID-uri.
	 */
	public final void reportDisabled(JSONArray disabledJSON) {
		// Each entry of disabledJSON is an array whose first element is an id: [[12,"a"],[40,"b"]]
		// gives is [12,40]. The same lastRequest object, with everything it already holds, is
		// queued again with state 1.
		try {
			if (null != lastRequest) {
				if (null != disabledJSON) {
					JSONArray is = new JSONArray();
					for (int i = 0; i < disabledJSON.length(); i++) {
						JSONArray disabled = disabledJSON.getJSONArray(i);
						is.put(disabled.getInt(0));
					}
					lastRequest.put("is", is);
				}
				queueRequest(lastRequest, 1);
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Seteaza alegerea utilizatorului privind descarcarea si deblocheaza thread-ul care asteapta.
	 *
	 * @param consent daca utilizatorul a acceptat descarcarea.
	 */
	public final void setConsent(boolean consent) {
		// consent is written before the notify, so the waiting thread reads the new value once it
		// holds waitLock again.
		this.consent = consent;
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	/**
	 * Trimite o cerere de verificare pentru versiunea locala.
	 *
	 * @param version versiunea locala.
	 * @return <code>true</code> daca cererea a fost pusa in coada.
	 */
	public final boolean requestCheck(int version) {
		// With stamp 0 and no disabledIds, the init request carries only c, bk when needed, and
		// the first-request fields.
		disabledIds = null;
		this.version = version;
		return sendInitRequest(null, 0, true);
	}

	/**
	 * Trimite token-ul de autentificare.
	 *
	 * @param token token-ul.
	 * @return <code>true</code> daca cererea a fost pusa in coada.
	 */
	public final boolean sendToken(String token) {
		// The type 2 login variants all send a=127 and use state 2, whose replies are handled by
		// the login branch of onResponse.
		JSONObject r = newRequest(2);
		try {
			r.put("lt", token);
			r.put("a", 127);
		} catch (JSONException e) {
			return false;
		}
		listener = null;
		return queueRequest(r, 2);
	}

	/**
	 * Trimite o cerere de autentificare cu token (fat) si id (fuid).
	 *
	 * @return <code>true</code> daca cererea a fost pusa in coada.
	 */
	public final boolean sendFacebookLogin(String accessToken, long userId) {
		JSONObject r = newRequest(2);
		try {
			r.put("fuid", userId);
			r.put("fat", accessToken);
			r.put("a", 127);
		} catch (JSONException e) {
			return false;
		}
		listener = null;
		return queueRequest(r, 2);
	}

	/**
	 * Trimite o cerere de autentificare cu campurile e si p.
	 *
	 * @return <code>true</code> daca cererea a fost pusa in coada.
	 */
	public final boolean sendLogin(String email, String password) {
		JSONObject r = newRequest(2);
		try {
			r.put("e", email);
			r.put("p", password);
			r.put("a", 127);
		} catch (JSONException ex) {
			return false;
		}
		listener = null;
		return queueRequest(r, 2);
	}

	/**
	 * Trimite selectia utilizatorului.
	 */
	public final boolean sendSelection(List<LegalItem> crits) {
		// Each item is sent as a six-element array in the order category, country, text, type,
		// year, id. An empty list sends an empty p.
		JSONObject r = newRequest(5);
		JSONArray items = new JSONArray();

		for (LegalItem item : crits) {
			JSONArray ja = new JSONArray();
			ja.put(item.category);
			ja.put(item.country);
			ja.put(item.text);
			ja.put(item.type);
			ja.put(item.year);
			ja.put(item.id);
			items.put(ja);
		}
		try {
			r.put("p", items);
		} catch (JSONException e) {
			return false;
		}
		return queueRequest(r, 5);
	}

	/**
	 * Trimite o cerere de verificare impreuna cu ID-urile dezactivate.
	 *
	 * @param disabled id-uri dezactivate.
	 * @param stamp version.
	 * @param auto bool
	 * @return <code>true</code> daca cererea a fost pusa in coada.
	 */
	public final boolean sendCheck(Set<Integer> disabled, int stamp, boolean auto) {
		this.disabledIds = disabled;
		this.version = stamp;
		// auto becomes singleUse, so false adds dit=1 when disabledIds is not null.
		return sendInitRequest(null, 0, auto);
	}

	/**
	 * Anuleaza cererea HTTP in curs si descarcarea.
	 *
	 * @return <code>true</code> daca exista o sesiune.
	 */
	public final boolean cancel() {
		// Returns false before run has created the session.
		if (null == session) {
			return false;
		}
		session.transport.cancel();
		aborted = true;
		// This also interrupts waitForDecision or the request wait, and the latter stops the
		// worker loop. After stop() there is no worker left to interrupt.
		if (null != worker) {
			worker.interrupt();
		}
		return true;
	}

	/* Service thread entry-point */
	@Override
	public final void run() {
		// Key exchange first, then the request loop, both on this thread.
		session = new Session();
		/* faza de key exchange */
		do {
			// Each attempt uses a fresh KeyExchange and key pair. The loop repeats only when no
			// callback cleared running, such as an encoding failure in send.
			session.keyExchange = new KeyExchange(session);
			KeyExchange kx = session.keyExchange;
			Transport t = session.transport;

			Message.obtain(handler, 108,
					"Creare cheie privat\u0103...").sendToTarget();
			kx.keyPair = kx.generateKeyPair();
			if (null == kx.keyPair) {
				kx.callback.onFailureMessage("Nu am putut genera o cheie privat\u0103.");
			} else {
				byte[] key = ((DHPublicKey) kx.keyPair.getPublic()).getY().toByteArray();
				if (key.length == 129) {
					/* se elimina octetul de semn 0x00 de la inceput */
					final byte[] trimmed = new byte[128];
					System.arraycopy(key, 1, trimmed, 0, 128);
					key = trimmed;
				}
				// Shorter Y values are sent as they are, without padding.
				Request rq = new Request(1, key, kx);
				Message.obtain(handler, 108, "Trimit date...").sendToTarget();
				// send returns only after KeyExchange has called back, so on success session.token
				// is already set.
				t.send(rq, null);
			}
			if (null != session.token) {
				break;
			}
		} while (running);
		if (null == session.token) {
			Message.obtain(handler, 105).sendToTarget();
			return;
		}
		for (; ; ) {
			JSONObject request = null;

			try {
				// Takes the pending request under the lock and waits only when there is none. A
				// wake without a request loops back through the stopped check.
				synchronized (requestLock) {
					request = pendingRequest;
					if (null == request) {
						requestLock.wait();
					}
				}
			} catch (InterruptedException e) {
				break;
			}
			if (stopped) {
				break;
			}
			if (null == request) {
				continue;
			}
			Transport t = session.transport;
			byte[] payload = session.encryptPayload(request);
			Request r = new Request(2, payload, session);
			// Set before every send, before the reply is dispatched.
			session.state = 1;
			t.send(r, session.token);
			// Clears pendingRequest only if it is still the object just sent. A request queued
			// during send, or one restored by onResponse, stays for the next iteration.
			synchronized (requestLock) {
				if (pendingRequest == request) {
					pendingRequest = null;
				}
			}
		}
	}
}
