/*
 * Machine production states, from stop and set-up through production to quality outcomes.
 */
package com.pelladex.logistic.data.model;

/**
 * Stato di produzione della macchina.
 */
public enum ToolProdStatus {
	STOP, SET_UP, PROD, QUALITY_WAIT, QUALITY_START, QUALITY_OK, QUALITY_KO
}
