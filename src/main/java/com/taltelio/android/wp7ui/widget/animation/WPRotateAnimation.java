package com.taltelio.android.wp7ui.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A turnstile animation: the view turns about the Y axis through its left edge,
 * from one angle to another.
 */
public class WPRotateAnimation extends Animation {
	
	private final float fromDegrees;
	private final float toDegrees;
	/** Whether the view turns in (true) or out (false). */
	private final boolean entering;
	private Camera camera;
	private float centerY;
	
	public WPRotateAnimation(final float fromDegrees, final float toDegrees, final boolean entering) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.entering = entering;
	}
	
	@Override
	public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		centerY = height / 2f;
		// An entering view is hidden until its turn starts; a leaving one stays turned away.
		setFillBefore(entering);
		setFillAfter(!entering);
	}
	
	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		final Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Pivot at the left edge, vertically centred.
		matrix.preTranslate(0, -centerY);
		matrix.postTranslate(0, centerY);
	}
	
}
