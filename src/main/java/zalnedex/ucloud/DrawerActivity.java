/*
 * Builds a screen with a left sliding drawer: onCreate applies the app language to the resources,
 * inflates drawer_layout, then inflates slider_view into the drawer and binds it to a menu model
 * chosen by activity type. The menu model subscribes to the app-wide connectivity and storage
 * observables in its constructor, and onDestroy drops both subscriptions. onStart restarts the
 * screen if the language changed since onCreate, then refreshes the model's login and connectivity
 * state. Drawer commands set the global file filter, switch storage, open settings or log out, and
 * most close the drawer half a second later through a posted Runnable.
 */
package zalnedex.ucloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import minezo.binding.Binder;
import minezo.binding.Command;
import minezo.binding.DependentObservable;
import minezo.binding.IObservable;
import minezo.binding.Observer;
import minezo.binding.observables.BooleanObservable;
import minezo.binding.observables.StringObservable;

import java.util.Collection;
import java.util.Locale;

import zalnedex.ucloud.App.State.Connectivity;
import zalnedex.ucloud.App.State.Filters;
import zalnedex.ucloud.App.State.Storage;
import zalnedex.ucloud.model.Account;
import zalnedex.ucloud.model.BaseBindModel;

/**
 * Concrete subclasses are the screens; a FileExplorerActivity gets the base explorer menu model
 * and any other subclass gets SplashViewModel.
 */
public abstract class DrawerActivity extends BaseActivity {
	/**
	 * Read by the menu models' openDrawer and closeDrawer through their activity reference.
	 */
	DrawerLayout mDrawerLayout;
	RelativeLayout mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Language captured by fetchLanguage during onCreate; onStart compares it with the current app
	 * language to decide whether to rebuild the screen.
	 */
	private App.State.Language oldLanguage;
	/**
	 * Assigned in onCreate, so getMenuViewModel returns null before that.
	 */
	private FileExplorerViewModel menuViewModel = null;

	public FileExplorerViewModel getMenuViewModel() {
		return menuViewModel;
	}

	private View rootView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any inflation so the layouts below resolve their strings in the saved
		// language.
		fetchLanguage();
		Binder.InflateResult mainInflateResult = Binder.inflateView(this, R.layout.drawer_layout, null, false);
		Binder.bindView(this, mainInflateResult, new BaseBindModel(this));
		rootView = mainInflateResult.rootView;
		setContentView(rootView);

		mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
		// Content area that is shifted sideways while the drawer slides.
		final RelativeLayout frame = (RelativeLayout) findViewById(R.id.content_frame);

		// FileExplorerActivity and its subclasses get the base model; every other subclass gets
		// SplashViewModel, whose filter commands also launch the explorer.
		if (this instanceof FileExplorerActivity) {
			menuViewModel = new FileExplorerViewModel(this);
		} else {
			menuViewModel = new SplashViewModel(this);
		}
		// Attached inside the drawer and bound to menuViewModel, while the outer layout above is
		// bound to a plain BaseBindModel.
		Binder.InflateResult result = Binder.inflateView(this, R.layout.slider_view, mDrawerList, true);
		Binder.bindView(this, result, menuViewModel);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Captured for the anonymous toggle, where this refers to the toggle itself.
		final DrawerActivity activity = this;

		/** ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon */
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.icon_menu, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {

			private float lastTranslate = 0.0f;

			@SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Rebuilding the options menu makes onCreateOptionsMenu run again;
					// invalidateOptionsMenu exists only from Honeycomb on.
					activity.invalidateOptionsMenu();
				}
			}

			@SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					activity.invalidateOptionsMenu();
				}
			}

			// for transition drawer
			@SuppressLint("NewApi")
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Distance is the drawer width times the open fraction, e.g. a 300 px drawer at
				// slideOffset 0.5 gives 150, so the frame sits at -150.
				float moveFactor = (mDrawerList.getWidth() * slideOffset);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					frame.setTranslationX(-moveFactor);
				} else {
					TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					lastTranslate = moveFactor;
				}
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();
		// Enum identity check; true when the language was changed, for example from the header,
		// after this instance ran fetchLanguage.
		if (oldLanguage != App.getLanguage()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// recreate reruns onCreate, so fetchLanguage applies the new language; below
				// Honeycomb the same intent is relaunched and this instance finished.
				recreate();
			} else {
				Intent intent = getIntent();
				startActivity(intent);
				finish();
			}
		}
		// Login may have changed while the screen was away, so the flag and the login/logout label
		// are refreshed on every start.
		menuViewModel.isLoggedIn.set(Account.getInstance().isLoggedIn());
		menuViewModel.logoutText.set(getString(menuViewModel.isLoggedIn.get() ? R.string.logout : R.string.login));
		// Feeds the current connectivity through the model's change handler with no initiators,
		// recomputing buttonActivityVisible from the refreshed login flag.
		menuViewModel.onPropertyChanged(App.State.connectivity, null);
	}

	@Override
	protected void onDestroy() {
		// The menu model follows the app-wide state only while its screen exists.
		App.State.connectivity.unsubscribe(menuViewModel);
		// These two calls mirror the two subscribe calls in the model's constructor.
		App.State.storage.unsubscribe(menuViewModel);
		super.onDestroy();
	}

	private void fetchLanguage() {
		oldLanguage = App.getLanguage();
		// Locale is built from the enum's string form; a fresh Configuration carries only that
		// locale into the base context's resources.
		Locale locale = new Locale(oldLanguage.toString());
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs again after each invalidateOptionsMenu issued by the drawer callbacks.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Drawer menu model: it observes App.State connectivity and storage through onPropertyChanged
	 * and exposes observables and commands for slider_view. Being static, it reaches its
	 * DrawerActivity only through the inherited activity reference.
	 */
	public static class FileExplorerViewModel extends BaseBindModel implements Observer {
		/**
		 * Label of the storage-switch button, filled by loadButtonActivityText.
		 */
		public StringObservable buttonActivityText = new StringObservable();
		public Command buttonActivityCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {
				// The close is scheduled first but runs 500 ms later, after the explorer launch
				// has been requested.
				closeDrawer();
				startFileExplorer();
			}
		};
		public Command settingsCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				Intent intent = new Intent(activity, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity in the task forward instead
				// of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
				closeDrawer();
			}
		};

		public StringObservable logoutText = new StringObservable();
		public Command logoutCommand = new Command() {
			@Override
			public void Invoke(View view, Object... args) {
				Account.getInstance().logout();
				Intent myIntent = new Intent(activity, LoginActivity.class);
				// CLEAR_TOP finishes any activities above an existing LoginActivity in the task;
				// finish then removes this screen as well.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(myIntent);
				activity.finish();
			}
		};

		public Command sliderFilterAllCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				// Each filter command here only writes the app-wide filter and closes the drawer;
				// unlike SplashViewModel's versions it starts no other screen.
				App.State.filters.set(Filters.ALL);
				closeDrawer();
			}
		};

		public Command sliderFilterImageCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.PHOTO);
				closeDrawer();
			}
		};

		public Command sliderFilterVideoCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.VIDEO);
				closeDrawer();
			}
		};

		public Command sliderFilterAudioCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.AUDIO);
				closeDrawer();
			}
		};

		public Command sliderFilterDocCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.DOC);
				closeDrawer();
			}
		};

		public Command sliderFilterZipCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.ZIP);
				closeDrawer();
			}
		};
		/**
		 * Both stay null until the constructor body; onPropertyChanged dereferences them.
		 */
		public BooleanObservable isLoggedIn = null;
		public BooleanObservable buttonActivityVisible = null;
		/**
		 * Declared to depend on connectivity but always yields true in this model; SplashViewModel
		 * replaces it.
		 */
		public DependentObservable<Boolean> areFiltersVisible = new DependentObservable<Boolean>(Boolean.class, App.State.connectivity) {

			@Override
			public Boolean calculateValue(Object... arg0) throws Exception {
				return true;
			}

		};

		public FileExplorerViewModel(DrawerActivity activity) {
			super(activity);
			// Subscribing to global state ties this model to App.State until the screen's onDestroy
			// ends the subscription.
			App.State.connectivity.subscribe(this);
			App.State.storage.subscribe(this);
			// Calls the overridable label logic, so a SplashViewModel applies its own mapping
			// here; buttonActivityText is already set because field initializers run before this
			// body.
			loadButtonActivityText();

			isLoggedIn = new BooleanObservable(Account.getInstance().isLoggedIn());
			// Visibility starts as the login state; onPropertyChanged later forces it false when
			// offline.
			buttonActivityVisible = new BooleanObservable(isLoggedIn.get());

			if (isLoggedIn.get() == true) {
				logoutText.set(activity.getString(R.string.logout));
			} else {
				logoutText.set(activity.getString(R.string.login));
			}

		}

		protected void startFileExplorer() {
			// Toggles storage: from REMOTE it opens the LOCAL explorer, from any other value the
			// REMOTE one, e.g. current LOCAL gives a REMOTE explorer.
			if (App.State.storage.get() == Storage.REMOTE) {
				App.getInstance().startFileExplorerActivity(activity, Storage.LOCAL);
			} else {
				App.getInstance().startFileExplorerActivity(activity, Storage.REMOTE);
			}
		}

		protected void loadButtonActivityText() {
			// LOCAL shows storage_box, REMOTE shows upload_files; any other storage value leaves
			// the label unchanged.
			if (App.State.storage.get() == Storage.LOCAL) {
				buttonActivityText.set((String) App.getInstance().getResources().getText(R.string.storage_box));
			} else if (App.State.storage.get() == Storage.REMOTE) {
				buttonActivityText.set((String) App.getInstance().getResources().getText(R.string.upload_files));
			}
		}

		@Override
		public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
			// Dispatches on the type of the new value rather than on which observable fired, so
			// the connectivity and storage subscriptions share one handler.
			Object propValue = prop.get();
			if (propValue instanceof Connectivity) {
				Connectivity observedValue = (Connectivity) propValue;
				// OFFLINE hides the storage button, ONLINE shows it only when logged in, and any
				// other connectivity value leaves it as it is.
				if (observedValue == Connectivity.OFFLINE) {
					buttonActivityVisible.set(false);
				} else if (observedValue == Connectivity.ONLINE) {
					buttonActivityVisible.set(isLoggedIn.get());
				}
			} else if (propValue instanceof Storage) {
				loadButtonActivityText();
			}
		}

		public void openDrawer() {
			DrawerActivity activity = (DrawerActivity) this.activity;
			activity.mDrawerLayout.openDrawer(activity.mDrawerList);
		}

		public void closeDrawer() {
			final DrawerActivity activity = (DrawerActivity) this.activity;
			// The no-argument Handler binds to the calling thread's Looper, so the close runs
			// there 500 ms later, after the command's other steps.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					activity.mDrawerLayout.closeDrawer(activity.mDrawerList);

				}
			}, 500);
		}
	}

	/**
	 * Inner model for non-explorer screens: its filter commands also open the explorer for the
	 * current storage, and it maps the storage button label the other way round.
	 */
	public class SplashViewModel extends FileExplorerViewModel {
		public SplashViewModel(DrawerActivity activity) {
			super(activity);
			// Replaces the inherited always-true observable after super returns, so filters show
			// only while connectivity is ONLINE.
			areFiltersVisible = new DependentObservable<Boolean>(Boolean.class, App.State.connectivity) {

				@Override
				public Boolean calculateValue(Object... arg0) throws Exception {
					return App.State.connectivity.get() == Connectivity.ONLINE;
				}

			};
		}

		/**
		 * These fields hide the same-named ones in FileExplorerViewModel; each sets the filter,
		 * schedules the explorer launch and closes the drawer.
		 */
		public Command sliderFilterAllCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.ALL);
				startFileExplorer();
				closeDrawer();
			}
		};

		public Command sliderFilterImageCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.PHOTO);
				startFileExplorer();
				closeDrawer();
			}
		};

		public Command sliderFilterVideoCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.VIDEO);
				startFileExplorer();
				closeDrawer();
			}
		};

		public Command sliderFilterAudioCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.AUDIO);
				startFileExplorer();
				closeDrawer();
			}
		};

		public Command sliderFilterDocCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.DOC);
				startFileExplorer();
				closeDrawer();
			}
		};

		public Command sliderFilterZipCommand = new Command() {

			@Override
			public void Invoke(View view, Object... args) {
				App.State.filters.set(Filters.ZIP);
				startFileExplorer();
				closeDrawer();
			}
		};

		@Override
		protected void startFileExplorer() {
			// Launch waits 500 ms, like closeDrawer, and opens the explorer for the current
			// storage instead of toggling: REMOTE gives REMOTE, anything else gives LOCAL.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (App.State.storage.get() != Storage.REMOTE) {
						App.getInstance().startFileExplorerActivity(activity, Storage.LOCAL);
					} else {
						App.getInstance().startFileExplorerActivity(activity, Storage.REMOTE);
					}
				}
			}, 500);

		}

		@Override
		protected void loadButtonActivityText() {
			// REMOTE shows storage_box; every other value, including LOCAL, shows upload_files.
			if (App.State.storage.get() == Storage.REMOTE) {
				buttonActivityText.set((String) App.getInstance().getResources().getText(R.string.storage_box));
			} else {
				buttonActivityText.set((String) App.getInstance().getResources().getText(R.string.upload_files));
			}
		}
	}
}
