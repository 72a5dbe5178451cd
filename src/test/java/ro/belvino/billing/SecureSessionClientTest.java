/*
 * Runs SecureSessionClient against a StubServer on the loopback address. A HandlerThread receives
 * the client's messages and an in-memory UpdateStore receives the download. Each test calls
 * requestCheck, starts the client and waits on one latch, which storeDownload or a 105 or 3
 * message releases, whichever comes first. The test then checks the recorded messages and the text
 * unpacked into archive.
 */
package ro.belvino.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.belvino.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionClientTest {
	private StubServer server;
	private SecureSessionClient client = new SecureSessionClient();
	/**
	 * Filled on other threads and read by the test thread, so a copy-on-write list is used. It
	 * holds Integer codes and String texts side by side, which is why contains(4) finds a boxed
	 * code.
	 */
	private List<Object> messages = new CopyOnWriteArrayList<Object>();
	private CountDownLatch done = new CountDownLatch(1);
	private StringBuilder archive = new StringBuilder();
	private Handler handler;
	private boolean cancelOffer;

	private SecureSessionClient.UpdateStore store = new SecureSessionClient.UpdateStore() {
		public boolean resumeSession(boolean resume) { return false; }
		public int getVersion() { return archive.length() > 0 ? StubServer.VERSION : 0; }
		public String reserveDownloadDir(int need) { return System.getProperty("java.io.tmpdir"); }
		public int getFreeSpace() { return 1 << 30; }
		public void setDisabledIds(Set<Integer> disabled) { }

		// Reads each zip entry as its own gzip stream and appends its UTF-8 text. A failure is
		// recorded as a message instead of thrown, and the latch is counted down either way, so a
		// bad download ends the wait at once rather than after 30 seconds. The result is true only
		// if some text was unpacked.
		public boolean storeDownload(InputStream is, long e) {
			try {
				ZipInputStream zip = new ZipInputStream(is);
				while (null != zip.getNextEntry()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					new GZIPInputStream(zip).transferTo(out);
					archive.append(out.toString(StandardCharsets.UTF_8.name()));
				}
			} catch (Exception ex) {
				messages.add(ex.toString());
			}
			done.countDown();
			return archive.length() > 0;
		}
	};

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		System.setProperty("legi.server", server.url());
		System.setProperty("legi.server.key", server.publicKey());
		HandlerThread thread = new HandlerThread("session");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Code 100 carries an Exception in obj and is kept as its message text, which the
				// signature test searches; other codes are kept as the Integer what.
				messages.add(msg.what == 100 ? ((Exception) msg.obj).getMessage() : msg.what);
				if (msg.what == 4 && cancelOffer) {
					client.cancel();
				} else if (msg.what == 4) {
					client.setConsent(true);
				} else if (msg.what == 105 || msg.what == 3) {
					done.countDown();
				}
			}
		};
	}

	@After
	public void tearDown() {
		client.stop();
		server.stop();
		handler.getLooper().quit();
	}

	@Test
	public void downloadsVerifiedArchiveAfterConsent() throws Exception {
		client.requestCheck(0);
		client.start(handler, store, null);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertTrue(messages.toString(), messages.contains(4));
		assertTrue(archive.toString().contains("\"Ordonanța de urgență nr. 7"));
		assertTrue(archive.toString().contains("7,1,"));
		client.stop();
		assertTrue(client.cancel());
	}

	@Test
	public void cancelWhileOfferWaitsDeclinesIt() throws Exception {
		client.setConsent(true); // an earlier offer was accepted
		cancelOffer = true;
		client.requestCheck(0);
		client.start(handler, store, null);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// The short pause lets anything still under way reach storeDownload, so the empty archive
		// below means nothing was stored, not that storing came late.
		Thread.sleep(100);
		assertEquals(0, archive.length());
		assertTrue(messages.toString(), messages.contains(3));
	}

	@Test
	public void refusesReplySignedWithAnotherKey() throws Exception {
		// Only the other server's key is kept, so replies from the server started in setUp are
		// checked against a key that did not sign them.
		StubServer other = StubServer.start();
		System.setProperty("legi.server.key", other.publicKey());
		other.stop();
		client.requestCheck(0);
		client.start(handler, store, null);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(0, archive.length());
		assertTrue(messages.toString(), messages.toString().contains("Semn\u0103tura"));
		assertFalse(messages.contains(4));
	}
}
