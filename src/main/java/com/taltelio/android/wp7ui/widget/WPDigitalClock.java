package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.statusbar.ColorListener;
import com.taltelio.android.wp7ui.statusbar.StatusProvider;
import com.taltelio.android.wp7ui.statusbar.TimeProvider;
import com.taltelio.android.wp7ui.statusbar.TimeState;

/**
 * A digital clock text view.
 * This clock has an updatable state processed by the {@link TimeProvider}.
 * Once this textview is attached, it will listen for updates.
 */
public final class WPDigitalClock extends WPTextView implements ColorListener, StatusProvider.Listener {
	
	public static final String TAG = WPDigitalClock.class.getSimpleName();
	
	/**
	 * An index property used for iteration of this element.
	 */
	private int index;
	/**
	 * A reference to the ticker used for updating the state time.
	 */
	private TimeProvider ticker;
	
	/**
	 * Internal property to hold whether this clock is showing live
	 * time. This setting is passed on to the {@link #ticker}.
	 * If <code>live</code> is false, then whatever is in the {@link #setText(CharSequence)}
	 * method will be used unless {@link #onUpdate(Object)} is called.
	 */
	private boolean live = true;
	
	/**
	 * An internal flag used to determine if the view is "hidden" or
	 * not.
	 */
	private boolean hidden = false;
	
	@Override
	public final void onUpdate(final Object timeState) {
		// The payload must be a TimeState, or the cast throws ClassCastException.
		super.setText(((TimeState) timeState).format());
	}
	
	/**
	 * Standard constructor.
	 * @param context The application context.
	 * @param attributes The XML layout attributes.
	 */
	public WPDigitalClock(final Context context, final AttributeSet attributes) {
		super(context, attributes);
		
		loadAttributes(attributes);
	}
	
	/**
	 * DefStyle constructor.
	 * @param context The application context.
	 * @param attributes The XML layout attributes.
	 * @param defaultStyle The view's default style.
	 */
	public WPDigitalClock(final Context context, final AttributeSet attributes,
			final int defaultStyle) {
		super(context, attributes, defaultStyle);
		
		loadAttributes(attributes);
	}
	
	/**
	 * Loads the custom attributes for this text view.
	 * @param attributes The {@link AttributeSet} to load from.
	 */
	private void loadAttributes(final AttributeSet attributes) {
		// An absent attribute keeps the current value, which starts as true.
		this.setLive(attributes.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "live",
				this.live));
	}
	
	/**
	 * Activate and start this clock.
	 */
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The ticker is fetched on every attach, and the live flag is pushed to it again. The
		// listener added here is removed on detach, so a detached clock stops getting updates.
		this.ticker = TimeProvider.getInstance(this.getContext());
		ticker.setEnabled(live);
		ticker.addListener(this);
	}
	
	/**
	 * Stop listening for time updates.
	 */
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(this.ticker != null) {
			this.ticker.removeListener(this);
		}
		
		// Clearing the ticker means setLive before the next attach only stores the flag.
		this.ticker = null;
	}

	/**
	 * An iterator helper.
	 * @return Returns the index number of this digital clock.
	 */
	@Override
	public final int getIndex() {
		return this.index;
	}
	
	/**
	 * Turn on/off updating of the internal ticker.
	 * @param live <code>true</code> whether to automatically
	 * upadte the time.
	 */
	private void setLive(final boolean live) {
		// Before attach only the field changes; onAttachedToWindow passes it to the ticker.
		this.live = live;
		
		if(this.ticker != null) {
			this.ticker.setEnabled(this.live);
		}
	}

    /**
     * Overrides the internal visibility setter, but if this clock
     * is set to be "hidden" then it will not set the visibility.
     */
    @Override
    public final void setVisibility(int visiblity) {
        // Once hidden, visibility requests are dropped. The restore path sets GONE through super
        // and so bypasses this guard.
        if (!this.hidden) {
            super.setVisibility(visiblity);
            this.invalidate();
        }
    }

    /**
     * Hides the clock by collapsing it to zero width.
     */
    public final void collapse() {
        // The view keeps its visibility but is squeezed to zero width. The listener stays
        // registered, so later onUpdate calls still set text into the zero-width view.
        this.hidden = true;
        if(this.hidden) {
            // Clear the clock, then force zero width dimensions
            // for the view, then force a zero width layout.. in this order.
            this.setText("");
            this.setMinWidth(0);
            this.setWidth(0);

            // The view must already have layout params, since they are changed in place and set
            // back.
            android.view.ViewGroup.LayoutParams lparams = getLayoutParams();
            lparams.width = 0;
            try {
                // Try to set the margins, but if that doesn't work then don't
                if(lparams instanceof android.view.ViewGroup.MarginLayoutParams) {
                    ((android.view.ViewGroup.MarginLayoutParams)lparams).setMargins(0, 0, 0, 0);
                }
            } catch (Throwable ignored) {
            }
            this.setLayoutParams(lparams);

        } else {
            super.setVisibility(View.GONE);
        }

        this.invalidate();
    }
	
    /**
     * Overrides the default on-draw method, but will only draw if
     * the visibility is currently 'visible' or the {@link #hidden}
     * flag is set to true.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        // INVISIBLE or GONE skips drawing unless the clock is hidden.
        if(getVisibility() == View.VISIBLE || this.hidden) {
            super.onDraw(canvas);
        }
    }

	/**
	 * Add the hidden, live, index properties to the save state.
	 */
	@Override
    public final Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());

        bundle.putBoolean("hidden", this.hidden);
		bundle.putBoolean("live", this.live);
		bundle.putInt("index", this.index);

        return bundle;
    }

	/**
	 * Restores the hidden, live, index values. Will touch the
	 * visibility of the view.
	 */
    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState, or the cast throws.
        Bundle recoverBundle = (Bundle) state;
        super.onRestoreInstanceState(recoverBundle.getParcelable("superstate"));

        // A restored hidden flag sets GONE through super, skipping the hidden guard in
        // setVisibility. The zero width from collapse is not reapplied.
        this.hidden = recoverBundle.getBoolean("hidden");
        if(this.hidden) {
            super.setVisibility(View.GONE);
        }

		// The flag reaches the ticker only if the clock is attached at this point.
		this.setLive(recoverBundle.getBoolean("live"));
		this.index = recoverBundle.getInt("index");
    }
}
