/*
 * Animates a view swinging about its vertical axis from 80 degrees to face-on, using a 3D camera
 * rotation whose matrix is shifted so the turn happens about the left edge at the given vertical
 * pivot.
 */
package com.taltelio.android.wp7bar;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class FlipAnimation extends Animation {
	
	private final float fromDegrees, toDegrees,
			pivotX, pivotY;
	private Camera camera;
	
	public FlipAnimation(float pivotY) {
		this.fromDegrees = 80;
		this.toDegrees = 0;
		this.pivotX = 0;
		this.pivotY = pivotY;
	}
	
	@Override public final void  initialize(int width, int height,
			int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is created here, so applyTransformation relies on initialize having run
		// first.
		camera = new Camera();
		camera.setLocation(0, 0, -53);
	}
	
	@Override protected final void applyTransformation(float interpolatedTime,
			Transformation t) {
		// Linear in interpolated time: at 0.5 the angle is 80 + (0 - 80) * 0.5 = 40 degrees.
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// The pre and post translations move the rotation centre from the origin to (pivotX, pivotY).
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
	}

}
