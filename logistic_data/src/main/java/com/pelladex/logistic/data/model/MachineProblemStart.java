package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

/**
 * Problema riscontrato all'apertura di un fermo.
 */
@Entity
@NamedQuery(name = "problemsStart", query = "select p from MachineProblemStart p order by p.code")
public class MachineProblemStart extends MachineProblem {
}
