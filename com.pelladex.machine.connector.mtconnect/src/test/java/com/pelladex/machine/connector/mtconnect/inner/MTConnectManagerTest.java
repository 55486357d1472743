/*
 * Runs MTConnectManager against local agents built on the JDK HttpServer. Each listener's
 * connector string is the URL the manager fetches, and the PartCount of the returned document
 * reaches the listener through firedConnectorEvt. One test checks that a non-numeric count fires
 * nothing while a numeric one on another listener still does; the other checks that an agent which
 * never replies does not hold up the next listener. Events go into concurrent collections because
 * the manager delivers them while the test thread reads.
 */
package com.pelladex.machine.connector.mtconnect.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.pelladex.machine.connector.connectors.ConnectorEvent;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.sun.net.httpserver.HttpServer;

class MTConnectManagerTest {

	/**
	 * Streams document with one PartCount element whose text is the given count, such as "42" or
	 * "n/a".
	 */
	private static String doc(String count) {
		return "<MTConnectStreams><Streams><DeviceStream name=\"M1\"><ComponentStream component=\"Path\"><Events>"
				+ "<PartCount dataItemId=\"pc\" name=\"part_count1\">" + count + "</PartCount>"
				+ "</Events></ComponentStream></DeviceStream></Streams></MTConnectStreams>";
	}

	/**
	 * Only the connector string is used. Each event is added to the given list, so a list whose
	 * add is overridden can forward events to a queue the test waits on.
	 */
	private record Listener(String url, java.util.List<ConnectorEvent> events) implements IConnectorListener {
		public String getConnectorString() { return url; }
		public String getConnectorUser() { return null; }
		public String getConnectorPassword() { return null; }
		public String getConnectorSearchString() { return null; }
		public void firedConnectorEvt(ConnectorEvent e) { events.add(e); }
	}

	/** Agent answering 42, or a non-numeric count on paths ending in "bad". */
	private static HttpServer agent() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Paths ending in "bad" get "n/a", which is not a number; all other paths get 42.
			byte[] body = doc(ex.getRequestURI().getPath().endsWith("bad") ? "n/a" : "42").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	void pollsEachListenerUrlAndFiresNumericPartCountOnly() throws Exception {
		HttpServer server = agent();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		MTConnectManager manager = new MTConnectManager();
		LinkedBlockingQueue<ConnectorEvent> good = new LinkedBlockingQueue<>();
		CopyOnWriteArrayList<ConnectorEvent> bad = new CopyOnWriteArrayList<>();
		// the non-numeric listener is polled first in every round
		manager.addConnectorListener(new Listener(base + "/bad", bad));
		manager.addConnectorListener(new Listener(base + "/current", new CopyOnWriteArrayList<>() {
			@Override
			public boolean add(ConnectorEvent e) { return good.add(e); }
		}));
		manager.activateService();
		try {
			// poll returns null after 30 seconds without an event, and getQuantity then fails the
			// test.
			ConnectorEvent e = good.poll(30, TimeUnit.SECONDS);
			assertEquals(new BigDecimal("42"), e.getQuantity());
			assertTrue(bad.isEmpty());
		} finally {
			manager.deactivateService();
			server.stop(0);
		}
	}

	@Test
	void anAgentThatNeverAnswersDoesNotStopThePolling() throws Exception {
		HttpServer server = agent();
		MTConnectManager manager = new MTConnectManager();
		LinkedBlockingQueue<ConnectorEvent> good = new LinkedBlockingQueue<>();
		// the connection is accepted by the backlog, the request is never answered
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			manager.addConnectorListener(new Listener("http://127.0.0.1:" + silent.getLocalPort() + "/current", new CopyOnWriteArrayList<>()));
			manager.addConnectorListener(new Listener("http://127.0.0.1:" + server.getAddress().getPort() + "/current",
					new CopyOnWriteArrayList<>() {
						@Override
						public boolean add(ConnectorEvent e) { return good.add(e); }
					}));
			manager.activateService();
			assertNotNull(good.poll(40, TimeUnit.SECONDS), "polling stopped at the silent agent");
		} finally {
			manager.deactivateService();
			server.stop(0);
		}
	}
}
