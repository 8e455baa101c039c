/*
 * Base class of every Robolectric test here. Before each test it starts the storage server on port
 * 80 through reflection, clears the static state of Account, LocalBroadcastManager and App, and
 * waits until the app reports ONLINE. After each test it drains AsyncTask's pool and stops the
 * server. Its helpers start and follow activities, find and click views, read fields by
 * reflection, wait for conditions with a 20 s limit, and create local and remote files. Most
 * helpers end with idle, which pumps the main looper while background threads run in real time.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SimpleMultipartEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalnedex.ucloud.model.Account;

/**
 * Shared set-up of the app's tests: the storage stand-in on port 80 (names from stubs/hosts), the
 * app's static state reset, and ways to let the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Handle on the running server, used only through reflection because its class is loaded by
	 * name; it is null once the server has stopped.
	 */
	protected static Object server;

	@Before
	public void startServerAndResetState() throws Exception {
		// A new server is started for every test and stopped after it, so accounts and files never
		// carry over from one test to the next.
		server = Class.forName("CloudServer").getMethod("start", int.class).invoke(null, 80);
		// Nulling the singleton field drops the account left by the previous test.
		setStatic(Account.class, "instance", null);
		// Receivers of the screens of earlier tests stay registered in the static manager.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		// Connectivity is set to NIL so that the wait below passes only after the app's own check
		// has set ONLINE again.
		App.State.connectivity.set(App.State.Connectivity.NIL);
		App.State.storage.set(App.State.Storage.LOCAL);
		App.State.layout.set(App.State.Layout.LIST);
		App.State.filters.set(App.State.Filters.ALL);
		App.getUploadList().clear();
		App.getDeleteList().clear();
		App.clearDownloadList();
		// The app's connection check must have answered before a test acts.
		waitUntil("ONLINE", new Callable<Boolean>() {
			public Boolean call() {
				return App.State.connectivity.get() == App.State.Connectivity.ONLINE;
			}
		});
	}

	@After
	public void finishTasksAndStopServer() throws Exception {
		// Background tasks deliver their results while the test's windows still exist, not into the next test.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to 5 s until the pool has no active or queued task, pumping the looper on each
		// pass so those tasks' results are delivered.
		long end = System.currentTimeMillis() + 5000;
		do {
			idle(50);
		} while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end);
		if (server != null) {
			server.getClass().getMethod("stop").invoke(server);
			server = null;
		}
	}

	protected static void addAccount(String user, String pass) throws Exception {
		// The account's mail address is built from the user name.
		server.getClass().getMethod("addAccount", String.class, String.class, String.class, long.class)
				.invoke(server, user, pass, user + "@mail.example", 1000L);
	}

	protected static String lastSms(String number) throws Exception {
		return (String) Class.forName("CloudServer").getMethod("lastSms", String.class).invoke(null, number);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// Only fields declared on the class itself are found, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Object getField(Object target, String name) throws Exception {
		Class<?> type = target.getClass();
		// Walks up the superclasses until it finds the field, so fields declared in base classes
		// can be read too. Once even Object lacks the field, the last NoSuchFieldException is
		// rethrown.
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** Lets the main looper and the app's threads run for about that many milliseconds. */
	protected static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets real background threads make progress between looper passes.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// A final pass runs anything that was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			// Fails with the given description once 20 s have passed; the time is checked before
			// each further 50 ms idle.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			idle(50);
		}
	}

	protected static <T extends Activity> T start(Class<T> type) throws Exception {
		return start(type, new Intent(App.getInstance(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
		// setup drives the activity through create, start, postCreate and resume, and makes it
		// visible.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		return activity;
	}

	/** Starts the activity that the given one asked for, as the system would. */
	protected static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// The named class is loaded and the same intent is passed on, so its extras reach the new
		// activity.
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static void click(Activity activity, int id) throws Exception {
		assertTrue(activity.findViewById(id).performClick());
		idle(100);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first view under root that shows this text, or null. */
	protected static View withText(View root, String text) {
		// contentEquals compares the text as a character sequence, so styled or builder-backed
		// text in the view still matches.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the first view under root that shows this text. */
	protected static void clickText(View root, String text) throws Exception {
		// performClick returns false when the view has no click listener, which fails the
		// assertion with the text as its message.
		assertTrue(text, withText(root, text).performClick());
		idle(100);
	}

	/** Waits until the explorer's model holds that many items. */
	protected static void waitItems(Activity explorer, final int count) throws Exception {
		// The list is fetched once and the wait keeps reading that same object, so the model must
		// update the list in place.
		final List<?> items = (List<?>) getField(getField(explorer, "viewModel"), "items");
		waitUntil(count + " items", new Callable<Boolean>() {
			public Boolean call() {
				return items.size() == count;
			}
		});
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void logIn(String user, String pass) throws Exception {
		// The account is created on the server first, so the credentials then set on Account exist
		// there.
		addAccount(user, pass);
		Account.getInstance().setUsername(user);
		Account.getInstance().setPassword(pass);
	}

	protected static File localFile(String name, int size) throws Exception {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		// The file is filled with the given number of zero bytes, in the public Downloads folder.
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/** Puts files on the service for the user, as another device of that user would. */
	protected static void remoteUpload(String user, String pass, File file, String type) throws Exception {
		// The handler is given to the entity only because its constructor needs one; the upload
		// itself runs synchronously on the test thread.
		SimpleMultipartEntity entity = new SimpleMultipartEntity(new AsyncHttpResponseHandler());
		entity.addPart("fisier_0[]", file, type);
		HttpPost post = new HttpPost("http://cloud.storage-service.example/cgi-bin/mobile_api.pl?user=" + user + "&pass=" + pass);
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		// The response is never read; the call only has to finish before the connection manager is
		// shut down.
		client.execute(post);
		client.getConnectionManager().shutdown();
	}
}
