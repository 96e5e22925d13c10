/*
 * Immutable holder of a single language string that can be passed through a Parcel. CREATOR
 * rebuilds it through the private Parcel constructor, which reads back the one string that
 * writeToParcel wrote.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Parcel;
import android.os.Parcelable;

public final class LanguageState implements Parcelable, Cloneable {
 private final String language;
 
 private LanguageState(final Parcel in) {
  this.language =
    in.readString();
 }
 
 public final String getLanguage() {
  return language;
 }
 
 public LanguageState(final String language) {
  this.language =
     language;
 }
 
 @Override
 public final int describeContents() {
  return 0;
 }
 
 @Override
 public final void writeToParcel(final Parcel out,
     final int flags) {
  out.writeString(language);
 }
 
 @Override
 public final String toString() {
  // Reports the class name and hash code, not the language itself.
  return getClass().getName() + "@" +
    Integer.toHexString(hashCode());
 }
 
 @Override
 protected final Object clone() throws CloneNotSupportedException {
  return super.clone();
 }
 
 @Override
 public final int hashCode() {
  // Derived from String.hashCode, so a null language throws NullPointerException here and in
  // equals.
  return language.hashCode() + 186;
 }
 
 @Override
 public final boolean equals(final Object obj) {
  // Two states are equal when their hash codes match, which for two instances reduces to equal
  // String hash codes of their languages.
  return obj == this ||
      (!(obj instanceof LanguageState) ? false :
       this.hashCode() == ((LanguageState)obj).hashCode());
 }
 
 public static final Parcelable.Creator<LanguageState> CREATOR =
   new Parcelable.Creator<LanguageState>() {
  @Override
  public final LanguageState createFromParcel(final Parcel in) {
   return new LanguageState(in);
  }
  @Override
  public final LanguageState[] newArray(final int size) {
   return new LanguageState[size];
  }
 };
}
