/*
 * Tests a Scheduler that runs a Delegate on a background thread over ranges of indexes into a list
 * of entries. Each delegate run records its entry's index in visits and then blocks on permits, so
 * the test lets the worker advance one visit per released permit and waits for the recorded count.
 * The first test checks that ranges are visited in the order added, that an index already visited
 * comes back only when its entry reports stale, and that queued items survive the list shrinking.
 * The second test checks that start works again after stop.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.Test;

import zalnedex.ucloud.model.Delegate;
import zalnedex.ucloud.model.ScheduledEntry;
import zalnedex.ucloud.model.Scheduler;

public class SchedulerTest extends Harness {

	/**
	 * stale is volatile because the test thread sets it while the scheduler thread reads it
	 * through isStale.
	 */
	static class Entry implements ScheduledEntry {
		final int index;
		volatile boolean stale;

		Entry(int index) {
			this.index = index;
		}

		public Boolean isStale() {
			return stale;
		}
	}

	/**
	 * Synchronized because the delegate appends from the scheduler thread while the test polls the
	 * size.
	 */
	private final List<Integer> visits = Collections.synchronizedList(new ArrayList<Integer>());
	/** Each visit takes one permit, so the test decides when the background thread moves on. */
	private final Semaphore permits = new Semaphore(0);

	/**
	 * Waits for an exact count, so an extra visit would also keep the condition false.
	 */
	private void waitForVisits(final int count) throws Exception {
		waitUntil(count + " visits", new Callable<Boolean>() {
			public Boolean call() {
				return visits.size() == count;
			}
		});
	}

	@Test
	public void rangesInTheOrderAddedAndOnlyStaleItemsAgain() throws Exception {
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < 10; i++) {
			entries.add(new Entry(i));
		}
		Scheduler<Entry> scheduler = new Scheduler<Entry>();
		scheduler.start(entries, new Delegate<Entry>() {
			@Override
			public void run() {
				visits.add(data.index);
				// Blocking after recording keeps the visit count at what the released permits
				// allow.
				permits.acquireUninterruptibly();
			}
		});
		try {
			scheduler.add(0, 0);
			waitForVisits(1);
			scheduler.add(1, 3);
			scheduler.add(6, 8);
			// Seven permits cover the blocked visit of 0 and the six visits 1, 2, 3, 6, 7, 8, so
			// the worker ends idle with none left.
			permits.release(7);
			waitForVisits(7);
			assertEquals(Arrays.asList(0, 1, 2, 3, 6, 7, 8), visits);

			entries.get(2).stale = true;
			// Of 0 to 3 only entry 2 is stale, so exactly one new visit is expected, which then
			// blocks.
			scheduler.add(0, 3);
			waitForVisits(8);
			scheduler.add(9, 9);
			// Frees the visit of 2 so the queued 9 runs and blocks in turn.
			permits.release();
			waitForVisits(9);
			assertEquals(Arrays.asList(2, 9), visits.subList(7, 9));

			// entries that shrink under queued items, as a filtered list does, leave the later items reachable
			entries.get(1).stale = true;
			entries.get(2).stale = true;
			scheduler.add(1, 2);
			permits.release();
			waitForVisits(10);
			// Leaves two entries, so the still-queued index 2 is past the end; the final assertion
			// shows it is passed over while the later 0 is still visited.
			entries.subList(2, 10).clear();
			entries.get(0).stale = true;
			scheduler.add(0, 0);
			// One permit frees the blocked visit of 1, the other lets the visit of 0 finish.
			permits.release(2);
			waitForVisits(11);
			assertEquals(Arrays.asList(1, 0), visits.subList(9, 11));
		} finally {
			// Enough permits that no delegate stays blocked in acquire when stop is called.
			permits.release(100);
			scheduler.stop();
		}
	}

	@Test
	public void startsAgainAfterStop() throws Exception {
		Scheduler<Entry> scheduler = new Scheduler<Entry>();
		Delegate<Entry> record = new Delegate<Entry>() {
			@Override
			public void run() {
				visits.add(data.index);
			}
		};
		scheduler.start(new ArrayList<Entry>(Arrays.asList(new Entry(0))), record);
		scheduler.add(0, 0);
		waitForVisits(1);
		scheduler.stop();
		// The second start gets a new two-entry list, so index 1 exists only in this run.
		scheduler.start(new ArrayList<Entry>(Arrays.asList(new Entry(0), new Entry(1))), record);
		try {
			scheduler.add(1, 1);
			waitForVisits(2);
		} finally {
			scheduler.stop();
		}
	}
}
