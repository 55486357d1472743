package com.pelladex.videosupport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public getter ({@code getX} or {@code isX}) of a row class as a column of the table built by
 * {@link ATableBuilder}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UITableColumn {

	/** Posizione della colonna: le colonne sono ordinate per questo valore. */
	int columnOrder();

	/** Larghezza in pixel. */
	int columnSize();

	/** Intestazione della colonna. */
	String label();

	/** Click on the header sorts the rows by this column. */
	boolean sortable();

	/** The filter text is searched in this column. */
	boolean filterable() default false;

	/** Editable through the setter {@code setX}: check box for boolean, numeric text for BigDecimal. */
	boolean editable() default false;

	/** Decimals shown for a BigDecimal; -1 shows the value's own decimals. */
	int scale() default -1;

	/** Colori della colonna; {@code ColorProvider.class} (default) uses the provider passed to the builder. */
	Class<? extends ColorProvider> colorProvider() default ColorProvider.class;
}
