/*
 * Implements IDBManager as an OSGi component whose connection settings come from system
 * properties, with built-in defaults. Entity manager factories are built lazily, one per type and
 * unit, then cached and closed together on deactivation; each getEntityManager call gets a new
 * EntityManager from them. Program calls go through plain JDBC on a new connection each time and
 * write outputs back into the caller's array.
 */
package com.pelladex.common.db.inner;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.persistence.jpa.PersistenceProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import com.pelladex.common.db.IDBManager;
import com.pelladex.common.db.ProgramDefinition;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

/**
 * Connessioni da proprietà di sistema com.pelladex.db.&lt;db2|sqlserver&gt;.url/user/password/driver.
 */
@Component(service = IDBManager.class)
public class DftDBManager implements IDBManager {

	private static final Logger LOG = Logger.getLogger(DftDBManager.class.getName());

	/**
	 * Keyed by type and unit, e.g. "DB2/erp"; the factory keeps the class loader of the first
	 * request for its key.
	 */
	private final Map<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();

	@Override
	public EntityManager getEntityManager(DBType type, ClassLoader loader) {
		return getEntityManager(type, loader, "erp"); //$NON-NLS-1$
	}

	@Override
	public EntityManager getEntityManager(DBType type, ClassLoader loader, String unit) {
		return factories.computeIfAbsent(type + "/" + unit, k -> { //$NON-NLS-1$
			Map<String, Object> props = Map.of("eclipselink.classloader", loader, //$NON-NLS-1$
					"jakarta.persistence.jdbc.url", setting(type, "url"), //$NON-NLS-1$ //$NON-NLS-2$
					"jakarta.persistence.jdbc.user", setting(type, "user"), //$NON-NLS-1$ //$NON-NLS-2$
					"jakarta.persistence.jdbc.password", setting(type, "password"), //$NON-NLS-1$ //$NON-NLS-2$
					"jakarta.persistence.jdbc.driver", setting(type, "driver"), //$NON-NLS-1$ //$NON-NLS-2$
					"eclipselink.weaving", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			EntityManagerFactory emf = new PersistenceProvider().createEntityManagerFactory(unit, props);
			// The provider returns null when the unit is not found through the loader, and the
			// exception then reaches the caller.
			if (emf == null)
				throw new IllegalStateException("Persistence unit " + unit + " non trovata"); //$NON-NLS-1$ //$NON-NLS-2$
			return emf;
		}).createEntityManager();
	}

	@Override
	public boolean call(DBType type, ProgramDefinition program) {
		Object[] parms = program.parameters();
		// One placeholder per parameter: three parameters for ECHO in COMMONTEST give "{call
		// COMMONTEST.ECHO(?,?,?)}".
		String sql = "{call " + program.library() + "." + program.program() + "(" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ String.join(",", Collections.nCopies(parms.length, "?")) + ")}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Properties props = new Properties();
		props.setProperty("user", setting(type, "user")); //$NON-NLS-1$ //$NON-NLS-2$
		props.setProperty("password", setting(type, "password")); //$NON-NLS-1$ //$NON-NLS-2$
		// pgjdbc: {call ..} diventa CALL (procedura) invece di select * from funzione(..)
		props.setProperty("escapeSyntaxCallMode", "callIfNoReturn"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Class.forName(setting(type, "driver")); //$NON-NLS-1$
			try (Connection con = DriverManager.getConnection(setting(type, "url"), props); //$NON-NLS-1$
					CallableStatement cs = con.prepareCall(sql)) {
				for (int i = 0; i < parms.length; i++) {
					cs.setObject(i + 1, parms[i]);
					// Every parameter is also registered as output and typed from the input's
					// class, so a null or any class other than BigDecimal or Integer becomes
					// VARCHAR.
					cs.registerOutParameter(i + 1, parms[i] instanceof BigDecimal ? Types.NUMERIC
							: parms[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR);
				}
				cs.execute();
				// Outputs overwrite the caller's array only after execute returns, so a failed
				// execute leaves the inputs untouched.
				for (int i = 0; i < parms.length; i++) {
					parms[i] = cs.getObject(i + 1);
				}
				return true;
			}
		} catch (Exception e) {
			// Any failure, including a missing driver or program, ends as false.
			LOG.log(Level.SEVERE, "Errore nella chiamata " + sql, e); //$NON-NLS-1$
			return false;
		}
	}

	@Deactivate
	void deactivate() {
		// Clearing after close lets a later getEntityManager build new factories instead of
		// reusing closed ones.
		factories.values().forEach(EntityManagerFactory::close);
		factories.clear();
	}

	/** DB2: database ERP "pelladex", SQLSERVER: database "scheduler", entrambi su PostgreSQL locale. */
	private static String setting(DBType type, String key) {
		// The property name is com.pelladex.db. plus the type in lower case plus the key, e.g.
		// com.pelladex.db.sqlserver.driver; a set system property overrides the default.
		String dft = switch (key) {
		case "url" -> "jdbc:postgresql://localhost:5432/" + (type == DBType.DB2 ? "pelladex" : "scheduler"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		case "user" -> "postgres"; //$NON-NLS-1$ //$NON-NLS-2$
		case "driver" -> "org.postgresql.Driver"; //$NON-NLS-1$ //$NON-NLS-2$
		default -> ""; //$NON-NLS-1$
		};
		return System.getProperty("com.pelladex.db." + type.name().toLowerCase() + "." + key, dft); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
