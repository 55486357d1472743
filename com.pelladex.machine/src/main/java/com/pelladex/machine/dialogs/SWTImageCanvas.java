/*
 * Shows an image scaled by a zoom factor. When the scaled image is larger than the client area,
 * the canvas's own scroll bars move it; when it is smaller, it is centred. setImageData builds a
 * native Image, then fitCanvas picks the scale. Every scale change goes through setScale, which
 * resizes the bars and redraws, and paint reads the bar selections as the drawing offset. A fit
 * requested before the canvas has a size is deferred to the first resize.
 */
package com.pelladex.machine.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Canvas che mostra un'immagine con zoom; con le barre di scorrimento quando l'immagine supera l'area visibile.
 */
public class SWTImageCanvas extends Canvas {

	/**
	 * zoomIn multiplies the scale by this and zoomOut divides by it, so two steps in from 1 give
	 * 1.5625.
	 */
	private static final double ZOOM_STEP = 1.25;

	private ImageData imageData;
	private Image image;
	private double scale = 1;
	/**
	 * True only while a fit waits for a non-zero client area. showOriginal clears it, so later
	 * resizes do not override a 1:1 view.
	 */
	private boolean fitOnResize;

	public SWTImageCanvas(Composite parent, int style) {
		super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
		addPaintListener(e -> paint(e.gc));
		addListener(SWT.Resize, e -> {
			if (fitOnResize)
				fitCanvas();
			updateScrollBars();
		});
		// Scrolling only changes the offset that paint reads from the selection, so a redraw is
		// enough.
		getHorizontalBar().addListener(SWT.Selection, e -> redraw());
		getVerticalBar().addListener(SWT.Selection, e -> redraw());
		addDisposeListener(e -> {
			// The native Image created in setImageData is owned here and freed with the canvas.
			if (image != null)
				image.dispose();
		});
	}

	public ImageData getImageData() {
		return imageData;
	}

	/**
	 * Disposes the previous native Image before replacing it; null clears the canvas. The new
	 * image is always refitted.
	 */
	public void setImageData(ImageData data) {
		if (image != null)
			image.dispose();
		imageData = data;
		image = data == null ? null : new Image(getDisplay(), data);
		fitCanvas();
	}

	public void zoomIn() {
		setScale(scale * ZOOM_STEP);
	}

	public void zoomOut() {
		setScale(scale / ZOOM_STEP);
	}

	/** Adatta l'immagine intera all'area visibile. */
	public void fitCanvas() {
		Rectangle area = getClientArea();
		// ancora senza dimensioni: si adatta al primo ridimensionamento
		fitOnResize = area.width == 0 || area.height == 0;
		if (imageData == null || fitOnResize) {
			setScale(1);
			return;
		}
		// The smaller ratio keeps the whole image visible: 3508 x 2479 in an 877 x 620 area gives
		// min(0.25, 0.2501) = 0.25.
		setScale(Math.min((double) area.width / imageData.width, (double) area.height / imageData.height));
	}

	/** Mostra l'immagine alla dimensione originale. */
	public void showOriginal() {
		fitOnResize = false;
		setScale(1);
	}

	private void setScale(double s) {
		scale = s;
		updateScrollBars();
		redraw();
	}

	private void updateScrollBars() {
		Rectangle area = getClientArea();
		// The scaled size is truncated to whole pixels; with no image both bars get size 0.
		setBar(getHorizontalBar(), imageData == null ? 0 : (int) (imageData.width * scale), area.width);
		setBar(getVerticalBar(), imageData == null ? 0 : (int) (imageData.height * scale), area.height);
	}

	private static void setBar(ScrollBar bar, int size, int visible) {
		bar.setMaximum(Math.max(size, 1));
		// Values are kept at least 1, so an empty image or a zero-sized area never sets a zero
		// maximum or thumb.
		bar.setThumb(Math.max(Math.min(size, visible), 1));
		bar.setPageIncrement(Math.max(visible, 1));
		bar.setEnabled(size > visible);
		// When the content fits, the bar is reset so paint keeps no stale offset.
		if (size <= visible)
			bar.setSelection(0);
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.fillRectangle(area);
		if (image == null)
			return;
		int w = (int) (imageData.width * scale);
		int h = (int) (imageData.height * scale);
		// A smaller image is centred, for example width 400 in 600 starts at x 100; a larger one
		// is shifted left by the scroll position.
		int x = w < area.width ? (area.width - w) / 2 : -getHorizontalBar().getSelection();
		int y = h < area.height ? (area.height - h) / 2 : -getVerticalBar().getSelection();
		gc.drawImage(image, 0, 0, imageData.width, imageData.height, x, y, w, h);
	}
}
