/*
 * Builds the battery bar settings screen and keeps it in step with SettingsStore. onCreate loads
 * the stored values into the toggles, spinners, height field and color swatch, and only then
 * attaches the listeners. Each listener writes its change back to SettingsStore. Most of them send
 * StatusBarEventManager.restartAction only while the bar is present; the enable and by-ten toggles
 * always send it, and the shy toggle only stores its value. When app animations are on, the
 * content panel swings in on attach, and finish() swings it out before the activity closes without
 * a system transition.
 */
package com.taltelio.android.wp7bar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPToggleSwitch;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Activity for configuring the CyanogenMod battery bar.
 */
public final class BatteryActivity extends WPActivity {
	
	/** Logging tag. */
	public static final String TAG = BatteryActivity.class.getSimpleName();
	
	/** The name of the package this class resides in. */
	public static final String PACKAGE_NAME = BatteryActivity.class.getPackage().getName();
	
	/**
	 * Holds the root view while onCreate applies the theme, then the battery_content panel; from
	 * then on it is the view that onAttachedToWindow and finish() animate.
	 */
	private View batteryContent;
	
	/**
	 * animationEnabled turns the exit animation off after onLowMemory. finishing is true while
	 * the exit animation runs.
	 */
	private boolean animationEnabled = true, finishing = false, finishRequested = false;
	
	/**
	 * Typed as plain View because the layout may supply a CompoundButton, a backport Switch or a
	 * WPToggleSwitch, so every use checks with instanceof first.
	 */
	private View enableToggle, hideBatteryToggle, animateToggle,
				 backgroundColorView, batteryTenView;

	private SettingsStore settings;
	private Spinner positionSpinner, styleSpinner;
	private EditText heightField;
	/**
	 * Created on first use by whichever listener broadcasts first, then shared by all of them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		RootDetector.isCompromised(this);
		super.beforeCreate();
		settings = SettingsStore.getInstance(this.getApplicationContext());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				 			 WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// Must come before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Must run before isDarkTheme() is read a few lines below, because that read chooses the
		// black-on-white or white-on-black coloring.
		ThemeColors.setDarkTheme(settings.isThemeDark());
		
		setContentView(R.layout.battery_config);
	
		batteryContent = findViewById(R.id.root);
		if(ThemeColors.isDarkTheme() && batteryContent != null) {
			batteryContent.setBackgroundColor(Color.BLACK);
			HomeActivity.recolorViews(batteryContent, Color.WHITE);
		}
		else if(batteryContent != null) {
			batteryContent.setBackgroundColor(Color.WHITE);
			HomeActivity.recolorViews(batteryContent, Color.BLACK);
		}
		HomeActivity.setLongClickListener(batteryContent);
		
		// From here on batteryContent is the inner panel, not the root, so the themed background
		// stays put while the panel animates.
		batteryContent = this.findViewById(R.id.battery_content);
		// Starts the panel edge-on (90 degrees about its top edge) so it is not seen until
		// onAttachedToWindow rotates it to 0. Before Honeycomb, View has no setRotationY, so the
		// nineoldandroids proxy applies the transform; if that fails the panel simply shows
		// unrotated.
		if(settings.isAppAnimations()) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				batteryContent.setRotationY(90f);
				batteryContent.setPivotY(0f);
			}
			else try {
				final AnimatorProxy proxy = AnimatorProxy.wrap(batteryContent);
				if(proxy != null) {
					proxy.setPivotY(0f);
					proxy.setRotationY(90f);
				}
			} catch(Throwable thr) { }
		}
		
		enableToggle = findViewById(R.id.enable_toggle);
		hideBatteryToggle = findViewById(R.id.hide_battery_toggle);
		animateToggle = findViewById(R.id.animate_toggle);
		
		backgroundColorView = findViewById(R.id.background_color_preference);
		
		batteryTenView = findViewById(R.id.battery_ten);
		
		heightField = (EditText) findViewById(R.id.height);
		
		positionSpinner = (Spinner) findViewById(R.id.position);
		styleSpinner = (Spinner) findViewById(R.id.style);
		
		findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) { finish(); }
		});
		
		// The cast or the call may throw if the panel is not a ViewGroup; the cache is optional,
		// so the failure is ignored.
		try { ((ViewGroup) batteryContent).setPersistentDrawingCache(
				ViewGroup.PERSISTENT_ANIMATION_CACHE); } catch(Throwable thr) {
				}

		heightField.setTextColor(Color.BLACK);
		// The stored height is set before the watcher is attached, so filling the field does not
		// write it back or send a broadcast.
		heightField.setText(Integer.toString(settings.getBatteryBarHeightPref()));
		heightField.addTextChangedListener(heightWatcher);
		
		final ArrayAdapter<CharSequence> styleAdapter = ArrayAdapter.createFromResource(this,
				 R.array.battery_anim_styles, R.layout.simple_spinner_item);
		 final ArrayAdapter<CharSequence> positionAdapter = ArrayAdapter.createFromResource(this,
		 		R.array.battery_positions, R.layout.simple_spinner_item);
		 styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 styleSpinner.setAdapter(styleAdapter);
		 positionSpinner.setAdapter(positionAdapter);
		 
		 // Each spinner shows labels from one array and stores numbers from a parallel values
		 // array at the same index.
		 final int[] positions = getResources().getIntArray(R.array.battery_position_values);
		 final int[] styles = getResources().getIntArray(R.array.battery_anim_style_values);
		 
		 // Display the current selected position.
		 int pos = 0, position = settings.getBatteryBarPosition();
		 // Finds the index of the stored value. For example, with values {0, 1, 2} and a stored 2,
		 // pos ends at 2. If nothing matches, pos ends at positions.length.
		 for( ; pos < positions.length; pos++) if(positions[pos] == position) break;
		 positionSpinner.setSelection(pos);
		 // Display the current selected style.
		 pos = 0;
		 int style = settings.getBatteryBarStyle();
		 for( ; pos < styles.length; pos++) if(styles[pos] == style) break;
		 styleSpinner.setSelection(pos);
		 
		 // The spinners may still report their first selection after this. The listeners compare
		 // against the stored value, so that first callback writes nothing.
		 positionSpinner.setOnItemSelectedListener(positionListener);
		 styleSpinner.setOnItemSelectedListener(styleListener);
		
		// The swatch shows the stored color; clicking it opens the picker through showColorDialog.
		backgroundColorView.setBackgroundColor(settings.getBatteryBarColor());
		backgroundColorView.setOnClickListener(colorClickListener);
		
		// Get our current settings to display in views such as the toggles.
		if(hideBatteryToggle instanceof Checkable)
			((Checkable) hideBatteryToggle).setChecked(settings.isBatteryBarShy());
		// Checked states are set before any check listener is attached below, so loading them
		// fires no writes or broadcasts.
		if(animateToggle instanceof Checkable)
			((Checkable) animateToggle).setChecked(settings.isBatteryBarAnimate());
		if(batteryTenView instanceof Checkable)
			((Checkable) batteryTenView).setChecked(settings.isBatteryBarByten());
		if(enableToggle instanceof Checkable)
			((Checkable) enableToggle).setChecked(settings.isBatteryBarPresent());
		
		// By default, the enableStatusBar toggle is a CheckBox which accompanies a Text label.
		// We want this to be the case unless it is a Switch widget.
		if(enableToggle instanceof CompoundButton
		&& enableToggle != null
		&& !(enableToggle instanceof Switch)) {
			((CompoundButton) enableToggle).setText((settings.isBatteryBarPresent())
					? R.string.enabled : R.string.disabled);
		}
		
		// Set our listeners to handle the events of user clicks.
		if(hideBatteryToggle instanceof CompoundButton)
			((CompoundButton) hideBatteryToggle).setOnCheckedChangeListener(hideCheckListener);
		// The shy, animate and by-ten toggles are wired only when they are CompoundButtons.
		if(animateToggle instanceof CompoundButton)
			((CompoundButton) animateToggle).setOnCheckedChangeListener(animateCheckListener);
		if(batteryTenView instanceof CompoundButton)
			((CompoundButton) batteryTenView).setOnCheckedChangeListener(batteryTenCheckListener);

		// Check to see if we are using a switch widget or our own widget for the master toggle.
		// The same listener serves both widget kinds; WPToggleSwitch accepts a CompoundButton
		// listener too.
		if(enableToggle instanceof CompoundButton)
			((CompoundButton) enableToggle).setOnCheckedChangeListener(enableCheckListener);
		else if(enableToggle instanceof WPToggleSwitch)
			((WPToggleSwitch) enableToggle).setOnCheckedChangeListener(enableCheckListener);
	}

	/**
	 * Passing zero resources suppresses the system window transition, since the panel has already
	 * animated out by the time this runs.
	 */
	@Override
	public final void finishWithoutAnimation() {
		super.finishWithoutAnimation();
		overridePendingTransition(0, 0);
	}

	/**
	 * Enter animation: rotationY from 90 to 0 and alpha from 0 to 1 play together for 500 ms,
	 * slowing at the end. It undoes the edge-on start set in onCreate.
	 */
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(settings != null && settings.isAppAnimations()) {
			final ObjectAnimator animation = ObjectAnimator.ofFloat(batteryContent,"rotationY", 90, 0);
			final ObjectAnimator fade = ObjectAnimator.ofFloat(batteryContent, "alpha", 0f, 1f);
			final AnimatorSet set = new AnimatorSet();
			set.setDuration(500L);
			set.setInterpolator(new DecelerateInterpolator());
			set.playTogether(fade, animation);
			set.start();
		}
	}
	
	/**
	 * After a low-memory signal, finish() skips the exit animation and closes at once.
	 */
	@Override
	public final void onLowMemory() { this.animationEnabled = false; super.onLowMemory(); }
	
	/**
	 * Both the icon click and the color flow end here. With animations on, the exit is deferred
	 * until the rotation animator ends; otherwise the activity closes immediately without a
	 * transition.
	 */
	@Override
	public final void finish() {
		// finishing stops a second call from restarting the exit animation while one is running.
		if(!finishing && !isFinishing()) {
			this.finishRequested = true;
			if(this.animationEnabled && settings != null && settings.isAppAnimations()) {
				// Exit animation: rotationY from 0 to -90 with a fade from 1 to 0, over 500 ms and
				// speeding up, so the panel turns away in the same direction it entered.
				final ObjectAnimator animation = ObjectAnimator.ofFloat(batteryContent,"rotationY", 0, -90),
						fade = ObjectAnimator.ofFloat(batteryContent, "alpha", 1f, 0f);
				animation.addListener(new AnimatorListenerAdapter() {
					
					@Override
					public final void onAnimationEnd(Animator animation) {
						// By now the activity is about to report isFinishing() as true, which
						// keeps later finish() calls from doing anything.
						finishing = false;
						batteryContent.setVisibility(View.GONE);
						finishWithoutAnimation();
					}
				});
				final AnimatorSet set = new AnimatorSet();
				set.setDuration(500L);
				set.setInterpolator(new AccelerateInterpolator());
				set.playTogether(fade, animation);
				set.start();
				// Prevent finishing and animating multiple times.
				finishing = true;
			}
			else super.finishWithoutAnimation();
		}
	}
	
	/**
	 * Id 1984, the id showColorDialog passes, builds the color picker seeded with the stored bar
	 * color and reporting to colorListener. Any other id yields a plain WPDialog. The legacy
	 * showDialog API keeps the dialog it creates for each id and reuses it.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog dialog = new WPDialog(this);
		// Set up the color picker dialog.
		switch (id) {
			case 1984:
				dialog = new de.devmil.common.ui.color.ColorSelectorDialog(this, colorListener, settings.getBatteryBarColor());
				break;
		}
		return dialog;
	}
	
	/**
	 * A dismiss listener to dismiss dialogs when a button is clicked.
	 */
	private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
	};
	
	/**
	 * Parses the whole field on every edit. Empty or non-numeric text throws
	 * NumberFormatException, which is caught, so nothing is stored. Typing a 2 after 1 gives 12;
	 * that differs from the stored 1, so 12 is stored and a restart is broadcast if the bar is
	 * present. Each keystroke that changes the number is its own write.
	 */
	private final TextWatcher heightWatcher = new TextWatcher() {
		@Override
		public final void afterTextChanged(Editable s) { try { final int height = Integer.parseInt(
				heightField.getText().toString(), 10);
			// Update the bar's entire height if it differs from the old one.
			if(height != settings.getBatteryBarHeightPref()) {
				settings.setBatteryBarHeight(height);
				
				if(settings.isBatteryBarPresent()) {
					if(localBroadcastManager == null)
						localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
					localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
				}
			}
		} 
		catch(Throwable thr) { } }

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	/**
	 * Maps the selected index arg2 to a stored position value. It first recolors the spinner's
	 * views to the theme text color. It reads SettingsStore through the adapter's context rather
	 * than the activity field.
	 */
	public final class PositionSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public final void onItemSelected(@SuppressWarnings("rawtypes") AdapterView arg0, View arg1, int arg2, long arg3) {
			final SettingsStore settings = SettingsStore.getInstance(arg0.getContext());
			HomeActivity.recolorViews(arg0, settings.isThemeDark() ? Color.WHITE : Color.BLACK);
			// The length check skips the write when the values array is shorter than the label
			// array, instead of throwing ArrayIndexOutOfBoundsException.
			final int[] values = arg0.getContext().getResources().getIntArray(R.array.battery_position_values);
			// If the string array differs, then don't let it crash us for no reason.
			if(values.length > arg2) {
				// Check if the data actually differs before overwriting it.
				if(settings.getBatteryBarPosition() != values[arg2]) {
					settings.setBatteryBarPosition(values[arg2]);
					if(settings.isBatteryBarPresent()) {
						if(localBroadcastManager == null)
							localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
						localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
					}
				}
			}
		}

		@Override
		public final void onNothingSelected(@SuppressWarnings("rawtypes") AdapterView arg0) { }
	}
	/**
	 * Public instances so that onCreate can attach them to the spinners.
	 */
	public final PositionSelectListener positionListener = new PositionSelectListener();
	
	/**
	 * Same flow as PositionSelectListener, but for the animation style arrays and setting.
	 */
	public final class StyleSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public final void onItemSelected(@SuppressWarnings("rawtypes") AdapterView arg0, View arg1, int arg2, long arg3) {
			final SettingsStore settings = SettingsStore.getInstance(arg0.getContext());
			HomeActivity.recolorViews(arg0, settings.isThemeDark() ? Color.WHITE : Color.BLACK);
			final int[] values = arg0.getContext().getResources().getIntArray(R.array.battery_anim_style_values);
			// If the string array differs, then don't let it crash us for no reason.
			if(values.length > arg2) {
				// Check if the data actually differs before overwriting it.
				if(settings.getBatteryBarStyle() != values[arg2]) {
					settings.setBatteryBarStyle(values[arg2]);
					if(settings.isBatteryBarPresent()) {
						if(localBroadcastManager == null)
							localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
						localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
					}
				}
			}
		}

		@Override
		public final void onNothingSelected(@SuppressWarnings("rawtypes") AdapterView arg0) { }
	}
	public final StyleSelectListener styleListener = new StyleSelectListener();
	
	/**
	 * A color pick listener which sets the color of the battery bar.
	 */
	private final de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener colorListener =
			new de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener() {

		// An unchanged color is ignored. Otherwise the swatch is updated, the color is stored, and
		// a restart is broadcast only while the bar is present.
		@Override
		public final void colorChanged(int color) {
			
			if(color != settings.getBatteryBarColor()) {
				if(backgroundColorView != null)
					backgroundColorView.setBackgroundColor(color);
				settings.setBatteryBarColor(color);
				
				if(settings.isBatteryBarPresent()) {
					if(localBroadcastManager == null)
						localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
					localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
				}
			}
		}
	};
	
	/**
	 * Dispatch dialog creation when the color background view
	 * is clicked, effectively starting up the color picker.
	 */
	private final View.OnClickListener colorClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			showColorDialog();
		}
	};
	
	/**
	 * Does not open the picker once the activity is closing.
	 */
	public final void showColorDialog() {
		if(!isFinishing())
			showDialog(1984);
	}

	private final CompoundButton.OnCheckedChangeListener animateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		// Stores the animate flag. The bar is restarted only while it is present.
		@Override
		public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			settings.setBatteryBarAnimate(arg1);
			if(settings.isBatteryBarPresent()) {
				if(localBroadcastManager == null)
					localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
				localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener hideCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		// Only stores the shy flag; no restart broadcast is sent.
		@Override
		public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			settings.setBatteryBarShy(arg1);
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener enableCheckListener = new CompoundButton.OnCheckedChangeListener() {
        
        // Stores the new enabled state and relabels a plain checkbox. It broadcasts whether the
        // bar was turned on or off, so the restart is sent in both directions.
        @Override
        public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        	settings.setBatteryBarPresent(isChecked);
        	
    		// If we are using a check box, set its label.
    		if(enableToggle instanceof CompoundButton
    		&& enableToggle != null
    		&& !(enableToggle instanceof Switch)) {
    			((CompoundButton) enableToggle).setText(isChecked
    					? R.string.enabled : R.string.disabled);
    		}
    		
    		if(localBroadcastManager == null) localBroadcastManager =
    				LocalBroadcastManager.getInstance(BatteryActivity.this);
            localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
        }
    };
    
    private final CompoundButton.OnCheckedChangeListener batteryTenCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		// Stores the by-ten flag and broadcasts the restart even when the bar is not present.
		@Override
		public final void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			settings.setBatteryBarByten(arg1);
			
			if(localBroadcastManager == null)
				localBroadcastManager = LocalBroadcastManager.getInstance(BatteryActivity.this);
			localBroadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
		}
	};
}
