/*
 * Lets the user see an organization's member count and apply to become a member. onCreateView
 * binds the form. onActivityCreated then opens the pull layout, links its eye view to the member
 * list screen, and queues the member-count request that JoinMemberNumListener handles. That
 * listener and RegisterInfoListener write the package-private fields to prefill name, ID, phone
 * and sex from the server. Submitting checks the form locally and then queues the application,
 * which ApplyMemberListener handles; each request shows a progress dialog that its listener
 * dismisses.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.MerberListActivity;
import com.melvetro.huangqiu.dawm.OrganizationActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.PullLayout;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationJoinFragment extends Fragment {

	PullLayout pullLayout = null;

	EditText nameEdit = null;// 姓名

	EditText idCardEdit = null;// 身份证号

	EditText phoneEdit = null;// 电话

	private EditText careerEdit = null;// 职业

	private EditText companyEdit = null;// 公司

	private EditText schoolEdit = null;// 学校

	private EditText addressEdit = null;// 地址

	private EditText emailEdit = null;// 邮箱

	TextView sexView = null;// 性别

	private Button submitButton = null;

	/**
	 * Set from the member-count reply and reset to false when that request fails.
	 */
	boolean hasInfo = false;

	/**
	 * Taken from the host in onActivityCreated. SignConfirmListener also adds requests to it, so
	 * it must be set before the sign dialog can appear.
	 */
	RequestQueue requestQueue;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.requestQueue = ((OrganizationActivity) this.getActivity()).getRequestQueue();

		// Runs after onCreateView, so pullLayout and the other views are already bound.
		this.pullLayout.open();

		this.pullLayout.setOnEyeViewClickedListener(new PullLayout.EyeViewListener() {

			@Override
			public final void onEyeClicked() {
				Intent intent = new Intent();
				intent.setClass((OrganizationActivity) OrganizationJoinFragment.this.getActivity(), MerberListActivity.class);
				intent.putExtra("oid", ((OrganizationActivity) OrganizationJoinFragment.this.getActivity()).getOrganizationId());
				startActivity(intent);
			}
		});

		try {
			// 拉取会员数量
			String acc = ChatDao.getLoginAccount();
			if (acc == null) {
				acc = "";
			}
			JSONObject json = new JSONObject();
			json.put("acc", acc);
			json.put("oid", ((OrganizationActivity) this.getActivity()).getOrganizationId());
			JsonObjectRequest http = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/merberNum.do", json, new JoinMemberNumListener(this));
			http.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
			http.addHeader("Accept-Charset", "UTF-8");
			this.requestQueue.add(http);
			((OrganizationActivity) getActivity()).showProgress((OrganizationActivity) getActivity(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organization_join_me_layout, container, false);

		this.pullLayout = (PullLayout) view.findViewById(R.id.pulllayout);
		this.nameEdit = (EditText) view.findViewById(R.id.name);
		this.idCardEdit = (EditText) view.findViewById(R.id.idcard);
		this.phoneEdit = (EditText) view.findViewById(R.id.phoneNum);
		this.careerEdit = (EditText) view.findViewById(R.id.career);
		this.companyEdit = (EditText) view.findViewById(R.id.company);
		this.schoolEdit = (EditText) view.findViewById(R.id.school);
		this.addressEdit = (EditText) view.findViewById(R.id.address);
		this.emailEdit = (EditText) view.findViewById(R.id.email);
		this.sexView = (TextView) view.findViewById(R.id.sex);
		this.submitButton = (Button) view.findViewById(R.id.submit);
		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// Checks run in this order and stop at the first failure with one toast: a fast
				// repeat click, no login, a blank name, a blank ID, a bad ID format, a blank
				// phone, and then a non-empty email in a bad format.
				if (ClickUtil.isFastClick()) {
					return;
				}
				if (!ChatDao.hasLoginUser()) {
					((OrganizationActivity) getActivity()).showToast(getActivity(), "请先登录");
					return;
				}

				String name = nameEdit.getText().toString();// 真实姓名
				if ((name == null) || ("".equals(name.trim()))) {
					((OrganizationActivity) getActivity()).showToast(getActivity(), "真实姓名不能为空");
					return;
				}
				String idcard = idCardEdit.getText().toString();// 身份证号
				if ((idcard == null) || ("".equals(idcard.trim()))) {
					((OrganizationActivity) getActivity()).showToast(getActivity(), "身份证不能为空");
					return;
				}
				if (idcard != null) {
					// Accepts 17 digits followed by a digit or an uppercase X, or exactly 15
					// digits, so a lowercase x or 16 digits fails. matches() needs the whole
					// string to fit, so surrounding spaces also fail.
					boolean matches = Pattern.compile("([0-9]{17}([0-9]|X))|([0-9]{15})").matcher(idcard).matches();
					if (!matches) {
						((OrganizationActivity) getActivity()).showToast(getActivity(), "身份证号码格式不对");
						return;
					}
				}
				String tel = phoneEdit.getText().toString();// 电话
				// The phone number is checked only for being non-blank, not for its format.
				if ((tel == null) || ("".equals(tel.trim()))) {
					((OrganizationActivity) getActivity()).showToast(getActivity(), "电话不能为空");
					return;
				}

				String career = careerEdit.getText().toString().trim();// 职业
				String company = companyEdit.getText().toString().trim();// 公司
				String address = addressEdit.getText().toString().trim();// 地址
				String email = emailEdit.getText().toString().trim();// email
				String school = schoolEdit.getText().toString().trim();// school
				// The optional fields are trimmed, and email is checked only when it is non-empty,
				// so a blank email is allowed.
				if ((email != null) && (!email.equals("")) && (!ClickUtil.isEmail(email))) {
					((OrganizationActivity) getActivity()).showToast(getActivity(), "邮箱格式不能为空");
					return;
				}

				try {
					String acc = ChatDao.getLoginAccount();
					JSONObject json = new JSONObject();
					// The body carries acc, oid and the five optional fields. Name, ID and phone
					// must pass the checks above before submitting, but they are not put in this
					// body.
					json.put("acc", acc);
					json.put("oid", ((OrganizationActivity) OrganizationJoinFragment.this.getActivity()).getOrganizationId());
					json.put("career", career == null ? "" : career);
					json.put("company", company == null ? "" : company);
					json.put("school", school == null ? "" : school);
					json.put("address", address == null ? "" : address);
					json.put("email", email == null ? "" : email);
					JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/applyMerber.do", json, new ApplyMemberListener(OrganizationJoinFragment.this));
					request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0F));
					request.addHeader("Accept-Charset", "UTF-8");
					requestQueue.add(request);
					((OrganizationActivity) getActivity()).showProgress((OrganizationActivity) getActivity(), "");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
		return view;
	}

}
