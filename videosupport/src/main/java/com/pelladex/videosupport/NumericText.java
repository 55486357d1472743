/*
 * Wraps one right-aligned SWT Text in a composite and checks each keystroke or paste against a
 * pattern built from the digit counts, so the field only ever holds a partial or complete
 * non-negative decimal. setValue and getValue convert between that text and BigDecimal.
 */
package com.pelladex.videosupport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Campo numerico: accepts only a non-negative number with at most {@code digits} digits, of which
 * {@code decimals} after the separator (',' or '.'), like a numeric(digits, decimals) column.
 */
public class NumericText extends Composite {

	private final Text text;
	private final int decimals;

	public NumericText(Composite parent, int style, int digits, int decimals) {
		super(parent, SWT.NONE);
		this.decimals = decimals;
		setLayout(new FillLayout());
		text = new Text(this, style | SWT.RIGHT);
		// With digits 5 and decimals 2 the pattern is \d{0,3}([.,]\d{0,2})?, which accepts "",
		// "12", "123,4" and "12." and rejects "1234" and "-1". Every part is optional so the field
		// can pass through empty and half-typed states.
		Pattern allowed = Pattern.compile("\\d{0," + (digits - decimals) + "}([.,]\\d{0," + decimals + "})?");
		text.addListener(SWT.Verify, e -> {
			String t = text.getText();
			// Rebuilds the text as it would be after the change, from what lies before e.start,
			// the inserted e.text and what lies after e.end, and cancels the change if that result
			// does not match.
			e.doit = allowed.matcher(t.substring(0, e.start) + e.text + t.substring(e.end)).matches();
		});
	}

	/**
	 * Shows the value with {@code decimals} decimals; null empties the field.
	 */
	public void setValue(BigDecimal value) {
		// Example: 12.3 with decimals 2 becomes 12.30, shown as 12,30 where the locale's separator
		// is a comma.
		text.setText(value == null ? ""
				: value.setScale(decimals, RoundingMode.HALF_UP).toPlainString()
						.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
	}

	/**
	 * @return the typed number, zero when the field holds no digit (never null)
	 */
	public BigDecimal getValue() {
		String t = text.getText().replace(',', '.');
		// Text with no digit, such as "" or ",", gives zero. Otherwise the comma becomes a point,
		// so ",5" gives 0.5 and "12," gives 12, keeping the typed scale rather than decimals.
		return t.matches(".*\\d.*") ? new BigDecimal(t) : BigDecimal.ZERO;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The inner Text is disabled too, since disabling only the composite leaves the child's
		// own enabled state unchanged.
		super.setEnabled(enabled);
		text.setEnabled(enabled);
	}
}
