/*
 * Launches one activity under Robolectric as a launcher would, prints the texts it shows and
 * writes a PNG of its window. The launch intent comes from the package manager unless the activity
 * system property names a class. The activity is set up, the main looper is run for about five
 * seconds, the decor view's texts are printed through print, and the view is drawn into a bitmap;
 * NATIVE graphics mode is what gives the drawing real pixels.
 */
package zalnedex.ucloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as a launcher would: the MAIN/LAUNCHER activity, or the one named by
 * -Dactivity=<class>. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String name = System.getProperty("activity");
		if (name != null && !name.isEmpty()) {
			// A leading dot is taken as relative to the package, so ".LoginActivity" becomes the
			// package name plus ".LoginActivity"; any other name is used as given.
			intent = new Intent().setClassName(context, name.startsWith(".") ? context.getPackageName() + name : name);
		}
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Fifty rounds of idle and a 100 ms sleep, about five seconds, let posted work and
		// background results reach the screen before it is captured.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + type.getName());
		print(root);
		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen written to target/screen.png");
	}

	/**
	 * Depth first, so texts print in the order of the children.
	 */
	private static void print(View view) {
		// A closed drawer is INVISIBLE but still holds its menu, so only GONE views are left out.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		// Empty texts are skipped to keep the output to what is readable.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
