package com.pelladex.logistic.data.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

/**
 * Quota del piano di controllo del quality gate.
 */
@Entity
@DiscriminatorValue("QG")
@NamedQuery(name = "controlPhaseQG", query = "select c from ControlQuoteQG c where c.item = :item and c.task = :task and c.version = :version order by c.prg")
public class ControlQuoteQG extends AControlQuote {
}
