/*
 * Shows the items' icons in a WPMenuView inside a non-focusable popup docked to the screen edge
 * that matches the display rotation. show reads the rotation once, builds the menu view on first
 * use by adding one Icon per item through addIcon, and then opens a PopupWindow sized and placed
 * for that rotation. dismiss closes the popup, and toggle picks between show and dismiss by the
 * visible flag. Each icon carries an IconClickListener that closes the popup on a click. release
 * closes the popup, empties the menu view and drops the listener and context.
 */
package com.taltelio.android.wp7ui.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.taltelio.android.wp7ui.widget.WPMenuView;
import com.taltelio.android.wp7ui.widget.WPMenuView.Icon;

import java.util.ArrayList;

/******************************************************************************
 * Title:       MenuPopup
 * Description: Manages the menu popup of an activity,
 *				which reveals and hides functions to the user.
 ******************************************************************************/
public class MenuPopup {
	
	public static final String TAG = MenuPopup.class.getSimpleName();
	
	/*****************************************************************************
	 * Title:       MenuPopup
	 * Description: Use this popup to display or hide the menu.
	 ****************************************************************************/
	public MenuPopup(final Context context) {
		this.context = context;
	}
	
	public interface MenuPopupListener {
		
		
		
	}
	
	/*****************************************************************************/
	/* STATE */
	/*****************************************************************************/
	
	private Context context = null;
	private WPMenuView menuView = null;
	private PopupWindow popup = null;
	private MenuPopupListener listener;
	
	/**
	 * Toggled by show and dismiss; toggle relies on it alone, not on whether a popup window
	 * exists.
	 */
	private boolean visible = false;
	private boolean dismissOnClick = true;
	/**
	 * -1 until the first show reads the display rotation. It is then kept for the life of this
	 * object, so later rotations do not change the layout.
	 */
	private int orientation = -1;
	/**
	 * Computed once, from the first icon added, as 24 plus that icon's drawable size. For example,
	 * a 48-pixel drawable gives 72.
	 */
	private int menuOffset = -1;
	
	/**
	 * Read only when the menu view is first built, so items added after the first show do not
	 * become icons.
	 */
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	
	/**
	 * Must run after orientation is known and after menuView exists, since it reads the former and
	 * adds to the latter.
	 */
	private void addIcon(final MenuItem item) {
		LinearLayout.LayoutParams layoutParams;
		
		// Sideways rotations lay the icons out vertically.
		final boolean inverted = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
		
		// In ROTATION_90 or ROTATION_270 each icon fills the width and wraps its height. In other
		// rotations it wraps its width and fills the height, matching how the popup is sized in
		// show.
		if (inverted) {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		}
		
		// Margins are raw pixels, 12 on every side, and are not scaled by density.
		layoutParams.rightMargin = 12;
		layoutParams.leftMargin = 12;
		layoutParams.bottomMargin = 12;
		layoutParams.topMargin = 12;
		
		final Icon icon = new Icon(context);
		icon.setLayoutParams(layoutParams);
		icon.setNormalDrawable(item.getNormalDrawable());
		icon.setPressedDrawable(item.getPressedDrawable());
		
		// Items without a title get an icon with no text; titles are shown lowercased.
		if (item.getTitle() != null) {
			icon.setText(item.getTitle().toLowerCase());
		}
		
		icon.setOnClickListener(new IconClickListener(item));
		
		if (menuOffset < 0) {
			menuOffset = 24 + icon.getDrawableSize(inverted);
		}
		
		menuView.addIcon(icon);
	}

	/*****************************************************************************
	 * Title:		show
	 * Description: Displays the menu with the current items.
	 ****************************************************************************/
	public final synchronized void show() {
		// Set before the checks, so visible becomes true even when there are no items or a popup
		// is already open.
		visible = true;
		final int itemCount = items.size();
		
		// Don't waste resources if nothing will be displayed.
		if (itemCount <= 0 || popup != null) return;
		
		if (orientation < 0) orientation = ((WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		
		if (menuView == null) {
			menuView = new WPMenuView(context);
			
			// Under ROTATION_90 icons are added last item first, so the list order is reversed on
			// screen relative to other rotations.
			if (orientation == Surface.ROTATION_90) {
				// Add icons to menu in reverse order.
				
				for (int i = itemCount-1; i >= 0; i--) {
					addIcon(items.get(i));
				}
			} else {
				// Add icons to menu in order.
				
				for (int i = 0; i < itemCount; i++) {
					addIcon(items.get(i));
				}
			}
		}
		
		// Sideways rotations make the popup a full-height column; other rotations make it a
		// full-width row. The popup is not focusable, so the activity keeps input focus.
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
			popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.FILL_PARENT, false);
		} else {
			popup = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		
		final int gravity;
		
		// Docks the menu to the edge that rotation maps to: RIGHT for 90, LEFT for 270, TOP for
		// 180, and BOTTOM for 0 or any other value.
		if (orientation == Surface.ROTATION_90) gravity = Gravity.RIGHT;
		else if (orientation == Surface.ROTATION_270) gravity = Gravity.LEFT;
		else if (orientation == Surface.ROTATION_180) gravity = Gravity.TOP;
		else gravity = Gravity.BOTTOM;
		
		popup.showAtLocation(menuView, gravity, 0, 0);
	}
	
	/*********************************************************************************
	* addItem
	*********************************************************************************/
	public final MenuPopup addItem(final MenuItem item) {
		items.add(item);
		return this;
	}
	
	/*********************************************************************************
	* setListener
	*********************************************************************************/
	public final void setListener(final MenuPopupListener listener) {
		this.listener = listener;
	}
	
	/*****************************************************************************
	 * Title:       isMenuShowing
	 * Description: Whether the menu is showing.
	 ****************************************************************************/
	public final boolean isMenuShowing() {
		return this.visible;
	}
	
	/*********************************************************************************
	* dismiss
	*********************************************************************************/
	public final synchronized void dismiss() {
		// Cleared even when no popup exists, so toggle will call show next.
		visible = false;
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}
	
	/*********************************************************************************
	* toggle
	*********************************************************************************/
	public final synchronized void toggle() {
		// Relies on visible only. After a show with no items, visible is already true, so the next
		// toggle runs dismiss.
		if (visible)
			dismiss();
		else
			show();
	}
	
	/*****************************************************************************
	 * Title:       release
	 * Description: Releases all references to allow easier garbage collection.
	 ****************************************************************************/
	public final synchronized boolean release() {
		// Icons are removed from the menu view before it is dropped, and the pre-release
		// visibility is returned.
		final boolean menuWasVisible = visible;
		
		if (popup != null)
			popup.dismiss();
		
		popup = null;
		
		if (menuView != null)
			menuView.removeAllViews();
		
		menuView = null;
		
		listener = null;
		context = null;
		
		return menuWasVisible;
	}
	
	/*****************************************************************************/
	/* INNER CLASSES */
	/*****************************************************************************/
	
	private final class IconClickListener implements View.OnClickListener {
		
		private MenuItem item;
		
		public IconClickListener(final MenuItem item) {
			this.item = item;
		}
		
		/*********************************************************************************
		 * Method:	onClick
		 *********************************************************************************/
		@Override
		public final void onClick(final View view) {
			// The listener and item are copied into locals, so a release that nulls the field
			// during this call does not affect them.
			if (listener != null) {
				final MenuPopupListener mListener = listener;
				final MenuItem item = this.item;
				
	
			}
			
			// dismissOnClick starts true and is never changed here, so every icon click closes the
			// popup.
			if (dismissOnClick)
				dismiss();
		}
		
	}
	
}
