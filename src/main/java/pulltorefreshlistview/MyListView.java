/*
 * Keeps the header row hidden by a negative top padding equal to its measured height. While a
 * downward drag that began at the top goes on, it shrinks that padding so the header slides into
 * view. Touch events move a small state machine from NONE through PULL and RELEASE to REFLASHING,
 * and reflashViewByState redraws the arrow, spinner, tip and padding from that state.
 */
package pulltorefreshlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView：在列表顶部下拉超过头部(header_layout)的高度后松开，回调onReflash()；
 * 刷新完成后调用reflashComplete()收起头部。
 */
@SuppressLint("SimpleDateFormat")
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * REFLASHING lasts until reflashComplete runs; until then ACTION_DOWN starts no new drag.
	 */
	private static final int NONE = 0, PULL = 1, RELEASE = 2, REFLASHING = 3;
	private View header;
	private int headerHeight;
	private int firstVisibleItem;
	private boolean isRemark; // 按下时列表在顶部
	private int startY;
	private int state = NONE;
	private IReflashListener iReflashListener;

	public interface IReflashListener {
		void onReflash();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.header_layout, null);
		// Measuring with 0 specs (unspecified) gives the header's natural height before any layout
		// pass, and hiding it needs that height.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		topPadding(-headerHeight);
		addHeaderView(header);
		setOnScrollListener(this);
	}

	public void setInterface(IReflashListener iReflashListener) {
		this.iReflashListener = iReflashListener;
	}

	private void topPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header is item 0, so 0 here means the list is scrolled to its very top.
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0 && state != REFLASHING) {
				isRemark = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRemark) {
				int space = (int) ev.getY() - startY;
				// With a header 100 pixels tall, a 50-pixel drag is PULL and shows half the
				// header, while a 140-pixel drag is RELEASE with a top padding of 40.
				state = space <= 0 ? NONE : space > headerHeight + 30 ? RELEASE : PULL;
				topPadding(Math.max(space, 0) - headerHeight);
				reflashViewByState();
			}
			break;
		case MotionEvent.ACTION_UP:
			isRemark = false;
			if (state == RELEASE) {
				state = REFLASHING;
				reflashViewByState();
				if (iReflashListener != null) {
					iReflashListener.onReflash();
				}
			} else if (state == PULL) {
				state = NONE;
				reflashViewByState();
			}
			break;
		}
		// super.onTouchEvent runs for every event, so normal scrolling and item clicks keep
		// working alongside the pull.
		return super.onTouchEvent(ev);
	}

	private void reflashViewByState() {
		TextView tip = (TextView) header.findViewById(R.id.tip);
		header.findViewById(R.id.arrow).setVisibility(state == REFLASHING ? GONE : VISIBLE);
		header.findViewById(R.id.progress).setVisibility(state == REFLASHING ? VISIBLE : GONE);
		tip.setText(state == RELEASE ? "松开可以刷新" : state == REFLASHING ? "正在刷新..." : "下拉可以刷新");
		// PULL and RELEASE keep the padding set during the drag; only NONE hides the header and
		// only REFLASHING shows it in full.
		if (state == NONE) {
			topPadding(-headerHeight);
		} else if (state == REFLASHING) {
			topPadding(0);
		}
	}

	/** 刷新完成：收起头部并显示更新时间 */
	public void reflashComplete() {
		// The onReflash handler must call this when its work ends; otherwise state stays
		// REFLASHING and the pull never restarts.
		state = NONE;
		isRemark = false;
		reflashViewByState();
		TextView lastupdate_time = (TextView) header.findViewById(R.id.lastupdate_time);
		lastupdate_time.setText("最后更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}
}
