/*
 * Shows a themed FAQ screen as an expandable list, with one answer under each question, both taken
 * from two parallel string resource arrays. When app animations are enabled in the settings, rows
 * enter through a staggered FlipAnimation plus fade. On leaving, the overridden finish first flips
 * and fades the visible rows out, starting from the bottom. The activity listens to that exit
 * animator set, and its end or cancel calls finishAfterAnimation, which performs the real finish.
 * The animating flag blocks repeat exits while the set is playing.
 */
package com.taltelio.android.wp7bar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.lang.ref.WeakReference;

public final class TutorialActivity extends ExpandableListActivity implements AnimatorListener {
	
	public static final String logTag = TutorialActivity.class.getSimpleName();
	
	private FaqAdapter faqAdapter;
	
	private SettingsStore settings;
	
	private ViewGroup decorView;
	
	private View lastView;
	
	private boolean animating = false;
	
	/**
	 * Hides one row once its exit animation ends; the weak reference means the listener does not
	 * keep the row alive.
	 */
	private static final class ViewHider implements AnimatorListener {
		
		private final WeakReference<View> viewRef;
		
		public ViewHider(View view) {
			super();
			this.viewRef = new WeakReference<View>(view); }
		
		@Override public final void onAnimationEnd(Animator animation) {
			if (viewRef != null) {
				if (viewRef.get() != null)
					viewRef.get().setVisibility(View.GONE); }
		}

		@Override public final void onAnimationCancel(Animator animation) {}
		@Override public final void onAnimationRepeat(Animator animation) {}
		@Override public final void onAnimationStart(Animator animation) {}
		
	}
	
	public static final class FaqAdapter extends BaseExpandableListAdapter {
		
		private final Context context;
		
		private final SettingsStore settings;

		private final String[] questions, answers;
		
		public FaqAdapter(Context context) {
			final Resources res = context.getResources();
			final String[] qs = res.getStringArray(R.array.faq_questions),
					as = res.getStringArray(R.array.faq_answers);
			// Rejects a missing array or arrays of different lengths, because the question and the
			// answer for a group are looked up by the same index.
			if (qs == null || as == null || qs.length != as.length)
				throw new IllegalArgumentException("Questions and Answers must be of equal length greater than zero.");
			
			this.context = context;
			this.questions = qs;
			this.answers   = as;
			this.settings  = SettingsStore.getInstance(context.getApplicationContext());
		}
		
		@Override public final Object getChild(int groupPosition, int childPosition) {
			// Each group has exactly one child, the answer, so childPosition is not used.
			return answers[groupPosition];
		}

		/**
		 * Every id is 0, which matches hasStableIds returning false.
		 */
		@Override public final long getChildId(int groupPosition, int childPosition) { return 0; }

		@Override public final View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			final boolean dark = settings.isThemeDark();
			// Padding, size and link settings are applied only when a view is new; text and colour
			// are set on every call because a recycled view may have shown another group or an
			// older theme.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new WPTextView(context);
				textView.setPadding(16, 12, 16, 12);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setAutoLinkMask(Linkify.WEB_URLS);
				textView.setLinksClickable(true); }
			// Answers are parsed as HTML, and web URLs in them are also linkified.
			textView.setText(Html.fromHtml(answers[groupPosition]));
			textView.setTextColor(dark ? Color.WHITE : Color.BLACK);
			return textView;
		}

		@Override public final int getChildrenCount(int groupPosition) { return 1; }

		@Override public final Object getGroup(int groupPosition) {
			return questions[groupPosition];
		}

		@Override public final int getGroupCount() { return questions.length; }

		@Override public final long getGroupId(int groupPosition) { return 0; }

		@Override public final View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			final boolean dark = settings.isThemeDark();
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new WPTextView(context);
				// The wide left padding leaves room for the group indicator set in onCreate.
				textView.setPadding(64, 16, 16, 16);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); }
			textView.setText(questions[groupPosition]);
			textView.setTextColor(dark ? Color.WHITE : Color.BLACK);
			return textView;
		}

		@Override public final boolean hasStableIds() { return false; }

		@Override public final boolean isChildSelectable(int groupPosition,
				int childPosition) { return true; }

	}

	@SuppressLint("NewApi")
	@Override public final void onCreate(Bundle savedInstanceState) {
		RootDetector.isCompromised(this);
		settings = SettingsStore.getInstance(getApplicationContext());
		ThemeColors.applyThemeColor(settings.getAccentColor());
		// The window flags are added before super.onCreate and before the content view is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); }
		super.onCreate(savedInstanceState);
		faqAdapter = new FaqAdapter(this);
		setContentView(R.layout.faq);
		setListAdapter(faqAdapter);
		final boolean dark = settings.isThemeDark();
		ExpandableListView listView = getExpandableListView();
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setGroupIndicator(getResources().getDrawable(dark
				? R.drawable.expander_group_holo_dark
				: R.drawable.expander_group_holo_light));
		// The divider fades from the background colour to the contrasting colour in the middle and
		// back.
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { dark ? Color.BLACK : Color.WHITE,
				dark ? Color.WHITE : Color.BLACK,
				dark ? Color.BLACK : Color.WHITE }));
		listView.setDividerHeight(1);
		listView.getRootView().setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
		listView.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
		listView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		listView.setAlwaysDrawnWithCacheEnabled(true);
		updateBackground();
		if (settings.isAppAnimations()) {
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new DecelerateInterpolator());
			set.setDuration(500);
			Display display = getWindowManager().getDefaultDisplay();
			int width;
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth();
			}
			// Integer division: a 1080-pixel-wide display gives 540.
			float pivotY = width / 2;
			Animation animation = new FlipAnimation(pivotY);
			animation.setFillAfter(true);
			set.addAnimation(animation);
			animation = new AlphaAnimation(0, 1);
			animation.setFillAfter(true);
			set.addAnimation(animation);
			// Each row starts 0.22 of the 500 ms duration after the previous one, so the rows are
			// 110 ms apart.
			listView.setLayoutAnimation(new LayoutAnimationController(set, 0.22f)); }
		findViewById(R.id.icon).setOnClickListener(closeListener);
		// Cached here; updateBackground also fetches it if it is still null.
		decorView = (ViewGroup) getWindow().getDecorView();
	}
	
	@Override protected final void onStart() {
		super.onStart();
		// Reapplied on every start, so the colours follow a theme change made while this screen
		// was away.
		updateBackground();
	}
	
	private final void updateBackground() {
		final boolean dark = settings.isThemeDark();
		if (decorView == null)
			decorView = (ViewGroup) getWindow().getDecorView();
		if (decorView != null) {
			View v = getExpandableListView().getRootView();
			if (dark) {
				v.setBackgroundColor(Color.BLACK);
				// The root is painted in the background colour, and the contrasting colour is
				// passed to HomeActivity.recolorViews.
				HomeActivity.recolorViews(v, Color.WHITE);
			} else {
				v.setBackgroundColor(Color.WHITE);
				HomeActivity.recolorViews(v, Color.BLACK);
			}
		}
	}
	
	/**
	 * Goes through the overridden finish, so the icon gets the animated exit.
	 */
	private final OnClickListener closeListener = new OnClickListener() {
		@Override public final void onClick(View v) {
			finish();
		}
	};
	
	@Override public final void onAnimationEnd(Animator animation) {
		// This fires for the whole exit set, so the activity finishes only after all row
		// animations are done.
		finishAfterAnimation();
	}

	@Override public final void onAnimationRepeat(Animator animation) {}

	/**
	 * Set when the exit set starts, so finish calls made while it plays return early.
	 */
	@Override public final void onAnimationStart(Animator animation) { animating = true; }
	
	@Override public final void onAnimationCancel(Animator animation) { finishAfterAnimation(); }
	
	/**
	 * The top row is hidden directly, then super.finish skips the override so the exit animation
	 * does not run again.
	 */
	private final void finishAfterAnimation() {
		if (lastView != null) {
			lastView.setVisibility(View.GONE); }
		animating = false;
		super.finish();
		overrideExitTransition(this);
	}

	@SuppressWarnings("deprecation")
	@Override public final void finish() {
		// Ignores repeat calls during an exit animation or after finishing has begun.
		if (animating || isFinishing()) return;
		 if (settings != null && settings.isAppAnimations()) {
			final ExpandableListView list = getExpandableListView();
			AnimatorSet set = new AnimatorSet();
			set.setDuration(500);
			set.setInterpolator(new AccelerateInterpolator());
			set.addListener(this);
			final int count = list.getChildCount();
			// Walks from the bottom row up. Index count is past the last child, so getChildAt
			// returns null there and the null check skips it.
			for (int i = count; i >= 0; --i) {
	        	View v = list.getChildAt(i);
	        	if (v != null) {
		        	ObjectAnimator rotation = ObjectAnimator.ofFloat(v,
		        			"rotationY", 0f, 90f),
		        		fade = ObjectAnimator.ofFloat(v, "alpha",
		        				1f, 0f);
		        	// Pivots each row on its top edge. Below Honeycomb, the nineoldandroids proxy
		        	// supplies these properties, and any failure there is ignored so the exit
		        	// still proceeds.
		        	if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			        	v.setPivotY(0f);
			        	v.setRotationY(0f); }
		        	else {
		        		try {
		        			AnimatorProxy proxy = AnimatorProxy.wrap(v);
		        			if (proxy != null) {
		        				proxy.setPivotY(0f);
		        				proxy.setRotationY(0f);
		        			}
		        		} catch (Throwable error) {}
		        	}
		        	AnimatorSet rowSet = new AnimatorSet();
		        	rowSet.play(rotation).with(fade);
		        	rowSet.addListener(new ViewHider(v));
		        	// Row 0 is the top visible row; it is remembered so finishAfterAnimation can
		        	// hide it.
		        	if (i == 0) lastView = v;
		        	// Bottom rows start first. With count 5, row 4 waits (5 - 4) * 500 * 0.22 =
		        	// 110 ms and row 0 waits 550 ms.
		        	rowSet.setStartDelay((long) ((count - i) * 500 * 0.22f));
		        	set.play(rowSet);
	        	}
	        }
			// When the set ends or is cancelled, the listener callbacks above finish the activity.
			set.start();
		} else
			super.finish();
	}
	
	@Override public final void onBackPressed() {
		super.onBackPressed();
		// Turns off the window transition when leaving with Back.
		overrideExitTransition(this);
	}
	
	private static void overrideExitTransition(Activity activity) {
		// overridePendingTransition exists only from API level 5 (Eclair).
		if (VERSION.SDK_INT >= VERSION_CODES.ECLAIR)
			activity.overridePendingTransition(0, 0);
	}

}
