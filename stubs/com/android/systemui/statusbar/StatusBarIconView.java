// Stand-in for the device SystemUI's status bar icon view (no package registry serves it; it
// ships only inside the system image): an ImageView that shows the small icon of the app that
// posted a notification.
package com.android.systemui.statusbar;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.widget.ImageView;

import com.android.internal.statusbar2.StatusBarIcon;

public class StatusBarIconView extends ImageView {

	private final String slot;
	private final Notification notification;

	public StatusBarIconView(Context context, String slot, Notification notification) {
		super(context);
		this.slot = slot;
		this.notification = notification;
	}

	/**
	 * Shows the icon: the resource iconId from iconPackage, else the notification's small icon.
	 * @return false when neither can be loaded (the view then stays empty).
	 */
	public boolean set(StatusBarIcon icon) {
		Drawable drawable = null;
		if (icon.iconId != 0) {
			try {
				final Context packageContext = getContext().getPackageName().equals(icon.iconPackage)
						? getContext() : getContext().createPackageContext(icon.iconPackage, 0);
				drawable = packageContext.getResources().getDrawable(icon.iconId);
			} catch (Throwable notFound) { }
		}
		if (drawable == null && notification != null) {
			final Icon small = notification.getSmallIcon();
			if (small != null) {
				try {
					drawable = small.loadDrawable(getContext());
				} catch (Throwable notFound) { }
			}
		}
		setImageDrawable(drawable);
		setImageLevel(icon.iconLevel);
		return drawable != null;
	}
}
