/*
 * Immutable value holding one carrier name, passed between components in parcels and compared by
 * that name. writeToParcel and the private Parcel constructor behind CREATOR write and read the
 * single string in the same order.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class CarrierState implements Parcelable, Cloneable {
 private static final String TAG =
     CarrierState.class.getSimpleName();
  
 private final String carrierName;
 
 private CarrierState(final Parcel in) {
  this.carrierName =
    in.readString();
 }
 
 public final String getCarrierName() {
  return carrierName;
 }
 
 public CarrierState(final String carrierName) {
  this.carrierName = 
    carrierName;
 }
 
 @Override
 public final int describeContents() {
  return 0;
 }
 
 @Override
 public final void writeToParcel(final Parcel out, final int flags) {
  out.writeString(carrierName);
 }
 
 @Override
 public final String toString() {
  // toString shows only the class name and hash code, not the carrier name.
  return getClass().getName() + "@" + Integer.toHexString(hashCode());
 }
 
 @Override
 protected final Object clone() throws CloneNotSupportedException {
  // The copy shares the same immutable string, so a shallow clone is enough.
  return super.clone();
 }
 
 @Override
 public final int hashCode() {
  // Both hashCode and equals call methods on carrierName, so a state built with a null name throws
  // NullPointerException here.
  return carrierName.hashCode();
 }
 
 @Override
 public final boolean equals(final Object obj) {
  return obj == this ||
      (!(obj instanceof CarrierState) ? false :
       carrierName.equals(((CarrierState)obj).carrierName));
 }
 
 public static final Parcelable.Creator<CarrierState> CREATOR =
   new Parcelable.Creator<CarrierState>() {
  @Override
  public final CarrierState createFromParcel(final Parcel in) {
   return new CarrierState(in);
  }
  @Override
  public final CarrierState[] newArray(final int size) {
   return new CarrierState[size];
  }
 };
}
