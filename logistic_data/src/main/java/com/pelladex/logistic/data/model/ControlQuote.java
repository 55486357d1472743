package com.pelladex.logistic.data.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

/**
 * Quota del piano di controllo di produzione.
 */
@Entity
@DiscriminatorValue("N")
@NamedQuery(name = "controlPhase", query = "select c from ControlQuote c where c.item = :item and c.task = :task and c.version = :version order by c.prg")
public class ControlQuote extends AControlQuote {
}
