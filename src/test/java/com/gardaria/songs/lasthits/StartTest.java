/*
 * Checks the screen as it first appears: title, control colour, no up button, the idle player
 * controls, and the rows built from the track arrays with the M3U entry expanded. A second test
 * checks the message that "go to current track" gives when nothing is playing.
 */
package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void screenOpensWithControlsAndTheTracksOfTheArrays() {
		final AppRunner runner = new AppRunner();
		final Audio597004 activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		runner.settle();

		assertEquals("Last Hits", activity.getSupportActionBar().getTitle());
		// The controls take the toolbar theme's colour; the only screen has no parent to go up to.
		assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Nothing is playing yet, so the no-track text is shown with play visible and pause gone.
		assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Without a measure and layout the recycler creates no row views; a fixed 480 by 2000
		// gives it room for every row.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		// The four plain entries of the arrays, then the tracks that the M3U entry lists.
		final List<String> arrays = Arrays.asList(activity.getResources().getStringArray(R.array.Audio597004_track_titles));
		assertEquals(arrays.subList(0, 4), titles.subList(0, 4));
		// Four plain entries plus the two tracks listed by the M3U entry make six rows.
		assertEquals(6, titles.size());
	}

	@Test
	public void goToCurrentTrackShowsItsMessage() {
		new AppRunner();
		final Audio597004 activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		// The menu item is clicked before any settling, while no track is current.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
