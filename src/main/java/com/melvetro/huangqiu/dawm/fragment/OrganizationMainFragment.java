/*
 * Shows an organization's main page: onCreateView inflates the layout, shows the loading panel,
 * hides the detail panel and wires the click handlers. onActivityCreated takes the host's request
 * queue, builds an image loader on it and posts the login account and organization id. The reply
 * goes to loadMainPage, which fills the header texts, logo and news list and swaps the panels, or
 * to showLoadError. The news field is filled by loadMainPage and read by the row-click handler by
 * position. Every handler casts the host to OrganizationActivity, so the fragment must be attached
 * to that activity.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.MerberListActivity;
import com.melvetro.huangqiu.dawm.NewsDetailActivity;
import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.adapter.NewsAdapter;
import com.melvetro.huangqiu.dawm.model.NewsModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationMainFragment extends Fragment {
	
	/**
	 * Borrowed from the host activity in onActivityCreated; it is null until then.
	 */
	private RequestQueue requestQueue;
	/**
	 * Built once per onActivityCreated over the shared queue and used only to fetch the logo in
	 * loadMainPage.
	 */
	com.melvetro.network.netroid.loader.ImageLoader imageLoader;
	
	/**
	 * Visible while the request is pending; both the success path and showLoadError hide it.
	 */
	RelativeLayout loadingLayout = null;
	RelativeLayout detailLayout = null;
	CircleImageView logoView = null;
	TextView nameText = null;
	TextView signatureText = null;
	TextView memberText = null;
	TextView fansText = null;
	TextView activitiesText = null;
	
	private View merberLayout = null;
	private View activityLayout = null;
	
	ListView listView = null;
	NewsAdapter adapter = null;
	
	/**
	 * Null until a successful reply; the adapter is built from this same list, so row positions
	 * index it directly.
	 */
	List<NewsModel> news = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.organization_mainpage_layout, container, false);
		logoView = (CircleImageView)v.findViewById(R.id.logo);
		logoView.setDefaultImageResId(R.drawable.logo);
		detailLayout = (RelativeLayout)v.findViewById(R.id.detailLayout);
		// Starting state; loadMainPage reverses it only when the reply's res is "0".
		detailLayout.setVisibility(View.GONE);
		loadingLayout = (RelativeLayout)v.findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		nameText = (TextView)v.findViewById(R.id.name);
		signatureText = (TextView)v.findViewById(R.id.signature);
		memberText = (TextView)v.findViewById(R.id.member);
		fansText = (TextView)v.findViewById(R.id.fans);
		activitiesText = (TextView)v.findViewById(R.id.activities);
		listView = (ListView)v.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps for which ClickUtil.isFastClick returns true are dropped, so only the other
				// taps open a detail screen.
				if (!ClickUtil.isFastClick()) {
					Intent intent = new Intent();
					intent.setClass(((OrganizationActivity)(getActivity())),
							NewsDetailActivity.class);
					// Rows exist only after loadMainPage has set an adapter built from news, so
					// news is filled whenever a row can be clicked.
					intent.putExtra("link", news.get(position).getLink());
					OrganizationMainFragment.this.startActivity(intent);
				}
			}
			
		});
		merberLayout = v.findViewById(R.id.merberLayout);
		merberLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ClickUtil.isFastClick()) {
					Intent intent = new Intent();
					intent.setClass(((OrganizationActivity)(getActivity())),
							MerberListActivity.class);
					// The organization id comes from the host and is passed on under the "oid"
					// key.
					intent.putExtra("oid", ((OrganizationActivity)getActivity()).getOrganizationId());
					OrganizationMainFragment.this.startActivity(intent);
				}
			}
			
		});
		activityLayout = v.findViewById(R.id.activityLayout);
		activityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Instead of starting an activity, this asks the host to switch to its page 2.
				if (!ClickUtil.isFastClick()) {
					((OrganizationActivity)(getActivity())).showFragment(2);
				}
			}
			
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetched here rather than in onCreateView; the host is created by now, so its queue can
		// be read.
		requestQueue = ((OrganizationActivity)(getActivity())).getRequestQueue();
		// Each call creates a fresh loader with its own bitmap cache on the shared queue.
		imageLoader = new SelfImageLoader(requestQueue,
				new com.melvetro.network.netroid.cache.BitmapImageCache(5242880),
				getResources(), ((OrganizationActivity)(getActivity())).getAssets());
		
		String acc = ChatDao.getLoginAccount();
		// A null login account is sent as an empty string, because JSONObject.put with a null
		// value removes the key instead of storing it.
		String account = (acc == null ? "" : acc);
		try {
			JSONObject json = new JSONObject();
			json.put("acc", account);
			json.put("oid", ((OrganizationActivity)getActivity()).getOrganizationId());
			com.melvetro.network.netroid.request.JsonObjectRequest r = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/AppBaseServer/client/organizationMainPage.do", json,
					new com.melvetro.network.netroid.Listener() {

						@Override
						public void onSuccess(Object response) {
							JSONObject json = (JSONObject) response;
							loadMainPage(json);
						}

						@Override
						public void onError(com.melvetro.network.netroid.NetroidError error) {
							showLoadError();
						}
			});
			r.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1.0f));
			r.addHeader("Accept-Charset", "UTF-8");
			// The callbacks fire later, possibly after the fragment is detached, so both handlers
			// check getActivity first.
			requestQueue.add(r);
		} catch (JSONException e) {
			// Only the put calls can throw here; the request is then never sent and the loading
			// panel stays visible.
			e.printStackTrace();
		}
	}
	
	private void loadMainPage(JSONObject json) {
		// A reply that arrives after detach is ignored, since the host casts and views below need
		// an attached activity.
		if (getActivity() == null) return;
		try {
			String res = json.getString("res");
			// Any res other than "0" goes to showLoadError; a missing res throws and reaches the
			// same handler through the catch.
			if ("0".equals(res)) {
				detailLayout.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				((OrganizationActivity)getActivity()).setAttention(json.getBoolean("isAttention"));
				String logo = json.getString("logo");
				String name = json.getString("name");
				String signature = json.getString("signature");
				int attention = json.getInt("attention");
				int member = json.getInt("member");
				int activity = json.getInt("activity");
				JSONArray array = json.getJSONArray("news");
				// Each reply replaces the list and the adapter, so no rows are kept from an
				// earlier load.
				news = new ArrayList<NewsModel>();
				int len = array.length();
				// Every entry must have logo, title, content and link; one missing key throws and
				// aborts the whole page.
				for (int i = 0; i < len; i++) {
					JSONObject j = array.getJSONObject(i);
					NewsModel news_model = new NewsModel();
					news_model.setLogo(j.getString("logo"));
					news_model.setTitle(j.getString("title"));
					news_model.setContent(j.getString("content"));
					news_model.setLink(j.getString("link"));
					news.add(news_model);
				}
				adapter = new NewsAdapter(((OrganizationActivity)(getActivity())), news);
				listView.setAdapter(adapter);
				nameText.setText(name);
				signatureText.setText(signature);
				// The counts get a unit suffix; for example member 12 is shown as "12人".
				memberText.setText(member+ "人");
				fansText.setText(attention+ "人");
				activitiesText.setText(activity+ "起");
				String host = "http://www.images.example/AppResourceServer/picture/images/";
				// The reply's logo is a relative name appended to the fixed host prefix; "a.png"
				// becomes host + "a.png".
				logoView.setImageUrl(host + logo, imageLoader);
			} else {
				showLoadError();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showLoadError();
		}
	}

	private void showLoadError() {
		if (getActivity() == null) return;
		loadingLayout.setVisibility(View.GONE);
		Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
	}
}
