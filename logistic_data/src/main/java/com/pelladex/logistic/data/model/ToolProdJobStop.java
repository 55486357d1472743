/*
 * Persistent stop inside a job, holding the cause, start and due times, a note, start and end
 * problems, replaced-tool rows and two lists of tool items. It holds the owning sides of
 * ToolProdJob.stops and ToolProdJob.currentStop, so setJob and setCurrentjob are what reach the
 * database. loadProblems returns every stop of one machine on one cycle, matching all five cycle
 * key parts, ordered by start time and then id.
 */
package com.pelladex.logistic.data.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;

/**
 * Fermo macchina dentro un lavoro.
 */
@Entity
@NamedQuery(name = "loadProblems", query = "select s from ToolProdJobStop s where s.job.tool = :tool and s.job.cycle.key.type = :cycletype and s.job.cycle.key.year = :cycleyear"
		+ " and s.job.cycle.key.number = :cyclenumber and s.job.cycle.key.prg = :cycleprg and s.job.cycle.key.prc = :cycleprc order by s.startDate, s.id")
public class ToolProdJobStop {

	/**
	 * Database-assigned; it breaks ties between stops with the same startDate in loadProblems and
	 * in the job's list.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private ToolProdJob job;

	// valorizzato solo finché il fermo è quello aperto del lavoro
	@OneToOne
	private ToolProdJob currentjob;

	@ManyToOne
	private StandingCause cause;

	private LocalDateTime startDate;

	private LocalDateTime dueDate;

	private String note;

	/**
	 * Start and end problems are separate entity types, so a start problem cannot be stored as an
	 * end problem.
	 */
	@ManyToOne
	private MachineProblemStart startProblem;

	@ManyToOne
	private MachineProblemEnd endProblem;

	// created in the UI and only added here: saved and removed with the stop
	@OneToMany(mappedBy = "stop", cascade = CascadeType.ALL)
	@OrderBy("id")
	private List<ToolProdJobStopTool> replacedTools = new ArrayList<>();

	/**
	 * Two separate join tables, so one item may sit in both tools and turnedTools. There are no
	 * setters, so callers add to the returned collections, which accept duplicates.
	 */
	@ManyToMany
	@JoinTable(name = "TOOLPRODJOBSTOP_TOOLS")
	private Collection<Item> tools = new ArrayList<>();

	@ManyToMany
	@JoinTable(name = "TOOLPRODJOBSTOP_TURNEDTOOLS")
	private Collection<Item> turnedTools = new ArrayList<>();

	public void setJob(ToolProdJob job) {
		this.job = job;
	}

	/**
	 * Writes the stored link behind ToolProdJob.currentStop; pair it with setCurrentStop on the
	 * job to keep the in-memory objects in step.
	 */
	public void setCurrentjob(ToolProdJob currentjob) {
		this.currentjob = currentjob;
	}

	public StandingCause getCause() {
		return cause;
	}

	public void setCause(StandingCause cause) {
		this.cause = cause;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getDueDate() {
		return dueDate;
	}

	public void setDueDate(LocalDateTime dueDate) {
		this.dueDate = dueDate;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public MachineProblemStart getStartProblem() {
		return startProblem;
	}

	public void setStartProblem(MachineProblemStart startProblem) {
		this.startProblem = startProblem;
	}

	public MachineProblemEnd getEndProblem() {
		return endProblem;
	}

	public void setEndProblem(MachineProblemEnd endProblem) {
		this.endProblem = endProblem;
	}

	public List<ToolProdJobStopTool> getReplacedTools() {
		return replacedTools;
	}

	/**
	 * Each element also needs setStop(this), because ToolProdJobStopTool.stop holds the foreign
	 * key. Dropping an element from the list does not delete its row, because no orphan removal is
	 * set.
	 */
	public void setReplacedTools(List<ToolProdJobStopTool> replacedTools) {
		this.replacedTools = replacedTools;
	}

	public Collection<Item> getTools() {
		return tools;
	}

	public Collection<Item> getTurnedTools() {
		return turnedTools;
	}
}
