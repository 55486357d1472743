/*
 * Callback interface: listeners registered with a connector supply connection settings and
 * credentials, and receive connector events.
 */
package com.pelladex.machine.connector.connectors;

public interface IConnectorListener {

    String getConnectorString();
    String getConnectorUser();
    String getConnectorPassword();

    String getConnectorSearchString();
    void firedConnectorEvt(ConnectorEvent e);
}
