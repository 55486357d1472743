/*
 * Registers as an OSGi component that provides IMachineConnectorService; the framework injects one
 * MTConnect connector and one OPC UA connector before activation, and getMachineConnector maps
 * each ConnectorType to one of those injected references.
 */
package com.pelladex.machine.connector.inner;

import com.pelladex.machine.connector.ConnectorType;
import com.pelladex.machine.connector.IMachineConnectorService;
import com.pelladex.machine.connector.connectors.IMachineConnector;
import com.pelladex.machine.connector.mtconnect.IMachineMTConnectConnector;
import com.pelladex.machine.connector.opcua.IMachineOpcuaConnectConnector;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component(
		  property = {
			  "osgi.command.scope=test",
			  "osgi.command.function=machineConnectorServiceMgr"
		  },
		  service = IMachineConnectorService.class
		)
public class DftMachineConnectorService implements IMachineConnectorService  {
	
	@Reference
	IMachineMTConnectConnector mtConnector;
	
	@Reference
	IMachineOpcuaConnectConnector opcuaConnector;

	@Activate
	protected void activateService() {
		
	}
	
	
	@Deactivate
	protected void deactivateService() {
		
	}
	

	@Override
	public IMachineConnector getMachineConnector(ConnectorType connectorType) {
		// A null connectorType throws NullPointerException here, because switching on an enum
		// reference dereferences it.
		switch (connectorType) {
		case MTCONNECT:
			return mtConnector;
		case OPC_UA:
			return opcuaConnector;
		case NONE:
			// NONE returns null, so callers must check the result before using it.
			return null;
		default: {
			// Reached for any ConnectorType constant that has no case above.
			throw new UnsupportedOperationException("Richiesta di servizio non definito");
		}
		}
		
	}

}
