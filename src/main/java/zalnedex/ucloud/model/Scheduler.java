package zalnedex.ucloud.model;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import junit.framework.Assert;

/**
 * The scheduler is capable of executing processing tasks on the remote data
 * The background delegate runs on the scheduler thread, the publish delegate on the UI thread
 *
 * @param <T>
 */
public class Scheduler<T extends ScheduledEntry> {
	private List<T> entries;
	private Delegate<T> backgroundDelegate;
	private Delegate<T> publishDelegate;
	/**
	 * topPriority - used to assign next item priority
	 */
	private int topPriority = 0;
	
	/**
	 * Never started, so isStarted is false until the first start.
	 */
	private Scheduler<T>.ProcessEntriesTask updateTask = new ProcessEntriesTask();
	/**
	 * list of already processed items / to avoid duplicating execution
	 */
	private List<Integer> visited;
	/**
	 * The priority queue holds the QueueItems waiting to be processed
	 */
	private PriorityBlockingQueue<Scheduler<T>.QueueItem> priorityQueue;
	
	@SuppressLint("UseSparseArrays")
	public Scheduler() {
		// Synchronized because add runs on the caller's thread while the scheduler thread adds
		// indices.
		visited = Collections.synchronizedList(new ArrayList<Integer>());
		priorityQueue = new PriorityBlockingQueue<Scheduler<T>.QueueItem>();
	}

	public void start(List<T> entries) {
		start(entries, null, null);
	}

	public void start(List<T> entries, Delegate<T> backgroundDelegate) {
		start(entries, backgroundDelegate, null);
	}
	
	/**
	 * With null entries, only the delegates change and the running task keeps going. Otherwise any
	 * running thread is interrupted and a new one started.
	 */
	public void start(List<T> entries, Delegate<T> backgroundDelegate, Delegate<T> publishDelegate) {
		Assert.assertTrue("ProcessScheduler::start cache should be already initialized", visited != null);
		this.backgroundDelegate = backgroundDelegate;
		this.publishDelegate = publishDelegate;
		if (entries != null) {
			this.entries = Collections.synchronizedList(entries);
			if (updateTask.isStarted())
				updateTask.stop();
			// a thread starts only once, so each start gets a new task
			updateTask = new ProcessEntriesTask();
			updateTask.start();
		}
	}
	
	public void stop() {
		if (updateTask.isStarted())
			updateTask.stop();
		else 
			priorityQueue.clear();
		if (entries != null)
			entries.clear();
	}
	
	/**
	 * Queues indices start..stop inclusive, and ignores the whole call when either bound is out of
	 * range. Lower priority values come out first, so earlier calls run first, and a waiting item
	 * is moved to the current batch. Example: add(0,2) gives 0,1,2 priority 0; add(1,3) moves 1
	 * and 2 to priority 1 and adds 3 there.
	 */
	public void add(int start, int stop) {
		if (entries == null || entries.size() == 0 || start >= entries.size() || stop >= entries.size() || (start < 0) || stop < 0)
			return;
		/** update only the priority queue */
		boolean hasIncreasedQueue = false;
		for (int i=start; i<=stop; i++) {
			/** process only items that are not visited */
			assert(entries.get(i) != null);
			if (entries.get(i).isStale())
				visited.remove((Integer)i);
			if (!visited.contains(i)) {
				QueueItem item = null;
				for (QueueItem qi : priorityQueue) {
					if (qi.index == i) {
						item = qi; 
						break;
					}
				}
				if (item == null) {
					item = new QueueItem();
					item.index = i;
					hasIncreasedQueue = true;
				} else {
					// Removed before its priority changes, because the queue only orders an item
					// when it goes in.
					priorityQueue.remove(item);
				}
				// the queue orders an item when it goes in, so it goes in with its priority set
				item.priority = topPriority;
				priorityQueue.add(item);
			}
		}
		// Only a call that added a new item opens a new priority level.
		if (hasIncreasedQueue)
			topPriority++;
	}
	
	private class ProcessEntriesTask {
		private final Long IDLE_INTERVAL = 100L;
		/**
		 * Bound to the main looper, so UIRunnable runs on the UI thread.
		 */
		protected final Handler uiHandler = new Handler(Looper.getMainLooper());
		private Thread thread = new Thread("Scheduler") {
			public void run()
			{
				// stop only sets the interrupt flag; a delegate that is running finishes before
				// the loop ends.
				while (!this.isInterrupted()) {
					if (priorityQueue.size() == 0) {
						try {
							Thread.sleep(IDLE_INTERVAL);
						} catch (InterruptedException e) {
							Log.d("ucloud", "BackgroudTask::thread.sleep interrupted");
							// restore the interrupt flag so the loop ends
							interrupt();
						}
					} else {
						// peek, not poll: the item stays queued while the delegate runs, so add
						// finds it instead of queuing the index twice.
						Scheduler<T>.QueueItem item = priorityQueue.peek();
						if (item != null) {
							Assert.assertTrue("ProxyAsyncUpdateTask::doInBackground entries should not be null", entries != null);
							try {
								T entry = entries.get(item.index);
								if (backgroundDelegate != null) 
									backgroundDelegate.execute(entry);
								// Only an item still queued is marked visited; one cleared
								// meanwhile will be processed again.
								if (priorityQueue.remove(item)) {
									Assert.assertTrue(!visited.contains(item.index));
									visited.add(item.index);
								}
								/** process the UI transmittance, since the entry may have been updated */
								uiHandler.post(new UIRunnable(entry));
							} catch (IndexOutOfBoundsException ioe) {
								Log.e("Scheduler.java::doInBackground", "soemthing went wrong"); 
								ioe.printStackTrace();
								// the entries shrank under the queued index: drop it, or it would be peeked forever
								priorityQueue.remove(item);
							}
						}
					}
				}
			}
		};  
		
		public Boolean isStarted() {
			// False both before start and after the loop has ended.
			return thread.isAlive();
		}
		
		public void start() {
			thread.start();
		}
		
		public void stop() {
			thread.interrupt();
		}
		
		// passes the processed entry to the publish delegate on the UI thread
		private class UIRunnable implements Runnable {
			private T currentEntry;
			public UIRunnable(T entry) { currentEntry = entry; }
			@Override
			public void run() {
				if (publishDelegate != null)
					publishDelegate.execute(currentEntry);
			}
		}
	}
		
	/**
	 * QueueItem contains the entry index and an associated priority
	 */
	private final class QueueItem implements Comparable<Scheduler<T>.QueueItem> {
		int index;
		int priority;
		@Override
		public int compareTo(Scheduler<T>.QueueItem another) {
			int rez = -1;
			if ((priority < another.priority)
					|| ((priority == another.priority) && (index < another.index)))
				rez = -1;
			else 
			if (priority > another.priority || index >= another.index)
				rez = 1;
				
			return rez;
	    }		
	}	
	
}
