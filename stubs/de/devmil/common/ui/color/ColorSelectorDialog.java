/*
 * Stand-in for the colour picker dialog of a library no package registry serves:
 * new ColorSelectorDialog(Context, OnColorChangedListener listener, int initialColor), the chosen
 * colour reported through OnColorChangedListener.colorChanged(int). Written from its callers: four sliders (alpha, red, green,
 * blue), the old colour (dismisses) and the new colour (reports it, then dismisses).
 */
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorSelectorDialog extends Dialog {

	/** Receives the colour chosen with the "new" button. */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final SeekBar[] channels = new SeekBar[4];
	private final Button oldColor, newColor;
	private int color;

	public ColorSelectorDialog(final Context context, final OnColorChangedListener listener, final int initialColor) {
		super(context);
		this.listener = listener;
		this.color = initialColor;
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final int shifts[] = { 24, 16, 8, 0 };
		for (int i = 0; i < channels.length; i++) {
			final SeekBar bar = new SeekBar(context);
			bar.setMax(255);
			bar.setProgress((initialColor >>> shifts[i]) & 0xFF);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { update(); }
				@Override public void onStartTrackingTouch(SeekBar s) {}
				@Override public void onStopTrackingTouch(SeekBar s) {}
			});
			channels[i] = bar;
			layout.addView(bar);
		}

		final LinearLayout buttons = new LinearLayout(context);
		oldColor = new Button(context);
		oldColor.setText(android.R.string.cancel);
		oldColor.setBackgroundColor(initialColor);
		oldColor.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { dismiss(); }
		});
		newColor = new Button(context);
		newColor.setText(android.R.string.ok);
		newColor.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (ColorSelectorDialog.this.listener != null) {
					ColorSelectorDialog.this.listener.colorChanged(color);
				}
				dismiss();
			}
		});
		final LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		buttons.addView(oldColor, half);
		buttons.addView(newColor, new LinearLayout.LayoutParams(half));
		layout.addView(buttons);
		setContentView(layout);
		update();
	}

	private void update() {
		color = Color.argb(channels[0].getProgress(), channels[1].getProgress(),
				channels[2].getProgress(), channels[3].getProgress());
		newColor.setBackgroundColor(color);
		final boolean light = Color.red(color) + Color.green(color) + Color.blue(color) > 382 || Color.alpha(color) < 128;
		newColor.setTextColor(light ? Color.BLACK : Color.WHITE);
	}
}
