package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A 200x100 drawable in a view with the given attributes, inside a 400x400 parent with the
	 * ratio id, measured at 300x300.
	 */
	private AspectRatioImageView measured(final String adjust, final String widthRatio, final String heightRatio, final int padding) {
		final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.ratioParent, "@id/music_controls")
				.build());
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		view.setPadding(padding, padding, padding, padding);
		final FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.music_controls);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void keepsTheDrawablesRatioForEachAdjustMode() {
		AspectRatioImageView view = measured("width|height", "1", "1", 0);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// Width as given, height from it: 300 wide gives 150.
		view = measured("width", "1", "1", 0);
		assertEquals(150, view.getMeasuredHeight());

		// Height as given, width from it: 300 high gives 600.
		view = measured("height", "1", "1", 0);
		assertEquals(600, view.getMeasuredWidth());
	}

	@Test
	public void staysWithinTheRatioOfTheAncestorWithTheId() {
		// Parent 400 wide, ratio 0.5, padding 20 gives at most 180 for the drawable: 180x90.
		final AspectRatioImageView view = measured("width|height", "0.5", "0.5", 10);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(110, view.getMeasuredHeight());
	}
}
