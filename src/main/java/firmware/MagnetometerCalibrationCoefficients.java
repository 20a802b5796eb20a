/*
 * A single enum instance holds a shared Point3D value that starts at all zeros.
 */
package firmware;

import until.Point3D;

public enum MagnetometerCalibrationCoefficients{

	INSTANCE;

    Point3D val=new Point3D(0.0,0.0,0.0);
}
