package com.pelladex.stubs.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import jakarta.persistence.Persistence;

/**
 * Stand-in for the ERP's content: creates the tables of the persistence unit "erp" (com.pelladex.logistic.data) in the
 * ERP database from the mapping, then runs the sample plant data (argument, default stubs/sql/sample-data.sql), which
 * empties the tables first. Run after stubs/sql/load.sql. Settings: com.pelladex.db.db2.url/user/password.
 */
public class SampleDataLoader {

	public static void main(String[] args) throws Exception {
		String url = System.getProperty("com.pelladex.db.db2.url", "jdbc:postgresql://localhost:5432/pelladex");
		String user = System.getProperty("com.pelladex.db.db2.user", "postgres");
		String password = System.getProperty("com.pelladex.db.db2.password", "");
		String sql = Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/sql/sample-data.sql"));
		try (Connection con = DriverManager.getConnection(url, user, password)) {
			// schema only on a database without it: on existing tables EclipseLink would retry every constraint
			if (!con.getMetaData().getTables(null, con.getSchema(), "cyclecrow", null).next()) {
				Persistence.generateSchema("erp", Map.of("jakarta.persistence.jdbc.url", url, "jakarta.persistence.jdbc.user", user,
						"jakarta.persistence.jdbc.password", password, "jakarta.persistence.jdbc.driver", "org.postgresql.Driver",
						"jakarta.persistence.schema-generation.database.action", "create"));
			}
			con.setAutoCommit(false);
			try (Statement st = con.createStatement()) {
				st.execute(sql);
			}
			con.commit();
		}
	}
}
