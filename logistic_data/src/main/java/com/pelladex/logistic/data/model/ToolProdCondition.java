/*
 * Four machine conditions stored by name, so renaming one breaks saved rows.
 */
package com.pelladex.logistic.data.model;

/**
 * Condizione della macchina dentro lo stato: in lavoro, in lavoro con fermo, in attesa, ferma.
 */
public enum ToolProdCondition {
	WORKING, WORKING_KO, WAITING_OK, STOPPED
}
