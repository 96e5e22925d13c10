/*
 * Shows the mobile carrier name as a short uppercase label fed by a shared CarrierMonitor. Each
 * CarrierState update goes through applyState, which normalizes the name and, when trim is on,
 * abbreviates or blanks it. It then sets the text and hides the view when the result is empty.
 * setOverrideText and hide latch flags that stop later monitor-driven changes, and the saved-state
 * Bundle carries those flags along with the displayed text.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import com.taltelio.android.wp7ui.widget.WPTextView;

public final class CarrierView extends WPTextView
    implements ColorListener, StatusProvider.Listener {
 public static final String TAG =
     CarrierView.class.getSimpleName();
 
 private CarrierMonitor monitor;
 /**
  * Once setOverrideText accepts a label this stays true, and applyState returns at once, which
  * keeps the override on screen.
  */
 private boolean overridden = false;
 private boolean hidden = false;
 private boolean live = true;
 /**
  * When true, applyState abbreviates known names and cuts every label to at most four characters.
  */
 private boolean trim = true;
 private int index;
 private CarrierState state;
 
 @Override
 public final void onUpdate(final Object t) {
  applyState((CarrierState)t);
 }
 
 public CarrierView(Context context, AttributeSet attrs) {
  this(context, attrs, -1);
 }
 
 public CarrierView(Context context, AttributeSet attrs, int style) {
  super(context, attrs, style);
  
  if (attrs != null) {
   setLive(attrs.getAttributeBooleanValue(
           "http://schema.wp7ui.example/wp7ui", "live", live));
   index = attrs.getAttributeIntValue(
           "http://schema.wp7ui.example/wp7ui", "index", index);
   trim = attrs.getAttributeBooleanValue(
           "http://schema.wp7ui.example/wp7ui", "trim", trim);
   if (state != null) applyState(state);
  }
 }
 
 private void applyState(final CarrierState state) {
  if (overridden) return;
  String carrier = state.getCarrierName();
  if (carrier != null) {
   try {
    // Uppercasing first means the prefix checks see names such as "T-MOBILE", which maps to
    // "T-MO", while "VERIZON WIRELESS" becomes "VZW".
    carrier = carrier.toUpperCase().trim();
    if (trim) {
     final int length = carrier.length();
     
     // Each length test keeps substring within range; status texts starting with "(NO", "ROAM" or
     // "SEARCH" become empty, and an empty label hides the view below.
     if (length > 6 && carrier.substring(0, 7).
           equalsIgnoreCase("VERIZON"))
      carrier = "VZW";
     else if (length > 2 && carrier.substring(0, 3).
           equalsIgnoreCase("T-M"))
      carrier = "T-MO";
     else if (length > 2 && carrier.substring(0, 3).
           equalsIgnoreCase("(NO"))
      carrier = "";
     else if (length > 3 && carrier.substring(0, 4).
           equalsIgnoreCase("ROAM"))
      carrier = "";
     else if (length > 5 && carrier.substring(0, 6).
           equalsIgnoreCase("SEARCH"))
      carrier = "";
   
     // Other names are cut to four characters, e.g. "ORANGE" becomes "ORAN".
     if (carrier.length() > 4) {
      carrier = carrier.substring(0, 4);
     }
    }
   } catch (Throwable t) {
    // On failure, carrier keeps whatever value it held when the exception was thrown, and that
    // value is still displayed.
    Log.e(TAG, "A carrier label was not properly parsed.",
        t);
   }
   
   setText(carrier);
   setVisibility("".equals(carrier) ?
       GONE : VISIBLE);
   
   // state is stored only when a name was present; a null name leaves the text, visibility and
   // state unchanged.
   this.state = state;
  }
 }
 
 @Override
 public final void setVisibility(int visibility) {
  if (!hidden) super.setVisibility(visibility);
 }
 
 public final void hide() {
  hidden = true;
  // The text is cleared as well as the view set to GONE, and setVisibility ignores any later
  // calls.
  setText("");
  super.setVisibility(GONE);
 }
 
 public final void setOverrideText(final String text) {
  //Only non-empty labels of at most four characters are accepted.
  if (text == null || "".equals(text) || text.length() > 4) {
   return;
  }
  setText(text);
  overridden = true;
 }
 
 @Override
 protected final void onAttachedToWindow() {
  super.onAttachedToWindow();
  monitor = CarrierMonitor.getInstance(getContext());
  // The live flag from the layout or a restore reaches the monitor only here, since monitor is
  // null before attach.
  monitor.setEnabled(live);
  monitor.addListener(this);
 }
 
 @Override
 protected final void onDetachedFromWindow() {
  super.onDetachedFromWindow();
  if (monitor != null) {
   monitor.removeListener(this);
  }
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
  bundle.putBoolean("override", overridden);
  // The shown text is saved so that an overridden label can be put back on restore.
  bundle.putCharSequence("text", getText());
  bundle.putInt("index", index);
  return bundle;
 }
 
 /**
  * hidden and overridden (with the override text) are restored before setLive so they take effect
  * first.
  */
 @Override
 public final void onRestoreInstanceState (Parcelable state) {
  final Bundle bundle = (Bundle)state;
  super.onRestoreInstanceState(bundle.getParcelable("superstate"));
  
  hidden = bundle.getBoolean("hide");
  overridden = bundle.getBoolean("override");
  if (overridden) setText(bundle.getCharSequence("text"));
  if (hidden) super.setVisibility(GONE);
  
  setLive(bundle.getBoolean("live"));
  
  index = bundle.getInt("index");
 }
}
