/*
 * Runs DracoAsync's account requests against a local AccountServer, whose address goes into the
 * draco.host system property before any test runs. Each request runs in the background; the
 * helpers wait while the state is 1, read the final state and response, then cancel so the object
 * takes the next request. State 2 means answered and 3 means an error, and a response is a flat
 * array of field names, each followed by its value.
 */
package com.brimedor.radarstop.draco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimedor.radarstop.EngineHost;
import com.brimedor.radarstop.cpp.Callback;
import com.brimedor.radarstop.host.AccountServer;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account service, against the stand-in server that draco.host points at. */
@RunWith(RobolectricTestRunner.class)
public class DracoAsyncTest extends EngineHost {
	private static AccountServer server;
	private final DracoAsync draco = new DracoAsync();

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back; the server is static,
		// so every test in the class shares it.
		server = new AccountServer(0);
		System.setProperty("draco.host", "http://127.0.0.1:" + server.port());
	}

	private void awaitEnd() throws Exception {
		// Polls every 10 ms for up to 10 s; state 1 means the request is still running.
		for (int i = 0; i < 1000 && draco.getState() == 1; ++i)
			Thread.sleep(10);
	}

	/** Runs one request to its end; returns the final state and the response. */
	private Object[] call(BooleanSupplier request) throws Exception {
		assertTrue(request.getAsBoolean());
		awaitEnd();
		Object[] result = {draco.getState(), draco.getResponse()};
		// Cancel resets the object, which would otherwise refuse the next request, as
		// oneRequestAtATimeUntilCancel shows.
		draco.cancel();
		return result;
	}

	private void assertAnswer(Object[] result, Object... fields) {
		assertEquals(2, result[0]);
		assertArrayEquals(fields, (Object[]) result[1]);
	}

	@Test
	public void eachOperationIsAnswered() throws Exception {
		assertAnswer(call(() -> draco.register("ann@example.org", "Ann", "pw1", true, false)),
				"status", "OK", "nick", "Ann", "profil", "NOWOSCI_HANDLOWE_BRIMEDOR");
		assertAnswer(call(() -> draco.login("ann@example.org", "pw1")), "status", "OK", "nick", "Ann");
		assertAnswer(call(() -> draco.radarRegister("ann@example.org")),
				"status", "OK", "nrSeryjny", "SERIAL_NUMBER_PLACEHOLDER", "hid", Callback.GetProcessedIMEI());
		assertAnswer(call(() -> draco.changeNick("ann@example.org", "<Ann & Co>")), "status", "OK", "nick", "<Ann & Co>");
		// Index 3 is the value of the response's second field; the login two lines down shows it
		// is the password now accepted.
		Object[] renewed = (Object[]) call(() -> draco.changePassword("ann@example.org"))[1];
		assertAnswer(call(() -> draco.login("ann@example.org", "pw1")), "status", "ERROR", "message", "wrong password");
		assertAnswer(call(() -> draco.login("ann@example.org", (String) renewed[3])), "status", "OK", "nick", "<Ann & Co>");
	}

	@Test
	public void refusalsAreReported() throws Exception {
		call(() -> draco.register("bob@example.org", "Bob", "pw", false, false));
		assertAnswer(call(() -> draco.register("bob@example.org", "Rob", "pw", false, true)),
				"status", "ERROR", "message", "email already registered");
		assertAnswer(call(() -> draco.radarRegister("nobody@example.org")), "status", "ERROR", "message", "unknown email");
	}

	@Test
	public void oneRequestAtATimeUntilCancel() throws Exception {
		assertTrue(draco.login("ann@example.org", "x"));
		assertFalse(draco.login("ann@example.org", "x"));
		awaitEnd();
		assertFalse("a finished request blocks the next", draco.login("ann@example.org", "x"));
		draco.cancel();
		// Cancel brings the state back to 0.
		assertEquals(0, draco.getState());
	}

	@Test
	public void anUnreachableServerEndsInError() throws Exception {
		int port = server.port();
		// The server is stopped so the request cannot connect. In finally a new server takes the
		// same port, since the static server and the draco.host property serve the later tests.
		server.stop();
		try {
			assertEquals(3, call(() -> draco.login("ann@example.org", "pw1"))[0]);
		} finally {
			server = new AccountServer(port);
		}
	}
}
