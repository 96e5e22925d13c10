/*
 * Stacks a label above an editable box and fills both from XML attributes in the box's namespace,
 * each passed through ThemeColors.resolveString. Listener setters forward to the box, and the
 * instance state keeps the box's and the label's texts as strings. The nested box shows a
 * placeholder while it is empty and unfocused and clears it on focus. It tracks one of four visual
 * states in a field, so applyState repaints only on a change; the sent and disabled states also
 * turn input off.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.drawable.DrawableFactory;

public class WPTextBox extends LinearLayout {
	
	public static final String TAG = WPTextBox.class.getSimpleName();
	
	// Styling related variables.
	protected boolean sent = false;
	protected boolean bubble = false;
	
	/**
	 * Label text. It is still empty when the constructor checks it, so the label starts hidden
	 * until setLabelText gets non-empty text.
	 */
	protected String text = "";
	
	// Child views.
	protected WPTextBoxView textBoxView;
	protected WPTextView labelView;
	
	public WPTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With vertical orientation, adding the label first places it above the box.
		setOrientation(LinearLayout.VERTICAL);
		
		// Create the new TextBoxView and LabelView.
		textBoxView = new WPTextBoxView(getContext());
		labelView = new WPTextView(getContext());
		
		// Do we have any text?
		if("".equals(text)) {
			labelView.setVisibility(View.GONE);
		}
		
		// Add the views.
		addView(labelView); addView(textBoxView);
		
		// Configure the views with attributes.
		final Resources mResources = getContext().getResources();
		final String packageName = getContext().getPackageName();
		// Each value is null when its attribute is absent.
		String inputtedText = attrs.getAttributeValue(WPTextBoxView.ATTR_NS, "text"), 
				placeholder = attrs.getAttributeValue(WPTextBoxView.ATTR_NS, "placeholder"), 
				label = attrs.getAttributeValue(WPTextBoxView.ATTR_NS, "label");
		
		// Actually set the texts.
		setInputText(ThemeColors.resolveString(mResources, packageName, inputtedText));
		placeholder = ThemeColors.resolveString(mResources, packageName, placeholder);
		textBoxView.setPlaceholder(placeholder);
		// The box was built before the placeholder was known, so an empty box shows it only now.
		if("".equals(textBoxView.getText().toString()) && placeholder != null)
			textBoxView.setText(placeholder);
		setLabelText(ThemeColors.resolveString(mResources, packageName, label));
		
		// Boolean attributes.
		this.sent = attrs.getAttributeBooleanValue(WPTextBoxView.ATTR_NS, "sent", false);
		textBoxView.setSent(sent);
		this.bubble = attrs.getAttributeBooleanValue(WPTextBoxView.ATTR_NS, "bubble", false);
		textBoxView.setBubble(bubble);
	}
	
	/** 
	 * This sets the enabled state on this layout and the TextBoxView.
	 * 
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override public void setEnabled(boolean enabled) {
		// The box's own override gives it the disabled look unless it is in the sent state.
		super.setEnabled(enabled);
		textBoxView.setEnabled(enabled);	
	}
	
	// View holder methods.
	private void setInputText(String text) {
		// Sets the text as it is, so an empty text does not bring back the placeholder until the
		// box loses focus.
		textBoxView.setText(text);
	}
	
	/**
	 * Shows the label for any non-empty text but never hides it again, so a later empty label
	 * leaves an empty row visible.
	 */
	private void setLabelText(String text) {
		this.text = text;
		if(!"".equals(this.text)) {
			labelView.setVisibility(View.VISIBLE);
		}
		labelView.setText(this.text);
	}
	
	public void setOnKeyListener(View.OnKeyListener listener) { textBoxView.setOnKeyListener(listener); }
	public void setOnClickListener(View.OnClickListener clickListener) { textBoxView.setOnClickListener(clickListener); }
	/**
	 * Stored rather than installed, because the box is its own OnFocusChangeListener. Installing
	 * another listener would replace its placeholder and state handling, and the box calls this
	 * one after its own.
	 */
	public void setOnFocusChangeListener(View.OnFocusChangeListener focusListener) { textBoxView.focusListener = focusListener; }
	public void setOnTouchListener(View.OnTouchListener touchListener) { textBoxView.setOnTouchListener(touchListener); }
	public void setOnLongClickListener(View.OnLongClickListener longClickListener) { textBoxView.setOnLongClickListener(longClickListener); }
	
	/**
	 * The saved text may be the placeholder; it comes back as plain text, which focus still clears
	 * because it equals the placeholder.
	 */
	@Override protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putString("text", textBoxView.getText().toString());
		bundle.putString("label", labelView.getText().toString());
		return bundle;
	}
	
	@Override protected void onRestoreInstanceState(Parcelable state) {		
		Bundle restoredBundle = (Bundle) state;
		super.onRestoreInstanceState(restoredBundle.getParcelable("superState"));
		setInputText(restoredBundle.getString("text"));
		setLabelText(restoredBundle.getString("label"));
	}
	
	/** This view only manages its state. */
	public static class WPTextBoxView extends EditText implements View.OnFocusChangeListener {
		
		// Private states.
		private String placeholder;
		
		private boolean sent = false, bubble = false;
		/**
		 * Last applied state; it starts at 0, which matches no state constant, so the first
		 * applyState always repaints.
		 */
		private int state;
		
		private InputMethodManager inputManager;
		// The box handles its own focus changes, then tells this listener.
		private View.OnFocusChangeListener focusListener;

		/**
		 * Distinct tags compared only for equality; none is 0 or Integer.MAX_VALUE, the initial
		 * and forced-refresh values.
		 */
		public static final int 
				STATE_NORMAL_FOCUSED		= -2763,
				STATE_NORMAL_NO_FOCUS		= -3671,
				STATE_SENT					= -6794,
				STATE_DISABLED				= -5923;
		
		public static final String ATTR_NS = "http://schema.taltelio.com/wp7ui";
		
		// Constructors.
		public WPTextBoxView(Context context) { super(context); init(); }
		/**
		 * Attributes are read before init so the placeholder is known when init decides whether to
		 * show it; the one-argument form leaves that to WPTextBox.
		 */
		public WPTextBoxView(Context context, AttributeSet attrs) { super(context, attrs); readAttributes(attrs); init(); }
		public WPTextBoxView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); readAttributes(attrs); init(); }
		
		private void readAttributes(AttributeSet attrs) {
			final Resources resources = getContext().getResources();
			final String packageName = getContext().getPackageName();
			String inputtedText = attrs.getAttributeValue(ATTR_NS, "text"), 
					placeholder = attrs.getAttributeValue(ATTR_NS, "placeholder"), 
					finalText = ThemeColors.resolveString(resources, packageName, inputtedText);
			setText(finalText);
			this.placeholder = ThemeColors.resolveString(resources, packageName, placeholder);
			
			// Boolean attributes.
			this.setSent(attrs.getAttributeBooleanValue(ATTR_NS, "sent", false));
			this.bubble = attrs.getAttributeBooleanValue(ATTR_NS, "bubble", false);
		}
		
		private void init() {
			FontManager.loadFonts(getContext().getAssets());
			setTypeface(FontManager.getInstance().getRegular());
			
			inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			setOnFocusChangeListener(this);
			if("".equals(getText().toString()) && placeholder != null)
				setText(placeholder);
			// Checked in order: focus, then enabled, then sent. A box disabled by setSent fails
			// the enabled check and keeps its sent look.
			if(isFocused()) { applyState(STATE_NORMAL_FOCUSED); } 
			else if(isEnabled()) { applyState(STATE_NORMAL_NO_FOCUS); }
			else if(sent) { applyState(STATE_SENT); }
			else { applyState(STATE_DISABLED); }
		}
		
		@Override public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			// Enabling only changes the flag; the normal look returns at the next focus change.
			if(!enabled && state != STATE_SENT)
				applyState(STATE_DISABLED);
		}
		
		public final void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
		public final void setBubble(boolean bubble) { this.bubble = bubble; }
		/**
		 * false re-enables the box through the superclass but leaves the recorded state and the
		 * look unchanged.
		 */
		public final void setSent(boolean sent) {
			this.sent = sent;
			if(this.sent)
				applyState(STATE_SENT);
			else
				super.setEnabled(true);
		}
		
		/**
		 * Each case returns without recording when its state is already current. The normal states
		 * fall back to disabled on a disabled view, and disabled never replaces sent.
		 */
		private void applyState(final int inputState) {
			switch(inputState) {
				case STATE_NORMAL_FOCUSED: {
					// A disabled view only shows the disabled state.
					if(!isEnabled()) { applyState(STATE_DISABLED); return; }
					if(state != STATE_NORMAL_FOCUSED) {
						setBackgroundDrawable(DrawableFactory.createStyledButton(1));
						setTextColor(Color.BLACK);
					} else return;
				} break;
				case STATE_NORMAL_NO_FOCUS: {
					if(!isEnabled()) { applyState(STATE_DISABLED); return; }
					if(state != STATE_NORMAL_NO_FOCUS) {
						setBackgroundDrawable(DrawableFactory.createStyledButton(2));
						setTextColor(Color.BLACK);
					} else return;
				} break;
				case STATE_SENT: {
					if(state != STATE_SENT) {
						setBackgroundDrawable(DrawableFactory.createStyledButton(3));
						setTextColor(Color.WHITE);
						// Goes to the superclass because the override would apply the disabled
						// look on top, since state is not set to SENT until the end.
						super.setEnabled(false);
					} else return;
				} break;
				case STATE_DISABLED: {
					if(state != STATE_DISABLED && state != STATE_SENT) {
						setBackgroundDrawable(DrawableFactory.createStyledButton(4));
						setTextColor(ThemeColors.GRAY_66);
						super.setEnabled(false);
					} else return;
				} break;
			}
			
			state = inputState;
		}
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(hasFocus) {
				if(getText().toString().equals(placeholder)) {
					setText("");
				}
				applyState(STATE_NORMAL_FOCUSED);
				
				inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} else {
				if("".equals(getText().toString())) {
					setText(placeholder);
				}
				applyState(STATE_NORMAL_NO_FOCUS);
			}
			if(focusListener != null)
				focusListener.onFocusChange(view, hasFocus);
		}
		
		
		@Override 
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			// Force an update.
			final int last = state;
			// MAX_VALUE matches no state, so applyState repaints the last state instead of
			// skipping it.
			state = Integer.MAX_VALUE;
			
			this.applyState(last);
		}
		
		@Override 
		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			// Force an update.
			final int last = state;
			state = Integer.MAX_VALUE;
			
			this.applyState(last);
		}
		
	}
	
}
