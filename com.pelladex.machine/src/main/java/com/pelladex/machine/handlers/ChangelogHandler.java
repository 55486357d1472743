/*
 * Copies the changelog bundled in this plugin to a new temporary text file and opens it with the
 * operating system's program for that file type. Any I/O failure is shown to the user as an error
 * message and its stack trace is printed.
 */
package com.pelladex.machine.handlers;

import com.pelladex.videosupport.APart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Handler for the Changelog menu item. It copies the change log to a temporary file
 * and opens it with the associated system program.
 */
public class ChangelogHandler extends APart {
	public static final String CHANGELOG_FILE = "META-INF/changelog.txt";
	
	@Execute
	public void execute(Shell shell) {
		Bundle bundle = Platform.getBundle("com.pelladex.machine");
		try {
			Path p = Files.createTempFile("changelog", ".txt");		
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					FileLocator.openStream(bundle, new org.eclipse.core.runtime.Path(CHANGELOG_FILE), false)));
				Writer writer = Files.newBufferedWriter(p)) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Each line is written with a "\n" ending, whatever line separator the source
					// uses.
					writer.write(line + "\n");					
				}
			}
			// The launch happens after the try block has closed the writer, so the file is
			// complete when the program opens it.
			Program.launch(p.toString());
		} catch (IOException e) {
			showErrMsg(e, shell);
			e.printStackTrace();
		}
	}
}
