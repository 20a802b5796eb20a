/*
 * Shows a short toast centred horizontally near the bottom of the screen, lifted 300 pixels above
 * the bottom edge.
 */
package fensanix.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {
	
	public static void middleBottom(Context c, String txt){
		Toast m = Toast.makeText(c, txt, Toast.LENGTH_SHORT);
		m.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 300);
		m.show();
	}

}
