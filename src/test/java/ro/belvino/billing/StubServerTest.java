/*
 * Subclasses share one server across all their tests, since it starts and stops once per class, so
 * its sessions and recorded purchases carry over from test to test.
 */
package ro.belvino.billing;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import ro.belvino.stub.StubServer;

/** Starts the stub server for a test class and points the app at it. */
abstract class StubServerTest {
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		System.setProperty("legi.server", server.url());
		System.setProperty("legi.server.key", server.publicKey());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
