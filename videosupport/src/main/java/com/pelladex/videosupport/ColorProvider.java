package com.pelladex.videosupport;

import java.lang.reflect.Method;

/**
 * Colori di una cella di {@link ATableBuilder}. Both methods return an SWT system colour constant
 * (e.g. {@code SWT.COLOR_RED}) or 0 for the table's default colour. Classes named in
 * {@link UITableColumn#colorProvider()} need a public no-arg constructor.
 */
public interface ColorProvider {

	/**
	 * @param row    the row object
	 * @param getter the getter of the column
	 */
	int getForeground(Object row, Method getter);

	/**
	 * @param row    the row object
	 * @param getter the getter of the column
	 */
	int getBackground(Object row, Method getter);
}
