/*
 * Shared UI helpers: error and warning dialogs built from an exception's text, and a wait cursor
 * set on every shell of the current display. Calls to setBusy and setIdle are meant to come in
 * pairs on the UI thread.
 */
package com.pelladex.videosupport;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of parts and handlers: shows exceptions to the operator and switches the busy cursor.
 * It needs no injection, so E4 can also create handlers that extend it.
 */
public class APart {

	/**
	 * Mostra il messaggio dell'eccezione in una finestra di errore sulla shell del controllo.
	 */
	protected void showErrMsg(Exception e, Control control) {
		MessageDialog.openError(control.getShell(), "Errore", message(e));
	}

	/**
	 * Mostra il messaggio dell'eccezione in una finestra di avviso.
	 */
	protected void showWarnMsg(RuntimeException e, Shell shell) {
		MessageDialog.openWarning(shell, "Attenzione", message(e));
	}

	/**
	 * Clessidra su tutte le finestre, fino a {@link #setIdle()}. Called on the UI thread around long calls.
	 */
	protected void setBusy() {
		setCursor(true);
	}

	/**
	 * Toglie la clessidra messa da {@link #setBusy()}.
	 */
	protected void setIdle() {
		setCursor(false);
	}

	private static void setCursor(boolean busy) {
		// Display.getCurrent is null off the UI thread, so a call from another thread changes no
		// cursor and raises no error.
		Display display = Display.getCurrent();
		if (display == null) {
			return;
		}
		for (Shell s : display.getShells()) {
			// Null restores each shell's default cursor; a shell opened after setBusy keeps the
			// normal cursor.
			s.setCursor(busy ? display.getSystemCursor(SWT.CURSOR_WAIT) : null);
		}
	}

	private static String message(Exception e) {
		// Falls back to toString, which names the exception class, when the exception was created
		// without a message.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
