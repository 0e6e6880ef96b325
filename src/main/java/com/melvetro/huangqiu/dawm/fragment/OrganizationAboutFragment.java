/*
 * Loads the introduction text for the organization shown by the hosting OrganizationActivity and
 * renders it as HTML. onCreateView hides the detail section behind a loading view.
 * onActivityCreated takes the request queue and organization id from the activity and sends the
 * request. Only a response with res "0" swaps the loading view for the details. An error hides the
 * loading view and shows a toast, while any other res leaves the loading view showing.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationAboutFragment extends Fragment {

	private RequestQueue requestQueue;
	RelativeLayout loadingLayout = null;
	LinearLayout detailLayout = null;
	TextView introductionView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.organization_about_layout, container, false);
		introductionView = (TextView) rootView.findViewById(R.id.introduction);
		detailLayout = (LinearLayout) rootView.findViewById(R.id.detailLayout);
		detailLayout.setVisibility(View.GONE);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run after onCreateView, because the callbacks use views created there, and
        // after attachment, because the queue and id both come from the activity.
        requestQueue = ((OrganizationActivity)getActivity()).getRequestQueue();
        JSONObject body = new JSONObject();
		try {
			body.put("oid", ((OrganizationActivity) getActivity()).getOrganizationId());
			JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/organizationIntroduction.do", body, new Listener() {
				@Override
				public void onSuccess(Object response) {
					JSONObject jObject = (JSONObject) response;
					try {
						String res = jObject.getString("res");
						if ("0".equals(res)) {
							detailLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							// The layouts are switched before the introduction is read, so a
							// missing field throws and leaves an empty detail section on screen.
							String introduction = jObject.getString("introduction");
							introductionView.setText(Html.fromHtml(introduction));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(NetroidError netroidError) {
					// Skipped once the fragment is detached, because the toast needs the activity
					// as its context.
					if (getActivity() != null) {
						loadingLayout.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// 8000 ms timeout with one retry.
			request.setRetryPolicy(new DefaultRetryPolicy(8000, 1 ,1.0f));
			request.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
