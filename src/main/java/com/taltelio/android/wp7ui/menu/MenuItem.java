package com.taltelio.android.wp7ui.menu;

/**
 * An item of a {@link MenuPopup} or {@link ContextMenu}: a title and the drawables of its icon
 * (-1 for none).
 */
public class MenuItem {

	private final String title;
	private final int normalDrawable;
	private final int pressedDrawable;

	public MenuItem(final String title, final int normalDrawable, final int pressedDrawable) {
		this.title = title;
		this.normalDrawable = normalDrawable;
		this.pressedDrawable = pressedDrawable;
	}

	public final String getTitle() { return title; }

	public final int getNormalDrawable() { return normalDrawable; }

	public final int getPressedDrawable() { return pressedDrawable; }

}
