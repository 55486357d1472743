/*
 * Stored by name in Employee, so these letters are persisted values.
 */
package com.pelladex.logistic.data.model;

/**
 * Tipo risorsa: N, V, A operatori abilitati alla produzione, S amministratore, I impiegato (non abilitato).
 */
public enum EmployeeType {
	N, V, A, S, I
}
