/*
 * Shows a client's keys in a list: the SimpleAdapter superclass binds each row, then the row's
 * address text is used as a device id to look up key status and key type in the local database.
 * Inactive keys are grayed, and the delete icon is shown only for admin-type keys. The username is
 * read once at construction from the "mypref" preferences. The client email is expected to be set
 * through setClientEmail before rows are drawn, since it is passed to the status lookup.
 */
package manage;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import db.DatabaseImp;

import java.util.List;
import java.util.Map;

public class ClientDeviceAdapter extends SimpleAdapter {

	/**
	 * Set only through setClientEmail; it stays null until then and is passed as is to
	 * retrieveKeyStatus.
	 */
	private String client_email;
        private String username;

	public ClientDeviceAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
                // Empty string when no username is stored, and that value is then used in every
                // key-type lookup.
                username = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("username", "");
	}

	public void setClientEmail(String email)
	{
		client_email = email;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The row layout must have a view tagged "rootLL2" whose child 0 is the delete ImageView
		// and child 1 a LinearLayout whose first child is a TextView with the device id; any other
		// layout throws a cast or null-pointer exception here.
		LinearLayout ll = (LinearLayout) (((ViewGroup) v.findViewWithTag("rootLL2")).getChildAt(1));
                ImageView btDelete = (ImageView)(((ViewGroup) v.findViewWithTag("rootLL2")).getChildAt(0));
		TextView tv_address = (TextView) ll.getChildAt(0);
		String deviceId = tv_address.getText().toString();
                Log.e("getView","Address: " + deviceId);
		// A database connection is opened and closed for every row drawn, including recycled ones.
		DatabaseImp db1 = new DatabaseImp(v.getContext());
		db1.open();
                ViewGroup LL = (ViewGroup) v.findViewWithTag("rootLL1");
		// The first child of the "rootLL1" group is the text whose color reflects the key status.
		TextView tv = (TextView)LL.getChildAt(0);

		// Keys that are not active are shown in gray
		if (deviceId != null && !db1.retrieveKeyStatus(deviceId, client_email).equals("active"))
		{
			tv.setTextColor(Color.GRAY);
		} else {
                        tv.setTextColor(Color.BLACK);
		}

                        // Here we set whether the delete button should be displayed. The key type on the user database must be an admin.
                        if(db1.retrieveKeyType(username, deviceId).equals("admin"))
                        {
                            btDelete.setVisibility(View.VISIBLE);
                        } else {
                            btDelete.setVisibility(View.GONE);
                        }

		db1.close();

		return v;
	}
}
