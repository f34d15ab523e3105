/*
 * A LinearLayout that takes a duration from its styled attributes (300 when unset), loads a fade
 * animation when it is built, and holds a listener that hides the panel once an animation
 * finishes. Its SavedState nested class carries one int through a Parcel on top of the base view
 * state.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean isExpanded = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlidingPanel, 0, 0);
		// Index 0 of the SlidingPanel styleable array; when the attribute is absent, the getInt
		// default keeps the 300 from the field initializer.
		this.duration = a.getInt(0, this.duration);
		a.recycle();

		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		public void onAnimationStart(final Animation animation) {

		}

		public void onAnimationRepeat(final Animation animation) {

		}

		public final void onAnimationEnd(final Animation animation) {
			// GONE rather than INVISIBLE, so the panel also gives up its space in the layout after
			// the animation ends.
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};

	static class SavedState extends BaseSavedState {

		int savedInt;

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(final Parcel in) {
			super(in);
			// Reads must follow the order writeToParcel writes: superclass state first, then this
			// single int.
			this.savedInt = in.readInt();
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.savedInt);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(final Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(final int size) {
				return new SavedState[size];
			}
		};
	}

}
