/*
 * Shows twenty placeholder thumbnails in a scrollable flow layout and swaps each one for a real
 * image once a background scheduler has processed it, in an order set by scroll position. onStart
 * builds the entries on a worker thread, adds their views on the main thread and starts the
 * SessionScheduler singleton with those entries and a static cache. Each scroll event finds the
 * run of visible items and, throttled, queues them through add. The scheduler's worker loop
 * processes the head of its priority queue, records the entry in the cache and publishes it so the
 * main thread can set its image. onStop stops the scheduler.
 */
package zalnedex.ucloud.tests;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import junit.framework.Assert;

import zalnedex.ucloud.App;
import zalnedex.ucloud.R;
import zalnedex.ucloud.model.ScrollViewListener;
import zalnedex.ucloud.view.FlowLayout;
import zalnedex.ucloud.view.ObservableScrollView;

public class GenerateLoadRequestsWithScrollBarTestActivity extends Activity implements ScrollViewListener {
	static private final int NUMBER_OF_ITEMS = 20;
	static private final int THUMB_IMAGE_SIZE = 200;
	/**
	 * Process-wide singleton holding the queue, the cache and topPriority; lockScheduler guards
	 * the search and re-insert in add and the peek and remove-then-cache steps in the worker,
	 * because add runs on the caller's thread while updateTask's loop runs on a worker thread.
	 */
	static class SessionScheduler {
		/**
		 * One pending request: viewOrder is the entry index and priority is the topPriority value
		 * from when it was last queued; with no equals override, queue removal matches this exact
		 * object.
		 */
		final class QueueItem implements Comparable<QueueItem> {
			private QueueItem(){}
			// orders by priority first, then by view order
			@Override
			public int compareTo(QueueItem another) {
				// Never returns 0: a tie on priority falls to viewOrder, and equal viewOrder gives
				// 1; the queue hands out the smallest first, so of (priority 0, view 3) and
				// (priority 1, view 0), view 3 comes out first.
				int result = -1;
				if(priority < another.priority){
					result = -1;
				}else if(priority > another.priority){
					result = +1;
				}else{
					result = viewOrder >= another.viewOrder ? 1 : -1;
				}
				return result;
			}
			int priority;
			int viewOrder;
		}
		/**
		 * The only task this scheduler instance can run, since an AsyncTask executes once; its
		 * loop reads this instance's queue, cache and entries, so after stop swaps the singleton
		 * the old loop keeps the old queue.
		 */
		private ProcessFileEntriesTask updateTask = new ProcessFileEntriesTask(){
			@Override
			protected Void doInBackground(Void... params) {
				// Polls rather than blocking: with an empty queue it sleeps 100 ms and checks
				// again, and cancel(true) interrupts that sleep, so the loop ends at the next
				// isCancelled check.
				while(isCancelled() == false){
					if(priorityQueue.size() == 0){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					QueueItem item = null;
					// The head is only peeked, so while it is processed add can still find it and
					// give it a new priority instead of creating a second item for the same index.
					synchronized (lockScheduler) {
					    item = priorityQueue.peek();
					}
					
					if(item != null){
						Assert.assertTrue("ProxyAsyncUpdateTask::doInBackground fileEntries should not be null", fileEntries != null);
						FileEntry storage = fileEntries.get(item.viewOrder);
						processQueueItem(storage);
						
						App.log(String.format("file entry procesed %d\n", item.viewOrder));
						synchronized (lockScheduler) {
							// Caching happens only if this item was still in the queue; add skips
							// cached indices and keeps one item per index, so an index reaches the
							// cache once, as the assertion requires.
							if(priorityQueue.remove(item)){
								Assert.assertTrue(cache.containsKey(item.viewOrder) == false);
								cache.put(item.viewOrder, storage);
							}
						}
						// Hands the entry to onProgressUpdate on the main thread, the only place
						// this task touches views.
						publishProgress(storage);
					}
				}
				// Reached only after cancellation, and it clears this instance's queue, which stop
				// has already detached from the singleton.
				priorityQueue.clear();
				return null;
			}
			@Override
            protected void onProgressUpdate(FileEntry... values){
            	for(FileEntry view : values){
            		// Child 0 is the ImageView, added before the label when the wrapper was built
            		// in onStart.
            		ImageView imgView = (ImageView)view.viewInfo.wrapper.getChildAt(0);
					imgView.setImageResource(view.viewInfo.thumbResourceId);
            	}
            }
		};
		/**
		 * Same map object as the activity's static cache, keyed by entry index.
		 */
		Map<Integer, FileEntry> cache;
		PriorityBlockingQueue<QueueItem> priorityQueue = new PriorityBlockingQueue<SessionScheduler.QueueItem>();
		List<FileEntry> fileEntries;
		/**
		 * Priority given to items queued by the next add call; it rises by one only after a call
		 * that queued a new index, not after one that only re-prioritized.
		 */
		private int topPriority = 0;
		Object lockScheduler = new Object();
		private static SessionScheduler instance = null;
		private SessionScheduler(){
			
		}
		/**
		 * Declares updateTask with a type that publishes FileEntry progress; this base body does
		 * nothing.
		 */
		public class ProcessFileEntriesTask extends AsyncTask<Void, FileEntry, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}	
		}
		/**
		 * Needs a non-null cache, and with null entries it only stores the cache; a running task
		 * is stopped first, which swaps in a new instance, so execute runs that instance's unused
		 * task.
		 */
		public static void start(List<FileEntry> fileEntries, Map<Integer, FileEntry> cache){
			Assert.assertTrue("SessionScheduler::start cache should be already initialized", cache != null);
			getInstance().cache = cache;
			if(fileEntries != null){
				getInstance().fileEntries = fileEntries;
				if(getInstance().updateTask.getStatus() == AsyncTask.Status.RUNNING){
					stop();
				}
				getInstance().updateTask.execute();
			}
		}
		public static void stop(){
			if(getInstance().updateTask.getStatus() == AsyncTask.Status.RUNNING){
				getInstance().updateTask.cancel(true);
				// the task's end reaches the main thread, so nothing waits for it here: an AsyncTask
				// runs once, and a new scheduler with the same entries takes over
				SessionScheduler next = new SessionScheduler();
				next.cache = instance.cache;
				next.fileEntries = instance.fileEntries;
				instance = next;
			}else{
				// With no running loop, only the pending requests are dropped; the instance, its
				// cache and topPriority stay.
				getInstance().priorityQueue.clear();
			}
		}
		/**
		 * Queues every uncached index from startItem to stopItem inclusive at the current
		 * topPriority; with topPriority 0, add(0,3) queues 0–3 at priority 0 and moves it to 1,
		 * then add(2,5) with 2 and 3 still queued gives them priority 1 beside new 4 and 5, so 0
		 * and 1 stay ahead.
		 */
		public void add(int startItem, int stopItem){
			synchronized (lockScheduler) {
				boolean priorityAdded = false;
				for(int i = startItem; i <= stopItem; ++i){
					if(cache.containsKey(i) == false){
						QueueItem item = null;
						// Linear scan, as the queue has no lookup by index; reusing the found item
						// keeps one item per index.
						for (QueueItem queueItem : priorityQueue) {
							if(queueItem.viewOrder == i){
								item = queueItem;
								break;
							}
						}
						if(item == null){
							item = new QueueItem();
							item.viewOrder = i;
							App.log(String.format("marked for processing #%d priority %d\n", i, topPriority));
							priorityAdded = true;
						}else{
							priorityQueue.remove(item);
						}
						// the queue orders an item when it goes in, so it goes in with its priority set
						item.priority = topPriority;
						priorityQueue.add(item);
					}
				}
				if(priorityAdded){
					++topPriority;
				}
			}
		}
		/**
		 * Sleeps a random time below 300 ms on the worker thread, then stores a drawable id looked
		 * up by name; getIdentifier yields 0 when no such resource exists.
		 */
		final void processQueueItem(FileEntry fileEntry){
			try { Thread.sleep((long) (Math.random() * 300)); } catch (InterruptedException e) { e.printStackTrace(); }
			fileEntry.viewInfo.thumbResourceId = App.getInstance().getResources().getIdentifier("zalnedex.ucloud:drawable/icon_muzica", null, null);
		}
		/**
		 * Creates the singleton lazily, without locking; start, stop and onScrollChanged all reach
		 * it through here.
		 */
		public static SessionScheduler getInstance() {
			if(instance == null){
				instance = new SessionScheduler();
			}
			return instance;
		}
	}
	/**
	 * Creates the static map on first use, so later instances of this activity in the process get
	 * the same map and add skips the indices already in it.
	 */
	public Map<Integer, FileEntry> getCache() {
		if(cache == null){
			cache = new HashMap<Integer, FileEntry>();
		}
		return cache;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.test_list_images_view);
        
        App.getInstance().setLogger((TextView) findViewById(R.id.test_list_images_log));
        
        ObservableScrollView scroll = (ObservableScrollView) findViewById(R.id.test_list_images_scroll);
        scroll.setScrollViewListener(this);
        
    }
	/**
	 * Base type for the placeholder builder in onStart; its own body returns null, which
	 * onPostExecute's assertion rejects.
	 */
	public class ProxyAsynInitWithPlaceholdersTask extends AsyncTask<Void, Void, List<FileEntry>>{
		@Override
		protected List<FileEntry> doInBackground(Void... params) {
			return null;
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		// Builds the views on a worker thread and attaches them only in onPostExecute, which runs
		// on the main thread.
		ProxyAsynInitWithPlaceholdersTask populateListViewWithPlaceholdersTask = new ProxyAsynInitWithPlaceholdersTask(){
			@Override
			public List<FileEntry> doInBackground(Void... arg0) {
				List<FileEntry> fileEntries = new ArrayList<FileEntry>();
				for(int i = 0; i < NUMBER_OF_ITEMS; ++i){
                    LinearLayout viewWrapper = new LinearLayout(getBaseContext());
                    viewWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    viewWrapper.setOrientation(LinearLayout.VERTICAL);
                    
                    ImageView imgView = new ImageView(getBaseContext());
                    imgView.setLayoutParams(new LinearLayout.LayoutParams(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE));
                    imgView.setImageResource(ImageManagementSchedulerTestActivity.ImageManager.getImagePlaceholderId());
                    
                    TextView textView = new TextView(getBaseContext());
                    textView.setText("item_" + i);
                    
                    viewWrapper.addView(imgView);
                    viewWrapper.addView(textView);
                    
                    FileEntry fileEntry = new FileEntry();
                    fileEntry.viewInfo.wrapper = viewWrapper;
                    fileEntry.viewInfo.thumbBitmap = null;
                    
                    fileEntries.add(fileEntry);
				}
				return fileEntries;
			}
			@Override
	        protected void onPostExecute(List<FileEntry> result){
				super.onPostExecute(result);
				
				Assert.assertTrue("ProxyAsyncTask::onPostExecute something goes wrong", result != null);
				
				// Until this is set, onScrollChanged does nothing.
				fileEntries = result;
				
				FlowLayout wrapContent = (FlowLayout)findViewById(R.id.test_list_images_wrap_content);
				for(int i = 0; i < result.size(); ++i){
					wrapContent.addView(fileEntries.get(i).viewInfo.wrapper);
				}
				// Starting queues nothing; the first scroll event that finds a visible range does.
				SessionScheduler.start(fileEntries, getCache());
			}
		};
		populateListViewWithPlaceholdersTask.execute();
	}
	@Override
	protected void onStop(){
		// onStart starts the scheduler again
		SessionScheduler.stop();
		super.onStop();
	}
	private List<FileEntry> fileEntries = null;
	final private int NO_INDEX = -1;
	/**
	 * Last scheduled range; -1 means none yet, so the first found range always counts as a change.
	 */
	private int oldStartIndex = -1, oldStopIndex = -1;
	/**
	 * Time of the last add call in milliseconds, for the 30 ms throttle.
	 */
	private long timeStampScrollUpdate = 0;
	private static Map<Integer, FileEntry> cache = null;
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		
		if(fileEntries != null){
			//adjust visibility rect
			Rect scrollBounds = new Rect();
			// Each getLocalVisibleRect call below writes that wrapper's visible part into
			// scrollBounds and returns whether any of it is on screen.
			scrollView.getHitRect(scrollBounds);
			
			//find visible elements start and stop
			int state = 0;
			int startItem = NO_INDEX , stopItem = NO_INDEX;
			for(int i = 0; i < fileEntries.size(); ++i){
				if(fileEntries.get(i).viewInfo.wrapper != null){
					if(state == 0){
						//is start visible?
						if(fileEntries.get(i).viewInfo.wrapper.getLocalVisibleRect(scrollBounds)){
							state = 1;
							startItem = i;
						}
					}else if(state == 1){
						//is stop visible?
						if(fileEntries.get(i).viewInfo.wrapper.getLocalVisibleRect(scrollBounds) == false){
							state = 2;
							stopItem = i-1;
						}else if( i == fileEntries.size()-1){
							//the last item is visible -> it ends the visible range
							state = 2;
							stopItem = i;
						}
					}
				}
			}
			//schedule requests only if a visible range was found
			if(2 == state){
				final long loadRequestsTimestamp = System.currentTimeMillis();
				//throttle scheduling to at most once per 30 ms and only when the range changed
				if(loadRequestsTimestamp - timeStampScrollUpdate >  30 && (startItem != oldStartIndex || stopItem != oldStopIndex)){
					
					SessionScheduler.getInstance().add(startItem, stopItem);
			
					// The stored range and time advance only when add runs, so a change dropped by
					// the throttle still counts as a change on the next scroll event.
					oldStartIndex = startItem;
					oldStopIndex = stopItem;
					timeStampScrollUpdate = loadRequestsTimestamp;
				}
			}
		}
	}

	/**
	 * One grid item; the private constructor still lets code inside the enclosing activity, such
	 * as onStart, create it.
	 */
	static class FileEntry{
		private FileEntry(){}
		public static class ViewInfo{
			public LinearLayout wrapper;
			public Bitmap thumbBitmap;
			/**
			 * Stays 0 until processQueueItem sets it; onProgressUpdate then applies it to the
			 * ImageView.
			 */
			public int thumbResourceId;
		}
		public ViewInfo viewInfo = new ViewInfo();
	}
}
