/*
 * Checks DftDBManager.call against a live PostgreSQL database. It installs a procedure with three
 * in/out parameters, then expects the transformed outputs back in the array, and false for a
 * missing program.
 */
package com.pelladex.common.db.inner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.pelladex.common.db.IDBManager.DBType;
import com.pelladex.common.db.ProgramDefinition;

class DftDBManagerTest {

	@Test
	void callWritesOutputsBackAndFailsWithFalse() throws Exception {
		String url = "jdbc:postgresql://localhost:5432/test";
		// Points the DB2 settings at the test database; the property stays set for the rest of the
		// JVM.
		System.setProperty("com.pelladex.db.db2.url", url);
		try (Connection c = DriverManager.getConnection(url, "postgres", ""); Statement s = c.createStatement()) {
			s.execute("create schema if not exists commontest");
			s.execute("create or replace procedure commontest.echo(inout a varchar, inout b numeric, inout n integer) "
					+ "language plpgsql as $$ begin a := upper(a); b := b + 1; n := n * 2; end $$");
		}
		DftDBManager db = new DftDBManager();
		Object[] parms = { "abc", new BigDecimal(41), 21 };
		// Unquoted names fold to lower case in PostgreSQL, so COMMONTEST.ECHO reaches
		// commontest.echo.
		assertTrue(db.call(DBType.DB2, new ProgramDefinition("ECHO", "COMMONTEST", parms)));
		assertArrayEquals(new Object[] { "ABC", new BigDecimal(42), 42 }, parms);
		assertFalse(db.call(DBType.DB2, new ProgramDefinition("MISSING", "COMMONTEST", new Object[] { "x" })));
	}
}
