/*
 * Brings an E4 application's main window forward once startup completes. A subclass supplies only
 * the window id. The nested handler, registered for the startup-complete event, looks that id up
 * in the model, selects the window and maximizes and activates its shell, optionally in full
 * screen. The handler keeps the life cycle, application and model service it is given and reads
 * the id again on each event.
 */
package com.pelladex.videosupport.editingsupport;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the application's life-cycle handler: the subclass names the main window of the application model,
 * and {@link CustomEventHandler} brings that window up once the workbench has started.
 */
public abstract class E4EditorLifeCycle {

	/**
	 * @return id of the main window in the application model
	 */
	protected abstract String getMainWindowId();

	/**
	 * To subscribe to {@code UIEvents.UILifeCycle.APP_STARTUP_COMPLETE}: finds the main window by
	 * {@link E4EditorLifeCycle#getMainWindowId()}, selects it and shows it maximized and active for the operator.
	 */
	public static class CustomEventHandler implements EventHandler {

		private final E4EditorLifeCycle lifeCycle;
		private final MApplication application;
		private final EModelService modelService;
		private final boolean fullScreen;

		/**
		 * @param fullScreen true also puts the window in full screen mode (no title bar)
		 */
		public CustomEventHandler(E4EditorLifeCycle lifeCycle, MApplication application, EModelService modelService,
				boolean fullScreen) {
			this.lifeCycle = lifeCycle;
			this.application = application;
			this.modelService = modelService;
			this.fullScreen = fullScreen;
		}

		@Override
		public void handleEvent(Event event) {
			// When the id is missing or names an element that is not a window, the event is
			// ignored.
			if (!(modelService.find(lifeCycle.getMainWindowId(), application) instanceof MWindow window)) {
				return;
			}
			application.setSelectedElement(window);
			// A model window has a Shell widget only once rendered; before that, only the model
			// selection changes.
			if (window.getWidget() instanceof Shell shell) {
				shell.setMaximized(true);
				// Called with false as well, so the shell is then kept out of full screen mode.
				shell.setFullScreen(fullScreen);
				shell.forceActive();
			}
		}
	}
}
