package com.taltelio.android.wp7bar;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltelio.android.wp7ui.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that lists the status bar icons together with their colors.
 */
public class IconColorActivity extends ListActivity {
    public static final String simpleName = IconActivity.class.getSimpleName();
    public static final String packageName = IconActivity.class.getPackage().getName();
    /* SharedPreferences-related fields. */
    private SettingsStore settings;
    /**
     * Read by list position, so it must list at least as many keys as R.array.icons, in the same
     * order.
     */
    private static final ArrayList<String> colorNames = SettingsStore.getIconColorKeys();

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        setListAdapter(new ColorListAdapter(getBaseContext(), icons));
        /* Remove dividers. */
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        /* Get the current theme and apply it to several views and other objects.*/
        HomeActivity.recolorViews(getListView(),
                 ThemeColors.isDarkTheme() ? Color.WHITE : Color.BLACK);
        // The theme comes from ThemeColors.isDarkTheme(), which is read separately for each view
        // rather than once.
        getListView().getRootView().setBackgroundColor(
                 ThemeColors.isDarkTheme() ? Color.BLACK : Color.WHITE);
        getListView().setBackgroundColor(
                 ThemeColors.isDarkTheme() ? Color.BLACK : Color.WHITE);
    }

    @Override protected void onListItemClick(ListView l, View item, int position, long id) {
        item.findViewById(R.id.item_text);
        final String pref = colorNames.get(position);
        item.findViewById(R.id.color_pref);
        settings.getIntPref(pref, Color.WHITE);
    }

    private final class ColorListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private final LayoutInflater inflater;
        public ColorListAdapter(Context context, ArrayList<String> icons) {
            super(context, R.id.item_text, icons);
            this.items = icons;
            // Create this inflater once to be used later when inflating each
            // view in the getView() (to save a bit of memory).
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Rows are recycled, so the text color and the preview color are set on every call. A
         * color that was never stored shows as white.
         */
        @Override public final View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row = null;
            if (convertView == null)
                row = (RelativeLayout)inflater.inflate(R.layout.color_item, null);
            else
                row = (RelativeLayout)convertView;
            // Get data at this position.
            final String icon = items.get(position);
            // Only the color key comes from colorNames, and the label comes from the adapter items
            // at the same position.
            final String name = colorNames.get(position);
            // Fill in the main icon text.
            final TextView itemText = (TextView)row.findViewById(R.id.item_text);
            final boolean darkTheme = ThemeColors.isDarkTheme();
            itemText.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
            itemText.setText(icon);
            // Setup the color picker for the corresponding preference.
            row.findViewById(R.id.color_pref).setBackgroundColor(
                settings.getIntPref(name, Color.WHITE));
            return row;
        }
    }
    
}
