package com.pelladex.machine.connector;

/*
 * <p>
 * Enumerato che specifica il tipo di connettore richiesto all'utenza
 * </p>
 */
public enum ConnectorType {
	MTCONNECT,
	OPC_UA,
	/**
	 * Selecting NONE makes the service return null instead of a connector.
	 */
	NONE
}
