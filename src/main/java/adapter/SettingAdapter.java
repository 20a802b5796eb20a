/*
 * Shows a list of strings, one per row, with the row layout and the text view id fixed at
 * construction so subclasses can reuse the same binding with a different layout.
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

/**
 * 常用密码列表：每行显示一个密码名称
 */
public class SettingAdapter extends BaseAdapter {
	List<String> list;
	LayoutInflater inflater; // 视图容器
	/**
	 * Resource ids read by getView; the text id must name a TextView inside that layout for
	 * setText to work.
	 */
	private final int layout, text; // 行布局和显示文字的控件

	public SettingAdapter(Context context, List<String> list) {
		this(context, list, R.layout.settingadapter, R.id.name);
	}

	/**
	 * Package-private, so only classes in this package, such as TemporaryAdapter, can supply their
	 * own layout and text view pair.
	 */
	SettingAdapter(Context context, List<String> list, int layout, int text) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.text = text;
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
			convertView = inflater.inflate(layout, null);
		}
		((TextView) convertView.findViewById(text)).setText(list.get(position));
		return convertView;
	}
}
