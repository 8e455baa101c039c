/*
 * Shows a file list taken from local storage or from the remote service, in list, grid or edit
 * layout, and runs download, email, upload and delete actions on the checked items. onCreate binds
 * a ViewModel to the layout, hooks scroll listeners that pass the visible positions to a
 * Scheduler, chooses the reload broadcast and starting layout by storage source, then calls
 * loadList. loadList stops the previous task and scheduler, and a background task fetches, sorts
 * and reverses the entries, wraps each in an ArrayListItem, saves them as the unfiltered list,
 * starts a new scheduler and reapplies the filter. Thumbnails go into a static LRU cache keyed by
 * remote id, whose evictions put the matching item back on its placeholder. Remote screens also
 * reload every ten minutes while started.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpResponseHandler;

import minezo.binding.Command;
import minezo.binding.DependentObservable;
import minezo.binding.Observable;
import minezo.binding.collections.ArrayListObservable;
import minezo.binding.observables.BooleanObservable;
import minezo.binding.observables.IntegerObservable;
import minezo.binding.observables.StringObservable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.ApiROL;
import zalnedex.ucloud.model.ApiROLException;
import zalnedex.ucloud.model.Delegate;
import zalnedex.ucloud.model.FileEntry;
import zalnedex.ucloud.model.LocalStorage;
import zalnedex.ucloud.model.ScheduledEntry;
import zalnedex.ucloud.model.Scheduler;

/**
 * Abstract: concrete screens extend it, and saveItems checks for FileExplorerActivityRemote to
 * decide whether the thumbnail cache gets the item list.
 */
public abstract class FileExplorerActivity extends DrawerActivity {

    /**
     * Both views are package-private so ViewModel commands can reach them through activityRef when
     * the layout changes.
     */
    GridView gridView;
    ListView listView;
    private ViewModel viewModel;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and cleared in onDestroy; the load task's onPostExecute finds views and the
     * view model through it.
     */
    private FileExplorerActivity instance;
	/**
	 * Captured from App.State.storage at creation; onStart writes it back so the shared state
	 * matches this screen again when it returns to the front.
	 */
	private App.State.Storage fileSource;
	/**
	 * Replaced by each loadList, which stops the old one first, so thumbnail work never continues
	 * for a list that has been swapped out.
	 */
	private Scheduler<ViewModel.ArrayListItem> scheduler;
	/**
	 * The view whose visible range seedScheduler reads; it starts as the list and the layout
	 * commands switch it between list and grid.
	 */
	AbsListView currentAbsListView = null;
	/**
	 * True only between onStart and onStop; RefreshRunnable reloads and re-posts itself only while
	 * this holds.
	 */
	private boolean isActive = false;
	/**
	 * Static, so the static delegates can read it; saveItems builds a new one after every load,
	 * dropping the bitmaps of the earlier list.
	 */
	private static ItemBitmapCache bitmapCache;
    private InitWithPlaceholdersAsync populateListViewWithPlaceholdersTask;
	private BroadcastReceiver onLogout;

	@Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

		// The view model is built before binding because bindActivity binds the layout to it; its
		// constructor already reads the filter and storage state.
		viewModel = new ViewModel(this);
        App.bindActivity(this, R.layout.file_explorer_view, viewModel);

		instance = this;
		Log.d("ucloud", "file Explorer created " + this.getClass());

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

		initView();

		listView = (ListView) findViewById(R.id.file_explorer_wrap_content_list);
		if (listView != null) {
			// Thumbnails are queued only when scrolling settles, so a fling does not queue every
			// row it passes; rows 10 to 18 visible at rest give loadBitmaps(10, 18).
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView recyclerView, int newState) {
					if (newState == SCROLL_STATE_IDLE) {
						loadBitmaps(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
			currentAbsListView = listView;
		}

		gridView = (GridView) findViewById(R.id.file_explorer_wrap_content_grid);
		if (gridView != null) {
			gridView.setVisibility(View.VISIBLE);
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView recyclerView, int newState) {
					if (newState == SCROLL_STATE_IDLE) {
						loadBitmaps(gridView.getFirstVisiblePosition(), gridView.getLastVisiblePosition());
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
		}

		fileSource = App.State.storage.get();

		// Local screens open in EDIT so checkboxes show at once, remote ones in LIST; each listens
		// only for its own reload action.
		if (fileSource == App.State.Storage.LOCAL) {
			LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshFileList, new IntentFilter(App.ACTION_RELOAD_FILES_LOCAL));
			App.State.layout.set(App.State.Layout.EDIT);
		} else {
			LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshFileList, new IntentFilter(App.ACTION_RELOAD_FILES_REMOTE));
			App.State.layout.set(App.State.Layout.LIST);
		}
		App.getInstance().saveFileExplorer(this);
		TextView emptyText = (TextView)findViewById(android.R.id.empty);
		listView.setEmptyView(emptyText);

		loadList();
    }

	/**
	 * Hides the source switch when no account is logged in; isSwitchVisible records that state for
	 * toggleActivitySwitch.
	 */
	private void initView() {
		switchSource = (Button)findViewById(R.id.file_explorer_switch_source);
		isSwitchVisible = true;

		if (switchSource != null) {
			if (!Account.getInstance().isLoggedIn()) {
				switchSource.setVisibility(View.GONE);
				isSwitchVisible = false;
			}
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshFileList);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onLogout);
		// a list still loading must not land in this destroyed screen
		if (populateListViewWithPlaceholdersTask != null) {
			populateListViewWithPlaceholdersTask.cancel(true);
		}
		// The scheduler is stopped and dropped so no queued thumbnail work runs after the screen
		// is gone.
		if (scheduler != null) {
			scheduler.stop();
			scheduler = null;
		}
		instance = null;

		Log.d("ucloud", "file explorer destroyed " + this.getClass());
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Another explorer screen may have changed the shared storage state while this one was
		// stopped, so the captured source is restored.
		if (fileSource != null) {
			App.State.storage.set(fileSource);
		}
		isActive = true;
		// Each start posts the ten-minute refresh timer again; it only acts for remote sources.
		remoteFileRefreshTask();
	}

	@Override
	protected void onResume() {
		// Writes the current filter back into the shared state, so anything observing
		// App.State.filters sees it again on return.
		App.State.filters.set(App.State.filters.get());
		super.onResume();
	}
	
	@Override
	protected void onStop(){
		isActive = false;
		super.onStop();
	}
	
	/**
	 * Moves the local root up one level and reloads, e.g. "/sdcard/DCIM" becomes "/sdcard"; at the
	 * file system root getParent is null and nothing happens.
	 */
	public void parentDirClick(View v) {
		LocalStorage storage = new LocalStorage();
		File file = new File(storage.getFileRoot());
		String parentPath = file.getParent();
		
		if (parentPath != null) {
			// The new root reaches the reload through LocalStorage, which the background task
			// queries with its own new instance.
			storage.setFileRoot(parentPath);
			loadList();
		}
	}

    private boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {
		// A second back press within two seconds broadcasts ACTION_QUIT instead of only finishing
		// this screen.
		if (doubleBackToExitPressedOnce) {
			Intent quitIntent = new Intent();
			quitIntent.setAction(App.ACTION_QUIT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(quitIntent);
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Press again to quit", 1000).show();

        // The flag is cleared two seconds later, so a press after that counts as a first press
        // again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Reloads on the local or remote reload action, whichever onCreate registered it for.
     */
    private BroadcastReceiver onRefreshFileList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadList();
		}
	};

	/**
	 * Holds the activity weakly so the receiver alone does not keep a finished screen reachable.
	 */
	private class LogoutReceiver extends BroadcastReceiver {
		private WeakReference<FileExplorerActivity> activityRef;
		
		public LogoutReceiver(FileExplorerActivity activity) {
			activityRef = new WeakReference<FileExplorerActivity>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activityRef.get() != null) {
				activityRef.get().finish();
			}
		}
	}

	//Number of remote delete requests finished
	private Integer itemsProcessed = 0;
	/**
	 * Entries whose delete request failed, could not be sent, or answered a body that is not a
	 * nonzero number; reset by deleteCheckedFiles.
	 */
	private List<FileEntry> errList = new ArrayList<FileEntry>();
	
	@SuppressLint("NewApi")
	public void loadList() {
		// Clearing the flag makes the next timer tick skip its reload, because a load has just
		// happened for some other reason.
		needsListRefresh = false;
		if (populateListViewWithPlaceholdersTask != null) {
			populateListViewWithPlaceholdersTask.cancel(true);
		}

		if (scheduler != null) {
			scheduler.stop();
		}
		scheduler = new Scheduler<ViewModel.ArrayListItem>();
		populateListViewWithPlaceholdersTask = new InitWithPlaceholdersAsync(this);
		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool is
		// named to avoid queuing behind other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			populateListViewWithPlaceholdersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			populateListViewWithPlaceholdersTask.execute();
		}
	}

	private Boolean needsListRefresh = true;
	/**
	 * Ten minutes in milliseconds.
	 */
	private static final Long DELAY_REFRESH = 600000L;
	private Handler handler = new Handler();
	private RefreshRunnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Only remote sources refresh on a timer; local screens reload only on broadcasts and
	 * navigation.
	 */
	private void remoteFileRefreshTask() {
		if (fileSource == App.State.Storage.REMOTE) {
			handler.postDelayed(refreshRunnable, DELAY_REFRESH);			
		}
	}

	/**
	 * Holds the activity weakly so the posted runnable alone does not keep a destroyed screen
	 * reachable for ten minutes.
	 */
	private class RefreshRunnable implements Runnable {
		private WeakReference<FileExplorerActivity> refFileExplorer;
		
		public RefreshRunnable(FileExplorerActivity fileExplorer) {
			super();
			this.refFileExplorer = new WeakReference<FileExplorerActivity>(fileExplorer);
		}

		@Override
		public void run() {
			FileExplorerActivity fileExplorer = refFileExplorer.get();
			Log.d("ucloud", "remote file exlplorer refresh");

			// Each tick reloads only if no load happened since the last tick, then re-arms both
			// flag and timer; e.g. a broadcast reload in between makes this tick skip. When the
			// screen is stopped the chain ends and onStart starts it again.
			if (fileExplorer != null && fileExplorer.isActive) {
				if (fileExplorer.needsListRefresh) {
					fileExplorer.loadList();
				}
				fileExplorer.needsListRefresh = true;
				fileExplorer.remoteFileRefreshTask();
			}
		}
	}

	/**
	 * One handler per entry sent, so a failure can be recorded against the right entry.
	 */
	private class DeleteResponseHandler extends AsyncHttpResponseHandler {
		private FileEntry fileEntry;

		public DeleteResponseHandler(FileEntry fileEntry) {
			this.fileEntry = fileEntry;
		}

		@Override
		public void onSuccess(String response) {
			// The trimmed body is read as a number, and 0 means failure; "1\n" counts as success,
			// while "ok" fails to parse, leaves code at 0 and is recorded as an error.
			response = response.trim();
			Integer code = 0;
			try {
				code = Integer.valueOf(response);
			} catch (NumberFormatException e) {
				Log.d("uCloud", "delete response parse err: " + response);
			}

			if (code == 0) {
				errList.add(fileEntry);
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			errList.add(fileEntry);
			super.onFailure(e, response);
		}

		/**
		 * Counts every finished request, success or not; when the count reaches the size of the
		 * delete list, e.g. the third finish of three, one error toast shows if anything failed
		 * and the list reloads.
		 */
		@Override
		public void onFinish() {
			itemsProcessed++;
			// The size is read from the shared delete list at finish time, so that list must not
			// change while requests are in flight.
			if (itemsProcessed >= App.getDeleteList().size()) {
				if (!errList.isEmpty()) {
					Toast.makeText(FileExplorerActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				loadList();
			}
			super.onFinish();
		}
	}
	
	/**
	 * Expects App.getDeleteList to be filled already, as deleteCommand does; the dialog shown here
	 * is dismissed by the reload that the last finished request starts.
	 */
	final void deleteCheckedFiles() {
		progressDialog.show();

		List<FileEntry> deleteList = App.getDeleteList();
		itemsProcessed = 0;
		errList.clear();
		for (FileEntry fileEntry : deleteList) {
			DeleteResponseHandler handler = new DeleteResponseHandler(fileEntry);
			try {
				ApiROL.deleteFile(fileEntry, handler);
			} catch (ApiROLException e) {
				e.printStackTrace();
				// a request that could not be sent counts as a failed answer
				handler.onFailure(e, null);
				// Called by hand so the unsent request still counts towards the total and the
				// final reload still happens.
				handler.onFinish();
			}
		}
	}

	/**
	 * Passes the first and last visible positions to the scheduler; loadList has always created
	 * one before any scroll event can arrive.
	 */
	final void loadBitmaps(Integer firstVisibleItem, Integer lastVisibleItem) {
		scheduler.add(firstVisibleItem, lastVisibleItem);
	}

	/**
	 * The positions are read when the runnable runs, not when it is posted, so they reflect the
	 * view one second later, after new items or a new layout have been bound.
	 */
	protected void seedScheduler() {
		Long SLEEP_POPULATE_LIST = 1000L;
		Handler handler = new Handler();
		Runnable loadVisibleBitmaps = new Runnable() {
			@Override
			public void run() {
				assert(currentAbsListView != null);
				loadBitmaps(currentAbsListView.getFirstVisiblePosition(), currentAbsListView.getLastVisiblePosition());
			}
		};
		handler.postDelayed(loadVisibleBitmaps, SLEEP_POPULATE_LIST);
	}

	public class FileEntryAdapter extends ArrayAdapter<FileEntry> { 
	  
	    private Context context; 
	  
	    public FileEntryAdapter(Context context, int textViewResourceId,   ArrayList<FileEntry> fileList) { 
	        super(context, textViewResourceId, fileList); 
	          
	        this.context = context; 
	    } 
	  
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) { 
	        View view = convertView; 
	        if (view == null) { 
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        } 
	  
	        FileEntry fileEntry = getItem(position); 
	  
	        return view; 
	    }
	}
	 
	/**
	 * Observable state bound to the layout by App.bindActivity; it reaches the activity only
	 * through a weak reference.
	 */
	public static class ViewModel {
		public ArrayListObservable<String> spinnerList = new ArrayListObservable<String>(String.class);// options for the menu spinner
		public StringObservable header = new StringObservable();
		public Command buttonActivityCommand = null;
		public StringObservable buttonActivityText = null;

		/**
		 * These derived flags follow the shared layout and storage state, so any change to
		 * App.State updates every bound view.
		 */
		public DependentObservable<Boolean> isGridView = new DependentObservable<Boolean>(Boolean.class, App.State.layout) {
			@Override
			public Boolean calculateValue(Object... args) {
				return ((App.State.Layout) args[0] == App.State.Layout.GRID);
			}
		};
		// for hiding/showing the edit checkbox
		public DependentObservable<Boolean> isEditMode = new DependentObservable<Boolean>(Boolean.class, App.State.layout) {
			@Override
			public Boolean calculateValue(Object... args) {
				return ((App.State.Layout) args[0] == App.State.Layout.EDIT);
			}
		};
		public DependentObservable<Boolean> isRemoteStorage = new DependentObservable<Boolean>(Boolean.class, App.State.storage) {
			@Override
			public Boolean calculateValue(Object... args) {
				return ((App.State.Storage) args[0] == App.State.Storage.REMOTE);
			}
		};
		//connection error message
		public StringObservable isConnectedError = new StringObservable();
		
		// whether the device has connectivity
		public DependentObservable<Boolean> isConnected = new DependentObservable<Boolean>(Boolean.class, App.State.connectivity) {
			@Override
			public Boolean calculateValue(Object... args) {
				return ((App.State.Connectivity) args[0] == App.State.Connectivity.ONLINE);
			}
		};

		/**
		 * Rewritten by each getCheckedItems call: true when any checked item is broken.
		 */
		public BooleanObservable isBrokenChecked = new BooleanObservable(false);

		//whether to show the transfer buttons
		public DependentObservable<Boolean> showTransferButtons = new DependentObservable<Boolean>(Boolean.class, isConnected, isBrokenChecked) {
			// Recomputed when connectivity or isBrokenChecked changes, showing toasts as it goes;
			// only a broken checked item returns false. Offline with nothing broken shows the
			// connection toast but still returns true.
			@Override
			public Boolean calculateValue(Object... args) {
				Boolean showToast = !(Boolean) args[0];
				if (showToast == true) {
					Toast.makeText(App.getInstance().getApplicationContext(), App.getInstance().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}

				if ((Boolean)args[1] == true) {
					Toast.makeText(App.getInstance().getApplicationContext(), App.getInstance().getString(R.string.zip_err), Toast.LENGTH_LONG).show();
					return false;
				}
				
				return true;
			}
		};

		// whether all checked items are zip files
		public BooleanObservable isAllZip = new BooleanObservable(false);

		/**
		 * LIST or EDIT go to GRID and GRID goes to LIST; isGridView is read after the set, so it
		 * already reflects the new layout when the current view is chosen, and seedScheduler then
		 * queues thumbnails for that view.
		 */
		public Command buttonLayoutToggleCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {
				if (App.State.layout.get() == App.State.Layout.LIST || App.State.layout.get() == App.State.Layout.EDIT) {
					App.State.layout.set(App.State.Layout.GRID);
				} else {
					App.State.layout.set(App.State.Layout.LIST);
				}
				activityRef.get().currentAbsListView = isGridView.get() ? activityRef.get().gridView : activityRef.get().listView;
				activityRef.get().seedScheduler();

			}
		};

		public Command buttonEditCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {
				// The grid toggle may not exist in every layout, hence the null check before
				// unchecking it.
				ToggleButton gridButton = (ToggleButton)activityRef.get().findViewById(R.id.file_explorer_button_toggle_icon);

				if (App.State.layout.get() == App.State.Layout.GRID && gridButton != null) {
					gridButton.setChecked(false);
				}

				// The layout toggles between EDIT and LIST. From GRID it goes to EDIT, and the
				// grid toggle is unchecked first; either way the list view shows.
				activityRef.get().currentAbsListView = activityRef.get().listView;
				if (App.State.layout.get() == App.State.Layout.EDIT) {
					App.State.layout.set(App.State.Layout.LIST);
					// Called on both branches, so each press of edit flips the switch state
					// tracked in isSwitchVisible.
					activityRef.get().toggleActivitySwitch();
				} else {
					App.State.layout.set(App.State.Layout.EDIT);
					activityRef.get().toggleActivitySwitch();
				}

				// Scrolls the list to its own first visible row, so the top row stays in place
				// after the layout change.
				activityRef.get().currentAbsListView.setSelection(activityRef.get().currentAbsListView.getFirstVisiblePosition());
			}
		};
		public Command downloadCommand = new Command() {
			@SuppressLint("NewApi")
			@Override
			public void Invoke(View view, Object... args) {
				// Only items with a link are queued with DownloadManager, each saved under its own
				// name in the public Downloads folder; items without a link show an error toast
				// instead.
				List<ArrayListItem> checkedItems = getCheckedItems();
				for(ArrayListItem item : checkedItems){
					if(item.fileEntry.link != null){
						// init new request for the target url
						DownloadManager.Request request = new DownloadManager.Request(
								Uri.parse(item.fileEntry.link));

						request.setDescription(App.getInstance().getApplicationContext().getString(
								R.string.app_name));
						request.setTitle(item.fileEntry.name);

						// The media scanner and completion notification calls exist only from
						// Honeycomb, so older systems get the plain request.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						}

						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,item.fileEntry.name);

						DownloadManager manager = (DownloadManager) activityRef.get().getSystemService(Context.DOWNLOAD_SERVICE);
						Long downloadId = manager.enqueue(request);
						App.getDownloadList().add(downloadId);
					}
					else{
						Toast.makeText(App.getInstance().getApplicationContext(), activityRef.get().getString(R.string.error),  Toast.LENGTH_LONG).show();
					}
				}
				// The shared download list is not cleared here, so the download screen opens
				// whenever it holds ids, including ones from earlier downloads.
				if(App.getDownloadList().size() != 0){

					Intent myIntent = new Intent(activityRef.get(), DownloadActivity.class);
					activityRef.get().startActivity(myIntent);
				}

				uncheckItems();

			}
		};
		public  Command emailCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {
				// Builds one body listing a link per line; two linked items give "Files: \n\n"
				// followed by each link and a newline. The message/rfc822 type asks for an email
				// app.
				List<ArrayListItem> checkedItems = getCheckedItems();
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Ucloud files");
				String text="Files: \n\n";

				for(ArrayListItem item : checkedItems){
					if(item.fileEntry.link != null){
						text += item.fileEntry.link +"\n";
					}
					else{
						Toast.makeText(App.getInstance().getApplicationContext(), activityRef.get().getString(R.string.error),  Toast.LENGTH_LONG).show();
					}
				}

				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				// With no app for the send intent startActivity throws, which is turned into a
				// toast.
				try {
					activityRef.get().startActivity(emailIntent);
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(activityRef.get(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}

				uncheckItems();

			}
		};
		public Command uploadCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {

				// Broken entries are left out of the upload list, and the upload screen opens even
				// when nothing was added.
				List<ArrayListItem> checkedItems = getCheckedItems();
				for(ArrayListItem item : checkedItems){
					if(!item.fileEntry.isBroken())
						App.getUploadList().add(item.fileEntry);
				}
				Intent myIntent = new Intent(activityRef.get(), UploadActivity.class);
				activityRef.get().startActivity(myIntent);
				uncheckItems();
			}
		};
		public Command deleteCommand = new Command() {
			@Override
			public void Invoke(View view, final Object... args) {
				// Captured before the dialog shows, because uncheckItems runs right after show and
				// clears the checks before the user answers; the list still holds the items.
				final List<ArrayListItem> checkedItems = getCheckedItems();

				AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
				builder.setMessage(R.string.are_you_sure_delete)
				.setTitle(R.string.delete);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Remote deletes go through the shared delete list and one request per
						// entry; local deletes are done directly and reloaded at once.
						if (isRemoteStorage.get()) {
							List<FileEntry> deleteList = App.getDeleteList();
							deleteList.clear();
							for (ArrayListItem item : checkedItems) {
								deleteList.add(item.fileEntry);
							}

							activityRef.get().deleteCheckedFiles();
						} else {
							for(ArrayListItem item : checkedItems){
								item.fileEntry.delete();
							}							
							
							activityRef.get().loadList();
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// User cancelled the dialog
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				uncheckItems();

			}
		};
		/**
		 * items is what the view shows after filtering; originalItems is the full list saved by
		 * saveItems and is the filter's only source.
		 */
		public ArrayListObservable<ArrayListItem> items = new ArrayListObservable<ArrayListItem>(ArrayListItem.class);
		ArrayListObservable<ArrayListItem> originalItems = new ArrayListObservable<ArrayListItem>(ArrayListItem.class);
		public final Observable<Filter> listFilter = new Observable<Filter>(Filter.class, new Filter() {

			// Filter runs this on a worker thread. "all", empty or any value that is not a
			// dictionary key returns the full list; "image" keeps only items typed image/gif,
			// image/jpeg or image/png.
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				if (prefix == null || prefix.length() == 0 || prefix.equals("all") ||! filterDictionaryToMime.containsKey(prefix)) {
					results.values = originalItems;
					results.count = originalItems.size();
				} else {
					ArrayList<ArrayListItem> filterResultsData = new ArrayList<ArrayListItem>();
					for (ArrayListItem data: originalItems) {
						if (filterDictionaryToMime.get(prefix).contains(data.fileEntry.type)) {
							filterResultsData.add(data);
						}
					}
					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}

				return results;
			}

			@SuppressWarnings ("unchecked")
			protected void publishResults (CharSequence prefix, FilterResults results) {
				// Runs on the UI thread and replaces the contents of items in place, so bindings
				// keep the same list object.
				items.clear();
				items.addAll((List<ArrayListItem>) results.values);
			}
		});
		/**
		 * Turns the filter enum into the dictionary key used by listFilter; ALL gives "all", which
		 * is not a key and so means no filtering.
		 */
		public final DependentObservable <String> filterText = new DependentObservable<String>(String.class, App.State.filters) {
			@Override
			public String calculateValue(Object... args) {
				App.State.Filters filter = (App.State.Filters) args[0];
				switch (filter) {
					case PHOTO:
						return "image";
					case VIDEO:
						return "video";
					case AUDIO:
						return "audio";
					case DOC:
						return "document";
					case ALL:
					default:
						return "all";
				}
			}
		};
		protected WeakReference<FileExplorerActivity> activityRef;
		
		public IntegerObservable spinnerPosition;
		public Command spinnerItemSelectedCommand;

		/**
		 * The spinner labels are in the order of the positions 0 to 4 handled by
		 * spinnerItemSelectedCommand; spinnerPosition and the command must be assigned before
		 * initView, which uses both.
		 */
		public ViewModel(final FileExplorerActivity activity) {
			activityRef = new WeakReference<FileExplorerActivity>(activity);
			buttonActivityCommand = activity.getMenuViewModel().buttonActivityCommand;
			buttonActivityText = activity.getMenuViewModel().buttonActivityText;
			spinnerList.setArray(new String[]{activity.getString(R.string.all_files), activity.getString(R.string.pictures),
					activity.getString(R.string.movies), activity.getString(R.string.music), activity.getString(R.string.documents)}); 

			spinnerPosition = new IntegerObservable(0);

			spinnerItemSelectedCommand = new Command() {

				@Override
				public void Invoke(View view, Object... args) {
					// Positions map to filters in the spinner label order; e.g. 2 selects VIDEO.
					// initView passes (null, null, position), so args[1] holds the position.
					int currentSelectionPos = (Integer)args[1];
					if (activityRef.get() != null) {
						switch (currentSelectionPos) {
							case 0:
								App.State.filters.set(App.State.Filters.ALL);
								break;

							case 1:
								App.State.filters.set(App.State.Filters.PHOTO);
								break;

							case 2:
								App.State.filters.set(App.State.Filters.VIDEO);
								break;

							case 3:
								App.State.filters.set(App.State.Filters.AUDIO);
								break;

							case 4:
								App.State.filters.set(App.State.Filters.DOC);
								break;

							default:
								break;
						}
					}
				}
			};
			initView();
			if(App.State.storage.get() == App.State.Storage.REMOTE){
				header.set(activity.getString(R.string.storage_box));
			}else
				header.set(activity.getString(R.string.upload_files));
			
			isConnectedError.set(activity.getString(R.string.connection_error));
		}

		/**
		 * Moves the spinner to the current filter, writes that filter back through the command,
		 * then filters originalItems by its key. Called at construction, when the saved list is
		 * still empty, and after each load.
		 */
		public void initView() {
			switch (App.State.filters.get()) {
				case PHOTO:
					spinnerPosition.set(1);
					break;

				case VIDEO:
					spinnerPosition.set(2);
					break;

				case AUDIO:
					spinnerPosition.set(3);
					break;

				case DOC:
					spinnerPosition.set(4);
					break;

				case ALL:
				default:
					spinnerPosition.set(0);
					break;
			}
			spinnerItemSelectedCommand.Invoke(null, null, spinnerPosition.get()); // initialize list filtering

			try {
				filterText.get();
				listFilter.get().filter(filterText.get());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//this activates the bottom menu
		public void checkBottomMenu(){
			final RelativeLayout progressBar = (RelativeLayout)activityRef.get().findViewById(R.id.file_explorer_footer_progress);
			ViewGroup footerView = (ViewGroup)activityRef.get().findViewById(R.id.file_explorer_footer_edit);
			if(getCheckedItems().size() == 0){
				progressBar.setVisibility(View.VISIBLE);
				footerView.setVisibility(View.GONE);
			}
			else{
				progressBar.setVisibility(View.GONE);
				footerView.setVisibility(View.VISIBLE);
			}

			footerView.postInvalidate();

		}
		
		//returns the checked items
		public List<ArrayListItem> getCheckedItems(){
			List<ArrayListItem> result = new ArrayList<ArrayListItem>();
			isBrokenChecked.set(false);

			for(ArrayListItem item : items){
				if(item.checked.get()){
					result.add(item);

					if (item.fileEntry.isBroken()) {
						isBrokenChecked.set(true);
					}
				}
			}
			return result;
		}

		public void uncheckItems(){
			for(ArrayListItem item : items){
				item.checked.set(false);
			}
			checkBottomMenu();
		}

		// keeps the unfiltered list and builds a fresh bitmap cache for it
		public void saveItems() {
			originalItems.clear();
			originalItems.addAll(items);
			// Only remote screens give the cache the item list; a local screen's cache gets an
			// empty list, so its evictions find no item to mark stale.
			if (activityRef.get() instanceof FileExplorerActivityRemote) {
				bitmapCache = new ItemBitmapCache(0, originalItems);
			} else {
				bitmapCache = new ItemBitmapCache(0, new ArrayListObservable<ArrayListItem>(ArrayListItem.class));
			}
		}

		/**
		 * One row or tile; its stale flag, read by the scheduler through isStale, marks thumbnails
		 * still to load.
		 */
		public static class ArrayListItem implements ScheduledEntry {
			public Observable<Drawable> thumbnail;
			public StringObservable fileName;
			public StringObservable size;
			public DependentObservable<Boolean> isGridView;
			public DependentObservable<Boolean> isEditMode;
			public BooleanObservable checked;			
			public DependentObservable<Boolean> showCheckbox;
			ViewModel viewModel;
			protected FileEntry fileEntry;

			/**
			 * Picks a placeholder: generic icon, folder for directories, then an image, video or
			 * audio icon by type, and the error icon for broken entries above all; a broken png
			 * gets the error icon.
			 */
			public void loadDefaultDrawable() {
				int d = R.drawable.icon_fisiere;

				if (this.fileEntry.isDirectory()) {
					d = R.drawable.ic_folder;
				}

				if (filterDictionaryToMime.get("image").contains(this.fileEntry.type)) {
					d = R.drawable.icon_poze;
				} else if (filterDictionaryToMime.get("video").contains(this.fileEntry.type)) {
					d = R.drawable.icon_video;
				} else if (filterDictionaryToMime.get("audio").contains(this.fileEntry.type)) {
					d = R.drawable.icon_muzica;
				}

				if (fileEntry.isBroken()) {
					d =  R.drawable.icon_err_fisiere;
				}

				Drawable drawable = App.getInstance().getResources().getDrawable(d);
				Drawable old = thumbnail.get();
				this.thumbnail.set(drawable);
				// When the shown thumbnail was a loaded bitmap, the entry's bitmap reference is
				// dropped along with it.
				if (old != null && old instanceof BitmapDrawable) {
					fileEntry.viewInfo.thumbBitmap = null;
				}

			}

			@Override
			public Boolean isStale() {
				return stale;
			}

			private Boolean stale = false;
			/**
			 * Used for every new item and on cache eviction, so the item shows its placeholder
			 * until its thumbnail loads again.
			 */
			public void makeStale() {
				loadDefaultDrawable();
				stale = true;
			}

			public void makeNotStale() {
				stale = false;
			}

			/**
			 * Starts with the generic icon and empty text; the layout flags are shared with the
			 * view model, and showCheckbox simply follows edit mode.
			 */
			public ArrayListItem(ViewModel viewModel) {
				super();

				this.viewModel = viewModel;
				this.thumbnail = new Observable<Drawable>(Drawable.class, App.getInstance().getResources().getDrawable(R.drawable.icon_fisiere));
				this.fileName = new StringObservable("");
				this.size = new StringObservable("");
				this.isGridView = viewModel.isGridView;
				this.isEditMode = viewModel.isEditMode;
				this.checked = new BooleanObservable(false);

				this.showCheckbox = new DependentObservable<Boolean>(Boolean.class, viewModel.isEditMode) {

					@Override
					public Boolean calculateValue(Object... args) {
						return (Boolean) args[0];
					}
				};
			}

			private class RecycleRunnable implements Runnable {
				private BitmapDrawable bitmap;

				public RecycleRunnable(BitmapDrawable bitmap) {
					this.bitmap = bitmap;
				}

				@Override
				public void run() {
					this.bitmap.getBitmap().recycle();
				}
			}

			// Single item click
			public Command clickItemCommand = new Command() {
				@Override
				public void Invoke(View view, Object... args) {
					// A directory changes the root and reloads; nothing else is done for it.
					if (fileEntry.isDirectory()) {
						LocalStorage storage = new LocalStorage();
						storage.setFileRoot(fileEntry.path);
						checked.set(false);
						viewModel.activityRef.get().loadList();
						return;
					}

					// In EDIT a tap toggles the check and runs checkedChangeCommand so broken
					// entries are refused and the footer updates.
					if (App.State.layout.get() == App.State.Layout.EDIT) {
						checked.set(!checked.get());
						checkedChangeCommand.Invoke(null, null);
					} else if (fileEntry.getContentUri() != null) {
						Intent target = new Intent(android.content.Intent.ACTION_VIEW);
						target.setDataAndType(fileEntry.getContentUri(), fileEntry.type);
						target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						try {
							viewModel.activityRef.get().startActivity(target);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(App.getInstance().getApplicationContext(), viewModel.activityRef.get().getString(R.string.install_viewer), Toast.LENGTH_LONG).show();
						}
					} else if (fileEntry.link != null) { //this checks if its a remote file because it has a link and not a Uri
						// Remote files are routed by type: images to ViewImageActivity, video and
						// audio to VideoPlayerActivity with the playback kind, anything else only
						// shows a toast.
						Boolean launchIntent = true;//depending if it's a valid extension, we want to launch the intent after detection
						Intent intent = new Intent();
						if (filterDictionaryToMime.get("image").contains(fileEntry.type)) {
							intent.setClass(viewModel.activityRef.get(), ViewImageActivity.class);
						} else if (filterDictionaryToMime.get("video").contains(fileEntry.type)) {
							intent.setClass(viewModel.activityRef.get(), VideoPlayerActivity.class);
							intent.putExtra(App.KEY_PLAYBACK_TYPE,"video");
						} else if (filterDictionaryToMime.get("audio").contains(fileEntry.type)) {
							intent.setClass(viewModel.activityRef.get(), VideoPlayerActivity.class);
							intent.putExtra(App.KEY_PLAYBACK_TYPE,"audio");
						} else {
							launchIntent = false;
							Toast.makeText(App.getInstance().getApplicationContext(), viewModel.activityRef.get().getString(R.string.download_file_for_more_view_options), Toast.LENGTH_LONG).show();
						}
						if (launchIntent) {
							intent.putExtra(App.KEY_FILE_URL, fileEntry.link);
							viewModel.activityRef.get().startActivity(intent);
						}
					}
				}
			};

			// Single checbox click
			public Command checkedChangeCommand = new Command() {
				@Override
				public void Invoke(View view, Object... args) {
					// A broken entry without a remote id can never stay checked; every other entry
					// keeps its current state.
					if (fileEntry.isBroken() && fileEntry.fileIdRemote == null) {
						Toast.makeText(viewModel.activityRef.get(), viewModel.activityRef.get().getString(R.string.error), Toast.LENGTH_SHORT).show();
						checked.set(false);
					} else {
						checked.set(checked.get());
					}
					viewModel.checkBottomMenu();
				}
			};
		}
	}

	/**
	 * Loads the bitmap of the scheduled item only when the cache has none for it; nothing happens
	 * when no cache exists yet.
	 */
	public static class ProcessFileEntryDelegate extends Delegate<ViewModel.ArrayListItem> {
		@Override
		public void run() {
			if (bitmapCache != null && ! bitmapCache.hasBitmap(data)) {
				data.fileEntry.loadBitmap();
			}
		}
	}

	public static class PublishFileEntryDelegate extends Delegate<ViewModel.ArrayListItem> {
		@Override
		public void run() {
			// A freshly loaded bitmap is shown and cached; otherwise, as when the process step
			// skipped a cache hit, the cached bitmap is shown instead.
			if (data.fileEntry.viewInfo.thumbBitmap != null) {
				Drawable drawable = new BitmapDrawable(App.getInstance().getResources(), data.fileEntry.viewInfo.thumbBitmap);
				data.thumbnail.set(drawable);
				// add to the cache right away so it is populated eagerly
				if (bitmapCache != null) {
					bitmapCache.addBitmap(data);
				}
			} else if (bitmapCache != null && bitmapCache.hasBitmap(data)) {
				bitmapCache.loadBitmap(data);
			}
		}
	}

    /**
     * Inner task that reads the outer activity's source, view model, dialog and scheduler.
     */
    public class InitWithPlaceholdersAsync extends AsyncTask<Void, FileEntry, List<FileEntry>> {
        private FileExplorerActivity fileExplorerActivity;

        public InitWithPlaceholdersAsync(FileExplorerActivity fileExplorerActivity) {
            this.fileExplorerActivity = fileExplorerActivity;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up for the whole fetch and is dismissed at the end of
            // onPostExecute.
            progressDialog.show();

        }

        @Override
        public List<FileEntry> doInBackground(Void... params) {
            List<FileEntry> result;
            if (fileSource == App.State.Storage.REMOTE) {
                ApiROL conn = ApiROL.getInstance();
                result = conn.getFileList();
            } else {
                LocalStorage storage = new LocalStorage();
                result = storage.getFileList(storage.getFileRoot());
            }
			// A null list becomes an empty one, so the screen shows its empty view.
			if (result == null) {
				result = new ArrayList<FileEntry>();
			}

            // Sorted then reversed, giving descending order under FileEntry's own ordering.
            Collections.sort(result);
            Collections.reverse(result);
            return result;
        }

        @Override
        protected void onPostExecute(List<FileEntry> result) {
            super.onPostExecute(result);

			// Not every layout has the root label, hence the null check.
			TextView rootText = (TextView) instance.findViewById(R.id.file_root);
			if (rootText != null) {
				LocalStorage storage = new LocalStorage();
				rootText.setText(storage.getFileRoot());
			}

			if (result != null) {
                viewModel.items.clear();
                for (FileEntry fileEntry: result) {
                    ViewModel.ArrayListItem f = new ViewModel.ArrayListItem(viewModel);
                    f.fileName.set(fileEntry.name);
                    // Integer division: 1536 bytes show "1 KB" and 500 bytes show "0 KB".
                    f.size.set(Long.toString(fileEntry.sizeBytes / 1024) + " KB");
                    f.fileEntry = fileEntry;
					f.makeStale();

                    viewModel.items.add(f);
                }
				// saveItems must come before filtering, because initView below filters the list it
				// saves; the scheduler then works on the same items list that filtering refills.
				instance.viewModel.saveItems();
				//now that items are available, we start the scheduler
				scheduler.start(viewModel.items, new ProcessFileEntryDelegate(), new PublishFileEntryDelegate() );
				seedScheduler();

            } else {
                CharSequence errorMsg = getResources().getText(R.string.unknown_error);
                Toast.makeText(getApplicationContext(), errorMsg.toString(), Toast.LENGTH_LONG).show();
            }

			viewModel.initView();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

	/**
	 * Keys match the filterText values other than "all"; a type matches only by exact string
	 * equality with an entry here.
	 */
	static final Map<String, ArrayList<String>> filterDictionaryToMime = new HashMap<String, ArrayList<String>>(){{
		put ("image", new ArrayList<String>(){{
			add("image/gif");
			add("image/jpeg");
			add("image/png");
		}});
		put ("video", new ArrayList<String>(){{
			add("video/mpeg");
			add("video/mp4");
			add("video/ogg");
		}});
		put ("audio", new ArrayList<String>(){{
			add("audio/mpeg");
			add("audio/mp4");
			add("audio/mp3");
			add("audio/ogg");
		}});
		put ("document", new ArrayList<String>(){{
			add("application/pdf");
			add("text/plain");
		}});			
	}};

	@SuppressWarnings ("unchecked")
	public static class ItemBitmapCache extends LruCache<String, Bitmap> {
		public ArrayListObservable<ViewModel.ArrayListItem> items;

		public ItemBitmapCache(int maxSize, ArrayListObservable<ViewModel.ArrayListItem> items) {
			super(cacheSize());
			this.items = items;
		}

		// e.g. a 64 MB heap gives 65536 KB, so the cache holds up to 21845 KB.
		private static int cacheSize() { // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception.
			// Stored in kilobytes as some Bitmaps are larger than MAX_INT.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/3rd of the available memory for this memory cache.
			final int cacheSize = maxMemory / 3;
			return cacheSize;
		}

		@Override
		protected int sizeOf(String key, Bitmap item) {
			return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) ? item.getByteCount() / 1024 :
					item.getRowBytes() * item.getHeight() / 1024;

		}

		// An existing key is never replaced, and nothing is stored unless the item has both a
		// remote id and a loaded bitmap.
		public void addBitmap(ViewModel.ArrayListItem item) {
			if (!hasBitmap(item) && item.fileEntry.fileIdRemote != null && item.fileEntry.viewInfo.thumbBitmap != null) {
				String key = "remote#" + item.fileEntry.fileIdRemote;
				this.put(key, item.fileEntry.viewInfo.thumbBitmap);
			}
		}

		public boolean hasBitmap(ViewModel.ArrayListItem item) {
			if (item.fileEntry.fileIdRemote != null) {
				String key = "remote#" + item.fileEntry.fileIdRemote;
				Bitmap bitmap = this.get(key);
				return bitmap != null;
			}
			return false;
		}

		public void loadBitmap(ViewModel.ArrayListItem item) {
			if (item.fileEntry.fileIdRemote != null) {
				String key = "remote#" + item.fileEntry.fileIdRemote;
				Bitmap bitmap = this.get(key);
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(App.getInstance().getResources(), bitmap);
					item.thumbnail.set(drawable);
				}
			}
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			//notifying observers is needed when item evicted from the cache
			if (evicted == true) {
				// "remote#42" gives 42; only the first item with that remote id is marked stale.
				Integer remoteId = Integer.decode(key.split("#")[1]);
				for (ViewModel.ArrayListItem item : items) {
					if (item.fileEntry.fileIdRemote != null && item.fileEntry.fileIdRemote.equals(remoteId)) {
						item.makeStale();
						break;
					}
				}
			}
			super.entryRemoved(evicted, key, oldValue, newValue);

		}
	}

	private class LoadBitmapTask extends AsyncTask<Pair<Integer, Integer>, Void, Pair<Integer, Integer>> {
		@Override
		protected Pair<Integer, Integer> doInBackground(Pair<Integer, Integer>... params) {
			Integer startIdx = params[0].first;
			Integer stopIdx = params[0].second;
			for (int i = startIdx; i <= stopIdx ; i++) {
				ViewModel.ArrayListItem data = viewModel.items.get(i);
				if (bitmapCache != null && !bitmapCache.hasBitmap(data)) {
					data.fileEntry.loadBitmap();
				}
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Pair<Integer, Integer> result) {
			Integer startIdx = result.first;
			Integer stopIdx = result.second;
			for (int i = startIdx; i <= stopIdx ; i++) {
				ViewModel.ArrayListItem data = viewModel.items.get(i);

				if (bitmapCache != null && !bitmapCache.hasBitmap(data)) {
					data.fileEntry.loadBitmap();

					if (data.fileEntry.viewInfo.thumbBitmap != null) {
						Drawable drawable = new BitmapDrawable(App.getInstance().getResources(), data.fileEntry.viewInfo.thumbBitmap);
						data.thumbnail.set(drawable);
						bitmapCache.addBitmap(data); //we put new bitmaps into cache, don't reread from disk
					} else if (bitmapCache.hasBitmap(data)) {
						bitmapCache.loadBitmap(data);
					}
				}
			}
		}
	}

	/**
	 * The source switch button and whether it currently shows; both are set by initView.
	 */
	private Button switchSource;
	private Boolean isSwitchVisible;

	/**
	 * Hides the button when it is recorded as visible; otherwise only sets the record back to true
	 * and leaves the button's visibility as it is.
	 */
	final void toggleActivitySwitch() {
		if (switchSource != null) {
			if (isSwitchVisible) {
				switchSource.setVisibility(View.GONE);
				isSwitchVisible = false;
			} else {
				isSwitchVisible = true;
			}
		}
	}
}
