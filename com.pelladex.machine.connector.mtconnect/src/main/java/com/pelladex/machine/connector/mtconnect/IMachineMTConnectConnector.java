package com.pelladex.machine.connector.mtconnect;

import com.pelladex.machine.connector.connectors.IMachineConnector;

/**
 * Interfaccia pubblica del servizio di recupero informazioni dai connettori MTConnect.
 *
 */
public interface IMachineMTConnectConnector extends IMachineConnector {

	

}
