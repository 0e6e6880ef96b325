/*
 * Shows one organization's pages in a single screen, keyed by the "oid" string from the starting
 * intent. A slide-out ribbon menu (left title button) and a popup menu (right title button) both
 * route to showFragment, which hides every page held in the six fragment fields and then adds or
 * shows one in R.id.content. The popup also posts follow and unfollow requests on this screen's
 * own request queue and sets the shared attention flag from a success reply; that flag seeds the
 * next popup. The queue is created in onCreate and stopped in onDestroy, and the id and queue are
 * exposed through getters.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.fragment.OrganizationAboutFragment;
import com.melvetro.huangqiu.dawm.fragment.OrganizationActivityFragment;
import com.melvetro.huangqiu.dawm.fragment.OrganizationJoinFragment;
import com.melvetro.huangqiu.dawm.fragment.OrganizationDonationFragment;
import com.melvetro.huangqiu.dawm.fragment.OrganizationMainFragment;
import com.melvetro.huangqiu.dawm.fragment.SunFinancialFragment;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.OrganizationMenuPopupWindow;
import com.melvetro.huangqiu.widget.RibbonMenuView;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.RequestQueue;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationActivity extends BaseActivity {

	/**
	 * Queue owned by this activity, backed by a disk cache in the app cache directory; it exists
	 * only from onCreate until onDestroy stops it, so getRequestQueue is meaningful only in that
	 * span.
	 */
	private RequestQueue requestQueue2 = null;
	private FragmentManager fragmentManager = null;

	private RibbonMenuView ribbonMenu = null;

	protected View titleLayout = null;
	private RelativeLayout titleLeftButton = null;
	private ImageView titleLeftIcon = null;
	private TextView titleText = null;
	private RelativeLayout titleRightButton = null;
	private ImageView titleRightIcon = null;

	/**
	 * Each page field stays null until that page is first shown or is found by tag after
	 * recreation; showFragment treats null as "not yet added".
	 */
	private OrganizationMainFragment mainFragment = null;
	private OrganizationAboutFragment aboutFragment = null;
	private OrganizationActivityFragment activityFragment = null;
	private OrganizationDonationFragment newsFragment = null;
	private SunFinancialFragment memberFragment = null;
	private OrganizationJoinFragment joinFragment = null;
	
	/**
	 * Follow state handed to each new popup menu when it opens; changed by the follow and unfollow
	 * replies and by setAttention, and back to false on every new instance because it is not
	 * saved.
	 */
	boolean attention = false;

	private String organizationId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.organization_main_layout);

		// Replaces the empty default; getStringExtra yields null when the intent has no "oid"
		// extra, and this value is what every request and the feedback screen receive.
		organizationId = this.getIntent().getStringExtra("oid");

		fragmentManager = getSupportFragmentManager();

		// Each new instance builds a fresh queue over the same cache subdirectory.
		File httpCacheDir = new File(getCacheDir(), "dawmDir");
		requestQueue2 = Netroid.newRequestQueue(
				getApplicationContext(),
				new DiskCache(httpCacheDir, 52428800));

		ribbonMenu = (RibbonMenuView) this
				.findViewById(R.id.ribbonMenuView1);
		// Menu ids map to page indexes: main 0, about 1, activities 2, join 5; back closes the
		// screen and any other id falls back to the main page, so indexes 3 and 4 are never chosen
		// from this menu.
		ribbonMenu.setMenuClickCallback(new RibbonMenuView.iRibbonMenuCallback() {

			@Override
			public void RibbonMenuItemClick(int itemId) {

				switch (itemId) {

				case R.id.mainpage:
					showFragment(0);
					break;

				case R.id.aboutOrganization:
					showFragment(1);
					break;

				case R.id.organizationActivity:
					showFragment(2);
					break;

				case R.id.joinOrganization:
					showFragment(5);
					break;

				case R.id.back:
					closeActivity();
					break;

				default:
					showFragment(0);
					break;
				}
			}
		});
		ribbonMenu.setMenuItems(R.menu.organization_menu);

		titleLayout = findViewById(R.id.titleLayout);
		titleLeftButton = (RelativeLayout) this
				.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		// The left title button only opens or closes the ribbon menu.
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ribbonMenu.toggleMenu();
			}
		});
		titleLeftIcon = (ImageView) this
				.findViewById(R.id.titleLeftButtonChild);
		titleLeftIcon.setImageResource(R.drawable.icon_meun);
		titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText("机构详细");

		titleRightButton = (RelativeLayout) this
				.findViewById(R.id.titleRightButton);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps that ClickUtil reports as a fast double click are ignored, and
						// while the ribbon menu is open a tap only closes it instead of opening
						// the popup.
						if (!ClickUtil.isFastDoubleClick()) {
							if (ribbonMenu.isMenuVisible()) {
								ribbonMenu.hideMenu();
							} else {
								// A new popup is built on every tap from the current attention
								// value, so its items reflect the state at the moment it opens,
								// not replies that arrive later.
								final OrganizationMenuPopupWindow popupMenu = new OrganizationMenuPopupWindow(
										OrganizationActivity.this, attention);
								popupMenu
										.setOnMenuListener(new OrganizationMenuPopupWindow.MenuListener() {

											@Override
											public void onItemClicked(int id) {
												switch (id) {

												case R.id.attention: // 关注
													try {
														String acc = ChatDao
																.getLoginAccount();
														// Requests are sent only for a non-blank login
														// account; a null or whitespace-only account shows
														// the login prompt toast instead.
														if (acc != null
																&& !"".equals(acc
																		.trim())) {
															JSONObject params = new JSONObject();
															params.put("acc",
																	acc);
															params.put("oid",
																	organizationId);
															// The reply must be a JSON object with a "res"
															// field; if the field is missing, getString throws,
															// the exception is only printed, and no toast
															// appears.
															JsonObjectRequest request = new JsonObjectRequest(
																	"http://203.0.113.10/BaseServer/client/addAttention.do",
																	params,
																	new Listener() {

																		@Override
																		public void onSuccess(
																				Object jsonObject) {
																			try {
																				JSONObject json = (JSONObject) jsonObject;
																				String res = json
																						.getString("res");
																				// 返回 0 或 1 均视为成功
																				if (!"0"
																						.equals(res)
																						&& !"1"
																								.equals(res)) {
																					showToast(
																							OrganizationActivity.this,
																							"添加关注失败");
																				} else {
																					// Set only after a success reply, so a failed or
																					// unreachable request leaves the flag, and therefore
																					// the next popup, unchanged.
																					attention = true;
																					showToast(
																							OrganizationActivity.this,
																							"添加关注成功");
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}

																		@Override
																		public void onError(
																				NetroidError error) {
																			showToast(
																					OrganizationActivity.this,
																					"添加关注失败，请检查网络连接");
																		}
																	});

															// Same timeout and retry arguments as the unfollow
															// request; the activity list screen passes 0 instead
															// of 1 as the second argument.
															request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
															request.addHeader(
																	"Accept-Charset",
																	"UTF-8");
															requestQueue2
																	.add(request);
														} else {
															showToast(
																	OrganizationActivity.this,
																	"请先登录");
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
													break;

												// Mirrors the follow branch with a different
												// endpoint and clears attention on success.
												case R.id.cancelAttention: // 取消关注
													try {
														String acc = ChatDao
																.getLoginAccount();
														if (acc != null
																&& !"".equals(acc
																		.trim())) {
															JSONObject params = new JSONObject();
															params.put("acc",
																	acc);
															params.put("oid",
																	organizationId);
															JsonObjectRequest request = new JsonObjectRequest(
																	"http://203.0.113.10/BaseServer/client/cancelAttention.do",
																	params,
																	new Listener() {
																		@Override
																		public void onSuccess(
																				Object jsonObject) {
																			try {
																				JSONObject json = (JSONObject) jsonObject;
																				String res = json
																						.getString("res");
																				// 返回 0 或 1 均视为成功
																				if (!"0"
																						.equals(res)
																						&& !"1"
																								.equals(res)) {
																					showToast(
																							OrganizationActivity.this,
																							"取消关注失败");
																				} else {
																					attention = false;
																					showToast(
																							OrganizationActivity.this,
																							"取消关注成功");
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}

																		@Override
																		public void onError(
																				NetroidError error) {
																			showToast(
																					OrganizationActivity.this,
																					"取消关注失败，请检查网络连接");
																		}
																	});

															request.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
															request.addHeader(
																	"Accept-Charset",
																	"UTF-8");
															requestQueue2
																	.add(request);
														} else {
															showToast(
																	OrganizationActivity.this,
																	"请先登录");
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
													break;

												// Opens the same join page as the ribbon menu's join
												// item.
												case R.id.join: //申请加入机构
													showFragment(5);
													break;

												case R.id.feedback: // 反馈
													// The feedback screen receives the same "oid" extra
													// this activity was started with.
													Intent intent = new Intent();
													intent.setClass(
															OrganizationActivity.this,
															OrganizationFeedBackActivity.class);
													intent.putExtra("oid",
															organizationId);
													OrganizationActivity.this
															.startActivity(intent);
													break;

												default:
													break;
												}
											}
										});

								// Drops below the right button, shifted right by half its
								// layout-param width in integer division: a width of 120 gives 60,
								// while the WRAP_CONTENT value -2 gives -1.
								popupMenu.showAsDropDown(v, v.getLayoutParams().width/2, 2);
							}
						}
					}
				});
		titleRightIcon = (ImageView) this
				.findViewById(R.id.titleRightButtonChild);
		titleRightIcon.setImageResource(R.drawable.icon_more_menu);

		// After recreation the FragmentManager restores the pages it already holds, so they are
		// looked up by the same tags showFragment assigns instead of being created twice; a tag
		// that is not found leaves its field null.
		if (savedInstanceState != null) {
			mainFragment = (OrganizationMainFragment) fragmentManager.findFragmentByTag("main");
			aboutFragment = (OrganizationAboutFragment) fragmentManager.findFragmentByTag("about");
			activityFragment = (OrganizationActivityFragment) fragmentManager.findFragmentByTag("activity");
			newsFragment = (OrganizationDonationFragment) fragmentManager.findFragmentByTag("news");
			memberFragment = (SunFinancialFragment) fragmentManager.findFragmentByTag("member");
			joinFragment = (OrganizationJoinFragment) fragmentManager.findFragmentByTag("join");
		}

		// Always switches to the main page, including after recreation, whatever page was visible
		// before.
		this.showFragment(0);
	}

	/**
	 * Builds one transaction that hides every non-null page and then either adds the chosen page
	 * to R.id.content under its tag (first use) or shows the existing one, so at most one page is
	 * visible. Example: showFragment(1) right after start hides main and adds about; a later
	 * showFragment(0) hides about and shows the existing main. An index outside 0 to 5 leaves
	 * every page hidden. The tags must stay in step with the lookups in onCreate.
	 */
	@SuppressLint("Recycle")
	public final void showFragment(int index) {
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		// 实现Fragment之间的切入切出动画
		fragmentTransaction.setCustomAnimations(R.anim.right_in, R.anim.right_out);

		if (mainFragment != null) {
			fragmentTransaction.hide(mainFragment);
		}
		if (aboutFragment != null) {
			fragmentTransaction.hide(aboutFragment);
		}
		if (activityFragment != null) {
			fragmentTransaction.hide(activityFragment);
		}
		if (newsFragment != null) {
			fragmentTransaction.hide(newsFragment);
		}
		if (memberFragment != null) {
			fragmentTransaction.hide(memberFragment);
		}
		if (joinFragment != null) {
			fragmentTransaction.hide(joinFragment);
		}

		switch (index) {

		case 0:
			if (mainFragment == null) {
				mainFragment = new OrganizationMainFragment();
				fragmentTransaction.add(R.id.content, mainFragment, "main");
			} else {
				fragmentTransaction.show(mainFragment);
			}
			break;

		case 1:
			if (aboutFragment == null) {
				aboutFragment = new OrganizationAboutFragment();
				fragmentTransaction.add(R.id.content, aboutFragment, "about");
			} else {
				fragmentTransaction.show(aboutFragment);
			}
			break;

		case 2:
			if (activityFragment == null) {
				activityFragment = new OrganizationActivityFragment();
				fragmentTransaction.add(R.id.content, activityFragment, "activity");
			} else {
				fragmentTransaction.show(activityFragment);
			}
			break;

		case 3:
			if (newsFragment == null) {
				newsFragment = new OrganizationDonationFragment();
				fragmentTransaction.add(R.id.content, newsFragment, "news");
			} else {
				fragmentTransaction.show(newsFragment);
			}
			break;

		case 4:
			if (memberFragment == null) {
				memberFragment = new SunFinancialFragment();
				fragmentTransaction.add(R.id.content, memberFragment, "member");
			} else {
				fragmentTransaction.show(memberFragment);
			}
			break;

		case 5:
			if (joinFragment == null) {
				joinFragment = new OrganizationJoinFragment();
				fragmentTransaction.add(R.id.content, joinFragment, "join");
			} else {
				fragmentTransaction.show(joinFragment);
			}
			break;

		default:
			break;
		}
		// commit queues the transaction to run on the main thread rather than applying it
		// immediately.
		fragmentTransaction.commit();
	}
	
	/**
	 * 按键销毁事件处理
	 * 
	 * @param keyCode
	 *            钮（100多个，包含音量键、导航键、字母键），keyCode相当于键盘对应的键码，系统会为其自动生成对应的常量，并以KEYCODE开头
	 * @param event
	 *            KeyEvent类则包含了诸如按键对应的字符串、重复次数等按键的附加信息
	 * @return 返回true处理掉了该事件，不会继续传递事件了，否则继续向下传递 1、keyCode 按键码。 2、event
	 *         该事件所包含的所有按键信息描述。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false on every path: back closes the ribbon menu if it is open and otherwise
		// finishes, while other keys are neither handled here nor passed to the superclass.
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (ribbonMenu.isMenuVisible()) {
				ribbonMenu.hideMenu();
				flag = false;
			} else {
				finish();
				flag = false;
			}
			break;
		}
		return flag;
	}

	/**
	 * Called by the ribbon menu's back item.
	 */
	public final void closeActivity() {
		this.finish();
	}

	/*
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		// Stops the queue this activity created before the base class tears down.
		requestQueue2.stop();
		super.onDestroy();
	}

	/**
	 * Returns the queue built in onCreate; after onDestroy it is the stopped queue.
	 */
	public final RequestQueue getRequestQueue() {
		return requestQueue2;
	}

	public final String getOrganizationId() {
		return organizationId;
	}

	/**
	 * Lets other code change the follow state that the next popup is built with.
	 */
	public final void setAttention(boolean attention) {
		this.attention = attention;
	}
}
