/*
 * Persisted by name in ControlQuoteFrequence, so the constant names are stored values.
 */
package com.pelladex.logistic.data.model;

/**
 * Frequenza di controllo di una quota: SETUP solo in attrezzaggio, PROD anche durante la produzione.
 */
public enum ControlQuoteFrequenceType {
	SETUP, PROD
}
