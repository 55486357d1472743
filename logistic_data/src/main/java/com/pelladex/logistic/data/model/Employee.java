/*
 * Operator record keyed by badge number. Only the password can be changed, the type is stored by
 * EmployeeType constant name, and toString shows the user name.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

/**
 * Risorsa (operatore) identificata dal numero di badge; password vuota = primo accesso.
 */
@Entity
public class Employee {

	@Id
	private long code;

	private String userName;

	private String password;

	/**
	 * Renaming an EmployeeType constant breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private EmployeeType type;

	public long getCode() {
		return code;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public EmployeeType getType() {
		return type;
	}

	@Override
	public String toString() {
		return userName;
	}
}
