package com.pelvario.chandranandini.serialindia;

/**
 * Styleable arrays of the app's custom views, read by SlidingPanel and TintableImageView.
 */
public final class AppResources {
	public static final class Styleable {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
