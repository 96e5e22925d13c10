package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that lets a user choose which icons should be hidden from the status bar.
 */
public final class IconActivity extends ListActivity implements TouchListView.DropListener, TouchListView.RemoveListener,
                                                                Animator.AnimatorListener {
    public static final String simpleName = IconActivity.class.getSimpleName();
    public static final String packageName = IconActivity.class.getPackage().getName();
    /* SharedPreferences-related fields. */
    private SettingsStore settings;
    private ColorPickerCallback colorCallback;

    /**
     * Both lists are read by list position, in the order of R.array.icons, so each must have at
     * least as many entries as that array.
     */
    private static final ArrayList<String> iconNames = SettingsStore.getIconKeys();
    private static final ArrayList<String> iconKeys = SettingsStore.getIconColorKeys();

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        RootDetector.isCompromised(this);
        /* Initialize settings store. */
        settings = SettingsStore.getInstance(this);
        super.onCreate(savedInstanceState);
        /* Set the layout for this dialog/activity. */
        setContentView(R.layout.icons_progress);
        /* Initialize an ArrayList for the list adapter data. */
        final ArrayList<String> icons = new ArrayList<String>(
            Arrays.asList(getResources().getStringArray(R.array.icons)));
        /* When an item appears on the list, display the appropriate icon
            based off the order of each list item. */
        iconAdapter = new IconListAdapter(getBaseContext(), icons);
        // iconAdapter is kept so the reset dialog can call notifyDataSetChanged() to repaint every
        // color preview.
        setListAdapter(iconAdapter);

        final ListView lv = getListView();

        findViewById(R.id.reset).setOnClickListener(resetClickListener);
        
        /* Remove dividers. */
        lv.setDivider(null);
        lv.setDividerHeight(0);
        /* Get the current theme and apply it to several views and other objects.*/
        final boolean darkTheme = settings.isThemeDark();
        lv.getRootView().setBackgroundColor(darkTheme ? Color.BLACK : Color.WHITE);
        lv.setBackgroundColor(darkTheme ? Color.BLACK : Color.WHITE);
        
        // Setup caching for the ListView to support animations.
        lv.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        lv.setAlwaysDrawnWithCacheEnabled(true);

        // Load the user's current theme.
        final boolean isDark = settings.isThemeDark();
        if(getListView() != null) {
            // Get the root view on this activity.
            final View root = getListView().getRootView();
            if(isDark) {
                // Set the background color to be black, and set everything else to
                // be similar, but white, so they can be readable.
                root.setBackgroundColor(Color.BLACK);
                HomeActivity.recolorViews(root, Color.WHITE);
            } else {
                // Set the background color to be white, and set everything else to
                // be similar, but black, so they can be readable.
                root.setBackgroundColor(Color.WHITE);
                HomeActivity.recolorViews(root, Color.BLACK);
            }
        }

        /* Create a container animation for the ListView. */
        // Only animate the ListView if the setting is enabled.
        if(settings.isAppAnimations()) {
	        // Build an AnimationSet for all of the animations below to cycle each child.
	        final AnimationSet set = new AnimationSet(true);
	        set.setInterpolator(new DecelerateInterpolator());
	        // AnimationSet passes its duration and interpolator on to its children, so the flip
	        // and the fade both run for 500 ms.
	        set.setDuration(500);
	
	        // Create full-screen flip animation that will later be added to the
	        // AnimationSet object.
	        // Get the device's width via a Display object.
	        final Display display = getWindowManager().getDefaultDisplay();
	        // Half the display width is passed to FlipAnimation; for example, a 480 px wide
	        // display gives 240.
	        final int width;
	        // Display.getSize() exists from API 13; older releases only offer getWidth().
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            final Point size = new Point();
	            display.getSize(size);
	            width = size.x;
	        } else {
	            width = display.getWidth();
	        }
	
	        // Prepare a compound animation set for each child to rotate
	        // around on the Y axis and also fade in along with the rotation.
	        final Animation flip = new FlipAnimation(width / 2);
	        // setFillAfter keeps each child at its end state once the flip finishes instead of
	        // snapping back.
	        flip.setFillAfter(true);
	
	        // Prepare an fade animation for each child to fade in as it's rotating.
	        final Animation fade = new AlphaAnimation(0.0f, 1.0f);
	        fade.setFillAfter(true);
	
	        // Add the flip and fade animations to the AnimationSet object.
	        set.addAnimation(flip);
	        // The layout animation below starts each child 0.22 × 500 = 110 ms after the previous
	        // one.
	        set.addAnimation(fade);
	
	        // Set the ListView's layout animation to be the AnimationSet object.
	        lv.setLayoutAnimation(new LayoutAnimationController(set, 0.22f));
        }

        findViewById(R.id.icon).setOnClickListener(finishClickListener);
        
        // The listener registrations apply only when the layout supplies a TouchListView.
        if(lv instanceof TouchListView) {
            final TouchListView tlv = (TouchListView)lv;
            tlv.setDropListener(this);
            tlv.setRemoveListener(this);
        }
    }
    
    // Don't finish the activity until the animation is finished.
    @Override public final void onAnimationEnd(Animator animation) {
        finishAfterAnimation();
    }
    @Override public final void onAnimationRepeat(Animator animation) {}
    @Override public final void onAnimationStart(Animator animation) {
        // Set the finishing flag so additional clicks won't execute after
        // this point.
        animating = true;
    }

    // Finish after the animation has been cancelled, too.
    @Override public final void onAnimationCancel(Animator animation) {
        finishAfterAnimation();
    }
    
    private transient View lastAnimatedView;
    /**
     * Hides the last row, clears the animating flag and really finishes through super.finish(),
     * bypassing the animated override below.
     */
    private final void finishAfterAnimation() {
        if(lastAnimatedView != null) {
            lastAnimatedView.setVisibility(View.GONE);
        }
        animating = false;
        IconActivity.super.finish();
        disableTransition(this);
    }
    
    private transient boolean animating = false;
    /**
     * With animations on, finish() only starts the exit animation, and the activity actually
     * finishes from onAnimationEnd or onAnimationCancel. Calls made while animating or already
     * finishing are ignored.
     */
    @Override public final void finish() {
        // Since we're finishing, quit animation.
        if(animating || isFinishing()) return;
        // With settings still unset or animations off, the activity finishes at once.
        if(settings != null && settings.isAppAnimations()) {
            final ListView lv = getListView(); 
            // Create an animation for the ListView's children and start it.
            final int size = lv.getChildCount();
            
            // Setup an AnimatorSet and add each of the views to it, playing
            // one after the other for dramatic results.
            // We'll wait for the last view and then call finish after that.

            final AnimatorSet finalSet = new AnimatorSet();
            // An AnimatorSet's duration overrides each child animator's duration, so every row
            // animates for 500 ms.
            finalSet.setDuration(500L);
            finalSet.setInterpolator(new AccelerateInterpolator());
            finalSet.addListener(this);
            
            // NOTE: We're animating up, so we start with the last item and go
            // from there.
            for(int i = size - 1; i >= 0; i--) {
                // Only the attached children are animated, and rows scrolled off screen are not
                // among them.
                final View v = lv.getChildAt(i);
                if(v == null) continue;
                final ObjectAnimator first = 
                    ObjectAnimator.ofFloat(v, "rotationY", new float[]{0, 90});
                final ObjectAnimator second =
                    ObjectAnimator.ofFloat(v, "alpha", new float[]{1.0f, 0}); 
                // The pivot is moved to the top edge of each row. Before Honeycomb, View has no
                // such properties, so the AnimatorProxy wrapper is used instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    v.setPivotY(0);
                    v.setRotationY(0);
                 }  else {
                    try {
                        AnimatorProxy proxy = AnimatorProxy.wrap(v);
                        if(proxy != null) {
                            proxy.setPivotY(0);
                            proxy.setRotationY(0);
                        }
                    } catch (Throwable ignored) {
                    // Fail silently - we'll leave them there but not crash on
                    // SDK versions < 11.
                    }
                 }
                final AnimatorSet set = new AnimatorSet();
                set.play(first).with(second);
                // Each row is hidden as soon as its own animation ends, so it stays gone while
                // later rows are still animating.
                set.addListener(new ViewHideListener(v));
                if(i == 0) { // Store the last view so that it can be hidden to
                             // prevent flicker.
                    lastAnimatedView = v;
                }
                /* 0.22 here is a multiplier. */
                set.setStartDelay((long) ((size - i) * 500 * 0.22f));  
                // play() adds each set as an independent node, so all of them run in parallel and
                // the stagger comes only from the start delays. With 5 children the bottom row (i
                // = 4) waits (5 − 4) × 500 × 0.22 = 110 ms and the top row (i = 0) waits 550 ms.
                finalSet.play(set);
            }
            
            // Start the animator.
            finalSet.start();
        } else {
            IconActivity.super.finish();
        }
    }  
    
    @Override
    public final void onBackPressed() {
        // super.onBackPressed() calls finish(), so the animated exit above also runs for the back
        // key, and the default transition is then switched off.
        super.onBackPressed();
        disableTransition(this);
    }
    
    private static void disableTransition(Activity activity) {
        // overridePendingTransition() exists from API 5. Passing 0, 0 removes the window animation
        // so only the list animation is seen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) activity.overridePendingTransition(0,0);
    }
    
    private final View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) { 
            finish();
        }
    };
    
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) { 
            showDialogSafely(DIALOG_RESET);
        }
    };

    private final View.OnClickListener iconClickListener =new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The tag is the color preference key set in getView(), and views without a String tag
            // are ignored.
            if(v.getTag() == null || !(v.getTag() instanceof String)) return;
            final String key = (String)v.getTag();
            settings.getIntPref(key, settings.getIconColor());
            // A managed dialog is cached after the first onCreateDialog(). Removing it forces a
            // new picker built from the new callback and its current color, and any failure here
            // is ignored.
            try { removeDialog(DIALOG_COLOR); } catch (Throwable ignored) {} 
            // Give the color callback everything it needs to get and set
            // the current color.
            colorCallback = new ColorPickerCallback(v);
            showDialogSafely(DIALOG_COLOR);
        }
    };

    @Override protected final void onListItemClick(ListView l, View item, int position, long id) {
        item.findViewById(R.id.item_text);
        // The visibility key is looked up by position, so iconNames must follow R.array.icons
        // order.
        final String pref = iconNames.get(position);
        final Checkable check = (Checkable)item.findViewById(R.id.item_check);
        // The new checked state is stored and broadcast immediately, with no confirmation step.
        check.toggle();
        settings.setBooleanPref(pref, check.isChecked());
        notifyColorChanged();
    }

    private static final int DIALOG_COLOR = 0;
    private static final int DIALOG_RESET = 1;
    private DialogInterface.OnClickListener cancelClickListener = 
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

    private DialogInterface.OnClickListener resetConfirmListener = 
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Every managed icon color is set back to the global icon color.
                final int color = settings.getIconColor();
                // Reset the color for all managed icons.
                for(String key : iconKeys) settings.setIntPref(key, color);
                // Refresh the list.
                iconAdapter.notifyDataSetChanged();
                notifyColorChanged();
            }
        };

    @Override
    protected final Dialog onCreateDialog(int id) {
        final WPDialog d = new WPDialog(this);
        switch(id) {
            case DIALOG_COLOR:
                // Returns null when no icon has been clicked yet, since the picker needs a
                // callback and a starting color.
                return colorCallback == null ? null :
                        new de.devmil.common.ui.color.ColorSelectorDialog(this, colorCallback, colorCallback.getColor());
            case DIALOG_RESET:
                d.setTitle(R.string.reset);
                final WPTextView text = new WPTextView(this);
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setText(R.string.reset_confirm);
                final boolean darkTheme = ThemeColors.isDarkThemeEnabled();
                final int textColor = darkTheme ? Color.WHITE : Color.BLACK;
                text.setTextColor(textColor);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                d.setMessageView(text);
                d.setPrimaryButtonRes(R.string.cancel_button, cancelClickListener);
                d.setResetButton(resetConfirmListener);
            // DIALOG_RESET falls through to here and returns the configured dialog, while any
            // other id gets an empty WPDialog.
            default: return d;
        }
    }

    /**
     * Holds the preview view weakly so an open picker does not keep the row alive. Once the view
     * is collected, getColor() returns white and colorChanged() does nothing.
     */
    private final class ColorPickerCallback implements de.devmil.common.ui.color.ColorSelectorDialog.OnColorChangedListener {
        private final WeakReference<View> viewRef;
        public ColorPickerCallback(View view) {
            viewRef = new WeakReference<View>(view);
        }
        public final int getColor() {
            final View view = viewRef.get();
            if(view == null) return Color.WHITE;
            /* The view's tag should indicate what type of icon is being colored. */
            if(view == null || view.getTag() == null || !(view.getTag() instanceof String)) {
                return Color.WHITE;
            } else {
                final String key = (String)view.getTag();
                return settings.getIntPref(key, settings.getIconColor());
            }
        }
        /**
         * The color is written, repainted and broadcast only when it differs from the stored value
         * (or from the global icon color when unset), so picking the same color sends nothing.
         */
        @Override public final void colorChanged(int color) {
            final View view = viewRef.get();
            /* The view's tag should indicate what type of icon is being colored. */
            if(view == null || view.getTag() == null || !(view.getTag() instanceof String)) return;
            final String key = (String)view.getTag();
            // Persist the preference.
            if(settings.getIntPref(key, settings.getIconColor()) != color) {
                settings.setIntPref(key, color);
                view.setBackgroundColor(color);
                notifyColorChanged();
            }
        }
    }

    public final void showDialogSafely(int id) {
        // Requests that arrive after finishing has begun are dropped.
        if(!isFinishing()) showDialog(id);
    }

    private final class IconListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private final LayoutInflater inflater;
        public IconListAdapter(Context context, ArrayList<String> icons) {
            super(context, R.id.item_text, icons);
            this.items = icons;
            // Create this inflater once to be used later when inflating each
            // view in the getView() (to save a bit of memory).
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Rows are recycled, so the background, text color, checkbox and preview color are all
         * reset on every call rather than only at inflation.
         */
        @Override public final View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = null;
            // Determine the current theme.
            final boolean darkTheme = settings.isThemeDark();
            if (convertView == null)
                row = (RelativeLayout)inflater.inflate(R.layout.color_item, null);
            else
                row = (RelativeLayout)convertView;

            // Background color follows the current theme.
            row.setBackgroundColor(darkTheme ? Color.BLACK : Color.WHITE);

            // Get data at this position.
            final String icon = items.get(position);
            // The label, the visibility key and the color key for a row come from three separate
            // lists aligned by position.
            final String name = iconNames.get(position);
            final String key = iconKeys.get(position);

            // Fill in the main icon text.
            final TextView itemText = (TextView)row.findViewById(R.id.item_text);
            itemText.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
            itemText.setText(icon);

            // Setup the checkbox for the corresponding preference.
            final Checkable check = (Checkable)row.findViewById(R.id.item_check);
            // Icons default to shown (checked) when no preference has been stored.
            final boolean show = settings.getBooleanPref(name, true);
            check.setChecked(show);

            // Setup the color picker for the corresponding preference.
            final View preview = row.findViewById(R.id.icon_pref);
            // The tag carries the color key to iconClickListener and ColorPickerCallback.
            preview.setTag(key);
            preview.setBackgroundColor(settings.getIntPref(key, settings.getIconColor()));
            preview.setOnClickListener(iconClickListener);

            return row;
        }
    }
    
    /**
     * This class is static so it holds no reference to the activity, and the view itself is held
     * weakly.
     */
    private final static class ViewHideListener implements Animator.AnimatorListener {
        private final WeakReference<View> viewRef;
        public ViewHideListener(View v) {
            viewRef = new WeakReference<View>(v);
        }
        @Override
        public final void onAnimationStart(Animator animation) {}
        @Override
        public final void onAnimationRepeat(Animator animation) {}
        @Override
        public final void onAnimationEnd(Animator animation) {
            if(viewRef != null && viewRef.get() != null)
                viewRef.get().setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationCancel(Animator animation) {}
    }

    private IconListAdapter iconAdapter;
    
    /**
     * Notify other components that the icon settings have changed so that the UI can refresh.
     */
    private final void notifyColorChanged() {
        // Created on first use and reused afterwards.
        if(broadcastManager == null) broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Every visibility or color change sends the same restartAction intent, with no extras.
        broadcastManager.sendBroadcast(new Intent(StatusBarEventManager.restartAction));
    }
    
}
