package com.taltelio.android.wp7ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

/*****************************************************************************
 * Title: DisplayConfig
 * Description: A central class for determining how display variables
 *	are saved and what to use everywhere else.
 ****************************************************************************/
public class DisplayConfig {
	
	public static final String TAG = DisplayConfig.class.getSimpleName();
	
	/****************************************************************************/
	/* CONFIGURATION */
	/****************************************************************************/
	
	// Indents and padding for tables and elements.
	private final int paddingHorizontal;
	private final int paddingVertical;
	
	private final int itemHeight;
	private final int animationDuration;
	private final int touchSlop;
	private final int flingThreshold;
	
	// Text elements
	private final int titleTextSize;
	private final int subtitleTextSize;
	private final int iconSize;
	
	// Widgets
	private final int menuWidth;
	private final int labelTextSize;
	
	// Bitmaps
	private final int maxBitmapBytes;
	
	// Fading marquee
	private final int fadeOffset;
	private final int fadeWidth;
	
	// Small menus
	private final int menuHeight;
	
	private final boolean fadingEnabled;
	
	/**
	 * Static, so it is shared by every instance regardless of density.
	 */
	private static float fadeEdgeRatio = 0.015f;
	
	// Instances cached by screen density in percent.
	private static final SparseArray<DisplayConfig> instances = new SparseArray<DisplayConfig>(2);
	
	/*****************************************************************************/
	/* DELAYS */
	/*****************************************************************************/
	
	public static int getShortDelay() { return 125; }
	public static int getLongDelay() 	{ return 500; }
	public static int getFlickDelay() { return 115; }
	
	/*****************************************************************************
	 * Title:       getTitleTextSize
	 * Description: Getter method for title text size
	 ****************************************************************************/
	public final int getTitleTextSize() {
		return titleTextSize;
	}
	
	/*****************************************************************************
	 * Title:       getIconSize
	 * Description: Getter method for icon size
	 ****************************************************************************/
	public final int getIconSize() {
		return iconSize;
	}
	
	/*****************************************************************************
	 * Title:       getItemHeight
	 * Description: Getter method for hard item height
	 ****************************************************************************/
	public final int getItemHeight() {
		return itemHeight;
	}
	
	/*****************************************************************************
	 * Title:       getAnimationDuration
	 * Description: Getter method for animation duration
	 ****************************************************************************/
	public final int getAnimationDuration() {
		return animationDuration;
	}
	
	/*****************************************************************************
	 * Title:       getFadeOffset
	 * Description: Getter method for fading marquee horizontal shift
	 ****************************************************************************/
	public final int getFadeOffset() {
		return fadeOffset;
	}
	
	/*****************************************************************************
	 * Title:       getFadeWidth
	 * Description: Getter method for fading marquee text amount faded
	 ****************************************************************************/
	public final int getFadeWidth() {
		return fadeWidth;
	}
	
	/*****************************************************************************
	 * Title:       getFadeEdgeRatio
	 * Description: Getter method for fading marquee amount or percentage of text faded
	 ****************************************************************************/
	public static float getFadeEdgeRatio() {
		return fadeEdgeRatio;
	}
	
	/*****************************************************************************
	 * Title:       getMaxMoveThreshold
	 * Description: Getter method for the distance a touch moves before it drags
	 ****************************************************************************/
	public final int getMaxMoveThreshold() {
		return touchSlop;
	}
	
	/*****************************************************************************
	 * Title:       getMaxVelocity
	 * Description: Getter method for the maximum fling velocity in pixels per second,
	 *	the same value the pivot and the status bar use
	 ****************************************************************************/
	public final int getMaxVelocity() {
		return animationDuration;
	}
	
	/*****************************************************************************
	 * Title:       getFlingThreshold
	 * Description: Getter method for the velocity a fling must reach
	 ****************************************************************************/
	public final int getFlingThreshold() {
		return flingThreshold;
	}
	
	/*********************************************************************************
	* get
	*********************************************************************************/
	public static DisplayConfig get(Context context) {
		return getInstance(context);
	}
	
	/*********************************************************************************
	* getInstance
	*********************************************************************************/
	public static DisplayConfig getInstance(Context context) {
		// Instances are keyed by density × 100, truncated. For example, 1.5 gives 150, so
		// densities that differ by less than 0.01 can share an instance.
		float screenDensity = context.getResources().getDisplayMetrics().density * 100;
		
		DisplayConfig instance = instances.get((int)screenDensity);
		
		if (instance == null) {
			instance = new DisplayConfig(context);
			instances.put((int)screenDensity, instance);
		}
		
		return instance;
	}
	
	/**
	 * Matches the density-1 values below, except maxBitmapBytes: 640 × 480 × 2 = 614,400 here,
	 * versus screen size × 4 bytes below.
	 */
	@Deprecated public DisplayConfig() {
		paddingHorizontal = 12;
		paddingVertical 	= 12;
		itemHeight 				= 50;
		animationDuration = 4000;
		touchSlop 				= 10;
		flingThreshold 		= 50;
		titleTextSize 		= 16;
		subtitleTextSize 	= 18;
		iconSize 					= 32;
		menuWidth 				= 100;
		labelTextSize 		= 16;
		maxBitmapBytes 		= 640 * 480 * 2;
		fadeOffset 				= 0;
		fadeWidth 				= 4;
		menuHeight 				= 80;
		
		fadingEnabled 		= true;
	}
	
	private DisplayConfig(Context context) {
		Resources resources = context.getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		
		final float density = metrics.density;
		
		boolean fadingMarqueeEnabled = true;
		
		// Scaled by density and rounded to nearest. For example, 12 at density 1.5 gives 18.5,
		// which truncates to 18. animationDuration also scales: 4000 becomes 6000.
		paddingHorizontal = (int) (12f * density + 0.5f);
		paddingVertical 	= (int) (12f * density + 0.5f);
		itemHeight 				= (int) (50f * density + 0.5f);
		animationDuration = (int) (4000f * density + 0.5f);
		touchSlop 				= (int) (10f * density + 0.5f);
		flingThreshold 		= (int) (50f * density + 0.5f);
		titleTextSize 		= (int) (16f * density + 0.5f);
		subtitleTextSize 	= (int) (18f * density + 0.5f);
		iconSize 					= (int) (32f * density + 0.5f);
		menuWidth 				= (int) (100f * density + 0.5f);
		labelTextSize 		= (int) (16f * density + 0.5f);
		// Four bytes per pixel for a full-screen bitmap. For example, 480 × 800 gives 1,536,000.
		maxBitmapBytes 		= metrics.widthPixels * 4 * metrics.heightPixels;
		// Always 0 at any density, since 0.5 truncates to 0.
		fadeOffset 				= (int) (0f * density + 0.5f);
		fadeWidth 				= (int) (4f * density + 0.5f);
		menuHeight 				= (int) (80f * density + 0.5f);
		
		// If the system resource is missing, the exception is logged and fadingEnabled stays true.
		try {
			// The platform's fading marquee setting is internal, so it is looked up by name.
			fadingMarqueeEnabled = Resources.getSystem().getBoolean(Resources.getSystem()
				.getIdentifier("config_ui_enableFadingMarquee", "bool", "android"));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Could not determine if fading marquee is enabled.", e);
		}
		
		fadingEnabled = fadingMarqueeEnabled;
	}

}
