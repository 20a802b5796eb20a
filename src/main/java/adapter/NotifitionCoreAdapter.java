/*
 * Binds notification entries to list rows showing the device name, the event text and a formatted
 * time, reusing row views through a ViewHolder kept in each view's tag. onDataChange replaces the
 * list reference and redraws.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import entity.NotificationCoreEntity;

import java.text.SimpleDateFormat;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class NotifitionCoreAdapter extends BaseAdapter {
	List<NotificationCoreEntity> list;
	LayoutInflater inflater; // 视图容器
	Context context;

	public NotifitionCoreAdapter(Context context,
			List<NotificationCoreEntity> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void onDataChange(List<NotificationCoreEntity> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must not be null; an empty list shows no rows.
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.notifitioncoreaditem, null);
			holder.Notfitioncore_name = (TextView) convertView.findViewById(R.id.Notfitioncore_name);
			holder.Notfitioncore_data = (TextView) convertView.findViewById(R.id.Notfitioncore_data);
			// The head image is not changed in getView, so it keeps the layout's image.
			holder.Notfitioncore_head = (ImageView) convertView.findViewById(R.id.Notfitioncore_head);
			holder.Notfitioncore_time = (TextView) convertView.findViewById(R.id.Notfitioncore_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.Notfitioncore_name.setText(list.get(position).getDevice_name());// 设置名称
		holder.Notfitioncore_data.setText(list.get(position).getEvent());//设置事件
		// A new formatter is built for each row; "MMM" gives the month as text in the default
		// locale, and times use the default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MMMdd日 HH:mm:ss");
		// getDate must hold epoch milliseconds as a decimal string; anything else makes parseLong
		// throw while the row is drawn.
		long in = Long.parseLong(list.get(position).getDate());
		String date = sDateFormat.format(in);
		holder.Notfitioncore_time.setText(date);//设置时间
		return convertView;
	}

	class ViewHolder {
		ImageView Notfitioncore_head;//头像
		TextView Notfitioncore_name, Notfitioncore_data, Notfitioncore_time;//名称，数据，时间
	}
}
