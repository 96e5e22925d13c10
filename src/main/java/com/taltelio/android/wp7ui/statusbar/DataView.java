/*
 * Shows a mobile data network label such as 1X, E, 3G or 4G, driven by PhoneState updates from a
 * shared PhoneSignalMonitor. onUpdate copies the network type, airplane mode and the monitor's
 * WiMAX and data flags into fields, and calls updateLabel only when one of them changed.
 * updateLabel maps the type to text, blanks it for airplane mode or, with hideWifi on, when data
 * is off, and toggles visibility in that mode. Nothing is computed until the view is attached,
 * because each of these paths returns while monitor is null.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.taltelio.android.wp7ui.widget.WPTextView;

public final class DataView extends WPTextView
    implements ColorListener, StatusProvider.Listener {
 public static final String TAG =
   DataView.class.getSimpleName();
 
 private PhoneSignalMonitor monitor;
 private boolean hidden = false;
 /**
  * When true, the view shows the label only while mobile data is enabled and is gone otherwise.
  */
 private boolean hideWifi = false;
 private boolean live = true;
 /**
  * Mirrors PhoneState airplane mode; while it is true the label is empty.
  */
 private boolean noService = false;
 private boolean connected = false;
 private boolean wimax = false;
 private int networkType;
 private int index;
 
 /**
  * Updates are ignored until attached, because monitor is null before then. wimax and connected come
  * from the monitor, not from the PhoneState. The label is only rebuilt when a field changed.
  */
 @Override
 public final void onUpdate(final Object status) {
  final PhoneState appState = (PhoneState) status;
  boolean changed = false;
  
  if (appState == null || monitor == null) return;
  
  final int networkType = appState.getNetworkType();
  
  final boolean airplaneMode = appState.isAirplaneMode();
  final boolean wimaxActive = monitor.isWimaxActive();
  final boolean isDataConnected = monitor.isMobileDataEnabled();
  
  if (this.networkType != networkType) {
   this.networkType = networkType;
   changed = true;
  }
  if (wimax != wimaxActive) {
   wimax = wimaxActive;
   changed = true;
  }
  if (connected != isDataConnected) {
   connected = isDataConnected;
   changed = true;
  }
  
  if (noService != airplaneMode) {
   noService = airplaneMode;
   changed = true;
  }
  
  if (changed) {
   try {
    // Throwables from the label update are swallowed, so the fields keep their new values even if
    // the text did not change.
    updateLabel();
   } catch (Throwable t) {
    //Failures while updating the label are ignored.
   }
  }
 }
 
 public DataView(Context context, AttributeSet attrs) {
  this(context, attrs, -1);
 }
 
 public DataView(Context context, AttributeSet attrs, int style) {
  super(context, attrs, style);
  if (attrs != null) {
   setLive(attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "live", live));
   index = attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "index", index);
  }
  setStyle(HELVETICA_MEDIUM);
 }
 
 private final void updateLabel() {
  if (monitor == null) return;
  
  String label = "";
  // A hidden view only clears its text and skips the mapping.
  if (hidden) {
   setText("");
   return;
  }
  
  // The chain is ordered, so types checked earlier win. Example: Hsdpa shows "4G" when the monitor
  // reports isHsdpaCategory and "3G+" otherwise.
  if (networkType == PhoneState.networkType1xRtt) {
   label = "1X";
  } else if (networkType == PhoneState.networkTypeEdge) {
   // isShowMin3G raises the lowest labels to "3G": Edge here, and Unknown and the final fallback
   // below.
   label = PhoneSignalMonitor.isShowMin3G() ? "3G" : "E";
  } else if (networkType == PhoneState.networkTypeEvdo0) {
   label = "DO";
  } else if (networkType == PhoneState.networkTypeCdma ||
      networkType == PhoneState.networkTypeEhrpd ||
      networkType == PhoneState.networkTypeUmts ||
      networkType == PhoneState.networkTypeEvdoA ||
      networkType == PhoneState.networkTypeEvdoB ||
      networkType == PhoneState.networkTypeHsupa ||
      networkType == PhoneState.networkTypeHspa) {
   label = "3G";
  } else if (networkType == PhoneState.networkTypeHsdpa) {
   label = (monitor != null && monitor.isHsdpaCategory()) ?
       "4G" : "3G+";
  } else if (networkType == PhoneState.networkTypeIden) {
   label = "I";
  } else if ((monitor.isHspaP() && networkType == PhoneState.networkTypeHspap) ||
     (monitor.isHspaPlus() && networkType == PhoneState.networkTypeHspaPlus)  ||
     (monitor.isWimax() && networkType == PhoneState.networkTypeWimax) ||
     (monitor.isLte() && networkType == PhoneState.networkTypeLte)) {
   label = "4G";
  } else if (networkType == PhoneState.networkTypeUnknown) {
   label = PhoneSignalMonitor.isShowMin3G() ? "3G" : "";
  } else {
   label = PhoneSignalMonitor.isShowMin3G() ? "3G" : "2G";
  }
  
  final String finalText;
  // Active WiMAX overrides whatever label the network type produced.
  if (wimax) {
   finalText = "4G";
  } else {
   finalText = label;
  }
  // && binds tighter than ||, so the text is blank in airplane mode, or when hideWifi is on and
  // data is off.
  setText((noService || hideWifi && !connected) ? "" : finalText);
  // Visibility is changed only when hideWifi is on; otherwise the view keeps its current
  // visibility.
  if (connected && hideWifi) setVisibility(VISIBLE);
  else if (!connected && hideWifi) setVisibility(GONE);
 }
 
 @Override
 public final void setVisibility(int visibility) {
  if (!hidden) super.setVisibility(visibility);
 }
 
 public final void hide() {
  hidden = true;
  setText("");
  super.setVisibility(GONE);
 }
 
 public final void setHideWifi(final boolean hide) {
  this.hideWifi = hide;
  
  // Before attach, updateLabel returns at once, so the flag only takes effect at the next update
  // that changes a field.
  try {
   updateLabel();
  } catch (Throwable t) { }
 }
 
 @Override
 protected final void onAttachedToWindow() {
  super.onAttachedToWindow();
  monitor = PhoneSignalMonitor.getInstance(getContext());
  if (monitor != null) {
   monitor.setEnabled(live);
   monitor.addListener(this);
  }
 }
 
 @Override
 protected final void onDetachedFromWindow() {
  super.onDetachedFromWindow();
  if (monitor != null) monitor.removeListener(this);
  this.monitor = null;
 }
 
 @Override
 public final int getIndex() {
  return index;
 }

 private void setLive(final boolean live) {
  this.live = live;
  if (monitor != null) monitor.setEnabled(live);
 }
 
 @Override
 public final Parcelable onSaveInstanceState() {
  final Bundle bundle = new Bundle();
  bundle.putParcelable("superstate", super.onSaveInstanceState());
  bundle.putBoolean("live", live);
  bundle.putBoolean("hide", hidden);
  bundle.putInt("index", index);
  bundle.putBoolean("hide_wifi", hideWifi);
  return bundle;
 }
 
 @Override
 public final void onRestoreInstanceState (Parcelable state) {
  final Bundle bundle = (Bundle)state;
  super.onRestoreInstanceState(bundle.getParcelable("superstate"));
  
  hidden = bundle.getBoolean("hide");
  // hidden is restored before setHideWifi, so any label rebuild that call triggers clears the text
  // instead of mapping it.
  if (hidden) super.setVisibility(GONE);
  
  setHideWifi(bundle.getBoolean("hide_wifi"));
  setLive(bundle.getBoolean("live"));
  
  index = bundle.getInt("index");
 }
}
