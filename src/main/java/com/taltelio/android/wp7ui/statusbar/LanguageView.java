package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import com.taltelio.android.wp7ui.ThemeColors;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.util.Locale;

/**
 * Status bar item that shows the current language code as text. While GPS is enabled it hides the
 * text and draws a diamond in the view color with a dot in its center. It listens to the language
 * and location providers and to the parent status bar's background color.
 */
public final class LanguageView extends WPTextView
                                implements StatusBarView.BackgroundColorListener,
                                           ColorableView,
                                           ColorListener,
                                           StatusProvider.Listener<LanguageState> {

    public static final String TAG = LanguageView.class.getSimpleName();

    // Construction variables.
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private int dotColor = Color.BLACK;
    private boolean live = true;
    private boolean hidden = false;
    private boolean gpsEnabled = false;
    private String language;

    // Preliminary layout values.
    private float width, height, radius;
    private float margin;
    private Path path;

    // Non-rendering/non-layout instance variables.
    private LanguageMonitor languageMonitor;
    private LocationMonitor locationMonitor;
    private int index;
    private Resources resources;
    private DisplayMetrics displayMetrics;

    /**
     * Acts only when the enabled flag actually changes, so repeated identical states neither
     * rebuild the diamond path nor redraw.
     */
    private final StatusProvider.Listener<LocationState> locationListener =
            new StatusProvider.Listener<LocationState>() {
                @Override
                public final void onUpdate(final LocationState state) {
                    if (gpsEnabled != state.getEnabled()) {
                        gpsEnabled = state.getEnabled();
                        updateLayout();
                        postInvalidate();
                    }
                }
            };

    public LanguageView(final Context context,
                        final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageView(final Context context,
                        final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);

        // Set the default language so that at least something is displayed,
        // in case an error occurs getting the language string.
        super.setStyle(HELVETICA_MEDIUM);
        // Uppercased locale language code, e.g. "en" is shown as "EN".
        super.setText(Locale.getDefault().getLanguage().toUpperCase());

        // Set up the paint.
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            this.setLive(attrs.getAttributeBooleanValue(
                         "http://schema.example/wp7ui", "live", this.live));

            this.setColor(attrs.getAttributeIntValue(
                          "http://schema.example/wp7ui", "color", this.color));

            this.index = attrs.getAttributeIntValue(
                         "http://schema.example/wp7ui", "index", this.index);
        }
    }

    /**
     * Once hide() has run, outside visibility changes are ignored and the view stays gone.
     */
    @Override public final void setVisibility(final int vis) {
        if (!this.hidden) {
            super.setVisibility(vis);
        }
    }

    /**
     * Clears the text and goes around the overridden setVisibility, which refuses every later
     * change because hidden is now set.
     */
    public final void hide() {
        this.hidden = true;
        super.setText("");
        super.setVisibility(View.GONE);
    }

    @Override
    public final void onUpdate(final LanguageState lang) {
        this.language = lang.getLanguage();

        // If the language should be displayed, then
        // set the language to be displayed. Else, hide
        // the view since the language shouldn't be shown.
        if (this.language != null && !this.language.equals("")) {
            super.setText(this.language);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public final void onBackgroundColorChanged(final int color) {
        this.dotColor = color;
        if (this.dotColor == Color.TRANSPARENT ||
            this.dotColor == this.color) {
            this.dotColor = Color.BLACK;
        }
        this.updateLayout();
        this.postInvalidate();
    }
    
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Get whether or not GPS is enabled.
        this.gpsEnabled = ((LocationManager) this.getContext()
                                                 .getSystemService(Context.LOCATION_SERVICE))
                                                 .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Set up the StatusProviders.
        this.locationMonitor = LocationMonitor.getInstance(this.getContext().getApplicationContext());
        this.languageMonitor = LanguageMonitor.getInstance(this.getContext().getApplicationContext());

        // Location always refreshes on change; for language this follows the live attribute.
        this.locationMonitor.setRefreshOnChange(true);
        this.languageMonitor.setRefreshOnChange(this.live);

        this.locationMonitor.addListener(this.locationListener);
        this.languageMonitor.addListener(this);

        // If the view has been attached as a child of the status bar,
        // add self to the list of view to have colors adjusted.
        final ViewParent parent = getParent();
        // Registration happens only when the direct parent is a StatusBarView.
        if (parent != null && parent instanceof StatusBarView) {
            ((StatusBarView) parent).addColorListener(this);
        }

        invalidate();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The monitors are shared instances from getInstance, so the listeners must be removed
        // here or they keep a reference to this detached view.
        if (this.languageMonitor != null) {
            this.languageMonitor.removeListener(this);
        }
        this.languageMonitor = null;

        if (this.locationMonitor != null) {
            this.locationMonitor.removeListener(this.locationListener);
        }
        this.locationMonitor = null;
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    /**
     * Applied immediately when attached; otherwise onAttachedToWindow picks up the flag.
     */
    private void setLive(final boolean live) {
        this.live = live;
        if (this.languageMonitor != null) {
            this.languageMonitor.setRefreshOnChange(this.live);
        }
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        if (getVisibility() == View.VISIBLE) {
            // If GPS is enabled, then draw a diamond behind the letter to signify
            // that GPS/location services are enabled.
            if (this.gpsEnabled) {
                // Only draw the diamond if the layout has been properly updated.
                if (this.width > 1 &&
                    this.height > 1 &&
                    this.path != null &&
                    this.radius > 1) {
                    // Set text color to clear.
                    setTextColor(Color.TRANSPARENT);

                    // Draw the diamond.
                    paint.setColor(this.color);
                    canvas.drawPath(path, paint);

                    // Draw a dot in the middle of the diamond.
                    if (this.dotColor == Color.TRANSPARENT ||
                        this.dotColor == this.color) {
                        // In this path the fallback depends on the theme: black on dark, white on
                        // light.
                        this.dotColor =
                                ThemeColors.isDarkTheme()
                                ? Color.BLACK
                                : Color.WHITE;
                    }
                    paint.setColor(this.dotColor);
                    // The center x matches the diamond's center. The y value includes the extra
                    // margin/2 shift applied to the path. The dot radius is radius/2.5, e.g. 10
                    // gives 4.
                    canvas.drawCircle(radius+(margin/2),
                                 radius+margin,
                                 radius/2.5f, // Scale the radius a bit.
                                 paint);
                } else {
                    updateLayout();
                    postInvalidate();
                    return;
                }
            } else {
                // Set the text color to the correct color.
                setTextColor(this.color);
            }

            super.onDraw(canvas);
        }
    }

    /**
     * Only a visible view recomputes; while it is gone the last computed values are kept.
     */
    private final void updateLayout() {
        if (this.getVisibility() == View.VISIBLE) {
            this.width = toPixels(this.getMeasuredWidth());
            this.height = toPixels(this.getMeasuredHeight());

            if (this.gpsEnabled) {
                // Get a value in pixels to represent the margin.
                this.margin = toPixels(4);

                // Example: width 40, height 30, margin 4 gives radius min(20,15) - 4 = 11. The
                // diamond points are top (13,2), right (24,13), bottom (13,24) and left (2,13).
                // These are then shifted down by 2, which puts the center at (13,15).
                this.radius = Math.min(width/2, height/2);
                this.radius -= margin;

                // Create the path to draw (diamond with a margin of half margin).
                this.path = new Path();
                this.path.moveTo(radius+(margin/2), margin/2);
                this.path.lineTo((radius*2)+(margin/2), radius+(margin/2));
                this.path.lineTo(radius+(margin/2), (radius*2)+(margin/2));
                this.path.lineTo(margin/2, radius+(margin/2));
                this.path.lineTo(radius+(margin/2), margin/2);
                this.path.offset(0, margin/2);

                // Set the color of the dot that shows up in the center of
                // the diamond drawn behind the letter.
                final ViewParent parent = getParent();
                // The dot takes the status bar background color; onDraw replaces it if that color
                // is transparent or equals the view color.
                if (parent != null && parent instanceof StatusBarView) {
                    this.dotColor = ((StatusBarView) parent).getBackgroundColor();
                }

                // Set the text color to clear.
                setTextColor(Color.TRANSPARENT);
            } else {
                // Set the text color to the correct color.
                setTextColor(this.color);
            }

            // Set the background color to the correct color.
            paint.setColor(this.color);
        }
    }

    private float toPixels(final float dp) {
        if (resources == null) {
            this.resources = getContext().getResources();
        }
        if (displayMetrics == null) {
            this.displayMetrics = resources.getDisplayMetrics();
        }
        return TypedValue.applyDimension(
                       TypedValue.COMPLEX_UNIT_PX,
                       dp,
                       this.displayMetrics);
    }

    @Override
    public final void setColor(final int color) {
        this.color = color;
        this.updateLayout();
        this.postInvalidate();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // The super state is wrapped in a Bundle, and onRestoreInstanceState casts the state back
        // to Bundle. Keys written here must match the keys read there.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", superState);
        bundle.putBoolean("hidden", this.hidden);
        bundle.putBoolean("gps", this.gpsEnabled);
        bundle.putString("lang", this.language);
        bundle.putBoolean("live", this.live);
        bundle.putInt("color", this.color);
        bundle.putInt("index", this.index);

        return bundle;
    }

    @Override
    public final void onRestoreInstanceState(final Parcelable state) {
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("superstate");
        super.onRestoreInstanceState(superState);

        this.hidden = bundle.getBoolean("hidden");
        this.gpsEnabled = bundle.getBoolean("gps");
        this.language = bundle.getString("lang");
        // The overridden setVisibility would ignore this call because hidden is already true, so
        // super is called directly.
        if (this.hidden) {
            super.setVisibility(View.GONE);
        }

        setLive(bundle.getBoolean("live"));
        // Runs after the gps flag is restored so that the layout and redraw it triggers use that
        // flag.
        setColor(bundle.getInt("color"));

        this.index = bundle.getInt("index");
    }
}
