/*
 * Shows the static donation layout and sends no requests. Its only setup is caching the host's
 * request queue in onActivityCreated, which needs the host to be an OrganizationActivity.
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

public final class OrganizationDonationFragment extends Fragment {

	private RequestQueue requestQueue;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.requestQueue = ((OrganizationActivity) this.getActivity()).getRequestQueue();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container, because the fragment manager adds the returned
		// view itself.
		final View view = inflater.inflate(R.layout.organization_love_donation_layout, container, false);

		return view;
	}

}
