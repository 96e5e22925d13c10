package com.taltelio.android.wp7ui.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taltelio.android.wp7bar.R;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPTextView;

/** Themed dialog with a title, a message and up to two buttons. */
public class WPDialog extends Dialog {
	public static final String TAG =
			WPDialog.class.getSimpleName();
	/**
	 * One shared params object serves both buttons. Changing it changes both.
	 */
	private final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams
			(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final ColorDrawable backgroundDrawable = new ColorDrawable(Color.WHITE);
	private LinearLayout contentLayout;
	private RelativeLayout rootLayout;
	private WPTextView titleView;
	private LinearLayout messageContainer;
	private LinearLayout buttonBar;
	private int buttonCount = 0;
	private boolean fullHeight = false;
	private boolean windowInitialized = false;
	private boolean shown = false;
	private WPButtonView primaryButton;
	private WPButtonView secondaryButton;
	
	public WPDialog(final Context context) {
		super(context, -1);
		if (!windowInitialized) {
			final Window window = getWindow();
			// No title for this dialog.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(backgroundDrawable);
			window.setGravity(Gravity.TOP);
			windowInitialized = true;
		}
		
		// Setup the root layout to cover the whole dialog.
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams
				(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootLayout = new RelativeLayout(getContext().getApplicationContext());
		rootLayout.setLayoutParams(params);
		rootLayout.setBackgroundColor
			(ThemeColors.isDarkThemeEnabled() ?
					ThemeColors.GRAY_43 : ThemeColors.LIGHT_GRAY_221);
		// Padding values are in pixels, not dp.
		rootLayout.setPadding(24, 20, 24, 20);
		
		// Setup the content layout for holding messages.
		contentLayout = new LinearLayout(getContext().getApplicationContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new RelativeLayout
				.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// Setup the title for this dialog.
		final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = 18;
		titleView = new WPTextView(getContext().getApplicationContext());
		titleView.setLayoutParams(titleParams);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
		titleView.setTextColor(ThemeColors.isDarkThemeEnabled() ?
				Color.WHITE : Color.BLACK);
		contentLayout.addView(titleView);
		// Setup the message container.
		messageContainer =
			new LinearLayout(getContext().getApplicationContext());
		messageContainer.setLayoutParams(params);
		messageContainer.setPadding(0, 0, 0, 24);
		contentLayout.addView(messageContainer);
		// Add the content layout to the root layout.
		rootLayout.addView(contentLayout);
		
		
		// Setup the button group.
		buttonBar = new LinearLayout(getContext().getApplicationContext());
		buttonBar.setLayoutParams(
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setPadding(0, 12, 0, 0);
		buttonBar.setBackgroundColor
			(ThemeColors.isDarkThemeEnabled() ?
					ThemeColors.GRAY_43 : ThemeColors.LIGHT_GRAY_221);
		// A single button with weight 100 fills the bar. Two buttons with weight 50 each split it
		// evenly.
		buttonBar.setWeightSum(100);
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		broadcastDialogState(hasFocus);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		broadcastDialogState(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		broadcastDialogState(true);
	}
	
	/**
	 * Broadcasts whether this dialog is active, along with
	 * its background color and the package name.
	 * @param active Whether this dialog is active.
	 */
	private final void broadcastDialogState(final boolean active) {
		final Intent i = new Intent("com.taltelio.android.wp7ui.action.DIALOG");
		i.putExtra("active", active);
		i.putExtra("background", ThemeColors.isDarkThemeEnabled() ?
				ThemeColors.GRAY_43 : ThemeColors.LIGHT_GRAY_221);
		i.putExtra("package", getContext().getPackageName());
		getContext().sendBroadcast(i);
	}
	
	private void addPrimaryButton() {
		// Repeated calls return early, so buttonCount counts distinct buttons and never exceeds 2.
		if (primaryButton != null) return;
		// Counted before the branch. When the second button arrives, both get weight 50 and 12px
		// side margins. The other button already exists at that point.
		buttonCount++;
		primaryButton =
			new WPButtonView(getContext().getApplicationContext());
		if (buttonCount == 2) {
			// Both buttons share the same layout params.
			buttonParams.weight = 50;
			buttonParams.leftMargin = 12;
			buttonParams.rightMargin = 12;
			secondaryButton.setLayoutParams(buttonParams);
			primaryButton.setLayoutParams(buttonParams);
		} else buttonParams.weight = 100;
		primaryButton.setInDialog(true);
		primaryButton.setDialog(this);
		primaryButton.setLayoutParams(buttonParams);
		buttonBar.addView(primaryButton);
	}
	
	private void addSecondaryButton() {
		// Repeated calls return early, so buttonCount counts distinct buttons and never exceeds 2.
		if (secondaryButton != null) return;
		// Counted before the branch. When the second button arrives, both get weight 50 and 12px
		// side margins. The other button already exists at that point.
		buttonCount++;
		secondaryButton =
			new WPButtonView(getContext().getApplicationContext());
		if (buttonCount == 2) {
			// Both buttons share the same layout params.
			buttonParams.weight = 50;
			buttonParams.leftMargin = 12;
			buttonParams.rightMargin = 12;
			secondaryButton.setLayoutParams(buttonParams);
			primaryButton.setLayoutParams(buttonParams);
		} else buttonParams.weight = 100;
		secondaryButton.setInDialog(true);
		secondaryButton.setDialog(this);
		secondaryButton.setLayoutParams(buttonParams);
		buttonBar.addView(secondaryButton);
	}
	
	@Override
	public void show() {
		// Layout is built only on the first show. enableFullHeight and the buttons must be set
		// before it. If there are no buttons then, the bar is never attached.
		if (!shown) {
			// Width always fills, and height fills only in full-height mode.
			getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, fullHeight ?
					ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
			if (buttonCount > 0) {
				// In full-height mode the bar is pinned to the bottom. The content gets a 65px
				// bottom margin to stay clear of it. Otherwise the bar follows the message.
				if (fullHeight) {
					final RelativeLayout.LayoutParams barParams =
							(RelativeLayout.LayoutParams) buttonBar.getLayoutParams();
					barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rootLayout.addView(buttonBar, barParams);
					final RelativeLayout.LayoutParams contentParams =
							(RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
					contentParams.bottomMargin = 65;
					contentLayout.setLayoutParams(contentParams);
				} else contentLayout.addView(buttonBar);
			}
			super.setContentView(rootLayout);
			shown = true;
		}
		super.show();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		super.onSaveInstanceState();
	}
	
	/**
	 * Makes the dialog the full height of the screen.
	 */
	public final void enableFullHeight() {
		fullHeight = true;
	}
	
	/** Sets a message for this dialog.
	 * @param message The message. */
	public final void setMessage(final CharSequence message) {
		// Each call builds a new view that replaces the previous message.
		final WPTextView view = new WPTextView(getContext().getApplicationContext());
		view.setText(message);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		view.setTextColor(ThemeColors.isDarkThemeEnabled() ?
				Color.WHITE : Color.BLACK);
		setMessageView(view);
	}
	
	/** Sets the message container to custom content.
	 * @param view A custom view to show. */
	public final void setMessageView(final View view) {
		messageContainer.removeAllViews();
		messageContainer.addView(view);
	}
	
	@Override
	public void setTitle(final CharSequence title) {
		// The custom title view is what shows, because the window is created without a title.
		titleView.setText(title);
		super.setTitle(title);
	}
	
	@Override
	public void setTitle(final int titleId) {
		titleView.setText(titleId);
		super.setTitle(titleId);
	}
	
	/** Sets the reset button for this dialog.
	 * @param listener A button listener.
	 * @return The WPDialog for chaining.
	 */
	public final WPDialog setResetButton(final DialogInterface.OnClickListener listener) {
		final String text = getContext().getResources().getString(R.string.reset);
		// The second call returns early, so only one reset button is created.
		addSecondaryButton();
		addSecondaryButton();
		secondaryButton.setText(text);
		secondaryButton.setDialogClickListener(listener, -2445);
		return this;
	}
	
	/**
	 * Sets the primary button of this dialog.
	 * @param text Text of this button.
	 * @param listener Listener of this button.
	 * @return The WPDialog for chaining.
	 */
	public final WPDialog setPrimaryButton(final String text, final DialogInterface.OnClickListener listener) {
		// Only the first call creates the button. The later calls return early.
		addPrimaryButton();
		addPrimaryButton();
		primaryButton.setText(text);
		addPrimaryButton();
		primaryButton.setDialogClickListener(listener, -1984);
		return this;
	}
	
	/**
	 * Sets the primary button of this dialog.
	 * @param text Text resource of this button.
	 * @param listener Listener of this button.
	 * @return The WPDialog for chaining.
	 */
	public final WPDialog setPrimaryButtonRes(final int text, final DialogInterface.OnClickListener listener) {
		// The resource is resolved to a string and then handled exactly like setPrimaryButton.
		return setPrimaryButton(getContext().getResources().getString(text), listener);
	}

}
