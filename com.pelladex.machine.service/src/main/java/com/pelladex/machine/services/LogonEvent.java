/*
 * Immutable carrier of the user name handed to ILogonListener logon and logoff callbacks.
 */
package com.pelladex.machine.services;

/**
 * Event handled by login listeners
 */

public class LogonEvent {
	private final String userName;

	public LogonEvent(String userName) {
		super();
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
