/*
 * Converts between calendar years and dates and the ERP's numeric formats, using plain arithmetic
 * with no range checks.
 */
package com.pelladex.common.utils;

import java.time.LocalDate;

/**
 * Formati data dell'ERP: anno di sistema CYY = anno - 1900 (2026 -> 126), data di sistema CYYMMDD (2026-12-15 -> 1261215).
 */
public final class DateHelper {

	private DateHelper() {
	}

	public static int toSystemYear(int year) {
		return year - 1900;
	}

	public static int fromSystemYear(int systemYear) {
		return systemYear + 1900;
	}

	public static int toSystemDate(LocalDate date) {
		// E.g. 2000-01-05 gives 100*10000 + 1*100 + 5 = 1000105.
		return toSystemYear(date.getYear()) * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
	}
}
