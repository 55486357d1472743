package com.pelladex.machine.services;

public interface EventsConstants {
	public static final String TOPIC_PRODJOB = "TOPIC_PRODJOB";
	public static final String TOPIC_PRODJOB_CREATED = "TOPIC_ORDERS/PRODJOB/CREATED";
	public static final String TOPIC_PRODJOB_DELETED = "TOPIC_ORDERS/PRODJOB/DELETED";
	public static final String TOPIC_PRODJOB_UPDATED = "TOPIC_ORDERS/PRODJOB/UPDATED";
	/**
	 * Subscription pattern for every topic under "TOPIC_ORDERS/", where the job topics above sit,
	 * using the event broker's trailing-wildcard convention.
	 */
	public static final String TOPIC_PRODJOB_ALLTOPICS = "TOPIC_ORDERS/*";
}
