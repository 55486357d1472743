/*
 * Two-valued outcome, stored by name in ToolProdQualityResult.status.
 */
package com.pelladex.logistic.data.model;

/**
 * Esito dell'approvazione qualità, mostrato all'operatore con toString().
 */
public enum ToolProdQualityStatus {
	OK, KO
}
