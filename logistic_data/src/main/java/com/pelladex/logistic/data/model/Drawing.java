/*
 * Drawing files of an item, listed by itemDrawings in id order across all revisions; the query
 * does not filter by version, so the revision must be chosen through getVersion. Only path can be
 * changed.
 */
package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;

/**
 * File di disegno di un articolo per revisione.
 */
@Entity
@NamedQuery(name = "itemDrawings", query = "select d from Drawing d where d.itemCode = :itemCode order by d.id")
public class Drawing {

	@Id
	private long id;

	private String itemCode;

	private String version;

	private String filename;

	/** percorso completo del file */
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVersion() {
		return version;
	}

	public String getFilename() {
		return filename;
	}
}
