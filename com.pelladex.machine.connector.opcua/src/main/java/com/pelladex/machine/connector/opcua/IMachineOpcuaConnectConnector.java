package com.pelladex.machine.connector.opcua;

import com.pelladex.machine.connector.connectors.IMachineConnector;

/**
 * Trattazione connet OPCUA
 * connectorType=OPCUA
 * connectorString=[opc.tcp]://server/path
 * connectorUser=
 * connectorPassword=
 * connectorSearchString=ns=namespace;iv=identifier-value
 *
 */
public interface IMachineOpcuaConnectConnector extends IMachineConnector {

}
