/*
 * These Robolectric tests cover the launcher Main, the Prefs settings activity and the About
 * screen it opens, plus the static getters and randomize of Prefs. Helpers open either the
 * wallpaper's own store, named after the package, or a spare store that nothing writes to. click
 * finds a preference's row in the root adapter, fires the screen's item click as a tap would, and
 * returns the intent that the shadow recorded.
 */
package org.nortavo.livewallpaperpumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher, the settings screen and the about/share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each name opens a separate private store, and a store nothing has written reads as empty, so
	 * its getters return their defaults.
	 */
	private static SharedPreferences store(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The store that Wallpaper.onCreateEngine reads. */
	private static SharedPreferences wallpaperStore() {
		return store(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Clicks a settings entry as the list does, and returns the activity it started. */
	private static Intent click(Prefs prefs, String key) {
		// Rows are matched by identity, so the entry must be in the root list itself. For a key
		// that is not shown, nothing is clicked and getNextStartedActivity returns null.
		Preference preference = prefs.findPreference(key);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference)
				screen.onItemClick(null, null, i, 0);
		}
		return shadowOf(prefs).getNextStartedActivity();
	}

	private static Activity startAbout(Intent intent) {
		// The intent must name About as its component before the activity is built from it.
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), About.class), intent.getComponent());
		return Robolectric.buildActivity(About.class, intent).setup().get();
	}

	@Test
	public void launcherOpensThePickerWithThisWallpaper() {
		// setup runs onCreate through onResume, so by then Main has started the picker and called
		// finish.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(main, Wallpaper.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsScreenWritesTheWallpapersStore() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Each setting is on the screen, and its default is what the wallpaper reads when unset.
		SharedPreferences unset = store("unset");
		SharedPreferences shown = wallpaperStore();
		assertEquals(Prefs.getAltar(unset), Prefs.getAltar(shown));
		assertEquals(Prefs.getPumpkin(unset), Prefs.getPumpkin(shown));
		assertEquals(Prefs.getColor(unset), Prefs.getColor(shown));
		assertEquals(Prefs.getGround(unset), Prefs.getGround(shown));
		assertEquals(Prefs.getCandle(unset), Prefs.getCandle(shown));
		assertEquals(Prefs.getColorMode(unset), Prefs.getColorMode(shown));
		assertEquals(Prefs.getVignette(unset), Prefs.getVignette(shown));
		assertEquals(Prefs.getAutoRotate(unset), Prefs.getAutoRotate(shown));
		assertEquals(Prefs.getLeaves(unset), Prefs.getLeaves(shown));
		// Nine keys, one for each getter above: once the screen is open, the store holds each
		// default and nothing else.
		assertEquals(9, shown.getAll().size());

		((ListPreference) prefs.findPreference(Prefs.OPT_ALTAR)).setValue("1");
		((ListPreference) prefs.findPreference(Prefs.OPT_PUMPKIN)).setValue("2");
		((ListPreference) prefs.findPreference(Prefs.OPT_COLOR)).setValue("pumpkin-2.png");
		((ListPreference) prefs.findPreference(Prefs.OPT_COLOR_MODE)).setValue("highcontrast");
		((CheckBoxPreference) prefs.findPreference(Prefs.OPT_LEAVES)).setChecked(false);

		// setValue and setChecked write to the store at once, so the getters read the new values
		// straight back; the altar and pumpkin strings are parsed into ints.
		assertEquals(1, Prefs.getAltar(shown));
		assertEquals(2, Prefs.getPumpkin(shown));
		assertEquals("pumpkin-2.png", Prefs.getColor(shown));
		assertEquals(ColorMode.HighContrast, Prefs.getColorMode(shown));
		assertEquals(false, Prefs.getLeaves(shown));
	}

	@Test
	public void shareEntrySendsTheStoreLinkAndCloses() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// The share entry is not a setting; it is a row that starts an intent with a custom
		// action.
		Intent intent = click(prefs, "share");
		assertEquals("org.nortavo.livewallpaperpumpkin.SHARE_APP", intent.getAction());

		Activity about = startAbout(intent);
		Intent share = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("https://market.android.com/details?id=org.nortavo.livewallpaperpumpkin",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(about.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// About sends the share intent and finishes without staying on screen.
		assertTrue(about.isFinishing());
	}

	@Test
	public void aboutEntryShowsTheWebSiteButton() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		Intent intent = click(prefs, "about");
		assertEquals("org.nortavo.livewallpaperpumpkin.ABOUT", intent.getAction());

		Activity about = startAbout(intent);
		// The full-version button is hidden; only the web-site button shows, and clicking it
		// starts a view intent.
		assertEquals(View.GONE, about.findViewById(R.id.btnFullVersion).getVisibility());
		View webSite = about.findViewById(R.id.btnWebSite);
		assertEquals(View.VISIBLE, webSite.getVisibility());
		webSite.performClick();
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.nortavo.org", browser.getDataString());
	}

	@Test
	public void gettersOnValuesTheyCannotMap() {
		SharedPreferences stored = store("odd");
		// "Sepia" is the enum's name, not the form the list stores ("highcontrast" stands for
		// HighContrast), so getColorMode falls back to Normal. "pedestal" is not a number, so
		// getAltar lets the NumberFormatException through.
		stored.edit().putString(Prefs.OPT_COLOR_MODE, "Sepia").putString(Prefs.OPT_ALTAR, "pedestal").commit();
		assertEquals(ColorMode.Normal, Prefs.getColorMode(stored));
		try {
			Prefs.getAltar(stored);
			// An AssertionError is not a NumberFormatException, so it escapes the catch and fails
			// the test.
			throw new AssertionError("a stored altar that is not a number is taken");
		} catch (NumberFormatException expected) {
			// as Prefs.getAltar documents
		}
	}

	@Test
	public void randomizePicksOnlyOfferedValues() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String[] keys = {Prefs.OPT_ALTAR, Prefs.OPT_PUMPKIN, Prefs.OPT_COLOR, Prefs.OPT_GROUND, Prefs.OPT_CANDLE,
				Prefs.OPT_COLOR_MODE};
		int[] arrays = {R.array.altar_values, R.array.pumpkin_values, R.array.color_values, R.array.ground_values,
				R.array.candle_values, R.array.color_mode_values};
		SharedPreferences stored = wallpaperStore();
		Set<String>[] seen = new Set[keys.length];
		for (int i = 0; i < keys.length; i++)
			seen[i] = new HashSet<>();
		// 200 runs make it very likely that every offered value is drawn at least once. The
		// equality check needs every value seen and nothing else, not even a null from a key that
		// randomize left unset.
		for (int run = 0; run < 200; run++) {
			Prefs.randomize(stored, res);
			for (int i = 0; i < keys.length; i++)
				seen[i].add(stored.getString(keys[i], null));
		}
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], new HashSet<>(Arrays.asList(res.getStringArray(arrays[i]))), seen[i]);
		// After randomize, getColorMode must read the stored mode without failing.
		assertNotNull(Prefs.getColorMode(stored));
	}
}
