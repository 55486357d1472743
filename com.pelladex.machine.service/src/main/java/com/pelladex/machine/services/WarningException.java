/*
 * Unchecked exception carrying only a message, so it passes through callers without a throws
 * clause.
 */
package com.pelladex.machine.services;

/**
 * Avviso per l'operatore: la richiesta e' stata eseguita ma c'e' qualcosa da segnalare.
 */
public class WarningException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WarningException(String message) {
		super(message);
	}
}
