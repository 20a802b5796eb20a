/*
 * Renders a list of contact maps as rows of name, number and check box, reusing recycled row
 * views. The list is the caller's own, held by reference, so the adapter sees whatever the caller
 * changes in it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import java.util.List;
import java.util.Map;

/**
 * 通讯录列表：每行显示联系人姓名、号码，CheckBox的值不是"-1"时为选中
 */
public class MailListionAdapter extends BaseAdapter {
	List<Map<String, String>> list;
	LayoutInflater inflater; // 视图容器

	public MailListionAdapter(Context context, List<Map<String, String>> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(R.layout.maillistitem, null);
		}
		// Every field of a reused row is set again below, so it never keeps the previous contact's
		// check state. Only the exact text "-1" leaves the box unchecked; "0", "1" or a missing
		// key (null) all show it checked.
		Map<String, String> map = list.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(map.get("phoneName"));
		((TextView) convertView.findViewById(R.id.num)).setText(map.get("phoneNumber"));
		((CheckBox) convertView.findViewById(R.id.checkBox)).setChecked(!"-1".equals(map.get("CheckBox")));
		return convertView;
	}
}
