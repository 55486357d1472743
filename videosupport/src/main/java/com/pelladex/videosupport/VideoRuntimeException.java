/*
 * Carries only a message and no cause. As a RuntimeException it passes unwrapped through
 * ATableBuilder's reflective calls, so its text reaches the operator.
 */
package com.pelladex.videosupport;

/**
 * Errore applicativo non controllato: il messaggio è già pensato per l'operatore e viene mostrato a video
 * così com'è (vedi {@link APart#showErrMsg(Exception, org.eclipse.swt.widgets.Control)}).
 */
public class VideoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VideoRuntimeException(String message) {
		super(message);
	}

}
