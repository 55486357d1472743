/*
 * Persistent warehouse position keyed by code; qualPositions lists the quality positions in code
 * order.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * Ubicazione di magazzino; quality = ubicazione della qualità, waitingControl = strumenti in attesa di controllo.
 */
@Entity
@NamedQuery(name = "qualPositions", query = "select p from Position p where p.quality = true order by p.code")
public class Position {

	@Id
	private String code;

	private boolean quality;

	private boolean waitingControl;

	public boolean isWaitingControl() {
		return waitingControl;
	}

	/**
	 * Returns the code, so a Position shown in a list or joined into text reads as its code.
	 */
	@Override
	public String toString() {
		return code;
	}
}
