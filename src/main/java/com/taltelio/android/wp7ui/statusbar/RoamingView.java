package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Status-bar icon that shows a filled triangle only while the phone reports roaming.
 */
public final class RoamingView extends View 
	implements ColorableView, ColorListener, StatusProvider.Listener {

	public static final String TAG = RoamingView.class.getSimpleName();

	/** XML attribute namespace and names. */
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.statusbar.example/wp7ui";
	private static final String ATTR_LIVE = "live";
	private static final String ATTR_COLOR = "color";
	private static final String ATTR_INDEX = "index";
	
	private static final boolean DEFAULT_ROAMING = false;
	
	/** The current roaming state that this icon represents. */
	private boolean active = DEFAULT_ROAMING;
	
	/** The color that this icon is tinted to. */
	private int color = Color.WHITE;
	
	/** The path to the roaming icon shape. */
	private Path shapePath;
	
	private boolean hidden = false, live = true;
	
	/** Resources for conversions. */
	private Resources resources;
	private DisplayMetrics metrics;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/** The index of this view in the status bar. */
	private int index;
	
	@Override
	public final void onUpdate(Object o) {
		final PhoneState state = (PhoneState) o;
		final boolean currentRoaming = state.isRoaming();
		// Only a change in the roaming flag rebuilds and redraws; repeated identical updates are
		// ignored.
		if (active != currentRoaming) {
			active = currentRoaming;
			updateShape();
			postInvalidate();
		}
	}

	private PhoneSignalMonitor stateTracker;

    public RoamingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (attrs != null) {
    	    setLive(attrs.getAttributeBooleanValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_LIVE, live));
    	    setColor(attrs.getAttributeIntValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_COLOR, color));
    		index = attrs.getAttributeIntValue(
    				WINDOWS_UI_NAMESPACE, ATTR_INDEX, index);
        }
    }
    
    public RoamingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	@Override
	public final void setVisibility(int newVisibility) {
		if (!hidden) {
			super.setVisibility(newVisibility);
			// Roaming that turned on while not visible was stored but not built.
			updateShape();
		}
	}
	
	public final void hide() {
		hidden = true;
		super.setVisibility(GONE);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width = widthSpecSize, height = heightSpecSize;
		
        // When both sizes are non-zero and differ, the view is squared to the smaller side. For
        // example, 40x20 becomes 20x20.
        if (height != 0 && width != 0 && (height + width) != 0) {
	        if (height != width) {
		        if (height > width) {
		        	height = width;
		        } else {
		        	width = height;
		        }
	        }
        } else {
        	// With a zero size, this swap and the swapped arguments below cancel out, so the spec
        	// sizes pass through as given.
        	int temp = width;
        	width = height;
        	height = temp;
        }
		
		setMeasuredDimension(height, width);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Nothing is drawn until updateShape has built the path while active and visible.
		if (getVisibility() != View.VISIBLE || !active || shapePath == null) {
			return;
		}

        canvas.drawPath(shapePath, fillPaint);
	}
	
	/**
	 * Rebuilds the triangle, with its apex at top center and its base along the bottom edge. It is
	 * skipped while inactive or not visible, so setColor then only stores the color until roaming
	 * turns on or the view is made visible; a size change rebuilds it.
	 */
	private final void updateShape() {
		if (getVisibility() != View.VISIBLE || !active) {
			return;
		}
			
		float width = dpToPx(getMeasuredWidth());
		float height = dpToPx(getMeasuredHeight());
		
		// Create the triangle shape for the roaming icon.
		shapePath = new Path();
		shapePath.moveTo(width/2, 0);
		shapePath.lineTo(width, height);
		shapePath.lineTo(0, height);
		shapePath.close();
		
		// Set the style for the geometry.
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
	}
	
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
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The triangle follows the measured size, so it is rebuilt for the new one.
    	super.onSizeChanged(w, h, oldw, oldh);
    	updateShape();
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    	// The monitor is shared through getInstance. The live flag is pushed to it before this
    	// view starts listening.
    	stateTracker = PhoneSignalMonitor.getInstance(getContext());

		stateTracker.setEnabled(live);
        stateTracker.addListener(this);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (stateTracker != null) {
        	stateTracker.removeListener(this);
        }
        stateTracker = null;
    }

    
	@Override
	public final int getIndex() {
		return index;
	}

	private void setLive(boolean live) {
		this.live = live;
		if (stateTracker != null) {
			stateTracker.setEnabled(live);
		}
	}

	@Override
	public final void setColor(int newColor) {
		color = newColor;
		updateShape();
		invalidate();
	}
	
	//////////////
	// SAVEFILE //
	//////////////
	private static final String SAVE_STATE_INSTANCE = 
			"superstate";
	
	private static final String SAVE_BOOLEAN_HIDDEN = 
			"hidden";
	
	private static final String SAVE_BOOLEAN_LIVE = 
			"live";
	
	private static final String SAVE_INT_COLOR = 
			"color";

	private static final String SAVE_INT_INDEX = 
			"index";
	
    @Override
    public final Parcelable onSaveInstanceState() {
    	final Bundle bundle = new Bundle();
    	bundle.putParcelable(SAVE_STATE_INSTANCE, super.onSaveInstanceState());
    	bundle.putBoolean(SAVE_BOOLEAN_HIDDEN, hidden);
    	bundle.putBoolean(SAVE_BOOLEAN_LIVE, live);
    	bundle.putInt(SAVE_INT_COLOR, color);
    	bundle.putInt(SAVE_INT_INDEX, index);
    	return bundle;
    }

	@Override
    public final void onRestoreInstanceState(Parcelable state) {
    	// Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
    	final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(SAVE_STATE_INSTANCE));
        
        hidden = bundle.getBoolean(SAVE_BOOLEAN_HIDDEN);
        if (hidden) {
        	super.setVisibility(View.GONE);
        }
        
        setLive(bundle.getBoolean(SAVE_BOOLEAN_LIVE));
        setColor(bundle.getInt(SAVE_INT_COLOR));
        index = bundle.getInt(SAVE_INT_INDEX);
    }
}
