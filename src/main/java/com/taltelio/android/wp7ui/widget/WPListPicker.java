package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.drawable.DrawableFactory;
import com.taltelio.android.wp7ui.menu.ContextMenu.MenuAdapter;

/**
 * A title label, a tappable selector showing the choice, and a zero-height AutoCompleteTextView
 * whose drop-down list supplies the entries.
 */
public class WPListPicker extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = WPListPicker.class.getSimpleName();

	// View members.
	private WPTextView selectorView; // What is displayed to the user.
	private AutoCompleteTextView dropDown; // What is hidden until expanded.
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	private WPTextView titleView;

	// Whether or not the autocomplete view is expanded.
	private boolean expanded = false;
	// List members.
	private String label;
	private String[] entries;

	// "None" is the default.
	private String defaultValue = "None";
	private String selected = defaultValue;

	/*
	 * Constructors.
	 */
	public WPListPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// initViews must run first, because loadAttributes writes into titleView and dropDown.
		initViews();
		loadAttributes(attrs);
	}

	public WPListPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		initViews();
		loadAttributes(attrs);
	}

	/*
	 * Methods to load attributes from the AttributeSet.
	 */
	private void loadAttributes(AttributeSet attrs) {
		final int invalid = -1;

		// "label"
		label = ThemeColors.resolveString(
				getContext().getResources(),
				getContext().getPackageName(),
				attrs.getAttributeValue("http://schema.wp7ui.example/wp7ui", "label")
		);
		titleView.setText(label);

		// "entries"
		int res = attrs.getAttributeResourceValue("http://schema.wp7ui.example/wp7ui", "entries", invalid);
		// -1 means the attribute is absent, and 0 is never a valid resource id, so both are
		// skipped.
		if (res != invalid && res != 0) {
			entries = getContext().getResources().getStringArray(res);
			dropDown.setAdapter(new MenuAdapter(getContext(), entries));
		}
	}

	/*
	 * Methods to set up the view.
	 */
	private void initViews() {
		FontManager.loadFonts(getContext().getAssets());

		setOrientation(LinearLayout.VERTICAL);

		// TextView title view which displays the label.
		titleView = new WPTextView(getContext());

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		addView(titleView, params);

		// WPTextView which displays the currently selected item.
		selectorView = new WPTextView(getContext());
		selectorView.setOnClickListener(this);
		selectorView.setBackgroundDrawable(DrawableFactory.createStyledButton(1));

		// With null, the current selection is shown, which is "None" at this point.
		setDisplayText(null);

		selectorView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);

		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		addView(selectorView, params);

		// Autocomplete hidden drop down view.
		dropDown = new AutoCompleteTextView(getContext());
		dropDown.setTypeface(FontManager.getInstance().getRegular());
		dropDown.setVerticalScrollBarEnabled(false);
		dropDown.setHorizontalScrollBarEnabled(false);
		dropDown.setBackgroundColor(Color.WHITE);
		dropDown.setBackgroundDrawable(DrawableFactory.createStyledButton(1));
		dropDown.setTextColor(Color.BLACK);
		dropDown.setSingleLine();
		dropDown.setOnItemClickListener(this);

		// Zero height keeps the text field itself hidden; only its drop-down popup ever appears.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);

		addView(dropDown, params);

		// Set the initial style.
		updateStyle(false);
	}

	/*
	 * 	Methods to update the displayed selection.
	 */
	private void setDisplayText(String text) {
		// Null or empty text shows the current selection again; only non-empty text replaces it.
		if (text == null || "".equals(text)) {
			selectorView.setText(selected);
		} else {
			selectorView.setText(text);

			selected = text;
		}
	}

	/*
	 * 	Methods to change the style of the selector after selection.
	 */
	private void updateStyle(boolean expandedUpdate) {
		// The style follows the drop-down's enabled state; a disabled picker always gets style 4.
		if (dropDown.isEnabled()) {
			if (expandedUpdate) {
				selectorView.setBackgroundDrawable(DrawableFactory.createStyledButton(1));
			} else {
				selectorView.setBackgroundColor(ThemeColors.GRAY_191);
			}

			selectorView.setTextColor(Color.BLACK);
		} else {
			selectorView.setBackgroundDrawable(DrawableFactory.createStyledButton(4));
		}
	}

	/*
	 * 	Methods to handle saving the state of this views selected item.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("superstate", super.onSaveInstanceState());

		// Despite the key name, this stores the selected string, not an index.
		bundle.putString("index", selected);

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Get the bundle.
		final Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle.getParcelable("superstate"));

		setDisplayText(bundle.getString("index"));
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Set this Views enabled status.
		super.setEnabled(enabled);

		// Propagate to the proper fields.
		dropDown.setEnabled(enabled);
		selectorView.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		if (expanded) {
			dropDown.dismissDropDown();
			expanded = false;
			updateStyle(false);
		} else {
			dropDown.showDropDown();
			expanded = true;
			updateStyle(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes entries because the adapter was built from that same array.
		setDisplayText(entries[position]);
		expanded = false;
		updateStyle(false);

		// Notify the listener.
		if (itemSelectedListener != null)
			itemSelectedListener.onItemSelected(parent, view, position, id);
	}
}
