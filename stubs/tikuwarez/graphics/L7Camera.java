// Stand-in for tikuwarez L7Camera (a 3D camera for view transforms; no package registry serves it):
// hands every call on to android.graphics.Camera.
package tikuwarez.graphics;

import android.graphics.Camera;
import android.graphics.Matrix;

public class L7Camera {

	private final Camera camera = new Camera();

	public void setLocation(float x, float y, float z) {
		camera.setLocation(x, y, z);
	}

	public void save() {
		camera.save();
	}

	public void restore() {
		camera.restore();
	}

	public void rotateY(float deg) {
		camera.rotateY(deg);
	}

	public void getMatrix(Matrix matrix) {
		camera.getMatrix(matrix);
	}
}
