/*
 * Reuses SettingAdapter's one-string-per-row binding unchanged, swapping only the row layout and
 * the id of its text view.
 */
package adapter;

import android.content.Context;

import cn.com.evvoro.main.R;

import java.util.List;

/**
 * 临时密码列表：每行显示一个保存在本地的临时密码
 */
public class TemporaryAdapter extends SettingAdapter {

	public TemporaryAdapter(Context context, List<String> list) {
		super(context, list, R.layout.temporarypsswordadapter, R.id.password);
	}
}
