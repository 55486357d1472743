/*
 * Starts one interface part per machine tool and then closes its own placeholder part. One second
 * after construction, a timer runs onFocus on the UI thread. The first focus call, whether from
 * that timer or from the workbench, opens a part for each tool code that resolves to a
 * MachineTool. Half a second later it removes this part.
 */
package com.pelladex.machine.parts;

import com.pelladex.logistic.data.model.MachineTool;
import com.pelladex.machine.services.IMachineService;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.ui.MDirtyable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Loading part used as initial part. Creates a part for each machine specific interface, then hides itself.
 */
public class LoadingPart {
	@Inject
	EPartService partService;
	@Inject
	MDirtyable dirty;
	IPartListener partListener = null;
	@Inject
	IMachineService machineService;
	@Inject
	Display display;
	@Inject
	MPart mpart;
	
	private Text loading;
	
	/**
	 * Set to false by the first onFocus call, so a later focus event or the timer does not create
	 * the tool parts a second time.
	 */
	private boolean firstFocus = true;

	@PostConstruct
	public void postConstruct(MPart mpart, Composite parent, EMenuService menuService, IEclipseContext context, Shell shell, Display display) {
		partListener = new IPartListener() {
			
			@Override
			public void partVisible(MPart part) {
			}
			
			@Override
			public void partHidden(MPart part) {
			}
			
			@Override
			public void partDeactivated(MPart part) {
			}
			
			@Override
			public void partBroughtToTop(MPart part) {
			}
			
			@Override
			public void partActivated(MPart part) {
				// Reacts only when this loading part is activated, not when one of the tool parts
				// it opens is activated.
				if (part == mpart) {
					for (String tool : machineService.getToolCodes()) {
						if (tool.isEmpty()) {
							continue;
						}
						MachineTool t = machineService.getObject(MachineTool.class, tool);
						if (t == null) {
							continue;
						}		
						MPart toolPart = partService.createPart(t.isManual() ? "com.pelladex.machine.partdescriptor.machinemanualinterface"
										: "com.pelladex.machine.partdescriptor.machineinterface");
						toolPart.getTransientData().put("toolCode", tool);
						partService.showPart(toolPart, EPartService.PartState.ACTIVATE);							
					}
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
				        @Override
				        public void run() {
				        	// TimerTask runs on a background thread, so the calls to the part
				        	// service are posted to the UI thread.
				        	display.asyncExec(() -> {
								try {									
									// Passing true removes the part from the model whatever its
									// remove-on-hide tag says.
									partService.hidePart(mpart, true);								
								} catch (Exception e) {
									e.printStackTrace();
								} 
				        		partService.removePartListener(partListener);
				        	});
				        	// one-shot: the timer thread ends here
				        	timer.cancel();
				        }
					}, 500);
				}				
			}
		};
		
		loading = new Text(parent, SWT.BORDER);		
		loading.setText("Caricamento in corso attendere.....");
		
		// The one-second timer starts loading even if the workbench never gives this part focus.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	display.asyncExec(() -> {
					try {
						onFocus();
					} catch (Exception e) {
						e.printStackTrace();
					} 
	        	});
	        	// one-shot: the timer thread ends here
	        	timer.cancel();
	        }
		}, 1000);
		
	}

	@Focus
	public void onFocus() {
		if (!firstFocus) {
			return;
		}
		// The flag is cleared before any part is created, so a focus event raised while the new
		// parts are being shown returns at once.
		firstFocus = false;

		loading.setText("Avvio caricamento......");
		for (String tool : machineService.getToolCodes()) {
			// Blank codes are skipped before the lookup; codes with no matching MachineTool are
			// skipped next.
			if (tool.isEmpty()) {
				continue;
			}
			MachineTool t = machineService.getObject(MachineTool.class, tool);
			if (t == null) {
				continue;
			}		
			// The tool's manual flag decides which part descriptor is used: the manual or the
			// standard machine interface.
			MPart toolPart = partService.createPart(t.isManual() ? "com.pelladex.machine.partdescriptor.machinemanualinterface"
							: "com.pelladex.machine.partdescriptor.machineinterface");
			// The new part receives its tool code through transient data under the key "toolCode".
			toolPart.getTransientData().put("toolCode", tool);
			// The text shows which tool is being loaded while the parts are opened.
			loading.setText("Caricamento " + tool);
			partService.showPart(toolPart, EPartService.PartState.ACTIVATE);									
		}
		Timer timer = new Timer();
		// The placeholder is removed half a second after all tool parts have been shown. The
		// listener is then unregistered on the UI thread.
		timer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	        	display.asyncExec(() -> {
					try {									
						partService.hidePart(mpart, true);								
					} catch (Exception e) {
						e.printStackTrace();
					} 
	        		partService.removePartListener(partListener);
	        	});
	        	// one-shot: the timer thread ends here
	        	timer.cancel();
	        }
		}, 500);		
	}
	
}
