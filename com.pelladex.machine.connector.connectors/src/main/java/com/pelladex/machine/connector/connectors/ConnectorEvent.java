/*
 * Carries one reading from a machine connector to its listeners: a mutable BigDecimal count, null
 * until setQuantity is called.
 */
package com.pelladex.machine.connector.connectors;

import java.math.BigDecimal;

/**
 * Evento inviato dai connettori ai listener: contiene il contapezzi letto dalla macchina.
 */
public class ConnectorEvent {

	private BigDecimal quantity;

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}
}
