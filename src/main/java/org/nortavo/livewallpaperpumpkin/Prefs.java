/*
 * Serves as the settings screen and as a set of static readers for the wallpaper's stored options.
 * The activity binds its preference screen to the file named by PREFERENCES and listens for
 * changes while it exists. Most getters come in two forms: one reads the context's default shared
 * preferences, the other takes a store the caller already holds. Each getter falls back to a
 * default when the key is absent. randomize writes a random pick into every list-backed key in one
 * commit.
 */
package org.nortavo.livewallpaperpumpkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.nortavo.livewallpapertulips.common.ColorMode;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Name of the preferences file the settings screen reads and writes.
	 */
	public static final String PREFERENCES = "org.nortavo.livewallpaperpumpkin";
	
	public static final String OPT_ALTAR = "altar";
	public static final String OPT_PUMPKIN = "pumpkin";
	public static final String OPT_COLOR = "color";
	public static final String OPT_GROUND = "ground";
	public static final String OPT_CANDLE = "candle";
	public static final String OPT_VIGNETTE = "vignette";
	/**
	 * Altar and pumpkin are stored as strings, since list settings store strings, and their
	 * getters parse them to ints.
	 */
	private static final String OPT_ALTAR_DEF = "0";
	private static final String OPT_PUMPKIN_DEF = "0";
	private static final String OPT_COLOR_DEF = "pumpkin-1.png";
	private static final String OPT_GROUND_DEF = "ground-1.png";
	private static final String OPT_CANDLE_DEF = "candle.png";
	private static final boolean OPT_VIGNETTE_DEF = false;
	
	public static final String OPT_AUTOROTATE = "autorotate";
	private static final boolean OPT_AUTOROTATE_DEF = false;
	
	public static final String OPT_LEAVES = "leaves";
	private static final boolean OPT_LEAVES_DEF = true;
	
	public static final String OPT_COLOR_MODE = "color_mode";
	private static final String OPT_COLOR_MODE_DEF = "normal";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The store name has to be set before addPreferencesFromResource, or the inflated
		// preferences bind to the default file instead.
		getPreferenceManager().setSharedPreferencesName(PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
		// Registered here and removed in onDestroy, so the listener lives as long as the activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	public static int getAltar(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.parseInt throws NumberFormatException if the stored string is not a whole
		// number; an absent key parses the default "0" to 0.
		return Integer.parseInt(prefs.getString(OPT_ALTAR, OPT_ALTAR_DEF));
	}

	public static int getAltar(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(OPT_ALTAR, OPT_ALTAR_DEF));
	}
	
	public static int getPumpkin(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(prefs.getString(OPT_PUMPKIN, OPT_PUMPKIN_DEF));
	}
	
	public static int getPumpkin(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(OPT_PUMPKIN, OPT_PUMPKIN_DEF));
	}
	
	public static String getColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(OPT_COLOR, OPT_COLOR_DEF);
	}
	
	public static String getColor(SharedPreferences prefs) {
		return prefs.getString(OPT_COLOR, OPT_COLOR_DEF);
	}
	
	public static String getGround(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(OPT_GROUND, OPT_GROUND_DEF);
	}
	
	public static String getGround(SharedPreferences prefs) {
		return prefs.getString(OPT_GROUND, OPT_GROUND_DEF);
	}
	
	public static String getCandle(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(OPT_CANDLE, OPT_CANDLE_DEF);
	}
	
	public static String getCandle(SharedPreferences prefs) {
		return prefs.getString(OPT_CANDLE, OPT_CANDLE_DEF);
	}
	
	public static boolean getVignette(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(OPT_VIGNETTE, OPT_VIGNETTE_DEF);
	}
	
	public static boolean getVignette(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_VIGNETTE, OPT_VIGNETTE_DEF);
	}
	
	public static boolean getAutoRotate(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_AUTOROTATE, OPT_AUTOROTATE_DEF);
	}
	
	public static boolean getLeaves(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_LEAVES, OPT_LEAVES_DEF);
	}
	
	public static ColorMode getColorMode(SharedPreferences prefs) {
		// A stored "sepia" maps to Sepia, while any string outside the five known names, such as
		// "invert", falls to Normal just like the default.
		String type = prefs.getString(OPT_COLOR_MODE, OPT_COLOR_MODE_DEF);
		ColorMode mode;
		if(type.equals("normal")){
			mode = ColorMode.Normal;
		} else if(type.equals("grayscale")) {
			mode = ColorMode.Grayscale;
		} else if(type.equals("sepia")) {
			mode = ColorMode.Sepia;
		} else if(type.equals("highcontrast")) {
			mode = ColorMode.HighContrast;
		} else if(type.equals("lowcontrast")) {
			mode = ColorMode.LowContrast;
		} else {
			mode = ColorMode.Normal;
		}
		return mode;
	}
	
	/**
	 * Stores, for each list setting of the settings screen, a value drawn from its values array.
	 */
	public static void randomize(SharedPreferences prefs, Resources res) {
		// keys and values are parallel arrays: index i pairs a key with the string array its
		// choice is drawn from, so both must keep the same length and order. The boolean options
		// are left unchanged.
		String[] keys = {OPT_ALTAR, OPT_PUMPKIN, OPT_COLOR, OPT_GROUND, OPT_CANDLE, OPT_COLOR_MODE};
		int[] values = {R.array.altar_values, R.array.pumpkin_values, R.array.color_values,
				R.array.ground_values, R.array.candle_values, R.array.color_mode_values};
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < keys.length; i++) {
			String[] choices = res.getStringArray(values[i]);
			// Math.random() is in [0, 1), so the product truncates to an index from 0 to length -
			// 1; with 3 choices, 0.99 gives 2.97 and index 2. An empty array would make index 0
			// out of bounds.
			editor.putString(keys[i], choices[(int) (Math.random() * choices.length)]);
		}
		// commit writes synchronously and notifies registered change listeners.
		editor.commit();
	}

}
