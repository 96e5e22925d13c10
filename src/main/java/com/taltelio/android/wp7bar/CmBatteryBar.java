package com.taltelio.android.wp7bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BatteryState;
import com.taltelio.android.wp7ui.statusbar.ColorableView;
import com.taltelio.android.wp7ui.statusbar.ColorListener;
import com.taltelio.android.wp7ui.statusbar.StateListener;
import com.taltelio.android.wp7ui.statusbar.StatusProvider;

/**
 * This class is a progress bar view which responds to battery events
 * for our custom CyanogenMod battery status bar.
 */
public final class CmBatteryBar extends ProgressBar implements
        Animatable, ColorableView,
        ColorListener, StateListener,
        StatusProvider.Listener, Runnable {
	
	/** The log tag for debugging. */
	private static final String TAG = CmBatteryBar.class.getSimpleName();
	
	private boolean charging = false, 
					rotated = false,
					translated = false,
					animate = false,
					hidden = false,
					liveUpdates = true,
					screenOn = true,
					attached = false,
					fullCharge = false,
					attachedFlag = true;
	
	/**
	 * displayedLevel is the level the charging animation currently shows. -1 means stopped, and
	 * isRunning reads it.
	 */
	private int 	level = 0,
					displayedLevel = -1, // -1 indicates stopped.
					color = SettingsStore.DEFAULT_BAR_COLOR,
					index;
	
	private BatteryMonitor batteryMonitor;
	
	private final SettingsStore settings;

	private ShapeDrawable fillDrawable, backgroundDrawable;
	
	/**
	 * Compute the "live" delay based on a percentage.
	 * 
	 * @return The delay as an int.
	 */
	private int computeDelay() { 
		
		// Treat an empty battery as a level of one.
		if(level == 0) level = 1;
		
		// The delay in ms grows with level: 80 ms at 1%, 120 ms at 50% and 160 ms at 100%, so the
		// sweep slows as the battery fills. A level of 0 is written back as 1 in the field itself.
		return (8000 * level / 100 + 8000) / 100;
	}
	
	/**
	 * Constructor with a context, binds attributes.
	 * @param context The context of the view.
	 * @param attrs The attributes that are being applied.
	 */
	public CmBatteryBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(attrs != null) {
			liveUpdates = attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui",
					"live", liveUpdates);
			// Pass the live setting on to the status bar.
			if(this.batteryMonitor != null)
				this.batteryMonitor.setLiveUpdates(liveUpdates);
			setColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui",
					"color", color));
			index = attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui",
					"index", index);
		}
		
		this.settings = SettingsStore.getInstance(
				context.getApplicationContext());
		
        // The bar starts from the current screen state; onStateChanged keeps it updated.
        this.screenOn = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
        .isScreenOn();
        
        // The stored color overrides any color attribute.
        setColor(settings.getBatteryBarColor());
	}

	public CmBatteryBar(Context context) { this(context, null); }
	
	public CmBatteryBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	
	@Override
	public final void setVisibility(int visibility) {
		// Don't allow visibility to be re-enabled once it is hidden.
		if(!hidden)
			super.setVisibility(visibility);
	}
	
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// We shouldn't be attaching twice, lets prevent it.
		if(!attached) {
			attached = true;
			
			// Get our shared status bar listener and register this object with it.
        	batteryMonitor = BatteryMonitor.getInstance(getContext());
        	// The shared status bar registers this view for battery updates once per attach. The
        	// detach below removes it.
        	batteryMonitor.setLiveUpdates(liveUpdates);
        	batteryMonitor.addListener(this);
		}
		
		attachedFlag = true;
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Don't detach twice.
		if(attached) {
			attached = false;
			if(batteryMonitor != null)
				batteryMonitor.removeListener(this);
			
		// Release our reference to the status bar.
		batteryMonitor = null;
		}
	}

	@Override
	public final int getIndex() { return index; }
	
	@Override
	public final void onStateChanged(boolean state) {
		if(screenOn != state) {
			screenOn = state;
			if(!screenOn) {
				
				stop();
			}
			// If we are charging, less than 100, and animation is enabled,
			// then start the runnable again.
			else if(charging && level < 100 && animate)
				start();
		}
	}
	
	/**
	 * Rotate the bar into landscape mode (animation direction differs).
	 */
	public final void setRotated() {
		if(!rotated) {
			rotated = true;
			setColor(color);
		}
	}
	/**
	 * Translate the bar in landscape mode (keeps the animation direction the same)
	 */
	public final void setTranslated() {
		if(!translated) {
			translated = true;
			setColor(color);
		}
	}

	@Override
	public final void setColor(int color) {
		this.color = color;
			
		// These are created lazily because the constructor can call setColor twice. The same
		// fillDrawable is reused across calls.
		if(backgroundDrawable == null)
			backgroundDrawable = new ShapeDrawable(new RectShape());
		// Only allocate a seperate instance if we don't have one already.
		if(fillDrawable == null)
			fillDrawable = new ShapeDrawable(new RectShape());
		
		fillDrawable.getPaint().setColor(color);
		backgroundDrawable.getPaint().setColor(Color.TRANSPARENT);
		
		// The clip is anchored on the left, so the fill grows from left to right with the progress
		// level.
		final ClipDrawable clipDrawable = new ClipDrawable(fillDrawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		
		final LayerDrawable layer = new LayerDrawable(new Drawable[] {
			backgroundDrawable, clipDrawable 
		});
		layer.setDrawableByLayerId(android.R.id.background, backgroundDrawable);
		layer.setDrawableByLayerId(android.R.id.progress, clipDrawable);
        // ProgressBar looks up the android.R.id.progress layer to set its clip level.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
		
        boolean keptDrawable = false;
		// fillDrawable is one shared instance, so a layer built by an earlier call already draws
		// with the paint just recolored. That layer can be kept along with its bounds.
		if(this.getProgressDrawable() instanceof LayerDrawable) {
			try {
				final LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
				
				// Check if our modification of the paint matches the actual ClipDrawable in the
				// LayerDrawable in case they differ (i.e. the user deleted some of the layers). Only
				// a layer built here holds backgroundDrawable; a theme's layer list is replaced.
				if(drawable.findDrawableByLayerId(android.R.id.progress) != null
				&& drawable.findDrawableByLayerId(android.R.id.background) == backgroundDrawable
				&& fillDrawable != null
				&& fillDrawable.getPaint() != null) {
					// Set the color on the fill drawable's paint.
					fillDrawable.getPaint().setColor(color);
					// Keep the old bounds.
					final Rect bounds = drawable.getBounds();
					super.setProgressDrawable(drawable);
					getProgressDrawable().setBounds(bounds);
					keptDrawable = true;
				}
			}
			catch(Throwable thr) { }
		}
		// Set the layer drawable.
		if(!keptDrawable) super.setProgressDrawable(layer);

		refresh();
	}
	
	/**
	 * If this object is currently animating the progress bar.
	 * @param state If the state to set this object's animation state to.
	 */
	public final void setAnimate(boolean state) {
		if(animate != state) {
			animate = state;
			
			refresh();
		}
	}
	
	/**
	 * Refresh the view.
	 */
	private final void refresh() {
		// Refresh properly to keep the animation looking updated.
		postInvalidate();
		requestLayout();
		
		// If not animating, just stop the 'runnable' if it is running.
		if(!animate)
			stop();
		// If we are charging, haven't finished charging yet, and we are animating
		// then start the animation if it wasn't already running.
		else if(charging && level < 100 && animate)
			start();
		// Stop in all other cases.
		else stop();
	}
	
	@Override
	protected synchronized final void onDraw(Canvas canvas) {
		// If we are visible, then continue drawing.
		if(getVisibility() == View.VISIBLE) {
		if(!rotated && !translated) super.onDraw(canvas);
		
		else {
			canvas.save();
			
			// Translation centers the fill. With width 200 and progress 40 of 100, the 80 px fill
			// moves right by 100 - 0.2 * 200 = 60 and spans 60 to 140. Rotation by 180° makes the
			// fill grow from the right instead.
			if(translated)
				canvas.translate(getWidth() / 2.0F - getProgress() / (getMax() * 2.0F)
						* getWidth(), 0);
			
			else if(rotated)
				canvas.rotate(180, getWidth() / 2.0F, getHeight() / 2.0F);
	
			super.onDraw(canvas);
			
			canvas.restore();
		}
		}
	}
	
	/**
	 * Advance the charging animation by one step.
	 */
	@Override
	public final void run() {
		// If we aren't visible, then stop here. If the screen is on, and we are charging
		// then continue to update the signal bar.
		if(getVisibility() == View.VISIBLE
		&& screenOn
		&& charging) {
			// When the bar is not visible, the screen is off or it is not charging, no step is
			// reposted and the chain ends. Without animation, the real level is shown and any
			// pending step is dropped.
			if(!animate) {
				if(getHandler() != null)
				getHandler().removeCallbacks(this);
				final int current = displayedLevel = level;
				// Progress is clamped to 0..100.
				super.setProgress(Math.min(100, Math.max(0, current)));
			}
			else {
				// The sweep climbs one step per tick up to 100, then restarts at the real level:
				// at 70% it shows 70, 71, ... 100, then 70 again.
				if(++displayedLevel > 100)
					displayedLevel = level;
				super.setProgress(Math.min(100, Math.max(0, displayedLevel)));
				// Schedule the next step.
				if(getHandler() != null)
				getHandler().postDelayed(this, computeDelay());
			}
		}
	}

	@Override
	public final void start() {
		// start() needs a handler, so nothing is posted before the view is attached. Old callbacks
		// are removed so that only one chain of steps runs.
		if(animate && getHandler() != null) {
			// Remove old callbacks in the handler before starting it again.
			getHandler().removeCallbacks(this);
			displayedLevel = level;
			getHandler().postDelayed(this, computeDelay());
		}
	}

	@Override
	public final void stop() {
		if(getHandler() != null)
		getHandler().removeCallbacks(this);
		displayedLevel = level;
		// Set the bar to the correct level when it stops.
		super.setProgress(Math.min(100, Math.max(0, displayedLevel)));
		displayedLevel = -1;
	}

	@Override
	public final boolean isRunning() {
		// stop() sets -1, so this reports stopped after any stop.
		return displayedLevel != -1;
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		final Bundle state = new Bundle();
		
		// These keys must match the ones read in onRestoreInstanceState.
		state.putParcelable("superstate", super.onSaveInstanceState());
		
		state.putBoolean("charging", charging);
		state.putBoolean("animate", animate);
		state.putBoolean("screen", screenOn);
		state.putInt("color", color);
		state.putInt("level", level);
		
		return state;
	}
	
	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		// Get our state as a bundle so we can use the instance data.
		final Bundle settings = (Bundle)state;
		
		// state must be the Bundle built by onSaveInstanceState. The local named settings shadows
		// the field.
		super.onRestoreInstanceState(settings.getParcelable("superstate"));

		charging = settings.getBoolean("charging");
		animate = settings.getBoolean("animate");
		screenOn = settings.getBoolean("screen");
		level = settings.getInt("level");
		
		// setColor ends in refresh, which restarts the animation if the restored state is charging
		// and animating.
		setColor(settings.getInt("color"));

		refresh();
	}

	@Override
	public final void setProgress(int progress) {
		super.setProgress(progress);
	}

	@Override
	public final void onUpdate(Object state) {
		// Updates must carry a BatteryState; anything else fails the cast.
		final BatteryState battery = (BatteryState) state;
		level = battery.getLevel();
		charging = battery.isCharging();
		
		// Make the drawable blank if we reached our charging goal.
		if(level >= 99) {
			// At 99% or more the bar counts as full. Charging is forced off so that refresh stops
			// the animation, and stop() marks it stopped with -1.
			charging = false;
			fullCharge = true;
			refresh();
			stop();
			// Stop now that we are at full charge.
			displayedLevel = -1;
			
		}
		else if(charging) {
			// Update now while the phone is charging at the moment.
			displayedLevel = level;
			// The sweep restarts from the new level.
			refresh();
			start();
		}
		// If we have pulled our charger, then just update
		// (don't start cause its the wrong direction).
		else refresh();
	}

}
