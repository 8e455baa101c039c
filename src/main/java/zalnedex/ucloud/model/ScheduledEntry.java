package zalnedex.ucloud.model;

/**
 * Entries handled by Scheduler; isStale lets an already processed entry be queued again.
 */
public interface ScheduledEntry {
	/**
	 * returns true if the content of the entry has become stale and needs to be refreshed
	 */
	public Boolean isStale();
}
