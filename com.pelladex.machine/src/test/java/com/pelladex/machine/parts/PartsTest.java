/*
 * Builds each machine part as the workbench would, by injection from an IEclipseContext, and ends
 * it by disposing that context. context supplies the parent shell, an MPart holding the tool code
 * in its transient data, a styling engine proxy, the fixture's machine service and a connector
 * service. One test checks that an unknown machine code still builds the part. The other checks
 * that a disposed part does not get in the way of logon and logoff.
 */
package com.pelladex.machine.parts;

import static com.pelladex.machine.TestData.answering;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.machine.TestData;
import com.pelladex.machine.connector.IMachineConnectorService;
import com.pelladex.machine.connector.inner.DftMachineConnectorService;
import com.pelladex.machine.services.IMachineService;

import java.lang.reflect.Proxy;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Le due interfacce macchina create come le crea il workbench (iniezione nel contesto della parte, "toolCode" nei dati
 * transitori) e chiuse come le chiude (contesto eliminato: @PreDestroy).
 */
class PartsTest {

	private static final List<Class<?>> PARTS = List.of(MachinePart.class, MachineManualPart.class);

	private static IEclipseContext context(Shell shell, String toolCode) {
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.getTransientData().put("toolCode", toolCode);
		IEclipseContext ctx = EclipseContextFactory.create();
		ctx.set(Shell.class, shell);
		ctx.set(Composite.class, shell);
		ctx.set(MPart.class, part);
		// A proxy implementing IStylingEngine whose every call returns null, so styling requests
		// have no effect.
		ctx.set(IStylingEngine.class, (IStylingEngine) Proxy.newProxyInstance(PartsTest.class.getClassLoader(),
				new Class<?>[] { IStylingEngine.class }, (p, m, a) -> null));
		ctx.set(IMachineService.class, TestData.service);
		ctx.set(IMachineConnectorService.class, new DftMachineConnectorService());
		return ctx;
	}

	@Test
	void aToolCodeWithNoMachineStillOpensThePart() throws Exception {
		TestData.load();
		for (Class<?> type : PARTS) {
			Shell shell = new Shell(Display.getDefault());
			// The fixture has no machine row for T7X.
			IEclipseContext ctx = context(shell, "T7X");
			// il contapezzi senza macchina viene segnalato, la parte si apre lo stesso
			List<String> errors = answering("Errore", IDialogConstants.OK_LABEL, () -> ContextInjectionFactory.make(type, ctx));
			// At least one error box must have been answered; the part type names any failing
			// assertion.
			assertFalse(errors.isEmpty(), type.getSimpleName());
			// The part still built its controls into the shell.
			assertTrue(shell.getChildren().length > 0, type.getSimpleName());
			ctx.dispose();
			shell.dispose();
		}
	}

	@Test
	void aClosedPartNoLongerFollowsLogonAndLogoff() throws Exception {
		TestData.load();
		for (Class<?> type : PARTS) {
			Shell shell = new Shell(Display.getDefault());
			IEclipseContext ctx = context(shell, "T7M");
			ContextInjectionFactory.make(type, ctx);
			ctx.dispose();
			shell.dispose();
			// After the context and the shell are gone, the fixture employee must still log on.
			assertTrue(TestData.service.logon("70702", "pw", false), type.getSimpleName());
			// Logging off again restores the starting state for the next part type.
			TestData.service.logoff();
		}
	}
}
