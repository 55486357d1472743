/*
 * Checks the running installation for p2 updates in a background Job and, if the operator agrees,
 * installs them and restarts. Resolution and installation run on the job thread with its monitor.
 * The question and the final notice run on the UI thread through syncExec, which blocks the job
 * until the dialog returns.
 */
package com.pelladex.machine.handlers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Controlla con p2 se ci sono aggiornamenti per il profilo in esecuzione; se ci sono chiede all'operatore se
 * installarli e poi riavvia.
 */
public class SoftwareUpdateHandler {

	public void execute(IProvisioningAgent agent, Shell shell, UISynchronize sync, IWorkbench workbench) {
		// Without an agent or a UI synchronizer nothing can be checked or asked, so only a console
		// message is printed.
		if (agent == null || sync == null) {
			System.out.println("Controllo aggiornamenti non disponibile");
			return;
		}
		Job job = new Job("Controllo aggiornamenti") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				UpdateOperation operation = new UpdateOperation(new ProvisioningSession(agent));
				IStatus status = operation.resolveModal(monitor);
				// Nothing to update, a failed resolution or an empty update list all end the job
				// with OK after printing the status message.
				if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE || !status.isOK()
						|| operation.getPossibleUpdates().length == 0) {
					System.out.println("Controllo aggiornamenti: " + status.getMessage());
					return Status.OK_STATUS;
				}
				// A one-element array lets the lambda run on the UI thread hand the answer back to
				// the job thread.
				boolean[] install = new boolean[1];
				sync.syncExec(() -> install[0] = MessageDialog.openQuestion(shell, "Aggiornamenti",
						"Sono disponibili aggiornamenti del programma. Installarli?"));
				if (!install[0])
					return Status.CANCEL_STATUS;
				ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
				if (provisioningJob == null)
					return Status.OK_STATUS;
				IStatus result = provisioningJob.runModal(monitor);
				// Restarts only after a successful install and only when a workbench was injected;
				// otherwise the install status is just returned.
				if (result.isOK() && workbench != null) {
					sync.syncExec(() -> {
						MessageDialog.openInformation(shell, "Aggiornamenti",
								"Aggiornamenti installati: il programma viene riavviato");
						workbench.restart();
					});
				}
				return result;
			}
		};
		job.schedule();
	}
}
