/*
 * Holds fixed int arrays of attribute resource ids, exposed as public static arrays.
 */
package com.taltelio.android.wp7ui.util;

/**
 * Attribute resource id arrays.
 */
public final class ResourceIds {

public static final class Styleable {
	
public static final int[] TITLE_ATTRS = new int[] {
	2130771969, 2130771970, 2130771971, 2130771972, 2130771973,
	2130771974, 2130771975, 2130771976, 2130771977
	};

public static final int[] ITEM_ATTRS = new int[] {
	2130771978, 2130771979, 2130771980, 2130771981,
	2130771982, 2130771983, 2130771984, 2130771985
	};

/**
 * Zero-length array for callers that need an attribute set with no entries.
 */
public static final int[] EMPTY_ATTRS = new int[] { };
	
//Class Styleable
}

//Class ResourceIds
}
