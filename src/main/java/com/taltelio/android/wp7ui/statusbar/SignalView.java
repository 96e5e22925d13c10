package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

/**
 * The view for the signal bars widget.
 * This class manages all of the operations that we need for this.
 */
public final class SignalView extends 
    View implements ColorableView, ColorListener, StatusProvider.Listener {
	
	public static final String TAG = SignalView.class.getSimpleName();

	/** XML attribute namespace and names. */
	private static final String WINDOWS_UI_NAMESPACE = "http://schema.statusbar.example/wp7ui";
	private static final String ATTR_LIVE = "live";
	private static final String ATTR_COLOR = "color";
	private static final String ATTR_INDEX = "index";
	private static final String ATTR_SIGNAL_BARS = "bars";
	
	private static final boolean DEFAULT_AIRPLANE_MODE = false;

	/** The resources used for conversions. */
	private Resources resources;
	private DisplayMetrics metrics;
	
	/** The color for the signal. */
	private int color = Color.WHITE;
	
	/** Total number of bars in this view. */
	private int barCount = 5, signalLevel = 100;
	
	/** The paints to use for each of the bars. */
	private Paint[] barPaints;
	private float totalWidth, totalHeight, barWidth, barStep, 
						iconSize, radius, strokeUnit;
	
	/** The positions of the signal bars. */
	private float[] barX, barY;
	
	private boolean live = true, airplaneMode = DEFAULT_AIRPLANE_MODE;
	
	private boolean pathDirty = false, mobileConnected = false, hidden = false;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
						strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/** A signal path to draw. */
	private Path signalPath;
	
	/** The index of this view in the status bar. */
	private int index;

	@Override
	public final void onUpdate(Object o) {
		// Discard null updates, something isn't initialized.
		
		final PhoneState state = (PhoneState) o;
		// Null states are ignored.
		if (state == null) {
			return;
		}
		
		// Updates that arrive after detach, when stateTracker has been cleared, are dropped.
		if (stateTracker == null) {
			return;
		}
		
        // Compared before the fields are overwritten below; geometry is rebuilt only when one of
        // them differs.
        final boolean needsUpdate = 
    			(airplaneMode != state.isAirplaneMode() ||
    			mobileConnected != state.isMobileConnected() || 
    			signalLevel != state.getSignalLevel());
		
		final boolean needsToResetConnectionIcon = 
				state.getCallState() != callState;
		
		// Showing or hiding this view in its parent is posted only when the call state changes.
		callState = state.getCallState();
		if (needsToResetConnectionIcon) {
			post(updateTask);  // If the call state is different, then update.
		}
		
		airplaneMode = state.isAirplaneMode();
		mobileConnected = state.isMobileConnected();
		signalLevel = state.getSignalLevel();
		
		if (needsUpdate) {
			updateGeometry();
		}
        
		postInvalidate();
	}
	
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	
	private final Runnable updateTask = new Runnable() {
		@Override
		public final void run() {
			try {
				// Any call state other than IDLE asks a StatusBarView parent to show this view;
				// IDLE hides it. Other parents are left alone, and any exception is swallowed.
				if (callState != TelephonyManager.CALL_STATE_IDLE) {
					final ViewParent parent = getParent();
					if (parent != null &&
							parent instanceof StatusBarView) {
						((StatusBarView) parent).showChild(SignalView.this);
					}
				} else {
					final ViewParent parent = getParent();
					if (parent != null &&
							parent instanceof StatusBarView) {
						((StatusBarView) parent).hideChild(SignalView.this);
					}
				}
			} catch (Throwable e) { }
		}
	};

	private PhoneSignalMonitor stateTracker;
	
    public SignalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
        
		strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        
        // setBarCount runs before setColor so that updateGeometry finds barPaints, barX and barY
        // sized to barCount.
        if (attrs != null) {
    	    setLive(attrs.getAttributeBooleanValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_LIVE, live));
    	    setBarCount(attrs.getAttributeIntValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_SIGNAL_BARS, barCount));
    	    setColor(attrs.getAttributeIntValue(
    	    		WINDOWS_UI_NAMESPACE, ATTR_COLOR, color));
    		index = attrs.getAttributeIntValue(
    				WINDOWS_UI_NAMESPACE, ATTR_INDEX, index);
        } else {
        	setBarCount(barCount);
        }
    }
	
    public SignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	@Override
	public final void setVisibility(int newVisibility) {
		if (!hidden) {
			super.setVisibility(newVisibility);
			// Changes that arrived while not visible were stored but not built.
			updateGeometry();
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
		
		// Spec sizes are taken as given, whatever the mode.
		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	
	@Override
	public final void onDraw(Canvas canvas) {
		if (getVisibility() != VISIBLE || hidden) {
			return;
		}
		
        // There are three cases. In airplane mode, the plane path and a small dot are drawn. Else,
        // with a level of 0 or less, a circle with a diagonal slash is drawn. Otherwise the bars
        // are drawn.
        if (airplaneMode && signalPath != null) {
        	canvas.drawPath(signalPath, fillPaint);
        	canvas.drawCircle(
        			totalWidth * 0.45f,
        			totalHeight * 0.5f,
        			totalHeight * 0.05f, fillPaint);
        } else if (signalLevel <= 0) {
        	// The radius is shrunk by strokeUnit, half the stroke width, so the outer edge of the
        	// stroke stays inside iconSize.
        	canvas.drawCircle(radius, radius, radius - strokeUnit, strokePaint);
        	canvas.drawLine(
        			iconSize * 0.85f,
        			iconSize * 0.15f,
        			iconSize * 0.15f,
        			iconSize * 0.85f, strokePaint);
        } else if (barX != null && barY != null) {
	        for (int i = 0; i < barCount; i++) {
	        	// Each bar runs from its barY down to the bottom edge, so bar i is (i + 1) *
	        	// barStep tall.
	        	canvas.drawRect(barX[i], barY[i], barX[i] + barWidth, totalHeight, barPaints[i]);
	        }
        }
	}
	
	/**
	 * Returns early while not visible or hidden, leaving the previous geometry and colors in place
	 * until the view is made visible again or a later change.
	 */
	private final void updateGeometry() {
		if (getVisibility() != VISIBLE || hidden) {
			return;
		}
		
		// Populate the dimensions based on the measured dimensions.
		totalWidth = 2 * dpToPx(getMeasuredWidth());
		totalHeight = dpToPx(getMeasuredHeight());
		
		strokeUnit = totalWidth / dpToPx(30f);
		// For example, measured width 30 gives totalWidth 60 and strokeUnit 60/30 = 2. With 5
		// bars, barWidth is 60/5 - 4*2 = 4.
		barWidth = totalWidth / barCount - (barCount - 1) * strokeUnit;
		
		barStep = totalHeight / barCount;
		// signalLevel is read as a percentage: 60 with 5 bars lights 3. Integer math rounds down, so
		// 19 lights none.
		final int barsOn = signalLevel * barCount / 100;
		// Unlit bars use the same color at alpha 102 of 255, about 40% opacity.
		final int barColorOff = Color.argb(
				102,
				Color.red(color),
				Color.green(color),
				Color.blue(color));
		
		/** In airplane mode we don't draw the bars, the plane path is used instead. */
		if (airplaneMode) {
			if (fillPaint != null) {
				fillPaint.setColor(color);
			}
			
			// The path is reused unless it is missing or the size has changed.
			if (signalPath == null || pathDirty) {
				signalPath = new Path();
				signalPath.moveTo(totalWidth*0.1f, totalHeight*0.3f);
				signalPath.lineTo(0, totalHeight*0.3f);
				signalPath.lineTo(totalWidth*0.03f, totalHeight*0.5f);
				signalPath.lineTo(0, totalHeight*0.7f);
				signalPath.lineTo(totalWidth*0.03f, totalHeight*0.7f);
				signalPath.lineTo(totalWidth*0.1f, totalHeight*0.6f);
				signalPath.lineTo(totalWidth*0.2f, totalHeight*0.6f);
				signalPath.lineTo(totalWidth*0.15f, totalHeight);
				signalPath.lineTo(totalWidth*0.2f, totalHeight);
				signalPath.lineTo(totalWidth*0.3f, totalHeight*0.6f);
				signalPath.lineTo(totalWidth*0.45f, totalHeight*0.6f);
				signalPath.lineTo(totalWidth*0.45f, totalHeight*0.4f);
				signalPath.lineTo(totalWidth*0.3f, totalHeight*0.4f);
				signalPath.lineTo(totalWidth*0.2f, 0);
				signalPath.lineTo(totalWidth*0.15f, 0);
				signalPath.lineTo(totalWidth*0.2f, totalHeight*0.4f);
				signalPath.lineTo(totalWidth*0.1f, totalHeight*0.4f);
				signalPath.lineTo(totalWidth*0.05f, totalHeight*0.3f);
				
				pathDirty = false;
			}
		}
		
		if (strokePaint != null) {
			strokePaint.setColor(color);
			strokePaint.setStrokeWidth(strokeUnit * 2);
		}
		
		/*
		 * This is the section for initializing the edges for each of the 
		 * signal bars.
		 */
		iconSize = Math.min(totalHeight, totalWidth / 2);
		radius = iconSize / 2;
		for (int i = 0; i < barCount; i++) {
			
			// Initialize the paints to draw with.
			if (barPaints != null && barPaints[i] != null) {
				barPaints[i].setAntiAlias(true);
				barPaints[i].setColor(i < barsOn
						? color : barColorOff);
				barPaints[i].setStyle(Paint.Style.FILL);
			}
			
			// For example, with height 20 and 5 bars, barStep is 4, bar 0 starts at y 16 and bar 4
			// at y 0. Each bar's x steps by barWidth + strokeUnit.
			barX[i] = i * (barWidth + strokeUnit);
			barY[i] = barStep * (barCount - (i +1));
		}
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
    	// The view's size has changed, so it will need to be updated.
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	pathDirty = true;
    	updateGeometry();
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
    	// The monitor is shared through getInstance. The live flag is pushed to it before this
    	// view starts listening.
    	stateTracker = PhoneSignalMonitor.getInstance(getContext());

        // If the state tracker isn't null, then start it up.
        if (stateTracker != null) {
        	// Set the live state to update when the state changes.
    		stateTracker.setEnabled(live);
            stateTracker.addListener(this);
        }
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

	/**
	 * num must be positive, since barWidth and barStep divide by it. Fresh Paint objects replace
	 * the old ones, so bar colors stay at defaults until updateGeometry gets past its visibility
	 * check.
	 */
	private synchronized void setBarCount(int num) {
		barCount = num;
		barPaints = new Paint[num];
		for (int i = 0; i < num; i++) {
			barPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		barX = new float[num];
		barY = new float[num];
		updateGeometry();
		postInvalidate();
	}

	@Override
	public final void setColor(int newColor) {
		color = newColor;
		updateGeometry();
		postInvalidate();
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

	private static final String SAVE_INT_BARS = 
			"bars";

	private static final String SAVE_INT_INDEX = 
			"index";

	private static final String SAVE_BOOLEAN_HIDDEN = 
			"hidden";
	
    @Override
    public final Parcelable onSaveInstanceState() {
    	final Bundle bundle = new Bundle();
    	bundle.putParcelable(SAVE_STATE_INSTANCE, super.onSaveInstanceState());
    	bundle.putBoolean(SAVE_BOOLEAN_LIVE, live);
    	bundle.putInt(SAVE_INT_COLOR, color);
    	bundle.putInt(SAVE_INT_BARS, barCount);
    	bundle.putInt(SAVE_INT_INDEX, index);
    	bundle.putBoolean(SAVE_BOOLEAN_HIDDEN, hidden);
    	return bundle;
    }

	@Override
    public final void onRestoreInstanceState(Parcelable state) {
    	// Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
    	final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(SAVE_STATE_INSTANCE));
        
        setLive(bundle.getBoolean(SAVE_BOOLEAN_LIVE));
        setColor(bundle.getInt(SAVE_INT_COLOR));
        setBarCount(bundle.getInt(SAVE_INT_BARS));
        index = bundle.getInt(SAVE_INT_INDEX);
        hidden = bundle.getBoolean(SAVE_BOOLEAN_HIDDEN);
    }
}
