// Stand-in for the SystemUI status bar icon record bundled with the device code (no package
// registry serves it): which package's drawable to show, at what level, with what count.
package com.android.internal.statusbar2;

public class StatusBarIcon {

	public final String iconPackage;
	public final int iconId;
	public final int iconLevel;
	public final int number;

	public StatusBarIcon(String iconPackage, int iconId, int iconLevel, int number) {
		this.iconPackage = iconPackage;
		this.iconId = iconId;
		this.iconLevel = iconLevel;
		this.number = number;
	}
}
