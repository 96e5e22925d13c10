package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import com.taltelio.android.wp7ui.ThemeColors;

/**
 * A class that represents the button view of a command.
 * It will automatically set the text and color, and any
 * other operations that need to take place when rendering.
 */
public class WPCommandButtonView extends WPButtonView {
	
	public static final String TAG = WPCommandButtonView.class.getSimpleName();
	
	/**
	 * These span objects are shared by every instance.
	 */
	private static final ForegroundColorSpan pressedSpan =
			new ForegroundColorSpan(ThemeColors.GRAY_138);
	private static final ForegroundColorSpan normalSpan =
			new ForegroundColorSpan(ThemeColors.GRAY_170);
	
	private static final RelativeSizeSpan secondarySizeSpan =
			new RelativeSizeSpan(0.7f);
	
	private static final Spannable.Factory spannableFactory =
			Spannable.Factory.getInstance();
	
	private String primaryText;
	private String commandText;
	
	/**
     * Constructor with an attribute set.
     * @param context The {@link Context}.
     * @param attrs The {@link AttributeSet}.
     */
    public WPCommandButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The superclass constructor already called onStateApplied while both texts were null, so
        // the text was left untouched until now.
        loadAttributes(attrs);
        
        // Internal initialization.
        init();
    }
    
    /**
     * DefStyle constructor.
     * @param context The {@link Context}.
     * @param attributes The {@link AttributeSet}.
     * @param defStyle The style resource.
     */
    public WPCommandButtonView(final Context context,
    		final AttributeSet attributes, final int defStyle) {
    	super(context, attributes, defStyle);
    	loadAttributes(attributes);
        
        // Internal initialization.
        init();
    }
    
    /**
     * Load the custom attributes from the {@link AttributeSet}.
     * @param attributes The {@link AttributeSet} to load from.
     */
    private void loadAttributes(AttributeSet attributes) {
    	final Resources res = this.getContext().getResources();
    	final String packageName = this.getContext().getPackageName();
    	
    	final String commandValue =
    			attributes.getAttributeValue("http://schema.wp7ui.example/wp7ui", "commandText");
    	this.setCommandText(
    			ThemeColors.resolveString(res, packageName, commandValue));
    	
    	final String primaryValue =
    			attributes.getAttributeValue("http://schema.wp7ui.example/wp7ui", "primaryText");
    	this.setPrimaryText(
    			ThemeColors.resolveString(res, packageName, primaryValue));
    }
    
    /**
     * When a state is applied, this method will be called.
     * It will keep the text as-is, but set the appropriate spans.
     */
    @Override protected final void onStateApplied() {
    	// The text is replaced only when both parts are non-empty; otherwise the current text
    	// stays. Example: "Call" and "Home" join as "Call\nHome", and the spans cover 5 to 9,
    	// where +1 skips the newline.
    	final int primaryLength = primaryText == null ? 0 :
    		primaryText.length();
    	final int commandLength = commandText == null ? 0 :
    		commandText.length();
    	
    	if(primaryLength != 0 && commandLength != 0) {
	    	final Spannable spannable = spannableFactory.newSpannable(
	    			primaryText + "\n" + commandText);
	        final int length = spannable.length();
	        
	        // Color span over the command text.
	        final ForegroundColorSpan span = (state != STATE_RELEASED &&
	        		  				 		  state != STATE_DEFAULT) ?
	        							     pressedSpan : normalSpan;
	        
	        spannable.setSpan(span, primaryLength + 1, length,
	        		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        // Secondary size span.
	        spannable.setSpan(secondarySizeSpan, primaryLength + 1,
	        		length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        super.setText(spannable);
    	}
    }
    
    /**
     * Internal method to finish initializing unfinished attributes.
     */
    private void init() {
    	this.setGravity(Gravity.LEFT);
    	// The line height is multiplied by 1.1 with no added spacing.
    	this.setLineSpacing(0, 1.1f);
    	
    	this.onStateApplied();
    }
    
    /**
     * Sets the command text, shown on the second line.
     */
    private void setCommandText(final String text) {
    	this.commandText = text;
    	onStateApplied();
    }
    
    /**
     * Sets the primary text, shown on the first line.
     */
    private void setPrimaryText(final String text) {
    	this.primaryText = text;
    	onStateApplied();
    }
    
    /**
     * Both texts are saved so the two-line text can be rebuilt after a restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putString("secondary", this.commandText);
        bundle.putString("primary", this.primaryText);

        return bundle;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState, or the cast throws.
        Bundle recoverBundle = (Bundle) state;
        super.onRestoreInstanceState(recoverBundle.getParcelable("superstate"));

        // Each setter rebuilds the text, so the second call produces the final two-line text.
        this.setCommandText(recoverBundle.getString("secondary"));
        this.setPrimaryText(recoverBundle.getString("primary"));
    }
}
