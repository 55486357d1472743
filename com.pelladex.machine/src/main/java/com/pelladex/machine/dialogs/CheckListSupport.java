/*
 * Fills a composite laid out as a four-column grid with a fixed safety checklist. The checklist
 * has a title label spanning the first row, then one row per entry in VOICES, then a row of empty
 * labels. Each entry row holds its number, its text and static green "OK" and red "KO" labels, and
 * nothing reacts to input. Cells land in their columns purely through creation order, so the
 * caller must supply that four-column layout.
 */
package com.pelladex.machine.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CheckListSupport {

	/**
	 * The order of entries here sets their displayed numbering, which starts at 1.
	 */
	private static final String[] VOICES = new String[] {
			"Verifica visiva integrità dei dispositivi di sicurezza (fotocellule, micro, pulsanti e spie)",
			"Verifica visiva integrità ripari/porte della postazione e/o macchina",
			"Verifica identificazione prodotti chimici e rifiuti a bordo macchina",
			"Verifica che attorno alla postazione di lavoro non ci siano ostacoli o oggetti mal posizionati",
			"Verifica che i mezzi di sollevamento, i cassoni e altri mezzi a supporto siano utilizzabili e integri",
			"Verifica ordine e pulizia (5S) del banco e area di lavoro"
	};

	void buildChecklist(Composite checklist) {
		Label lab = new Label(checklist, SWT.CENTER | SWT.BORDER);
		lab.setText("Checklist sicurezza");
		// Spans all 4 columns so the title fills a row of its own.
		lab.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		int number = 1;
		for (String voice : VOICES) {
			// number++ passes the current value before incrementing, so the six entries are
			// numbered 1 through 6.
			buildVoice(number++, voice, checklist);
		}

		/// piazza 4 etichette vuote come riga finale della griglia
		new Label(checklist, SWT.NONE);
		new Label(checklist, SWT.NONE);
		new Label(checklist, SWT.NONE);
		new Label(checklist, SWT.NONE);
	}

	private void buildVoice(int number, String voice, Composite checklist) {

		// Exactly four labels are created on each call, one per grid column; adding or removing
		// one would shift every later cell into the wrong column.
		Label l = new Label(checklist, SWT.BORDER);
		l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		l.setText(Integer.toString(number));

		l = new Label(checklist, SWT.BORDER);
		l.setText(voice);
		l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		l = new Label(checklist, SWT.BORDER);
		l.setText("OK");
		// The colour comes from the display's system colours, which the display owns, so it is not
		// disposed here.
		l.setBackground(l.getShell().getDisplay().getSystemColor(SWT.COLOR_GREEN));
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));

		l = new Label(checklist, SWT.BORDER);
		l.setBackground(l.getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		l.setText("KO");
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
	}
}
