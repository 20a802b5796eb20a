/*
 * Reads the strings stored under keys 0, 1, 2 and so on in the value preferences until a key is
 * missing or holds 0, and returns them with the highest key first.
 */
package until;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GetDeviceName {
	public static List<String> Obtaindata(Context context) {
		SharedPreferences sp=context.getSharedPreferences("value",Context.MODE_PRIVATE);
		java.util.List<String> list=new ArrayList<String>();//定义一个集合保存SharedPreferences中的所有数据
		int i=0;
		String value="";
		while(!value.equals("0")){		
			String key=""+i;
			value=sp.getString(key, "0");
			list.add(value);
			i++;
		}
		// The loop always appends the terminating 0, so that entry is dropped before the list is
		// reversed.
		list.remove(list.size()-1);//去除最后为零的一个
		// 将集合翻转过来
		java.util.List<String> listName=new ArrayList<String>();
		for (int j = list.size(); j > 0; j--) {
			listName.add(list.get(j - 1));
		}
		return listName;
	
		
	}

}
