/*
 * Callback contract for user logon and logoff, each receiving a LogonEvent.
 */
package com.pelladex.machine.services;

/**
 * Login/logoff listeners.
 */

public interface ILogonListener {
	void logon(LogonEvent e);
	void logoff(LogonEvent e);
}
