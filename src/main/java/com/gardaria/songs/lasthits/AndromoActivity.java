package com.gardaria.songs.lasthits;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view through the setContentView() hook, sets up
 * the toolbar with its title and up navigation, and hands the toolbar theme's colours to
 * onToolbarSwatchReady once the screen's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Finds a screen's parent in the list of the app's screens.
	 */
	static class NavigationHelper {
		/**
		 * True when the screen is listed after another screen, which is then its parent.
		 */
		boolean canReachParent(final AndromoActivity activity, final String style) {
			return getParentClassName(activity) != null;
		}

		String getParentClassName(final AndromoActivity activity) {
			final String[] classes = activity.getParentClassNamesArray();
			final String name = activity.getClass().getName();
			final String prefix = activity.getPackageName() + ".";
			for (int i = 1; classes != null && i < classes.length; i++) {
				if (name.equals(prefix + classes[i]))
					return prefix + classes[i - 1];
			}
			return null;
		}
	}

	private final NavigationHelper upHelper = new NavigationHelper();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the status bar takes the toolbar's dark colour.
	 */
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Called once the views exist, with the toolbar theme's primary colour, and a custom colour
	 * or -1 for none.
	 */
	protected void onToolbarSwatchReady(final int defaultPrimaryColor, final int customPrimaryColor) {
	}

	/**
	 * Called when an ad may be loaded after the screen has settled.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			final ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		final int primaryColor = toolbarTheme != 0
				? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme))
				: ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		onToolbarSwatchReady(primaryColor, -1);
	}

	protected void setToolbarTitle(final int titleResId) {
		setTitle(titleResId);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean inflateDefaultMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the parent screen when there is one, and otherwise closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final String parent = upHelper.getParentClassName(this);
			if (parent != null) {
				final Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
