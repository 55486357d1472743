/*
 * Two safety record kinds, persisted by name in ToolProdDataSafety.
 */
package com.pelladex.logistic.data.model;

/**
 * Tipo di registrazione sicurezza: audit LPA o checklist di inizio turno.
 */
public enum ToolProdDataSafetyType {
	LPA, CHECKLIST
}
