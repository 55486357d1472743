/*
 * Declares the database access service: callers get JPA entity managers for a database type and
 * persistence unit, or run a host program whose in/out parameters are written back in place.
 */
package com.pelladex.common.db;

import jakarta.persistence.EntityManager;

/**
 * Accesso ai database aziendali: JPA per unità di persistenza e chiamata dei programmi host.
 */
public interface IDBManager {

	/** DB2 = database ERP, SQLSERVER = database dello schedulatore di produzione. */
	enum DBType {
		DB2, SQLSERVER
	}

	/** Unità di default ("erp"); il class loader deve vedere persistence.xml e le entità. */
	EntityManager getEntityManager(DBType type, ClassLoader loader);

	/**
	 * Same as the two-argument form, but for a named persistence unit instead of the default.
	 */
	EntityManager getEntityManager(DBType type, ClassLoader loader, String unit);

	/**
	 * Chiama LIBRARY.PROGRAM con tutti i parametri in/out: i valori restituiti sono riscritti nell'array dei
	 * parametri. false (causa nel log) se la chiamata fallisce.
	 */
	boolean call(DBType type, ProgramDefinition program);
}
