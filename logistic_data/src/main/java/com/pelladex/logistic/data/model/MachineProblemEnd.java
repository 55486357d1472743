package com.pelladex.logistic.data.model;

import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

/**
 * Intervento che ha chiuso un fermo.
 */
@Entity
@NamedQuery(name = "problemsEnd", query = "select p from MachineProblemEnd p order by p.code")
public class MachineProblemEnd extends MachineProblem {
}
