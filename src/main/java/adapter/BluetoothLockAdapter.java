/*
 * Turns each map in the list into one row, reusing the recycled row view when the ListView passes
 * one. The row position serves as both the item id and the index into the list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import java.util.List;
import java.util.Map;

/**
 * 蓝牙钥匙管理列表：每行显示持有钥匙的账号和钥匙类型
 */
public class BluetoothLockAdapter extends BaseAdapter {
	List<Map<String, String>> list;
	LayoutInflater inflater; // 视图容器

	public BluetoothLockAdapter(Context context, List<Map<String, String>> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps in the new list by reference rather than copying it, then asks the ListView to redraw,
	 * so later changes to that list show on the next refresh.
	 */
	public void onDataChange(List<Map<String, String>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int po) {
		return list.get(po);
	}

	@Override
	public long getItemId(int po) {
		return po;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bluetoothlockmanageritem, null);
		}
		// The "type" value "admin" shows the administrator label; any other value, including a
		// missing key, shows the ordinary user label.
		Map<String, String> map = list.get(position);
		((TextView) convertView.findViewById(R.id.manager_name)).setText(map.get("email"));
		((TextView) convertView.findViewById(R.id.manger_num)).setText("admin".equals(map.get("type")) ? "管理员" : "普通用户");
		return convertView;
	}
}
