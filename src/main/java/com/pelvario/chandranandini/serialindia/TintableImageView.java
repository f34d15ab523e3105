/*
 * Reads a tint colour list from XML attributes when the view is built and applies it as a colour
 * filter for the current drawable state. The filter is reapplied whenever the drawable state
 * changes and the list is stateful.
 */
package com.pelvario.chandranandini.serialindia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can be tinted via an XML attribute.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape but replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readTintAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
		if (this.tintList != null) {
			// Picks the colour for the current state, falling back to 0 (fully transparent) when
			// no entry in the list matches.
			final int tintColor = this.tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(tintColor, this.tintMode);
		}
	}

	/**
	 * Save our tinting attributes from XML.
	 */
	private void readTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		// A NotFoundException is swallowed, which leaves tintList unchanged and the view untinted.
		try {
			if (context != null) {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleable.TintableImageView, defStyle, 0);
				int tintListResource = 0;
				// A resource id is tried first so AppCompatResources can resolve a colour
				// selector; otherwise the attribute is read directly, which may leave tintList
				// null.
				if ((tintListResource = a.getResourceId(0, 0)) != 0) {
					this.tintList = AppCompatResources.getColorStateList(context, tintListResource);
				}
				else {
					this.tintList = a.getColorStateList(0);
				}

				a.recycle();

				// Applied at once so the tint shows before any state change.
				applyTint();
			}
		}
		catch (final Resources.NotFoundException ignored) {
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list gives one colour for every state, so only stateful lists need the
		// filter reapplied.
		if (this.tintList != null && this.tintList.isStateful()) {
			applyTint();
		}
	}
}
