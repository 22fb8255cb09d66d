package com.obvibex.ographer.ui;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * A Group carrying a translation and rotations about the three axes, applied as translate, then
 * z, y and x rotation; nested Xforms make the 3D camera rig.
 */
public class Xform extends Group {
	public Translate t = new Translate();
	public Rotate rx = new Rotate(0, Rotate.X_AXIS);
	public Rotate ry = new Rotate(0, Rotate.Y_AXIS);
	public Rotate rz = new Rotate(0, Rotate.Z_AXIS);

	public Xform() {
		// The list order fixes how the transforms compose. Rotations do not commute, so reordering
		// t, rz, ry and rx changes the resulting orientation.
		getTransforms().addAll(t, rz, ry, rx);
	}

	public void setRotateZ(double angle) {
		rz.setAngle(angle);
	}
}
