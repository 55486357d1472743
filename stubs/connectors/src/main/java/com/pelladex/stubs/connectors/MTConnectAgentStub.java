/*
 * Stand-in for the MTConnect agent of a machine, the HTTP endpoint that MTConnectManager (com.pelladex.machine.connector.mtconnect) polls.
 * GET /current answers an MTConnectStreams document whose Path component carries
 * Events/PartCount name="part_count1": the pieces made since the start, one more every mtconnect.stub.period seconds.
 * Start: mvn -q -f stubs/connectors compile exec:java -Dexec.mainClass=com.pelladex.stubs.connectors.MTConnectAgentStub
 * Settings (system properties): mtconnect.stub.host (localhost), mtconnect.stub.port (5000), mtconnect.stub.period (5).
 * Connector string of the machine: http://localhost:5000/current
 */
package com.pelladex.stubs.connectors;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import com.sun.net.httpserver.HttpServer;

public class MTConnectAgentStub {

	private static final String DOC = """
			<?xml version="1.0" encoding="UTF-8"?>
			<MTConnectStreams xmlns="urn:mtconnect.org:MTConnectStreams:1.3">
			  <Header creationTime="%2$s" sender="stub" instanceId="1" version="1.3" bufferSize="131072" firstSequence="1" lastSequence="%1$d" nextSequence="%1$d"/>
			  <Streams>
			    <DeviceStream name="Machine" uuid="stub-machine">
			      <ComponentStream component="Path" name="path" componentId="pth">
			        <Events>
			          <PartCount dataItemId="pc1" name="part_count1" sequence="%1$d" timestamp="%2$s">%1$d</PartCount>
			        </Events>
			      </ComponentStream>
			    </DeviceStream>
			  </Streams>
			</MTConnectStreams>
			""";

	public static void main(String[] args) throws IOException {
		String host = System.getProperty("mtconnect.stub.host", "localhost");
		int port = Integer.getInteger("mtconnect.stub.port", 5000);
		long period = Long.getLong("mtconnect.stub.period", 5) * 1000;
		long start = System.currentTimeMillis();
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		// Only /current is served, for any HTTP method, and query parameters such as path or at
		// are ignored; a real MTConnect agent also serves /probe and /sample, and sets
		// nextSequence to lastSequence plus one.
		server.createContext("/current", ex -> {
			long pieces = (System.currentTimeMillis() - start) / period;
			byte[] body = String.format(DOC, pieces, Instant.now()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/xml");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("MTConnect agent stub: http://" + host + ":" + port + "/current");
	}
}
