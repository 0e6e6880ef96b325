/*
 * A ScrollView that stacks a subclass-supplied header, a fully expanded list and a tap-to-load
 * footer in one vertical LinearLayout, and lets the user drag that content past either end with
 * rising resistance. dispatchTouchEvent turns finger movement into headerOffset or footerOffset,
 * and onLayout shifts the content by their sum. On release, a 5 ms timer drives the handler, which
 * eases the offset back to zero. A header pull longer than refreshThreshold calls onRefresh, and a
 * footer tap calls onLoadMore. The isRefreshing and isLoadingMore flags block overlapping requests
 * until the caller calls finishRefresh or finishLoadMore.
 */
package com.garrivan.refresh_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseCommunityRefresh extends ScrollView {
	
	/**手指按下时的Y坐标**/
	private float downY;
	/**用户手指事件的末端Y坐标**/
	private float lastY;
	
	/**header view的头部偏移量（大于0）**/
	private float headerOffset = 0;
	/**footer view的尾部偏移量（小于0）**/
	private float footerOffset = 0;
	
	/**多点触控状态（-1时跳过下一次移动处理）**/
	private int pointerState;
	/**header或footer已滚动的距离（footer时值为负）**/
	private float pullDistance;
	
	/**列表头部视图**/
	private View headerView = null;
	/**列表底部视图**/
	private View footerView = null;
	/**列表底部文本显示**/
	private TextView loadText = null;
	/**列表底部图片显示**/
	private ImageView loadingImage = null;
	/**列表底部图片动画**/
	private AnimationDrawable loadingAnim = null;
	
	/**列表显示View**/
	private ScrollViewListView listView = null;
	/**包裹列表的头部和底部View的容器**/
	private LinearLayout container = null;
	/**列表滚动定时器**/
	private ScrollTimer scrollTimer;
	/**回弹处理Handler**/
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		// Runs once per timer tick on the handler's looper thread and moves the active offset one
		// step toward zero. The step grows with the remaining offset, where H is the measured
		// height: at offset 0 it is 5 + 15*tan(0) = 5 px, and at H/2 it is 5 + 15*tan(pi/4) = 20
		// px, so long pulls return fast and settle gently.
		@Override
		public final void handleMessage(Message msg) {
			// step非线性变化
			scrollStep = (float) (5 + 15 * Math.tan(Math.PI / 2.0 / getMeasuredHeight() * (headerOffset + Math.abs(footerOffset))));
			// header偏移归0
			if (headerOffset > 0) {
				// The header has priority, so the footer offset is eased only once the header is
				// back at zero.
				headerOffset -= scrollStep;
			}
			// footer偏移归0
			else if (footerOffset < 0) {
				footerOffset += scrollStep;
			}
			// header回到原位置
			if (headerOffset < 0) {
				// Overshoot past zero is clamped so the content stops at its resting place, and
				// the ticks end.
				headerOffset = 0;
				scrollTimer.cancel();
			}
			// footer回到原位置
			if (footerOffset > 0) {
				footerOffset = 0;
				scrollTimer.cancel();
			}
			// 已在原位置，无需继续回弹
			if (headerOffset == 0 && footerOffset == 0) {
				scrollTimer.cancel();
			}
			requestLayout();
		}
	};
	
	/**列表滚动步进值**/
	public float scrollStep = 8.0F;
	/**响应拖动的阻力值**/
	private float dragFactor = 2.5F;
	
	/**是否允许拖动header**/
	private boolean canPullDown = true;
	/**是否允许拖动footer**/
	private boolean canPullUp = true;
	/**业务控制：当前是否处于刷新中**/
	private boolean isRefreshing = false;
	/**业务控制：当前是否处于加载中**/
	private boolean isLoadingMore = false;
	
	/**列表刷新状态监听器**/
	private RefreshListener refreshListener = null;
	/**列表单击事件**/
	private ItemClickListener itemClickListener = null;
	/**列表长按事件**/
	private ItemLongClickListener itemLongClickListener = null;
	
	/**列表刷新阈值**/
	private final int refreshThreshold;
	
	/**
	 * 列表单击
	 */
	public static interface ItemClickListener {

		void onItemClick2(int position);
	}
	
	/**
	 * 列表长按
	 */
	public static interface ItemLongClickListener {

		boolean onItemLongClick2(int position);
	}
	
	/**
	 * 列表刷新状态
	 */
	public static interface RefreshListener {
		
		void onRefresh();

		void onLoadMore();
	}
	
	public BaseCommunityRefresh(Context context) {
		super(context);
		refreshThreshold = dipToPx(context);
		initView(context);
	}
	
	public BaseCommunityRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshThreshold = dipToPx(context);
		initView(context);
	}
	
	public BaseCommunityRefresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshThreshold = dipToPx(context);
		initView(context);
	}
	
	/**
	 * Converts a fixed 50 dp to pixels, rounded to nearest: at density 2.0 this gives (int) 100.5
	 * = 100 px.
	 */
	private static int dipToPx(Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (50 * scale + 0.5f);
	}
	
	private void initView(Context context) {
		// The handler field initializer has already run after super(), so the timer gets a
		// non-null handler.
		scrollTimer = new ScrollTimer(handler);
		setFadingEdgeLength(0);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setBackgroundColor(Color.parseColor("#e0e0e0"));
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		// header 头部固定
		headerView = createHeaderView();
		// createHeaderView is called from this constructor before any subclass field initializers
		// run, so an override cannot rely on its own fields yet.
		if (headerView == null) {
			throw new IllegalArgumentException("headerView can not NULL.");
		}
		container.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 列表布局
		LinearLayout.LayoutParams listlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 gives the list the space between header and footer.
		listlayoutParams.weight = 1.0F;
		listView = new ScrollViewListView(context);
		listView.setOverScrollMode(OVER_SCROLL_NEVER);
		listView.setDivider(context.getResources().getDrawable(R.drawable.divider_bg));
		listView.setPadding(0, (int)(10 * getContext().getResources().getDisplayMetrics().density + 0.5f), 0, 0);
		// 列表单击监听
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick2(position);
				}
			}
		});
		// 列表长按监听
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a listener this returns false, so the long press is not consumed.
				return itemLongClickListener != null ? itemLongClickListener.onItemLongClick2(position) : false;
			}
		});
		container.addView(listView, listlayoutParams);
		// footer 加载更多
		footerView = LayoutInflater.from(context).inflate(R.layout.load_more_layout, null);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				// 如果正在刷新，则不响应加载更多点击事件
				if (!isRefreshing && !isLoadingMore && refreshListener != null) {
					// Until finishLoadMore is called, further footer taps and pull refreshes are
					// ignored.
					isLoadingMore = true;
					refreshListener.onLoadMore();
					loadText.setText("正在加载");
					loadingImage.setVisibility(View.VISIBLE);
					if (!loadingAnim.isRunning()) {
						loadingAnim.start();
					}
				}
			}
		});
		loadText = (TextView) footerView.findViewById(R.id.loadText);
		loadText.setText("点击加载更多");
		loadingImage = (ImageView) footerView.findViewById(R.id.loadingImg);
		loadingImage.setVisibility(View.INVISIBLE);
		loadingImage.setBackgroundResource(R.anim.loading_anim);
		loadingAnim = (AnimationDrawable) loadingImage.getBackground();
		container.addView(footerView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(container);
		updateFooterVisibility();
	}
	
	protected abstract View createHeaderView();
	
	public final View getHeaderView() {
		return headerView;
	}
	
	public final void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public final void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}
	
	public final void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
	
	public final void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
		updateFooterVisibility();
	}
	
	public final void notifyDataChanged() {
		updateFooterVisibility();
	}
	
	public final void finishRefresh() {
		// Only clears the flag; no header view is changed here.
		isRefreshing = false;
	}
	
	public final void finishLoadMore() {
		isLoadingMore = false;
		loadText.setText("点击加载更多");
		loadingImage.setVisibility(View.INVISIBLE);
		if (loadingAnim.isRunning()) {
			loadingAnim.stop();
		}
	}
	
	public final void scrollToTop() {
		listView.setSelection(0);
	}
	
	final class ScrollTimer {

		private Handler handler;
		private Timer timer;
		private ScrollTask task;
		
		public ScrollTimer(Handler handler) {
			this.handler = handler;
			timer = new Timer();
		}

		/**
		 * Any earlier task is cancelled first, so at most one bounce task ticks at a time. The
		 * timer is rebuilt if release() dropped it, as after a detach and a later attach.
		 */
		public final void schedule() {
			if (task != null) {
				task.cancel();
				task = null;
			}
			if (timer == null) {
				timer = new Timer();
			}
			task = new ScrollTask(handler);
			// Fires at once and then every 5 ms on the Timer's own thread.
			timer.schedule(task, 0, 5);
		}

		public final void cancel() {
			if (task != null) {
				task.cancel();
				task = null;
			}
		}

		private void release() {
			cancel();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		/**
		 * 滚动列表任务处理
		 */
		final class ScrollTask extends TimerTask {

			private Handler handler;
			
			public ScrollTask(Handler handler) {
				this.handler = handler;
			}

			@Override
			public final void run() {
				// Posts an empty message so handleMessage runs on the handler's thread rather than
				// on the Timer thread.
				handler.obtainMessage().sendToTarget();
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:             //触摸屏幕时刻
			// A new gesture stops any bounce in progress and re-enables dragging in both
			// directions.
			downY = ev.getY();
			lastY = downY;
			pullDistance = 0;
			scrollTimer.cancel();
			pointerState = 0;
			resetState();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:     //当屏幕上已经有触点(手指)按下的状态，第2个或以后的手指按下的时刻
		case MotionEvent.ACTION_POINTER_UP:       //当屏幕上有多个触点(手指)，抬起其中一个手指的时刻
			// Adding or lifting a finger makes the next move skip the offset changes while still
			// updating lastY, so the jump between finger positions is not read as a drag.
			pointerState = -1;
			break;
		case MotionEvent.ACTION_UP:               //停止触摸时刻
			scrollTimer.schedule();
			//列表刷新状态监听存在、不在刷新状态、不在加载状态、下拉距离大于刷新阈值
			if (refreshListener != null && !isRefreshing && !isLoadingMore && (pullDistance > refreshThreshold) && (pullDistance >= 0)) {
				// pullDistance is negative after a footer drag, so only a header pull beyond
				// refreshThreshold (more than 100 px at density 2) starts a refresh.
				isRefreshing = true;
				refreshListener.onRefresh();
			}
			break;
		case MotionEvent.ACTION_MOVE:             //触摸并移动时刻
			// 得到move中的偏移量值
			float moveOffset = ev.getY() - lastY;
			if (pointerState == 0) {
				// 列表在顶部时拖动header，在底部时拖动footer
				if (canPullDown && (getScrollY() == 0 || getChildAt(0).getHeight() < getHeight() + getScrollY())) {
					// Pulling down moves the header by the movement divided by dragFactor. Pushing
					// up also adds the raw movement, so the header retracts faster: with
					// dragFactor 5, +10 px gives +2, and -10 px gives -2 - 10 = -12.
					headerOffset += moveOffset / dragFactor;
					if (ev.getY() - lastY < 0.0F) {
						headerOffset += moveOffset;
					}
					// header偏移量小于0时归0，改为可拖动footer
					if (headerOffset < 0) {
						headerOffset = 0;
						// Once the header is closed, further upward motion in this gesture goes to
						// the footer branch.
						canPullDown = false;
						canPullUp = true;
					}
					// header偏移量不能超过控件高度
					if (headerOffset > getMeasuredHeight()) {
						headerOffset = getMeasuredHeight();
					}
					pullDistance = headerOffset;
				} else if (canPullUp && getChildAt(0).getHeight() <= getHeight() + getScrollY()) {
					// Mirrors the header branch with the signs reversed: footerOffset stays at or
					// below 0, and moving down retracts it faster.
					footerOffset += moveOffset / dragFactor;
					if (ev.getY() - lastY > 0.0F) {
						footerOffset += moveOffset;
					}
					// footer偏移量大于0时归0，改为可拖动header
					if (footerOffset > 0) {
						footerOffset = 0;
						canPullDown = true;
						canPullUp = false;
					}
					// footer偏移量不能超出控件高度负数
					if (footerOffset < -getMeasuredHeight()) {
						footerOffset = -getMeasuredHeight();
					}
					pullDistance = footerOffset;
				} else {
					resetState();
				}
			} else {
				pointerState = 0;
			}
			lastY = ev.getY();
			// 阻力逐渐增大
			dragFactor = (float)(5 + 3 * Math.tan(Math.PI / 2.0 / getMeasuredHeight() * (headerOffset + Math.abs(footerOffset))));
			requestLayout();
			// 滑动超出控制范围，则发送Cancel
			if (headerOffset + Math.abs(footerOffset) > 8.0F) {
				// Once the content is pulled more than 8 px, children receive a cancel instead of
				// the move.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		default:
			break;
		}
		try {
			// Exceptions from normal dispatch are printed and swallowed, and the event is always
			// reported as handled.
			super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Ignores the given bounds and places the single child at y = headerOffset + footerOffset.
		// A positive value moves the content down above the header, and a negative value moves it
		// up past the footer.
		getChildAt(0).layout(0, (int) (headerOffset + footerOffset), getChildAt(0).getMeasuredWidth(), (int) (headerOffset + footerOffset) + getChildAt(0).getMeasuredHeight());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		scrollTimer.release();
	}
	
	private void resetState() {
		canPullDown = true;
		canPullUp = true;
	}
	
	private void updateFooterVisibility() {
		Adapter adapter = listView.getAdapter();
		// The footer shows only with at least three rows: a count of 2 hides it, and 3 shows it.
		if (adapter == null || adapter.isEmpty()) {
			footerView.setVisibility(View.GONE);
		} else if (adapter.getCount() < 3) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}
	}
	
}
