/*
 * Binds a list of pending friend requests to rows that show an avatar, a name, a sex icon,
 * personal text and an agree button. The constructor builds one request queue with a disk cache
 * under the app cache directory, and an image loader on top of that queue, so avatar loads and
 * agree calls share it. Tapping agree posts both accounts as JSON and shows a blocking progress
 * dialog. On a success reply the adapter swaps its list for a fresh read from the local store and
 * redraws. cancelRequests stops that shared queue.
 */
package com.melvetro.huangqiu.dawm.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.BitmapImageCache;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.image.NetworkImageView;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendRequestAdapter extends BaseAdapter {

	List<UserModel> userList = null;
	Context context = null;
	private LayoutInflater inflater;

	/**
	 * Memory cache size for decoded avatars: 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	int memoryCacheSize = 5 * 1024 * 1024;
	/**
	 * Disk cache cap for the avatar directory: 50 * 1024 * 1024 = 52,428,800 bytes.
	 */
	int diskCacheSize = 50 * 1024 * 1024;
	private RequestQueue requestQueue;
	private SelfImageLoader imageLoader;
	/**
	 * Holds the dialog of the most recent agree tap; every callback dismisses whichever dialog is
	 * stored here when it runs.
	 */
	ProgressDialog loadingDialog = null;

	public FriendRequestAdapter(Context context, List<UserModel> users) {
		inflater = LayoutInflater.from(context);
		this.userList = users;
		this.context = context;
		// Avatars are cached in an "avatar" folder inside the app cache directory.
		File localDir = new File(context.getCacheDir(), "avatar");
		requestQueue = Netroid.newRequestQueue(context, new DiskCache(
				localDir, diskCacheSize));
		imageLoader = new SelfImageLoader(requestQueue, new BitmapImageCache(
				memoryCacheSize), context.getResources(), context.getAssets()) {

			// Every image request made through this loader gets a 30-day cache expiry.
			@Override
			public void makeRequest(ImageRequest request) {
				request.setCacheExpireTime(TimeUnit.DAYS, 30);
			}
		};
	}

	public void setUsers(List<UserModel> users) {
		this.userList = users;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return userList == null ? 0 : userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserModel user = userList.get(position);
		RequestViewHolder holder;
		// Only a fresh row is inflated and has its children looked up; a recycled row reuses the
		// holder kept in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.request_item_layout, null);
			holder = new RequestViewHolder();
			holder.avatarView = (NetworkImageView) convertView
					.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.sexView = (TextView) convertView.findViewById(R.id.sex);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.content);
			holder.agreeView = (TextView) convertView.findViewById(R.id.agree);
			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (RequestViewHolder) convertView.getTag();
		}
		holder.nameView.setText(user.getName());
		// Sex "0" picks the man icon; any other value, null included, picks the woman icon.
		if ("0".equals(user.getSex())) {
			holder.sexView.setBackgroundResource(R.drawable.icon_man);
		} else {
			holder.sexView.setBackgroundResource(R.drawable.icon_woman);
		}
		holder.contentView.setText(user.getPersonalized());
		// The default image shows until the avatar, addressed by the server image path plus the
		// user's avatar name, has loaded.
		holder.avatarView.setDefaultImageResId(R.drawable.default_avatar);
		holder.avatarView
				.setImageUrl(
						"http://www.app-resources.example/ResourceServer/picture/images/"
								+ user.getAvater(), imageLoader);

		holder.agreeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fast repeated taps are ignored, so one press sends one agree call.
				if(!ClickUtil.isFastClick()) {
					// The account is read from the list at tap time, so it comes from whatever
					// list is current then.
					String acc = userList.get(position).getAccount();
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("myacc", ChatDao.getLoginAccount());
						jobj.put("acc", acc);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String url = "http://203.0.113.10/BaseServer/client/agreeAddFriend.do";
					JsonObjectRequest request = new JsonObjectRequest(
							url,
							jobj, new Listener<JSONObject>() {

								@Override
								public void onSuccess(JSONObject response) {
									// The dialog is dismissed before parsing, so it closes even
									// when the reply lacks the expected keys.
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									String res;
									try {
										res = response.getString("res");
										// "0" means accepted: the relation of type "3" between the
										// two accounts in the reply is marked removed and the
										// friend is saved; only if saving succeeds is the list
										// reloaded with the logged-in account's type "3"
										// relations. "1" changes nothing, and any other code shows
										// a short toast.
										if ("0".equals(res)) {
											String myacc = response.getString("myacc");
											String acc = response.getString("acc");
											ChatDao.markRelationRemoved(myacc, acc, "3");
											if(ChatDao.saveFriend(response)) {
												// Replacing userList here means later getCount and
												// getView calls read the reloaded relations.
												userList = ChatDao.getRelationsByType(ChatDao.getLoginAccount(), "3");
												notifyDataSetChanged(); 
											}
										} else if(!"1".equals(res)) {
											CustomToast.makeTextOnBottom(context, 
													"很抱歉，对方请求已过期", Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onError(
										NetroidError error) {
									// Any network failure closes the dialog and shows a short
									// retry toast.
									super.onError(error);
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
									CustomToast.makeTextOnBottom(context,
											"网络不给力，请稍后重试", Toast.LENGTH_SHORT)
											.show();
								}

								@Override
								public void onFinish() {
									super.onFinish();
									if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								}
							});
					// A 5000 ms timeout with zero retries and a backoff multiplier of 1.0, so a
					// slow reply fails after a single attempt.
					request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
					request.addHeader("Accept-Charset", "UTF-8");
					request.setTag("agree");
					requestQueue.add(request);
					// The dialog cannot be closed with back or an outside touch, so it stays up
					// until a callback dismisses it.
					loadingDialog = new ProgressDialog(context);
					loadingDialog.setCancelable(false);
					loadingDialog.setCanceledOnTouchOutside(false);
					loadingDialog.show();
				}
			}
		});
		return convertView;
	}
	
	public void cancelRequests() {
		requestQueue.stop();
	}

	/**
	 * Caches each row's child views so getView skips the lookups on recycled rows.
	 */
	final class RequestViewHolder {
		public NetworkImageView avatarView;
		public TextView nameView;
		public TextView sexView;
		public TextView contentView;
		public TextView agreeView;
	}
}
