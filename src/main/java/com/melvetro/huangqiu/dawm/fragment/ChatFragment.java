/*
 * Builds a two-tab screen inside the main activity. One page lists stored conversations and
 * notices read from ChatDao, and the other lists friends sorted by pinyin initial, with a letter
 * side bar and pull-to-refresh. onCreateView inflates both pages and wires the pager,
 * onActivityCreated attaches data and listeners, and onResume reloads both lists, so the adapters
 * made in onActivityCreated must exist before refreshMessages or refreshFriends run. Taps send
 * each message entry to a chat, friend-request, system-message or organization screen according to
 * its type string. A friend refresh posts the local friend list to the server and applies the
 * returned adds, updates and removals before re-sorting, while a scan result comes back through
 * onActivityResult and either opens an organization or activity or posts an activity sign-in whose
 * result code picks the toast or dialog shown.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.ActivityDetailActivity;
import com.melvetro.huangqiu.dawm.AddFriendActivity;
import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.CaptureActivity;
import com.melvetro.huangqiu.dawm.ChatActivity;
import com.melvetro.huangqiu.dawm.FeedBackActivity;
import com.melvetro.huangqiu.dawm.FriendRequestActivity;
import com.melvetro.huangqiu.dawm.NearbyMapActivity;
import com.melvetro.huangqiu.dawm.OrganizationChatActivity;
import com.melvetro.huangqiu.dawm.OrganizationDetailActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.SysMsgActivity;
import com.melvetro.huangqiu.dawm.VoiceHelpActivity;
import com.melvetro.huangqiu.dawm.adapter.MessageListAdapter;
import com.melvetro.huangqiu.dawm.adapter.UserAdapter2;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.MessageListModel;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.sort.CharacterParser;
import com.melvetro.huangqiu.dawm.sort.UserComparator;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.dawm.util.AccountCodec;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.MsgListPopupWindow;
import com.melvetro.huangqiu.widget.OneButtonDialog;
import com.melvetro.huangqiu.widget.OneButtonDialog.ButtonClickListener;
import com.melvetro.huangqiu.widget.PopupMenu;
import com.melvetro.huangqiu.widget.RefreshListView;
import com.melvetro.huangqiu.widget.SideBar;
import com.melvetro.huangqiu.widget.SideBar.OnTouchingLetterChangedListener;
import com.melvetro.huangqiu.widget.VoiceHelpPopupWindow;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout.OnListViewRefreshListener;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the toUpperCase calls without a locale that derive the friends' sort
 * letters.
 */
@SuppressLint("DefaultLocale")
public final class ChatFragment extends Fragment {

	/**
	 * Root of the inflated chat_main layout; it is also the anchor for the voice-help popup,
	 * placed at its top-left corner.
	 */
	private View rootView = null;
	/**
	 * Title-bar menu button; it is visible only while the message tab is selected, as set in
	 * updateTabStyle.
	 */
	private RelativeLayout rightButton = null;
	private ImageView rightButtonIcon = null;
	
	/**
	 * Underline that slides between the tabs; onCreateView sizes it to half the screen width,
	 * which is one tab's width.
	 */
	private ImageView cursorView;// 动画图片
	private TextView chatTab;// 消息Tab
	private TextView friendsTab;// 好友Tab
	private ViewPager viewPager;// 页卡内容
	private List<View> pageViews;// Tab页面列表
	
	/**
	 * Set in onCreateView to half the screen width, so each of the two tabs gets an equal share.
	 */
	private int tabWidth;// Tab图片宽度
	/**
	 * Computed as (avgWidth - tabWidth) / 2; since tabWidth is assigned avgWidth, it comes out 0
	 * and the slides start at the left edge.
	 */
	private int tabOffset = 0;// 动画图片偏移量
	/**
	 * Page the cursor currently sits on; onPageSelected reads it to choose where the slide starts,
	 * then overwrites it with the new page.
	 */
	private int currentPage = 0;// 当前页卡编号
	
	private View strangerView = null;
	private View friendsView = null;
	
	private RefreshListView strangerListView = null;
	private MessageListAdapter messageAdapter = null;
	/**
	 * Backing list for the message page; refreshMessages replaces it, and the click handlers read
	 * this field at click time, so they always index the latest list.
	 */
	List<MessageListModel> messageList = null;
	private RelativeLayout emptyChatView = null;
	
	PullableListView friendListView = null;
	PullToRefreshLayout refreshLayout = null;
	UserAdapter2 friendAdapter = null;
	/**
	 * Friends sorted by sort letter; loadFriends and refreshFriends replace it, and the friend
	 * click handler indexes it directly by list position.
	 */
	List<UserModel> friendList = null;
	private SideBar sideBar = null;
	/**
	 * Letter overlay that the side bar shows while it is dragged; it is hidden on page changes and
	 * on friend taps so it does not linger.
	 */
	TextView dialogText = null;
	private UserComparator pinyinComparator = null;
	private CharacterParser characterParser;
	
	private View noFriendView = null;
	private TextView addFriendButton = null;
	
	/**
	 * Built on the first menu-button tap and reused afterwards, so its three actions are added
	 * only once.
	 */
	private PopupMenu moreMenu;
	
	private RelativeLayout leftButton = null; 
	private ImageView leftButtonIcon = null;
	
	/**
	 * Request queue taken from the host activity, which the fragment casts to BeeMainActivity
	 * throughout.
	 */
	RequestQueue requestQueue;
	
	/**
	 * Moves the tab cursor with a 300 ms slide and restyles the tabs whenever the pager reports a
	 * newly selected page.
	 */
	public final class TabPageChangeListener implements OnPageChangeListener {

		/**
		 * Snapshot of the tab geometry taken when the listener is constructed, so it has to be
		 * created after onCreateView computes tabWidth and tabOffset. On a 1080-pixel screen,
		 * tabWidth is 540 and tabOffset is 0, which gives firstSlide 540 and secondSlide 1080.
		 */
		int firstSlide = tabOffset * 2 + tabWidth;
		int secondSlide = firstSlide * 2;
		
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			if(dialogText != null){
				dialogText.setVisibility(View.GONE);
			}
			// The slide starts at the previous page's position and ends at the new one's; going
			// from page 0 to page 1, for example, animates from tabOffset 0 to firstSlide 540.
			switch (position) {
			case 0:
				updateTabStyle(0);
				if (currentPage == 1) {
					animation = new TranslateAnimation(firstSlide, 0, 0, 0);
				} else if (currentPage == 2) {
					animation = new TranslateAnimation(secondSlide, 0, 0, 0);
				}
				break;
			case 1:
				updateTabStyle(1);
				if (currentPage == 0) {
					animation = new TranslateAnimation(tabOffset, firstSlide, 0, 0);
				} else if (currentPage == 2) {
					animation = new TranslateAnimation(secondSlide, firstSlide, 0, 0);
				}
				break;
			case 2:
				updateTabStyle(2);
				if (currentPage == 0) {
					animation = new TranslateAnimation(tabOffset, secondSlide, 0, 0);
				} else if (currentPage == 1) {
					animation = new TranslateAnimation(firstSlide, secondSlide, 0, 0);
				}
				break;
			}
			// Recorded before the animation starts, so the next selection slides from this page.
			currentPage = position;
			// fillAfter keeps the cursor at the slide's end position instead of letting it snap
			// back once the animation finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursorView.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}

	/**
	 * Pager adapter over a fixed list of page views that uses each view itself as the page key.
	 */
	public final class ViewListPagerAdapter extends PagerAdapter {
		public List<View> views;

		public ViewListPagerAdapter(List<View> views) {
			this.views = views;
		}

		/**
		 * Removes the released page's view from the pager; the view stays in the list, so
		 * instantiateItem can add it back later.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * Adds the page view to the pager at child index 0 and returns that same view as the key,
		 * which isViewFromObject then matches by identity.
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			if(position < 3){
				((ViewPager) view).addView(views.get(position % 3), 0);
			}
			return views.get(position % 3);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader loader) {
		}

		/**
		 * No pager state is saved or restored; pages come back from the views held in the list.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}

	/**
	 * Attaches data and listeners to the views found in onCreateView, which the fragment lifecycle
	 * has already run by this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		requestQueue = ((BeeMainActivity)getActivity()).getRequestQueue();
		
		pinyinComparator = new UserComparator();
		characterParser = CharacterParser.getInstance();
		
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignores rapid repeat taps so the menu is not opened twice.
				if(ClickUtil.isFastDoubleClick()){
					return;
				}
				if(moreMenu == null){
					moreMenu = new PopupMenu((BeeMainActivity)getActivity(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					moreMenu.setItemOnClickListener(new PopupMenu.OnItemOnClickListener() {
						
						@Override
						public void onItemClick(com.melvetro.huangqiu.widget.PopupMenu.ActionItem item, int position) {
							// Positions follow the order of the addAction calls below: 0 is voice
							// help, 1 is scan and 2 is feedback, so reordering those calls changes
							// what each item does.
							switch(position){
							case 0:
								{
									// Voice help needs a logged-in account; without one, only a
									// toast is shown.
									if(!ChatDao.hasLoginUser()){
										CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000).show();
									} else {
										Intent intent = new Intent();
										intent.setClass((BeeMainActivity)getActivity(), VoiceHelpActivity.class);
										startActivity(intent);
									}
								}
								break;
								
							case 1:
								{
									Intent intent = new Intent();
									intent.setClass((BeeMainActivity)getActivity(), CaptureActivity.class);
									intent.putExtra("from", 2);
									// Request code 100 is matched in onActivityResult, which reads
									// the scanned text from the returned intent.
									startActivityForResult(intent, 100);
								}
								break;
							case 2:
								{
									Intent intent = new Intent();
									intent.setClass((BeeMainActivity)getActivity(), FeedBackActivity.class);
									startActivity(intent);
								}
								break;
							}
						}
					});
					moreMenu.addAction("语音求助");
					moreMenu.addAction("扫一扫");
					moreMenu.addAction("意见反馈");
				}
				
				moreMenu.show(v);
			}
		});
		
		chatTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(0);
			}
		});
		
		friendsTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectTab(1);
			}
		});
		
		messageList = new ArrayList<MessageListModel>();
		// Loads the stored conversations of the logged-in account.
		messageList = ChatDao.getMessageList(ChatDao.getLoginAccount());
		messageAdapter = new MessageListAdapter(getActivity(), messageList);
		strangerListView.setAdapter(messageAdapter);
		strangerListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Positions run one ahead of messageList, so position 1 is the first message. Type
				// "1" opens system messages, "0" opens a one-to-one chat with the sender's
				// account, name and avatar, "2" opens friend requests, and "3" opens an
				// organization chat keyed by the sender as o_id; a null or any other type does
				// nothing.
				if(messageList.get(position - 1).getType() != null && messageList.get(position - 1).getType().equals("1")){
					Intent intent = new Intent();
					intent.setClass((BeeMainActivity)getActivity(), SysMsgActivity.class);
					startActivity(intent);
				} else if(messageList.get(position - 1).getType() != null && messageList.get(position - 1).getType().equals("0")){
					Intent intent = new Intent();
					intent.putExtra("acc", messageList.get(position - 1).getFromU());
					intent.putExtra("name", messageList.get(position - 1).getFromname());
					intent.putExtra("avatar", messageList.get(position - 1).getFromavatar());
					intent.setClass((BeeMainActivity)getActivity(), ChatActivity.class);
					startActivity(intent);
				} else  if(messageList.get(position - 1).getType() != null && messageList.get(position - 1).getType().equals("2")){
					Intent intent = new Intent();
					intent.setClass((BeeMainActivity)getActivity(), FriendRequestActivity.class);
					startActivity(intent);
				} else  if(messageList.get(position - 1).getType() != null && messageList.get(position - 1).getType().equals("3")){
					Intent intent = new Intent();
					intent.putExtra("o_id", messageList.get(position - 1).getFromU());
					intent.putExtra("name", messageList.get(position - 1).getFromname());
					intent.putExtra("logo", messageList.get(position - 1).getFromavatar());
					intent.putExtra("from", false);
					intent.setClass((BeeMainActivity)getActivity(), OrganizationChatActivity.class);
					startActivity(intent);
				} 
				
			}
			
		});
		
		strangerListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Deleting a type "2" entry also removes relation rows of type '3' between the
				// message's recipient and its sender, so the stored request goes away together
				// with its list entry.
				if("2".equals(messageList.get(position - 1).getType())){
					final MsgListPopupWindow popupWindow = new MsgListPopupWindow((BeeMainActivity)getActivity(), R.layout.msg_list_menu_pop_layout);
					int w = popupWindow.getWidth();
					
					DisplayMetrics dm = getResources().getDisplayMetrics();
					float px = dm.widthPixels;
					
					// Centers the popup horizontally and lifts it above the row. With a 1080-pixel
					// screen, a 400-pixel-wide popup, a 160-pixel row and a 120-pixel popup
					// height, x is 340 and the drop-down is shifted up by 80 + 120 = 200.
					float xpos = (px - w)/2;
					float ypos = view.getHeight() / 2 + popupWindow.getHeight();
					popupWindow.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener() {
						
						@Override
						public void onDeleteClicked() {
							ChatDao.deleteMessage(messageList.get(position - 1).getId());
							String myacc = messageList.get(position - 1).getToU();
							String fdacc = messageList.get(position - 1).getFromU();
							SQLiteDatabase sqldb = DawmApplication.getInstance().getDataManager().getWritableDatabase();
							String sql = "delete from relation where myacc = ? and account = ? and type = '3' ";
					        // Any failure of the delete is swallowed; the database is closed in
					        // finally, and the list reloads either way.
					        try {
					        	sqldb.execSQL(sql, new Object[]{myacc, fdacc});
					        } catch (Exception e){
					        } finally {
					        	if(sqldb != null){
					        		sqldb.close();
					        	}
					        }
					        // Reloads from ChatDao so the deleted entry disappears and both the
					        // empty view and the unread badges update.
					        refreshMessages();
						}
					});
					popupWindow.showAsDropDown(view, (int)xpos, (int)-ypos);
				} else {
					final MsgListPopupWindow popupWindow = new MsgListPopupWindow((BeeMainActivity)getActivity(), R.layout.msg_list_menu_pop_layout);
					int w = popupWindow.getWidth();
					
					DisplayMetrics dm = getResources().getDisplayMetrics();
					float px = dm.widthPixels;
					
					float xpos = (px - w)/2;
					float ypos = view.getHeight() / 2 + popupWindow.getHeight();
					popupWindow.setOnMenuListener(new MsgListPopupWindow.MsgListPoppupWindowListener() {
						
						@Override
						public void onDeleteClicked() {
							ChatDao.deleteMessage(messageList.get(position - 1).getId());
							refreshMessages();
						}
					});
					popupWindow.showAsDropDown(view, (int)xpos, (int)-ypos);
				}
				// Returning true consumes the long press, so the item click handler does not fire
				// as well.
				return true;
			}
			
		});
		
		// Shows the empty placeholder instead of the list when there are no messages;
		// refreshMessages repeats this check after each reload.
		if(messageList != null && messageList.size() > 0){
			emptyChatView.setVisibility(View.GONE);
			strangerListView.setVisibility(View.VISIBLE);
		} else {
			emptyChatView.setVisibility(View.VISIBLE);
			strangerListView.setVisibility(View.GONE);
		}
		
		sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first friend whose sort letter matches the touched letter; -1 means
				// no friend falls under that letter, so the list stays where it is.
				int position = friendAdapter.getPositionForSection(s.charAt(0));
				if(position != -1){
					friendListView.setSelection(position);
				}
			}
		});
		
		friendListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				if(dialogText != null){
					dialogText.setVisibility(View.GONE);
				}
				Intent intent = new Intent();
				// Unlike the message list, friend positions map straight to friendList indexes
				// with no offset.
				intent.putExtra("acc", friendList.get(position).getAccount());
				intent.putExtra("name", friendList.get(position).getName());
				intent.putExtra("avatar", friendList.get(position).getAvater());
				intent.setClass((BeeMainActivity)getActivity(), ChatActivity.class);
				startActivity(intent);
			}
		});
		
		refreshLayout.setOnRefreshListener(new OnListViewRefreshListener() {
			
			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				// The refresh stops early and reports failure when nobody is logged in or there is
				// no network.
				final String myAcount = ChatDao.getLoginAccount();
				if(myAcount == null || myAcount.trim().equals("")){
					CustomToast.makeTextOnBottom(getActivity(), "请先登录", 0).show();
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					return;
				}
				
				if(!ClickUtil.isNetworkAvailable(getActivity())){
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
					return;
				}
				// A repeat pull within the fast-click window ends as a success without sending a
				// request.
				if(ClickUtil.isFastDoubleClick()){
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					return;
				}
				
				JSONObject jsonParams = new JSONObject();
				try {
					String loginAcc = ChatDao.getLoginAccount();
					if(loginAcc == null || loginAcc.equals("")){
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						return;
					}
					jsonParams.put("acc", loginAcc);
					// The request carries the account and its current type-0 relation accounts,
					// and the reply is read as separate lists of added, updated and deleted
					// friends.
					jsonParams.put("flist", ChatDao.getRelationAccounts(loginAcc, 0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				JsonObjectRequest request = new JsonObjectRequest(
						"http://203.0.113.10/AppServer/client/refreshFriend.do", jsonParams, new Listener() {
							
							@Override
							public void onSuccess(Object data) {
								JSONObject response = (JSONObject)data;
								TrafficLogger.logTraffic("ChatFragment请求：刷新知音");
								try {
									// If any of the three arrays is missing, the exception is
									// thrown before anything is stored and refreshFriends is
									// skipped, but the pull still finishes as a success.
									JSONArray addArray = response.getJSONArray("fadd");
									JSONArray updateArray = response.getJSONArray("fupdate");
									JSONArray deleteArray = response.getJSONArray("fdelete");
									
									// Adds, updates and removals are applied to type-0 relations
									// in that order, and then the sorted friend list is rebuilt
									// from the database.
									ChatDao.insertRelations(addArray, 0);
									ChatDao.updateRelations(updateArray, 0);
									ChatDao.markRelationsRemoved(deleteArray, 0);
									
									refreshFriends();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
							}
							
							@Override
							public void onError(NetroidError error) {
								super.onError(error);
								refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
							}
							
							@Override
							public void onCancel() {
	                    		super.onCancel();
	                    		// A cancelled request still ends the pull as a success, so the
	                    		// refresh indicator closes.
	                    		refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
	                    	}
						});
				
				// 5-second timeout, no retries and a backoff multiplier of 1.
				request.setRetryPolicy(new DefaultRetryPolicy(
						5000, 
						0, 
						1.0f));
				request.addHeader("Accept-Charset", "UTF-8");
				requestQueue.add(request);
			}
			
		});
		
		// Creates the friend adapter; refreshFriends reuses it, so this call has to come before
		// the first refreshFriends in onResume.
		loadFriends();
	}
	
	/**
	 * Reads the account's type-0 relations, tags each with a sort letter, sorts them and attaches
	 * a new adapter, then shows either the side bar or the no-friend view.
	 */
	private void loadFriends(){
		friendList = new ArrayList<UserModel>();
		friendList = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "0");

		int size = friendList.size();
		for (int i = 0; i < size; i++) {
			String st = friendList.get(i).getName();
			String pinyin = characterParser.toPinyin(st);	
			// The sort letter is the upper-cased first pinyin character: a name whose pinyin
			// starts with z gets "Z", while one starting with a digit or symbol falls back to "#".
			String firstLetter = pinyin.substring(0, 1).toUpperCase();
			if (firstLetter.matches("[A-Z]")) {
				friendList.get(i).setSortLetters(firstLetter.toUpperCase());
			} else {
				friendList.get(i).setSortLetters("#");
			}
		}
		// Sorting happens after tagging, so the list order lines up with the letters the side bar
		// jumps to.
		Collections.sort(friendList, pinyinComparator);
		
		friendAdapter = new UserAdapter2(getActivity(), friendList);
		friendListView.setAdapter(friendAdapter);
		if(friendList != null && friendList.size() > 0){
			sideBar.setVisibility(View.VISIBLE);
			noFriendView.setVisibility(View.GONE);
		} else {
			sideBar.setVisibility(View.GONE);
			noFriendView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reloads the message list into the existing adapter, toggles the empty view and asks the host
	 * activity to update its unread badges; it needs the messageAdapter created in
	 * onActivityCreated.
	 */
	public void refreshMessages(){
		messageList = ChatDao.getMessageList(ChatDao.getLoginAccount());
		messageAdapter.setMessages(messageList);
		
		if(messageList != null && messageList.size() > 0){
			emptyChatView.setVisibility(View.GONE);
			strangerListView.setVisibility(View.VISIBLE);
		} else {
			emptyChatView.setVisibility(View.VISIBLE);
			strangerListView.setVisibility(View.GONE);
		}
		
		((BeeMainActivity)getActivity()).updateUnreadBadges();
	}
	
	/**
	 * Uses the same tagging and sorting as loadFriends, but hands the list to the existing adapter
	 * through setUsers instead of creating a new adapter.
	 */
	@SuppressLint("DefaultLocale")
	public void refreshFriends(){
		friendList = new ArrayList<UserModel>();
		friendList = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "0");

		int size = friendList.size();
		for (int i = 0; i < size; i++) {
			String st = friendList.get(i).getName();
			String pinyin = characterParser.toPinyin(st);	
			String firstLetter = pinyin.substring(0, 1).toUpperCase();
			if (firstLetter.matches("[A-Z]")) {
				friendList.get(i).setSortLetters(firstLetter.toUpperCase());
			} else {
				friendList.get(i).setSortLetters("#");
			}
		}
		Collections.sort(friendList, pinyinComparator);
		friendAdapter.setUsers(friendList);
		if(friendList != null && friendList.size() > 0){
			sideBar.setVisibility(View.VISIBLE);
			noFriendView.setVisibility(View.GONE);
		} else {
			sideBar.setVisibility(View.GONE);
			noFriendView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inflates the layout, finds every view the later callbacks use and sizes the tab cursor; no
	 * list data is loaded here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chat_main, container, false);
		
		rightButton = (RelativeLayout)rootView.findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButtonIcon = (ImageView)rootView.findViewById(R.id.titleRightButtonChild);
		rightButtonIcon.setImageResource(R.drawable.title_menu_selector);
		
		cursorView = (ImageView) rootView.findViewById(R.id.cursor);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each of the two tabs gets half the screen, so a 1080-pixel width gives 540.
		int avgWidth = dm.widthPixels / 2;
		tabWidth = avgWidth;
		tabOffset = (avgWidth - tabWidth) / 2;
		
		LayoutParams lp = cursorView.getLayoutParams();
		lp.width = dm.widthPixels / 2;
		cursorView.setLayoutParams(lp);
		
		chatTab = (TextView) rootView.findViewById(R.id.text1);
		// The message tab starts highlighted, matching the pager's initial page 0.
		chatTab.setTextColor(getResources().getColor(R.color.tab_color));
		friendsTab = (TextView) rootView.findViewById(R.id.text2);
		
		viewPager = (ViewPager)rootView.findViewById(R.id.vPager);
		pageViews = new ArrayList<View>();
		
		// init Tab Page 
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		strangerView = layoutInflater.inflate(R.layout.chat_stranger_list_layout, null);
		friendsView = layoutInflater.inflate(R.layout.chat_friends_list_layout, null);

		// The order of pages sets the tab indexes: the message page is 0 and the friends page is
		// 1, matching chatTab and friendsTab.
		pageViews.add(strangerView);
		pageViews.add(friendsView);
		
		emptyChatView = (RelativeLayout)strangerView.findViewById(R.id.nochat);
		strangerListView = (RefreshListView)strangerView.findViewById(R.id.strangerListView);
		strangerListView.setDividerHeight(0);
		// The message list neither pulls to refresh nor loads more; only the friends page
		// refreshes, through refreshLayout.
		strangerListView.setCanRefresh(false);
        strangerListView.setCanLoadMore(false);
		
		sideBar = (SideBar)friendsView.findViewById(R.id.sidrbar);
		dialogText = (TextView)friendsView.findViewById(R.id.dialog);
		// The side bar displays the touched letter in dialogText.
		sideBar.setTextView(dialogText);
		
		refreshLayout = ((PullToRefreshLayout) friendsView.findViewById(R.id.refresh_view));
		friendListView = ((PullableListView) friendsView.findViewById(R.id.content_view));
		friendListView.setDividerHeight(0);
		friendListView.setCanLoadMore(false);
		noFriendView = friendsView.findViewById(R.id.noFriens);
		
		viewPager.setAdapter(new ViewListPagerAdapter(pageViews));
		viewPager.setCurrentItem(0);
		// Created only after tabWidth and tabOffset are set, because the listener captures its
		// slide distances when it is constructed.
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		
		addFriendButton = (TextView)rootView.findViewById(R.id.addFriend);
		addFriendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ClickUtil.isFastDoubleClick()){
					return;
				}
				// Adding friends needs a logged-in account; without one, only a toast appears.
				if(!ChatDao.hasLoginUser()){
					CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000).show();
				} else {
					Intent intent = new Intent();
					intent.setClass((BeeMainActivity)getActivity(), AddFriendActivity.class);
					startActivity(intent);
				}
			}
		});
		
		leftButton = (RelativeLayout)rootView.findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ClickUtil.isFastDoubleClick()){
					return;
				}
				// Voice help and the nearby map are offered only to a logged-in user, in a popup
				// placed at the top-left of rootView.
				if(!ChatDao.hasLoginUser()){
					CustomToast.makeTextOnTop(getActivity(), "请先登录", 2000).show();
				} else {
					VoiceHelpPopupWindow popupWindow = new VoiceHelpPopupWindow(getActivity());
					popupWindow.setOnPoppupWindowListener(new VoiceHelpPopupWindow.ChatPoppupWindowListener() {
						
						@Override
						public void onVoiceHelpClicked() {
							Intent intent = new Intent();
							intent.setClass((BeeMainActivity)getActivity(), VoiceHelpActivity.class);
							startActivity(intent);
						}
						
						@Override
						public void onNearByClicked() {
							Intent intent = new Intent();
							intent.setClass((BeeMainActivity)getActivity(), NearbyMapActivity.class);
							startActivity(intent);
						}
					});
					popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
				}
			}
		});
		
		leftButtonIcon = (ImageView)rootView.findViewById(R.id.titleLeftButtonChild);
		leftButtonIcon.setImageResource(R.drawable.icon_urgency);
		
		return rootView;
	}
	
	/**
	 * Restyles the tabs at once and then moves the pager, whose page-change callback restyles them
	 * again and slides the cursor; a position outside 0 to 2 changes nothing.
	 */
	public void selectTab(int position) {
		updateTabStyle(position);
		if (position >= 0 && position <= 2) {
			viewPager.setCurrentItem(position);
		}
	}
	
	/**
	 * Tab 0 shows the menu button, tab 1 swaps it for the add-friend button and tab 2 hides both;
	 * the selected tab's text takes tab_color and the others turn black.
	 */
	private void updateTabStyle(int currSelTab) {
		switch (currSelTab) {
		case 0:
			rightButton.setVisibility(View.VISIBLE);
			addFriendButton.setVisibility(View.GONE);
			chatTab.setTextColor(getResources().getColor(R.color.tab_color));
			friendsTab.setTextColor(getResources().getColor(R.color.black_color));
			break;
		case 1:
			rightButton.setVisibility(View.GONE);
			addFriendButton.setVisibility(View.VISIBLE);
			chatTab.setTextColor(getResources().getColor(R.color.black_color));
			friendsTab.setTextColor(getResources().getColor(R.color.tab_color));
			break;
		case 2:
			rightButton.setVisibility(View.GONE);
			addFriendButton.setVisibility(View.GONE);
			chatTab.setTextColor(getResources().getColor(R.color.black_color));
			friendsTab.setTextColor(getResources().getColor(R.color.black_color));
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request code 100, the scan started from the menu, is handled here.
		switch(requestCode){
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				String result = intent.getStringExtra("data");
				final String aid;
				// The scanned text is decoded before parsing; a null result becomes an empty
				// string, which fails to parse as JSON and lands in the catch, so nothing is
				// shown.
				result = AccountCodec.decode(result);
				if(result == null){
					result = "";
				}
				try {
					JSONObject jObj = new JSONObject(result);
					String type = jObj.optString("type");
					// Type "0" opens an organization by oid, "1" opens an activity by aid, "2"
					// signs in to an activity, and anything else shows an invalid-result toast.
					if("0".equals(type)){
						//组织
						Intent detailIntent = new Intent();
						detailIntent.setClass(getActivity(), OrganizationDetailActivity.class);
						detailIntent.putExtra("oid", jObj.optString("oid"));
						startActivity(detailIntent);
					} else if("1".equals(type)){
						//活动
						Intent detailIntent = new Intent();
						detailIntent.putExtra("aid", jObj.optString("aid"));
						detailIntent.putExtra("from", 0);
						detailIntent.setClass((BeeMainActivity)getActivity(), ActivityDetailActivity.class);
						startActivity(detailIntent);
					} else if("2".equals(type)){
						//二维码签到
						JSONObject jsonParams = new JSONObject();
						// getString throws if oid or aid is missing, which skips both the request
						// and the progress indicator.
						jsonParams.put("oid", jObj.getString("oid"));
						jsonParams.put("aid", jObj.getString("aid"));
						jsonParams.put("acc", ChatDao.getLoginAccount());
						
						// Kept final so the response listener can pass it on to
						// handleSignInResult.
						aid = jObj.getString("aid");
						JsonObjectRequest zxSignRequest = new JsonObjectRequest(
								"http://203.0.113.10/AppServer/client/activitySignIn.do", jsonParams, new Listener() {
									
									@Override
									public void onSuccess(Object data) {
										JSONObject response = (JSONObject)data;
										((BeeMainActivity)getActivity()).dismissProgress();
										handleSignInResult(response, aid);
									}
									
									@Override
									public void onError(NetroidError error) {
										((BeeMainActivity)getActivity()).dismissProgress();
									}
									
									@Override
									public void onCancel() {
										((BeeMainActivity)getActivity()).dismissProgress();
			                    	}
						});
						// 8-second timeout with one retry.
						zxSignRequest.setRetryPolicy(new DefaultRetryPolicy(
								8000, 
								1, 
								1.0f));
						zxSignRequest.addHeader("Accept-Charset", "UTF-8");
						// The progress indicator is shown right after queuing, and each listener
						// path dismisses it.
						requestQueue.add(zxSignRequest);
						((BeeMainActivity)getActivity()).showProgress(getActivity(), "");
					} else {
						CustomToast.makeTextOnTop(getActivity(), "扫描结果无效", 2000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		// Called for every request code, after any scan handling.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Maps the server's res code. "0" confirms the sign-in and opens the activity, "1" asks the
	 * user to register first, and "3" reports an earlier sign-in; both of those dialogs open the
	 * activity from their button. "2", "4", "5" and any other code show a plain failure dialog,
	 * and a reply without res is caught with nothing shown.
	 */
	protected void handleSignInResult(JSONObject result, final String aid) {
		try {
			String resCode = result.getString("res");
			if("0".equals(resCode)){
				//签到成功
				((BeeMainActivity)getActivity()).showToast(getActivity(), "签到成功，非常欢迎您参加此次活动");
				Intent detailIntent = new Intent();
				detailIntent.putExtra("aid", aid);
				detailIntent.putExtra("from", 0);
				detailIntent.setClass((BeeMainActivity)getActivity(), ActivityDetailActivity.class);
				startActivity(detailIntent);
			} else if("1".equals(resCode)){
				//提示先报名该活动
				OneButtonDialog dialog = new OneButtonDialog(
						getActivity(),
						"签到失败",
						"签到失败，请先报名该活动",
						112);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnButtonClickListener(new ButtonClickListener() {
					
					@Override
					public void onButtonClicked() {
						//跳转活动详情
						Intent detailIntent = new Intent();
						detailIntent.putExtra("aid", aid);
						detailIntent.putExtra("from", 0);
						detailIntent.setClass((BeeMainActivity)getActivity(), ActivityDetailActivity.class);
						startActivity(detailIntent);
					}
				});
				dialog.show();
			} else if("2".equals(resCode)){
				//提示签到失败，此活动已结束
				showMessageDialog("签到失败", "签到失败，该活动已结束");
			} else if("3".equals(resCode)){
				//提示已经签到
				OneButtonDialog dialog = new OneButtonDialog(
						getActivity(),
						"温馨提示",
						"您已经签到",
						112);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnButtonClickListener(new ButtonClickListener() {
					@Override
					public void onButtonClicked() {
						//跳转活动详情
						Intent detailIntent = new Intent();
						detailIntent.putExtra("aid", aid);
						detailIntent.putExtra("from", 0);
						detailIntent.setClass((BeeMainActivity)getActivity(), ActivityDetailActivity.class);
						startActivity(detailIntent);
					}
				});
				dialog.show();
			} else if("4".equals(resCode)){
				//提示二维码错误
				showMessageDialog("签到失败", "二维码信息错误");
			} else if("5".equals(resCode)){
				//该用户未被邀请参加此次活动
				showMessageDialog("签到失败", "您还未被邀请参加该活动");
			} else {
				//签到失败
				showMessageDialog("签到失败", "很抱歉，签到失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a one-button dialog with no button listener that closes on back or on a touch outside
	 * it.
	 */
	private void showMessageDialog(String title, String message){
		OneButtonDialog dialog = new OneButtonDialog(
				getActivity(),
				title,
				message,
				112);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reloads both pages on every resume, so changes stored while another screen was in front show
	 * up on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		refreshMessages();
		refreshFriends();
	}
}
