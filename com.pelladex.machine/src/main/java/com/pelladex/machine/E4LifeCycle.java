/*
 * Hooks into the Eclipse 4 workbench lifecycle, building on a shared editor lifecycle base class.
 * Only the additions phase does any work. It subscribes a CustomEventHandler to the
 * startup-complete event and passes it this lifecycle, the application model and the model
 * service. The other hooks are empty, and getMainWindowId gives the base class a fixed window id
 * string.
 */
package com.pelladex.machine;

import com.pelladex.videosupport.editingsupport.E4EditorLifeCycle;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class E4LifeCycle extends E4EditorLifeCycle {
	
	@PostContextCreate
	void postContextCreate() {
	}

	@PreSave
	void preSave(IEclipseContext workbenchContext) {

	}

	@ProcessAdditions
	void processAdditions(IEventBroker eventBroker,
                                 IEclipseContext workbenchContext,
                                 MApplication application,
                                 EModelService modelService,
                                 EPartService partService,
                                 IEclipseContext eContext) {
		// Subscribing here registers the handler while the application model is still being
		// processed, which is before APP_STARTUP_COMPLETE is posted, so the handler does not miss
		// the event.
		eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE,
                  new CustomEventHandler(this, application, modelService, false));
	}
	
	@ProcessRemovals
	void processRemovals(IEclipseContext workbenchContext) {

	}

	@Override
	protected String getMainWindowId() {
		return "com.pelladex.machine.window.main";
	}



}
