package com.pelladex.machine.connector.connectors;

/**
 * Defines all methods to be implemented by each machine connector class.
 */

public interface IMachineConnector {

    /**
     * Listeners both supply connection settings and receive the fired connector events.
     */
    void addConnectorListener(IConnectorListener listener);
    void removeConnectorListener(IConnectorListener listener);
}
