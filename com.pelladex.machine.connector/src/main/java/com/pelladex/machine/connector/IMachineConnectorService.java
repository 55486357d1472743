/*
 * Declares the lookup through which callers get the machine connector that matches a requested
 * ConnectorType.
 */
package com.pelladex.machine.connector;

import com.pelladex.machine.connector.connectors.IMachineConnector;

public interface IMachineConnectorService {
	
	public IMachineConnector getMachineConnector( ConnectorType connectorType );

}
