/*
 * Shows a drawing file in its own maximized top-level shell. PDF and TIFF files are drawn on an
 * SWTImageCanvas with buttons to zoom, fit, rotate and restore. For a PDF, the first page is
 * rendered at 300 DPI to a temporary JPEG that is deleted when the canvas is disposed. Any other
 * file type is loaded into an embedded Browser through its file URL. The constructor builds all
 * the content, open only shows the shell, and the Close button disposes it.
 */
package com.pelladex.machine.dialogs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/***
 * Dialog di visualizzazione di un disegno
 *
 */
public class DrawingDialog {

	private final Path file;
	/**
	 * Created with no parent, so it is a separate top-level window with the standard title bar and
	 * border.
	 */
	private Shell shell = new Shell(SWT.SHELL_TRIM);

	public DrawingDialog(Shell parentShell, Path file) {

		// file must be non-null and have a file name; the title shows only the last path element.
		this.shell.setText("Disegno " + file.getFileName().toString());
		this.file = file;
		createDialogArea(this.shell);
	}

	/**
	 * Runs from the constructor after this.file is assigned, which this method and showImage both
	 * need.
	 */
	protected void createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout(1, false));

		String fileName = this.file.getFileName().toString().toLowerCase();
		// The check ignores case because fileName is lowercased, so for example PLAN.TIF goes to
		// the image canvas.
		if (fileName.endsWith(".pdf") || fileName.endsWith(".tif") || fileName.endsWith(".tiff")) {
			showImage(c);
		} else {
			Browser b = new Browser(c, SWT.BORDER);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			try {
				// If the URL is malformed, the stack trace is printed and the browser stays empty.
				b.setUrl(this.file.toUri().toURL().toExternalForm());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		Button closeButton = new Button(parent, SWT.PUSH);
		closeButton.setText(IDialogConstants.CLOSE_LABEL);
		closeButton.addListener(SWT.Selection, evt -> {
			if (this.shell != null && !this.shell.isDisposed()) {
				this.shell.dispose();
			}
		});

		// Maximizing before open makes the shell appear full screen.
		this.shell.setMaximized(true);
	}

	private void showImage(Composite c) {
		Composite buttonBar = new Composite(c, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		buttonBar.setLayout(new GridLayout(5, false));

		SWTImageCanvas canvas = new SWTImageCanvas(c, SWT.NONE);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (this.file.getFileName().toString().toLowerCase().endsWith(".pdf")) {
			// try-with-resources also closes the document when rendering or writing throws; the
			// explicit close below just releases it earlier on success.
			try (PDDocument document = Loader.loadPDF(this.file.toFile())) {
				PDFRenderer pdfRenderer = new PDFRenderer(document);
				pdfRenderer.setSubsamplingAllowed(true);
				// Page index 0 means only the first page is shown. At 300 DPI an A4 page renders
				// to about 2480 by 3508 pixels.
				BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 300, ImageType.RGB);

				File out;
				// The JPEG is written to the system temp directory so that SWT's ImageData, which
				// loads from a path, can read it back.
				ImageIO.write(bim, "jpg", out = File.createTempFile("img", ".jpg"));
				document.close();

				canvas.setImageData(new ImageData(out.getAbsolutePath()));
				// Deleting on canvas dispose ties the temp file to the dialog's lifetime. out is
				// assigned only once, so the lambda can capture it.
				canvas.addDisposeListener(d -> {
					if (out != null && out.exists()) {
						out.delete();
					}
				});
			} catch (IOException e) {
				// Errors are only printed, and the canvas is left with no image data set.
				e.printStackTrace();
			}
		} else {
			// TIFF files are read directly by SWT's ImageData loader.
			canvas.setImageData(new ImageData(this.file.toAbsolutePath().toString()));
		}

		// Every toolbar button gets the same 100-pixel width hint.
		GridDataFactory fac = GridDataFactory.swtDefaults().hint(100, SWT.DEFAULT);

		Button plus = new Button(buttonBar, SWT.PUSH);
		plus.setText("+");
		plus.setToolTipText("Zoom in");
		plus.addListener(SWT.Selection, evt -> canvas.zoomIn());

		Button minus = new Button(buttonBar, SWT.PUSH);
		minus.setText("-");
		minus.setToolTipText("Zoom out");
		minus.addListener(SWT.Selection, evt -> canvas.zoomOut());

		Button fit = new Button(buttonBar, SWT.PUSH);
		fit.setText("Ottimale");
		fit.setToolTipText("Imposta la dimensione a schermo");
		fit.addListener(SWT.Selection, evt -> canvas.fitCanvas());

		Button rot = new Button(buttonBar, SWT.PUSH);
		rot.setText("Ruota");
		rot.setToolTipText("Ruota l'immagine");
		// Rotates 90 degrees counterclockwise by copying pixel (i, j) to (j, width-1-i) of an
		// image with width and height swapped. For a 4x2 source, pixel (0,0) lands at (0,3) of the
		// 2x4 result.
		rot.addListener(SWT.Selection, evt -> {
			ImageData src = canvas.getImageData();
			if (src == null) {
				return;
			}
			PaletteData srcPal = src.palette;
			PaletteData destPal;
			// Direct palettes keep their masks and indexed palettes keep their colour table, so
			// raw pixel values copy across unchanged at the same depth.
			if (srcPal.isDirect) {
				destPal = new PaletteData(srcPal.redMask, srcPal.greenMask,
						srcPal.blueMask);
			} else {
				destPal = new PaletteData(srcPal.getRGBs());
			}
			ImageData dest = new ImageData(src.height, src.width, src.depth, destPal);
			for (int i = 0; i < src.width; i++) {
				for (int j = 0; j < src.height; j++) {
					int pixel = src.getPixel(i, j);
					dest.setPixel(j, src.width - 1 - i, pixel);
				}

			}
			canvas.setImageData(dest);

		});

		Button orig = new Button(buttonBar, SWT.PUSH);
		orig.setText("Ripristina");
		orig.setToolTipText("Reimposta la dimensione originale");
		orig.addListener(SWT.Selection, evt -> canvas.showOriginal());

		fac.applyTo(plus);
		fac.applyTo(minus);
		fac.applyTo(fit);
		fac.applyTo(rot);
		fac.applyTo(orig);

	}

	public void open() {
		// Returns as soon as the shell is shown; it does not wait for the user to close it.
		this.shell.open();
	}

}
