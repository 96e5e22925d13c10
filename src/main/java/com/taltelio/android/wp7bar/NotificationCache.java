/*
 * Holds cached notifications, accessibility events, one listener and the last text seen. clear()
 * empties both lists and drops the listener and the text, so the cache can be reused from an empty
 * state.
 */
package com.taltelio.android.wp7bar;

import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

public final class NotificationCache {
	
	public static final String logTag = NotificationCache.class.getSimpleName();
	
	public interface NotificationListener {
		
	}
	
	/* ------------- PRIVATE PROPERTIES ------------- */
	
	private ArrayList<Notification> notifications = new ArrayList<Notification>();
	
	private ArrayList<AccessibilityEvent> events = new ArrayList<AccessibilityEvent>();
	
	private NotificationListener listener;
	
	private String lastText;
	
	/**
	 * After this call, lastText and listener are null. Code that reads them next must handle null.
	 */
	public final void clear() {
		notifications.clear();
		events.clear();
		listener = null;
		lastText = null;
	}

}
