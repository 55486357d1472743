/*
 * Entity keyed only by its code, referenced from CycleCRow.account.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Fornitore di conto lavoro di una fase esterna.
 */
@Entity
public class Account {

	@Id
	private String code;
}
