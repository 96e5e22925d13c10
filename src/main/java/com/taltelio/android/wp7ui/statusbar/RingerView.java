/*
 * Shows the phone's ringer mode as a status bar icon, drawing nothing in normal mode, a filled
 * body with a half-oval below and two corner slash strokes in silent mode, and three offset zigzag
 * strokes in vibrate mode. While attached to a window, the view listens to the shared
 * RingerModeMonitor, whose updates reach onUpdate. Each update stores the mode, rebuilds the
 * shapes through updateGeometry and posts a redraw. updateGeometry sizes everything from the
 * measured width and height and works only while the view is visible. It is also driven by
 * setVisibility, onSizeChanged and setColor. Saved state keeps the live flag, hidden flag, color
 * and index, but not the ringer mode.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class RingerView extends 
    View implements ColorableView, ColorListener, StatusProvider.Listener {
	
	public static final String TAG = RingerView.class.getSimpleName();

	/** XML attribute namespace and names. */
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.statusbar.example/wp7ui";
	private static final String ATTR_LIVE = "live";
	private static final String ATTR_COLOR = "color";
	private static final String ATTR_INDEX = "index";
	
	/** The color that this icon is tinted to. */
	private int color = Color.WHITE;
	
	/** The paths we actually use for drawing the shapes. */
	private Path bodyPath, wavePaths[];
	private RectF arcBounds;
	
	/** The width and height for this view. */
	private float viewWidth, viewHeight;
	
	private float strokeWidth;

	/** Resources for conversions. */
	private Resources resources;
	private DisplayMetrics metrics;
	
	/**
	 * Starts as normal mode, so nothing is drawn until an update reports another mode.
	 */
	private int state = AudioManager.RINGER_MODE_NORMAL;
	
	/**
	 * Set by onSizeChanged and cleared only when the body path is rebuilt. A resize in vibrate
	 * mode therefore stays pending until silent mode is next built.
	 */
	private boolean pathDirty;

	private int maxLevel = 100;
	/**
	 * Once hide() sets hidden, it is never cleared except by restoring saved state.
	 */
	private boolean live = true, hidden = false;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/** The index of this view in the status bar. */
	private int index;
	
	@Override
	public final void onUpdate(Object o) {
		// The update must be a RingerState, or the cast throws. postInvalidate is used so that the
		// redraw request is valid from any thread.
		state = ((RingerState) o).getRingerMode();
		updateGeometry();
		postInvalidate();
	}

	private RingerModeMonitor stateTracker;
	
    public RingerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
    	    // The mode is still normal here, so setColor only stores the color and builds nothing.
    	    setLive(attrs.getAttributeBooleanValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_LIVE, live));
    	    setColor(attrs.getAttributeIntValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_COLOR, color));
    		index = attrs.getAttributeIntValue(
    				WINDOWS_UI_NAMESPACE, ATTR_INDEX, index);
        }
        
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    
    public RingerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	@Override
	public final void setVisibility(int newVisibility) {
		// While hidden, every visibility request is dropped, which keeps the view GONE.
		if (!hidden) {
			super.setVisibility(newVisibility);
			// A mode or color that arrived while not visible was stored but not built.
			updateGeometry();
		}
	}
	
	public final void hide() {
		hidden = true;
		// Calls the superclass directly, because the override would drop the request once hidden
		// is true.
		super.setVisibility(GONE);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width = widthSpecSize, height = heightSpecSize;

        // Measure modes are ignored, and both spec sizes are taken as the starting size.
        if (height != 0 && width != 0 && (height + width) != 0) {
	        // Integer division means a height from width up to just under twice the width counts
	        // as 1 and leaves both sizes unchanged. Example: 20 wide by 50 tall gives 50/20 = 2,
	        // so height becomes 20*20/12 = 33, truncated by int math before Math.round. Example:
	        // 50 wide by 20 tall gives 0, so width becomes 20*12/20 = 12.
	        if ((height / width) != 1) {
	            if (height > width) {
	            	height =
	            			Math.round(width * 20 / 12);
	            } else {
	            	width =
	            			Math.round(height * 12 / 20);
	            }
	        }
        }
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		// Nothing is drawn while the ringer is in normal mode.
        if (state == AudioManager.RINGER_MODE_NORMAL) {
        	return;
        }
        
        switch (state) {
        	// Draw the ringer.
        	case AudioManager.RINGER_MODE_SILENT:
        	case AudioManager.RINGER_MODE_NORMAL:
        		if (bodyPath != null) {
        			canvas.drawPath(bodyPath, fillPaint);
        		}
        		if (arcBounds != null) {
        			// The start angle of -180 is the left edge, and the sweep of -180 runs
        			// counterclockwise through the bottom. This fills the lower half of the oval
        			// as a wedge closed through its center.
        			canvas.drawArc(arcBounds, -180f, -180f, true, fillPaint);
        		}
        		// Slash through the ringer.
        		if (state == AudioManager.RINGER_MODE_SILENT) {
        			// The slash is two short segments at opposite corners: one from the top-left
        			// corner to 20% across, the other from 85% across to the bottom-right corner.
        			canvas.drawLine(0, 0, viewWidth * 0.2f, viewHeight * 0.2f, strokePaint);
        			canvas.drawLine(
        					viewWidth * 0.85f, viewHeight * 0.85f, viewWidth, viewHeight, 
        					strokePaint);
        		}
            	break;
            	
            // Draw the triple vibrations.
        	case AudioManager.RINGER_MODE_VIBRATE:
        		// Stays null until vibrate mode has been built while visible.
        		if (wavePaths != null) {
        			for (int i = 0; i < wavePaths.length; i++) {
                		canvas.drawPath(wavePaths[i], strokePaint);
        			}
        		}
            	break;
        }
	}
	
	/**
	 * Rebuilds paint colors, stroke width and paths for the current state. It returns early when
	 * not visible or in normal mode, so a color set then is only stored and applied on the next
	 * state change, size change or return to visible.
	 */
	private final void updateGeometry() {
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		
		// Nothing is drawn while the ringer is in normal mode.
        if (state == AudioManager.RINGER_MODE_NORMAL) {
        	return;
        }

		// COMPLEX_UNIT_PX makes dpToPx return its input unchanged, so these are the measured pixel
		// sizes.
		viewWidth = dpToPx(getMeasuredWidth());
		viewHeight = dpToPx(getMeasuredHeight());
    	
    	// Example: a width of 24 gives round(2) = 2, raised to the minimum of 3. A width of 60
    	// gives 5.
    	strokeWidth = dpToPx(Math.max(3, Math.round(viewWidth/12)));
    	
        strokePaint.setColor(color);
        fillPaint.setColor(color);

        strokePaint.setStrokeWidth(strokeWidth);
        
		if (state == AudioManager.RINGER_MODE_SILENT || 
				state == AudioManager.RINGER_MODE_NORMAL) {
			// The body path is reused across color and mode changes and is rebuilt only at first
			// use or after a size change.
			if (bodyPath == null || pathDirty) {
				bodyPath = new Path();
				bodyPath.moveTo(0, viewHeight*0.75f);
				bodyPath.quadTo(viewWidth*0.1f, viewHeight*0.70f, viewWidth*0.2f, viewHeight*0.60f);
				bodyPath.quadTo(viewWidth*0.25f, viewHeight*0.45f, viewWidth*0.3f, viewHeight*0.2f);
				bodyPath.quadTo(viewWidth*0.4f, viewHeight*0.1f, viewWidth*0.5f, viewHeight*0.025f);
				bodyPath.quadTo(viewWidth*0.6f, viewHeight*0.1f, viewWidth*0.7f, viewHeight*0.2f);
				bodyPath.quadTo(viewWidth*0.75f, viewHeight*0.45f, viewWidth*0.8f, viewHeight*0.6f);
				bodyPath.quadTo(viewWidth*0.9f, viewHeight*0.7f, viewWidth, viewHeight*0.75f);
				bodyPath.lineTo(0, viewHeight*0.75f);
				
				pathDirty = false;
			}

			// The half-oval bounds are recreated on every call, so they always match the current
			// size.
			arcBounds = new RectF(viewWidth*0.325f, viewHeight*0.65f, viewWidth*0.675f, viewHeight*0.95f);
		} else if (state == AudioManager.RINGER_MODE_VIBRATE) {

			// Create the main waveform.
			Path mainPath = new Path();
			// A single zigzag polyline running from the left edge at 60% height up to the top edge
			// at 55% width.
			mainPath.moveTo(0, viewHeight*0.6f);
			mainPath.lineTo(viewWidth*0.15f, viewHeight*0.375f);
			mainPath.lineTo(viewWidth*0.4f, viewHeight*0.325f);
			mainPath.lineTo(viewWidth*0.55f, 0);
			
			// Create the offset waveforms.
			wavePaths = new Path[3];
			// Each copy is taken before the next shift. With strokeWidth 4, the three copies sit
			// at offsets 0, 5 and 10 on both axes.
			for (int i = 0; i < wavePaths.length; i++) {
				wavePaths[i] = new Path(mainPath);
				mainPath.offset(strokeWidth*1.25f, strokeWidth*1.25f);
			}
		}
	}
	
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The view's size has changed, so it will need to be updated.
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	// Must be set before updateGeometry so the body path is rebuilt at the new size rather
    	// than reused.
    	pathDirty = true;
    	updateGeometry();
    }
	
	/**
	 * Resources and display metrics are fetched on first use and then cached.
	 */
	private float dpToPx(float dp) {
		if (resources == null) {
			resources = getContext().getResources();
		}
		if (metrics == null) {
			metrics = resources.getDisplayMetrics();
		}
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, dp, metrics);
	}

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    	// The live flag is applied to the monitor before this view registers as a listener.
    	stateTracker = RingerModeMonitor.getInstance(getContext());

		stateTracker.setEnabled(live);
        stateTracker.addListener(this);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (stateTracker != null) {
        	// Unregistering on detach stops the monitor from calling back into a view that is no
        	// longer shown.
        	stateTracker.removeListener(this);
        }
        stateTracker = null;
    }

	@Override
	public final int getIndex() {
		return index;
	}

	/**
	 * Before the view is attached, the flag is only stored, and onAttachedToWindow applies it to
	 * the monitor.
	 */
	private void setLive(boolean live) {
		this.live = live;
		if (stateTracker != null) {
			stateTracker.setEnabled(live);
		}
	}

	@Override
	public final void setColor(int newColor) {
		color = newColor;
		updateGeometry();
		invalidate();
	}
	
	//////////////
	// SAVEFILE //
	//////////////
	private static final String SAVE_STATE_INSTANCE = 
			"superstate";
	
	private static final String SAVE_BOOLEAN_LIVE = 
			"live";

	private static final String SAVE_INT_COLOR = 
			"color";

	private static final String SAVE_INT_INDEX = 
			"index";
	
	private static final String SAVE_BOOLEAN_HIDDEN = 
			"hidden";
	
    /**
     * The ringer mode is not saved, so after a restore it stays at its current value until an
     * update arrives.
     */
    @Override
    public final Parcelable onSaveInstanceState() {
    	final Bundle bundle = new Bundle();
    	bundle.putParcelable(SAVE_STATE_INSTANCE, super.onSaveInstanceState());
    	bundle.putBoolean(SAVE_BOOLEAN_LIVE, live);
    	bundle.putBoolean(SAVE_BOOLEAN_HIDDEN, hidden);
    	bundle.putInt(SAVE_INT_COLOR, color);
    	bundle.putInt(SAVE_INT_INDEX, index);
    	return bundle;
    }

	@Override
    public final void onRestoreInstanceState(Parcelable savedState) {
    	// Assumes the Bundle produced by onSaveInstanceState. Any other Parcelable throws on the
    	// cast.
    	final Bundle bundle = (Bundle) savedState;
        super.onRestoreInstanceState(bundle.getParcelable(SAVE_STATE_INSTANCE));
        
        // Hidden is applied before setColor. Then updateGeometry sees a GONE view and only stores
        // the color.
        hidden = bundle.getBoolean(SAVE_BOOLEAN_HIDDEN);
        if (hidden) {
        	super.setVisibility(View.GONE);
        }
        
        setLive(bundle.getBoolean(SAVE_BOOLEAN_LIVE));
        setColor(bundle.getInt(SAVE_INT_COLOR));
        index = bundle.getInt(SAVE_INT_INDEX);
    }
}
