/*
 * Shows the titles of the added menu items in a ListView inside a focusable PopupWindow and hides
 * it again on an item click or when the popup is dismissed from outside. Items are collected with
 * addItem, then show vibrates briefly, builds the list on first use and opens a new popup at the
 * anchor. The visible flag and the popup reference are shared by show, dismiss, onDismiss and
 * release, and the synchronized methods keep them in step. Item titles are copied into the adapter
 * only when the list is first built, so items should be added before the first show.
 */
package com.taltelio.android.wp7ui.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taltelio.android.wp7ui.drawable.DrawableFactory;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.util.ArrayList;

/******************************************************************************
 * Title:       ContextMenu
 * Description: Manages the context menu popup.
 ******************************************************************************/
public class ContextMenu implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	
	public static final String TAG = ContextMenu.class.getSimpleName();
	
	/*****************************************************************************/
	/* CONFIGURATION */
	/*****************************************************************************/
	
	public interface ContextMenuListener {
		
	}
	
	/**
	 * Static, so it is shared by every menu; once disableVibration runs, no menu vibrates on show.
	 */
	private static boolean vibrateEnabled = true;
	
	/*****************************************************************************/
	/* STATE */
	/*****************************************************************************/
	
	private Context context = null;
	/**
	 * Built once by the first show and reused by later shows until release clears it.
	 */
	private ListView listView = null;
	/**
	 * Non-null only while a popup is open; show returns early while it is set, so a second show
	 * cannot stack popups.
	 */
	private PopupWindow popup = null;
	private ContextMenuListener listener;
	
	private boolean visible = false;
	/**
	 * Never changed by the shown code, so each item click closes the menu.
	 */
	private boolean dismissOnClick = true;
	
	private float anchorY;
	
	/**
	 * Positions in this list match adapter positions, because show copies the titles in this
	 * order.
	 */
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	
	/*****************************************************************************
	 * Title:       ContextMenu
	 * Description: Use this ListPopup to display or hide the context menu,
	 *				which uses a list in a popup to display menu items.
	 ****************************************************************************/
	public ContextMenu(final Context context) {
		this.context = context;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes items directly, which holds because the adapter strings
		// were built from items in order.
		if (listener != null) {
			final MenuItem item = items.get(position);
			
		}
		
		// Runs whether or not a listener is set.
		if (dismissOnClick)
			dismiss();
	}
	
	/**
	* An adapter which shows the titles of the menu items.
	*/
	public static final class MenuAdapter extends ArrayAdapter<String> {
		
		/*************************************************/
		/* SHORTCUTS */
		/*************************************************/
		
		private static AbsListView.LayoutParams layoutParams;
		/**
		 * Static and overwritten by each new adapter, so all adapters share the height resolved
		 * last.
		 */
		private static int itemMinHeight;
		
		/*********************************************************************************
		 * Constructor:	MenuAdapter
		 *********************************************************************************/
		public MenuAdapter(final Context context, final String[] strings) {
			// The layout id of -1 is never inflated, because getView builds its own WPTextView
			// rows.
			super(context, -1, strings);
			
			// Items fill the width of the list.
			
			layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT);
			
			// Initialize display metrics from context.
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Lookup the android system-defined item height view attribute.
			TypedValue value = new TypedValue();
			// The resolved value holds packed complex dimension data, which is turned into pixels
			// below.
			getContext().getTheme().resolveAttribute(
					android.R.attr.listPreferredItemHeight, value, true);
			
			value.type = 0;
			
			// Converts the theme's preferred row height into whole pixels for the current display
			// metrics.
			itemMinHeight = (int)TypedValue.complexToDimension(value.data, metrics);
		}
		
		/*********************************************************************************
		* getView
		*********************************************************************************/
		@Override
		public final View getView(final int position, final View data, final ViewGroup parent) {
			
			// Applied on every row request, so the list never shows scroll bars even if something
			// re-enables them.
			parent.setVerticalScrollBarEnabled(false);
			parent.setHorizontalScrollBarEnabled(false);
			
			// Recycled views are cast directly, which relies on the list only handing back rows
			// this adapter created.
			WPTextView view = (data == null) ? new WPTextView(getContext()) : (WPTextView)data;
			
			// Styling is done only for new rows; recycled rows keep their earlier styling.
			if (data == null) {
				// Set up a newly created item view.
				
				view.setLayoutParams(layoutParams);
				view.setSingleLine(true);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setBackgroundDrawable(DrawableFactory.createButtonStates());
				view.setMinHeight(itemMinHeight);
				view.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10f);
				view.setTextColor(Color.BLACK);
			}
			
			// Always reset, because a recycled row still holds the text of the item it showed
			// before.
			view.setText(getItem(position).toString());
			
			return view;
		}
		
	} 
	
	/*********************************************************************************
	* onDismiss
	*********************************************************************************/
	@Override
	public void onDismiss() {
		// PopupWindow calls this after any dismissal, including outside touches, so the flag and
		// popup reference are cleared and show can open again; when dismiss started it, visible is
		// already false and nothing recurses.
		if (visible) dismiss();
	}
	
	public static void disableVibration() {
		vibrateEnabled = false;
	}
	
	public final float getAnchorY() {
		return anchorY;
	}
	
	/*****************************************************************************
	 * Title:       show
	 * Description: Displays the context menu with the current items,
	 *				at the given vertical anchor.
	 ****************************************************************************/
	public final synchronized void show(final float anchor) {
		final int itemCount = items.size();

		// Don't waste resources if nothing will be displayed.
		if (itemCount <= 0 || popup != null) return;

		Log.i(TAG, "Displaying context menu.");
		
		// Vibrating needs the vibrate permission; without it the SecurityException is logged and
		// the menu still opens.
		try {
			if (vibrateEnabled) {
				final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null)
					vibrator.vibrate(25);
			}
		} catch (SecurityException e) {
			Log.w(TAG, "Perhaps you forgot to add the vibration permission in your Manifest?");
		}

		// Set before the popup opens, so isShowing reports true as soon as show proceeds.
		visible = true;
		anchorY = anchor;

		// Only the first show builds the list and adapter; later items reach the display only
		// after release clears listView.
		if (listView == null) {
			listView = new ListView(context);
			listView.setLayoutParams(new ListView.LayoutParams(
					ListView.LayoutParams.FILL_PARENT,
					ListView.LayoutParams.FILL_PARENT));
			// Padding is in raw pixels, so it does not scale with screen density.
			listView.setPadding(24, 0, 24, 0);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setFocusable(true);
			listView.setFocusableInTouchMode(true);
			listView.setClickable(true);
			listView.setBackgroundColor(Color.WHITE);
			
			// Copy item titles into the string array for the adapter.

			final String[] strings = new String[items.size()];
			
			for (int i = 0; i < strings.length; i++) {
				strings[i] = items.get(i).getTitle();
			}
			
			listView.setAdapter(new MenuAdapter(context, strings));
			listView.setOnItemClickListener(this);
		}
		
		// A new popup is created on every show; the true argument makes it focusable so it
		// receives key events such as back.
		popup = new PopupWindow(listView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Touches outside the popup dismiss it, which reaches onDismiss.
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(this);
		
		if (anchor < 0) {
			// No anchor: center the menu vertically.
			popup.showAtLocation(listView, Gravity.CENTER_VERTICAL, 0, 0);
		} else {
			// A non-negative anchor is a pixel offset from the top, cast down, so an anchor of
			// 120.7 places the popup at y 120.
			popup.showAtLocation(listView, Gravity.TOP, 0, (int)anchor);
		}
	}
	
	/*********************************************************************************
	* addItem
	*********************************************************************************/
	public final ContextMenu addItem(final MenuItem item) {
		// Returns this so calls can be chained.
		items.add(item);
		return this;
	}
	
	/*********************************************************************************
	* setListener
	*********************************************************************************/
	public final void setListener(final ContextMenuListener listener) {
		this.listener = listener;
	}
	
	/*****************************************************************************
	 * Title:       isShowing
	 * Description: Whether the context menu is showing.
	 ****************************************************************************/
	public final boolean isShowing() {
		return this.visible;
	}
	
	/*********************************************************************************
	* dismiss
	*********************************************************************************/
	public final synchronized void dismiss() {
		// Cleared before popup.dismiss, so the onDismiss callback that follows sees false and does
		// not call dismiss again.
		visible = false;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}
	
	/*****************************************************************************
	 * Title:       release
	 * Description: Releases all references to allow easier garbage collection.
	 ****************************************************************************/
	public final synchronized boolean release() {
		// Captured first, because the result tells the caller whether the menu was open when
		// released.
		final boolean menuWasVisible = visible;
		
		// The visible flag is not cleared here, but the onDismiss callback does that when the
		// popup reports dismissal.
		if (popup != null)
			popup.dismiss();
		
		popup = null;
		listView = null;
		
		listener = null;
		context = null;
		
		return menuWasVisible;
	}
	
}
