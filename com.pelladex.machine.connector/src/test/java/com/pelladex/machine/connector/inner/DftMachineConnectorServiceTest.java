/*
 * Checks that getMachineConnector returns the object held in the field for each ConnectorType:
 * mtConnector for MTCONNECT, opcuaConnector for OPC_UA, and null for NONE. The fields are assigned
 * directly, without activating the service.
 */
package com.pelladex.machine.connector.inner;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.connector.mtconnect.inner.MTConnectManager;
import com.pelladex.machine.connector.connectors.IConnectorListener;
import com.pelladex.machine.connector.opcua.IMachineOpcuaConnectConnector;

class DftMachineConnectorServiceTest {

	@Test
	void returnsTheConnectorOfEachTypeAndNullForNone() {
		DftMachineConnectorService service = new DftMachineConnectorService();
		service.mtConnector = new MTConnectManager();
		// Empty methods are enough, because the test only compares identity with assertSame.
		service.opcuaConnector = new IMachineOpcuaConnectConnector() {
			public void addConnectorListener(IConnectorListener listener) {
			}

			public void removeConnectorListener(IConnectorListener listener) {
			}
		};
		assertSame(service.mtConnector, service.getMachineConnector(ConnectorType.MTCONNECT));
		assertSame(service.opcuaConnector, service.getMachineConnector(ConnectorType.OPC_UA));
		assertNull(service.getMachineConnector(ConnectorType.NONE));
	}
}
