/*
 * Groups constant integer arrays of attribute resource identifiers inside a nested Styleable
 * holder, one array per attribute set. No method here reads, builds or changes them, so they serve
 * only as fixed lookup tables for other code.
 */
package com.taltelio.android.wp7bar;

/**
 * Styleable attribute arrays referenced from code.
 */
public final class ResourceIds {

	/**
	 * Each array is a separate attribute set, and the position of an identifier inside its array
	 * is part of its meaning.
	 */
	public static final class Styleable {
		public static final int[] ANDROID_ATTRS = { 16842901, 16842902,
				16842903, 16842904, 16842905, 16842906, 16842907 };
		public static final int[] ATTRS_GROUP_A = { 2130771977, 2130771978,
				2130771979, 2130771980, 2130771981, 2130771982, 2130771983,
				2130771984 };
		public static final int[] ATTRS_GROUP_B = { 2130771968, 2130771969,
				2130771970, 2130771971, 2130771972, 2130771973, 2130771974,
				2130771975 };
		public static final int[] ATTRS_GROUP_C = { 2130771976 };
		public static final int[] ATTRS_GROUP_D = { 2130771985, 2130771986,
				2130771987, 2130771988, 2130771989 };
	}
}
