/*
 * Drives the three places that offer a language choice: the splash header, and the login and
 * settings screens' own rows. Each click is checked against App's global language and the strings
 * on screen. The choice lives in App, so each step starts from the language the previous step
 * picked.
 */
package zalnedex.ucloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LanguageTest extends Harness {

	/** The language buttons of the screen itself, next to its "language" label. */
	private static View ownLanguageRow(Activity activity) {
		// Taking the label's parent limits the click to the row that holds that label, so a button
		// with the same code elsewhere on the screen is not hit.
		return (View) withText(activity.findViewById(R.id.content_frame), activity.getString(R.string.language)).getParent();
	}

	@Test
	public void headerLoginAndSettingsSwitchTheLanguage() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity before = splash.get();
		clickText(before.findViewById(R.id.custom_header), "RO");
		assertEquals(App.State.Language.RO, App.getLanguage());
		// Switching the language recreates the splash screen, so the controller now holds a new
		// instance, and the checks below read that one rather than before.
		assertNotSame(before, splash.get());
		assertEquals("Autentificare", text(splash.get().getWindow().getDecorView(), R.id.splash_button_login));
		assertNotNull(withText(splash.get().findViewById(R.id.left_drawer), "Toate fișierele"));

		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		clickText(ownLanguageRow(login.get()), "RU");
		assertEquals(App.State.Language.RU, App.getLanguage());
		assertEquals("Войти", text(login.get().getWindow().getDecorView(), R.id.footer_button_ok));
		assertNotNull(withText(login.get().findViewById(R.id.left_drawer), "Все файлы"));

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		clickText(ownLanguageRow(settings.get()), "EN");
		assertEquals(App.State.Language.EN, App.getLanguage());
		assertEquals("Back", text(settings.get().getWindow().getDecorView(), R.id.settings_back));
	}
}
