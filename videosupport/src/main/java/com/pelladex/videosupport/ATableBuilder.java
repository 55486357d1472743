/*
 * Turns the annotated getters of a row class into JFace table columns by reflection. init reads
 * and orders the getters, and buildColumn gives each column its widget settings, label and colour
 * providers, header sort listener and cell editor. One viewer filter searches the formatted text
 * of the filterable columns. The static format method drives both cell text and filter matching,
 * and invoke wraps every reflective getter and setter call. init must run once after a get
 * factory; each further call adds another set of columns and another filter.
 */
package com.pelladex.videosupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Costruisce le colonne di una {@link TableViewer} dai getter della classe di riga annotati con
 * {@link UITableColumn}: etichetta e larghezza, formato, ordinamento sul click dell'intestazione, filtro di testo,
 * modifica e colori. Content provider e input li imposta il chiamante.
 *
 * @param <T> row class
 */
public class ATableBuilder<T> {

	private final TableViewer viewer;
	/**
	 * Read again for every row at each filter pass, so the caller changes what it returns and then
	 * refreshes the viewer.
	 */
	private final Supplier<String> filter;
	private final Class<T> rowClass;
	private final boolean sortable;
	private final boolean resizable;
	private final boolean moveable;
	/**
	 * Indexed by position after sorting by columnOrder, hidden columns included; null shows every
	 * column.
	 */
	private final boolean[] visible;
	/**
	 * Fallback for columns whose annotation names no provider of their own; null gives default
	 * colours.
	 */
	private final ColorProvider colorProvider;

	private ATableBuilder(TableViewer viewer, Supplier<String> filter, Class<T> rowClass, boolean sortable,
			boolean resizable, boolean moveable, boolean[] visible, ColorProvider colorProvider) {
		this.viewer = viewer;
		this.filter = filter;
		this.rowClass = rowClass;
		this.sortable = sortable;
		this.resizable = resizable;
		this.moveable = moveable;
		this.visible = visible;
		this.colorProvider = colorProvider;
	}

	/**
	 * Builder with sortable, resizable, not moveable columns, all shown.
	 *
	 * @param filter        text to search in the filterable columns, read at each refresh; null for no filter
	 * @param reserved      unused (every caller passes null)
	 * @param colorProvider colours of the columns without their own provider; may be null
	 */
	public static <T> ATableBuilder<T> get(TableViewer viewer, Supplier<String> filter, Object reserved,
			Class<T> rowClass, ColorProvider colorProvider) {
		return new ATableBuilder<>(viewer, filter, rowClass, true, true, false, null, colorProvider);
	}

	/**
	 * @param sortable  false disables header-click sorting for every column
	 * @param resizable the operator may resize the columns
	 * @param moveable  the operator may drag the columns to another position
	 * @param visible   per column, in columnOrder order: false leaves the column out; null or missing entries
	 *                  show the column
	 */
	public static <T> ATableBuilder<T> get(TableViewer viewer, Supplier<String> filter, Object reserved,
			Class<T> rowClass, boolean sortable, boolean resizable, boolean moveable, boolean[] visible,
			ColorProvider colorProvider) {
		return new ATableBuilder<>(viewer, filter, rowClass, sortable, resizable, moveable, visible, colorProvider);
	}

	/**
	 * Crea le colonne, il filtro e l'ordinamento.
	 *
	 * @throws ReflectiveOperationException if a colour provider cannot be created or an editable column has
	 *                                      no setter
	 */
	public void init() throws ReflectiveOperationException {
		// getMethods also returns inherited public getters. Bridge methods are skipped because
		// they can carry the same annotation as the method they bridge, which would add the column
		// twice.
		List<Method> getters = new ArrayList<>(Arrays.stream(rowClass.getMethods())
				.filter(m -> !m.isBridge() && m.isAnnotationPresent(UITableColumn.class)).toList());
		// getMethods has no defined order, so columns follow columnOrder; getters with equal
		// values stay in that undefined order.
		getters.sort(Comparator.comparingInt(m -> m.getAnnotation(UITableColumn.class).columnOrder()));
		List<Method> filtered = new ArrayList<>();
		for (int i = 0; i < getters.size(); i++) {
			// Example: with visible {true, false}, the second getter in columnOrder is left out,
			// and the third and later ones are shown because they lie past the array.
			if (visible == null || i >= visible.length || visible[i]) {
				Method getter = getters.get(i);
				buildColumn(getter, getter.getAnnotation(UITableColumn.class));
				// A hidden column is never searched, even when it is marked filterable.
				if (getter.getAnnotation(UITableColumn.class).filterable()) {
					filtered.add(getter);
				}
			}
		}
		// Without a supplier or a visible filterable column, no filter is installed and every row
		// is shown.
		if (filter != null && !filtered.isEmpty()) {
			viewer.addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer v, Object parent, Object row) {
					// Example: a supplier returning "  Ab " searches for "ab", which matches a
					// cell showing "LAB1"; blank or null text lets every row through.
					String text = filter.get() == null ? "" : filter.get().trim().toLowerCase();
					// Matching runs on the formatted cell text, so it follows what the operator
					// sees, such as grouped numbers and short dates.
					return text.isEmpty() || filtered.stream().anyMatch(m -> format(m, row).toLowerCase().contains(text));
				}
			});
		}
	}

	private void buildColumn(Method getter, UITableColumn ann) throws ReflectiveOperationException {
		TableViewerColumn vc = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn column = vc.getColumn();
		column.setText(ann.label());
		column.setWidth(ann.columnSize());
		column.setResizable(resizable);
		column.setMoveable(moveable);
		// Under a TableColumnLayout the layout sets the widths from column data, so the
		// annotation's size goes there too, with the resizable flag.
		if (viewer.getTable().getParent().getLayout() instanceof TableColumnLayout layout) {
			layout.setColumnData(column, new ColumnPixelData(ann.columnSize(), resizable));
		}
		// The interface itself is the annotation's default and stands for the builder's provider.
		// Any other class is instantiated through its no-arg constructor, with a new instance per
		// column.
		ColorProvider cp = ann.colorProvider() == ColorProvider.class ? colorProvider
				: ann.colorProvider().getDeclaredConstructor().newInstance();
		vc.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object row) {
				return format(getter, row);
			}

			@Override
			public Color getForeground(Object row) {
				// A null provider or a 0 colour leaves the table's default.
				return cp == null ? null : color(cp.getForeground(row, getter));
			}

			@Override
			public Color getBackground(Object row) {
				return cp == null ? null : color(cp.getBackground(row, getter));
			}
		});
		if (sortable && ann.sortable()) {
			column.addListener(SWT.Selection, e -> sort(column, getter));
		}
		if (ann.editable()) {
			Class<?> type = getter.getReturnType();
			// Derives the setter from the getter name: isActive gives setActive and getQty gives
			// setQty, taking exactly the getter's return type. A missing setter throws
			// NoSuchMethodException out of init, even for a type that gets no editor below.
			Method setter = rowClass.getMethod("set" + getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3), type);
			// Only boolean, Boolean and BigDecimal columns get an editor; for other types,
			// editable does nothing beyond the setter lookup.
			if (type == boolean.class || type == Boolean.class) {
				vc.setEditingSupport(new Editor(getter, setter, new CheckboxCellEditor(viewer.getTable())));
			} else if (type == BigDecimal.class) {
				vc.setEditingSupport(new Editor(getter, setter, new TextCellEditor(viewer.getTable())));
			}
		}
	}

	/**
	 * Primo click: crescente; click sulla stessa colonna: inverte.
	 */
	private void sort(TableColumn column, Method getter) {
		Table table = viewer.getTable();
		// Example: the first click on a column sorts up, a second click on it sorts down, and a
		// third sorts up again; clicking another column starts that one at up.
		int dir = table.getSortColumn() == column && table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
		table.setSortColumn(column);
		table.setSortDirection(dir);
		// Each click installs a new comparator in place of the previous one, bound to the
		// direction chosen for this click.
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer v, Object r1, Object r2) {
				int c = compareValues(invoke(getter, r1), invoke(getter, r2));
				return dir == SWT.UP ? c : -c;
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		// Two nulls compare equal, and a null compares below any value, so nulls come first in
		// ascending order.
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		// Values of the same Comparable class, such as BigDecimal or dates, use their natural
		// order. Strings and mixed classes go through the default locale's Collator on toString,
		// so "b" sorts before "C", unlike String.compareTo.
		if (a instanceof Comparable ca && !(a instanceof String) && a.getClass() == b.getClass()) {
			return ca.compareTo(b);
		}
		return Collator.getInstance().compare(a.toString(), b.toString());
	}

	private Color color(int systemColor) {
		// 0 maps to null, the table's default; system colours belong to the display, so none are
		// created or disposed here.
		return systemColor == 0 ? null : viewer.getTable().getDisplay().getSystemColor(systemColor);
	}

	private static Object invoke(Method method, Object row, Object... args) {
		try {
			return method.invoke(row, args);
		} catch (InvocationTargetException e) {
			// A runtime exception from the getter or setter is rethrown unchanged, so a
			// VideoRuntimeException keeps its operator message; any other cause is wrapped in
			// IllegalStateException.
			throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Testo della cella: BigDecimal with the column's scale, dates in the short local format, booleans as
	 * check marks, null as "".
	 */
	private static String format(Method getter, Object row) {
		Object v = invoke(getter, row);
		if (v == null) {
			return "";
		}
		if (v instanceof BigDecimal bd) {
			// Example with scale 2: 12.345 gives 12.35 by HALF_UP, grouped and separated as the
			// default locale does. With a negative scale (default -1), the value's own scale is
			// kept, and a value such as 1E+3 is shown with no decimals.
			int scale = getter.getAnnotation(UITableColumn.class).scale();
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setRoundingMode(RoundingMode.HALF_UP);
			nf.setMinimumFractionDigits(scale >= 0 ? scale : Math.max(bd.scale(), 0));
			nf.setMaximumFractionDigits(scale >= 0 ? scale : Math.max(bd.scale(), 0));
			return nf.format(bd);
		}
		if (v instanceof LocalDateTime d) {
			return d.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
		}
		if (v instanceof LocalDate d) {
			return d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
		}
		if (v instanceof Boolean b) {
			// The reflective call boxes primitive boolean getters, so they land here too and show
			// a checked or empty ballot box.
			return b ? "\u2611" : "\u2610";
		}
		return v.toString();
	}

	/**
	 * Writes the edited value back through the row's setter.
	 */
	private class Editor extends EditingSupport {

		private final Method getter;
		private final Method setter;
		/**
		 * One cell editor per column, shared by all its rows.
		 */
		private final CellEditor cellEditor;

		Editor(Method getter, Method setter, CellEditor cellEditor) {
			super(viewer);
			this.getter = getter;
			this.setter = setter;
			this.cellEditor = cellEditor;
		}

		@Override
		protected CellEditor getCellEditor(Object row) {
			return cellEditor;
		}

		@Override
		protected boolean canEdit(Object row) {
			return true;
		}

		@Override
		protected Object getValue(Object row) {
			Object v = invoke(getter, row);
			if (cellEditor instanceof CheckboxCellEditor) {
				// A null Boolean shows as unchecked.
				return Boolean.TRUE.equals(v);
			}
			// The text editor gets the plain form, so 1E+3 is offered as 1000, not in exponent
			// notation; only BigDecimal columns reach this cast.
			return v == null ? "" : ((BigDecimal) v).toPlainString();
		}

		@Override
		protected void setValue(Object row, Object edited) {
			Object v = edited;
			// Text comes from the BigDecimal editor; a Boolean from the check box goes to the
			// setter unchanged.
			if (edited instanceof String s) {
				// testo vuoto = 0; testo non numerico: valore invariato
				try {
					// Example with scale 2: "12,5" becomes 12.50 and a blank cell becomes 0.00.
					// "1.234,5" turns into "1.234.5", which fails to parse, so the row keeps its
					// value.
					BigDecimal bd = s.isBlank() ? BigDecimal.ZERO : new BigDecimal(s.trim().replace(',', '.'));
					int scale = getter.getAnnotation(UITableColumn.class).scale();
					v = scale >= 0 ? bd.setScale(scale, RoundingMode.HALF_UP) : bd;
				} catch (NumberFormatException e) {
					return;
				}
			}
			invoke(setter, row, v);
			// Redraws the row so its text and colours show the new value.
			getViewer().update(row, null);
		}
	}
}
