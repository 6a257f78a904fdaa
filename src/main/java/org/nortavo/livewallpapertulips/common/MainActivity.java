/*
 * Each subclass names its wallpaper service through getWallpaperClass. onCreate puts that
 * component into the picker intent, starts the picker and finishes at once, so this activity never
 * shows a screen of its own.
 */
package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the system's live-wallpaper picker with this wallpaper chosen, and closes.
 */
public abstract class MainActivity extends Activity {

	protected abstract Class<?> getWallpaperClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
				new ComponentName(this, getWallpaperClass()));
		startActivity(intent);
		finish();
	}
}
