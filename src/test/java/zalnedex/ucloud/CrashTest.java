package zalnedex.ucloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CrashTest extends Harness {

	/**
	 * A crash must both open a mail that carries the report and show the crash toast.
	 */
	@Test
	public void crashIsMailedWithToast() throws Exception {
		final App app = App.getInstance();
		// ApiROL is set up by the first connection check; a second App racing it would crash
		// ACRA keeps the first App of the JVM; forget it and create the App again, as a new process would.
		setStatic(ACRA.class, "mApplication", null);
		setStatic(ACRA.class, "errorReporterSingleton", null);
		setStatic(ACRA.class, "configProxy", null);
		app.onCreate();

		// The report is handled asynchronously, so the mail activity and the toast are waited for
		// rather than checked at once.
		ACRA.getErrorReporter().handleException(new RuntimeException("boom"));
		waitUntil("the mail", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail must be addressed to exactly this one recipient.
		assertArrayEquals(new String[] { "crashes@app-reports.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		waitUntil("the toast", new Callable<Boolean>() {
			public Boolean call() {
				// other screens' toasts may come after it, so any shown toast counts
				return ShadowToast.showedToast(app.getString(R.string.crash_toast_text));
			}
		});
	}
}
