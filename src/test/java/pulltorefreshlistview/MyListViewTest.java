package pulltorefreshlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyListViewTest {
    private int reflashes;

    private void pull(MyListView list, int distance) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    @Test
    public void onlyAPullPastTheHeaderReflashesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.mydevice);
        MyListView list = (MyListView) activity.findViewById(R.id.MyListView);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"前门"}));
        list.setInterface(new MyListView.IReflashListener() {
            public void onReflash() {
                reflashes++;
            }
        });
        View header = (View) list.findViewById(R.id.tip).getParent().getParent(); // header_layout
        int hidden = header.getPaddingTop();
        assertTrue(hidden < 0);

        pull(list, -hidden / 2);
        assertEquals(0, reflashes);
        assertEquals(hidden, header.getPaddingTop());

        pull(list, -hidden + 40);
        assertEquals(1, reflashes);
        assertEquals(0, header.getPaddingTop());
        assertEquals("正在刷新...", ((TextView) header.findViewById(R.id.tip)).getText().toString());

        list.reflashComplete();
        assertEquals(hidden, header.getPaddingTop());
        assertTrue(((TextView) header.findViewById(R.id.lastupdate_time)).getText().toString().startsWith("最后更新"));
    }
}
