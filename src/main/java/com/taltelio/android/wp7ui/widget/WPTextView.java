/*
 * Text view whose typeface is picked from FontManager by one of five style tags. init passes the
 * asset manager to FontManager.loadFonts, then applies the regular tag.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taltelio.android.wp7ui.FontManager;

public class WPTextView extends TextView {
	
	public static final String TAG = WPTextView.class.getSimpleName();
	
	// Typeface styles.
	public static final int
			HELVETICA_MEDIUM	= -1349,
			HELVETICA_LIGHT		= -2837,
			HELVETICA_REGULAR	= -4752,
			HELVETICA_ITALIC	= -3853,
			HELVETICA_BOLD		= -5937;
	
	/**
	 * Starts at 0, which matches no tag, so the first setStyle always sets a typeface.
	 */
	private int currentStyle;
	
	public WPTextView(Context context) {
		super(context);
		init();
	}
	
	public WPTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WPTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		FontManager.loadFonts(getContext().getAssets());
		setStyle(HELVETICA_REGULAR);
	}
	
	/**
	 * True only for the five tags that setStyle handles.
	 */
	public static final boolean isKnownStyle(int style) {
		return style == HELVETICA_MEDIUM || style == HELVETICA_LIGHT 
			|| style == HELVETICA_REGULAR || style == HELVETICA_ITALIC 
			|| style == HELVETICA_BOLD;
	}
	
	public final void setStyle(int style) {
		switch(style) {
			case HELVETICA_LIGHT: {
				if(currentStyle != HELVETICA_LIGHT) {
					setTypeface(FontManager.getInstance().getLight());
				}
			} break;
			case HELVETICA_REGULAR: {
				if(currentStyle != HELVETICA_REGULAR) {
					setTypeface(FontManager.getInstance().getRegular());
				}
			} break;
			case HELVETICA_MEDIUM: {
				if(currentStyle != HELVETICA_MEDIUM) {
					setTypeface(FontManager.getInstance().getMedium());
				}
			} break;
			case HELVETICA_ITALIC: {
				if(currentStyle != HELVETICA_ITALIC) {
					setTypeface(FontManager.getInstance().getItalic());
				}
			} break;
			case HELVETICA_BOLD: { 
				if(currentStyle != HELVETICA_BOLD) {
					setTypeface(FontManager.getInstance().getBold());
				}
			} break;
		}
		// Unknown values are recorded too without changing the typeface, and repeating the current
		// tag skips setTypeface.
		this.currentStyle = style;
	}
	
}
