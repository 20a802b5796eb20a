/*
 * Binds a list of string maps, one per lock device, to list rows, reusing row views through a
 * ViewHolder kept in each view's tag. Each row shows the device name, a type label and icon chosen
 * from a numeric type code, a validity period saved per device id in the "time" preferences, and a
 * battery reading mapped to one of three levels. onDataChange swaps in a new list reference and
 * redraws.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {
	/**
	 * Each map needs "device_name", "device_id" and "device_battery"; "typecode" may be absent.
	 */
	List<Map<String, String>> list;
	LayoutInflater inflater; // 视图容器
	Context context;

	public MyAdapter(Context context, List<Map<String, String>> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void onDataChange(List<Map<String, String>> list) {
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
		// The position doubles as the id, so ids do not follow a device when onDataChange reorders
		// the list.
		return po;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Map<String, String> map = list.get(position);
		// Views are inflated only for new rows; a recycled row keeps its holder in the tag, so
		// each field below is set again on every call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_layout, null);
			holder.name_tv = (TextView) convertView
					.findViewById(R.id.item3_apkname);
			holder.lockt_ype = (TextView) convertView
					.findViewById(R.id.lockt_ype);
			holder.lockt_time = (TextView) convertView
					.findViewById(R.id.lockt_time);
			holder.lock_Img = (ImageView) convertView.findViewById(R.id.lock_img);
			holder.lockt_Electricity = (TextView) convertView
					.findViewById(R.id.lockt_Electricity);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name_tv.setText(map.get("device_name").toString());
		String string = map.get("typecode");
		// A missing type code counts as 101, a smart lock; a present one must be a decimal
		// integer, or parseInt throws.
		int parseInt = 101;
		if (string != null) {
			parseInt = Integer.parseInt(string);
		}
		holder.lockt_Electricity.setVisibility(View.VISIBLE);
		switch (parseInt) {
		case 101:// 智能锁
			holder.lockt_ype.setText("智能锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		case 111:// 智能锁
			holder.lockt_ype.setText("智能锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		case 401:// 室内锁
			holder.lockt_ype.setText("室内锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		case 113:// 联网锁
			holder.lockt_ype.setText("联网锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		case 403:// 联网锁403
			holder.lockt_ype.setText("联网锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		case 201:// 门禁锁
			holder.lockt_ype.setText("门禁锁");
			holder.lock_Img.setImageResource(R.drawable.lockmenjin);
			// Hidden only for 201; every row is shown again before the switch.
			holder.lockt_Electricity.setVisibility(View.GONE);
			break;
		default:// 单机锁
			holder.lockt_ype.setText("单机锁");
			holder.lock_Img.setImageResource(R.drawable.lock);
			break;
		}
		SharedPreferences Preferences = context.getSharedPreferences("time",
				Context.MODE_PRIVATE);
		String device_id = map.get("device_id").toString();
		// The value is "A,B"; the row shows B first and then A on the next line. With no saved
		// entry the default "0" has no comma, split gives index 1 out of range, and the row shows no
		// period.
		String string1 = Preferences.getString(device_id, "0");
		// This exact pair is shown as long-term instead of as two dates.
		if (string1.equals("9999-01-01 00:00:00,1111-01-01 00:00:00")) {
			holder.lockt_time.setText("有效期:" + "长期");
		} else {
			try {
                if (string1 != null) {
                	holder.lockt_time.setTextSize(8);
    				holder.lockt_time.setText("有效期:" + string1.split(",")[1] + "\n             "
    						+ string1.split(",")[0]);
				} else {
					holder.lockt_time.setVisibility(View.GONE);
				}
			
			} catch (Exception e) {
				Log.e("xml", "时间切割出现问题" + e);
				holder.lockt_time.setText("");
			}
		}
		// The battery value must be empty or a decimal integer; empty counts as 0.
		String bean = map.get("device_battery").toString();
		int parseInt2 = 0;
		if (bean.equals("")) {
			parseInt2 = 0;
		} else {
			parseInt2 = Integer.parseInt(bean);
		}
		// For example, 500 shows 充足, 400 shows 中等, and 300 or an empty value (0) shows 低电.
		if (parseInt2 >= 485) {// 充足
			holder.lockt_Electricity.setText("电量：充足");
		} else if (parseInt2 >= 380) {// 中等
			holder.lockt_Electricity.setText("电量：中等");
		} else if (parseInt2 < 380) {// 低电
			holder.lockt_Electricity.setText("电量：低电");
		} else if (parseInt2 == 0) {
			holder.lockt_Electricity.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds a row's views so getView can skip findViewById when a row is recycled.
	 */
	class ViewHolder {
		TextView name_tv;// 写名称
		TextView lockt_ype;// 锁类型
		TextView lockt_time;// 有效期
		ImageView lock_Img;// 锁图片
		TextView lockt_Electricity;// 电量
	}
}
