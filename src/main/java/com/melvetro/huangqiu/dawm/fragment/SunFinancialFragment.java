/*
 * Inflates the organization's financial page layout and, once the host OrganizationActivity
 * exists, stores that activity's shared request queue; it loads no data and sets no handlers.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.network.netroid.RequestQueue;

public final class SunFinancialFragment extends Fragment {
	
	private RequestQueue requestQueue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.organization_sun_financial_layout, container, false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be OrganizationActivity.
		requestQueue = ((OrganizationActivity)(getActivity())).getRequestQueue();
	}
}
