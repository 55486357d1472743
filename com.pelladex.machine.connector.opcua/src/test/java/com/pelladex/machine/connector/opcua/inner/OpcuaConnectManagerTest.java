/*
 * Starts an OpcuaServerStub on a free local port and registers a listener whose endpoint, user,
 * password and search string OpcuaConnectManager uses to read the count. The test waits for a
 * first count, then for a strictly greater one, and finally checks that removeConnectorListener
 * stops delivery.
 */
package com.pelladex.machine.connector.opcua.inner;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.pelladex.machine.connector.connectors.ConnectorEvent;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.pelladex.stubs.connectors.OpcuaServerStub;

class OpcuaConnectManagerTest {

	@Test
	void listenerGetsRisingCountUntilRemoved() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number for the stub.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		OpcuaServerStub server = new OpcuaServerStub("localhost", port, "op", "pw", 300);
		server.startup();
		BlockingQueue<BigDecimal> counts = new LinkedBlockingQueue<>();
		IConnectorListener listener = new IConnectorListener() {
			public String getConnectorString() { return "opc.tcp://localhost:" + port + "/machine"; }
			public String getConnectorUser() { return "op"; }
			public String getConnectorPassword() { return "pw"; }
			public String getConnectorSearchString() { return "ns=2;iv=Machine"; }
			public void firedConnectorEvt(ConnectorEvent e) { counts.add(e.getQuantity()); }
		};
		OpcuaConnectManager mgr = new OpcuaConnectManager();
		mgr.activateService();
		try {
			mgr.addConnectorListener(listener);
			BigDecimal first = counts.poll(20, TimeUnit.SECONDS);
			assertNotNull(first, "no count from the OPC UA server");
			BigDecimal next;
			// Counts equal to or below the first are skipped; each wait lasts up to 10 seconds and
			// fails the test if nothing comes.
			do {
				next = counts.poll(10, TimeUnit.SECONDS);
				assertNotNull(next, "the count stopped");
			} while (next.compareTo(first) <= 0);

			mgr.removeConnectorListener(listener);
			// Events queued before the removal are dropped, so only events delivered during the
			// 2.5-second sleep count.
			counts.clear();
			Thread.sleep(2500);
			assertTrue(counts.isEmpty(), "a removed listener still gets events");
		} finally {
			mgr.deactivateService();
			server.shutdown();
		}
	}
}
