/*
 * A button that opens a URI when tapped. The URI comes from the custom "uri" layout attribute. It
 * then runs through ThemeColors.resolveString. This class's own onClick replaces WPButtonView's
 * dialog click handling.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.ThemeColors;

public class UriButtonView extends WPButtonView
		implements View.OnClickListener {

    public static final String TAG = UriButtonView.class.getSimpleName();

    private String uri;

    public UriButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadUri(attrs);
        setOnClickListener(this);
    }

    public UriButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadUri(attrs);
        setOnClickListener(this);
    }

    /**
     * attrs must be non-null, or getAttributeValue throws, so only the layout-inflation
     * constructors can build this view. The raw value and the app's resources and package name are
     * passed to ThemeColors.resolveString.
     */
    private void loadUri(AttributeSet attrs) {
        Resources res = getContext().getResources();
        String pack = getContext().getPackageName();
        String uriSrc = attrs.getAttributeValue(
                "http://schema.wp7ui.example/wp7ui", "uri");
        this.uri = ThemeColors.resolveString(res, pack, uriSrc);
    }

    @Override
    public void onClick(View v) {
        // A null uri, for example when the attribute is absent and resolves to null, makes the tap
        // do nothing instead of launching.
        if(uri != null) {
            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            getContext().startActivity(launch);
        }
    }
}
