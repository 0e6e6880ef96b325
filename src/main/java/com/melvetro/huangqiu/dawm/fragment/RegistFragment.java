/*
 * Finishes a registration for a phone account already validated in an earlier step and passed in
 * the arguments as "acc". The user picks a sex, which is kept in a field shared by the two
 * selector handlers and submitRegist, and enters a nickname and password twice. The register
 * button runs checkInput and then, unless the tap is too fast, submitRegist, which posts the JSON
 * and shows a progress dialog. The success callback hands the reply to handleRegistResult. For res
 * "0", it stores the user through ChatDao, inserts a relation row into the local database, gives
 * the account and encrypted password to the host and opens BeeMainActivity in a cleared task.
 * Every call casts the host to RegistValidateActivity.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.BeeMainActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.RegistValidateActivity;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistFragment extends Fragment { 
	
	/**
	 * Taken from the host in onActivityCreated; a submit before then would have no queue.
	 */
	private RequestQueue requestQueue;

	private TextView phoneText = null;
	private EditText nickNameEdit = null;
	EditText passwordEdit = null;
	private EditText confirmPasswordEdit = null;
	private View boyLayout = null;
	private View girlLayout = null;
	private Button registButton = null;

	private RelativeLayout titleLeftButton = null;
	private TextView titleText = null;
	
	/**
	 * 0 after a tap on boyLayout, 1 after a tap on girlLayout, and 0 if neither is tapped; it is
	 * sent as-is under "sex".
	 */
	private int sex = 0;
	/**
	 * Replaced from the arguments in onActivityCreated; used for validation, the request body and
	 * the host's user name.
	 */
	String account = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.regist_layout, container, false);
		phoneText = (TextView)v.findViewById(R.id.phone);
		nickNameEdit = (EditText)v.findViewById(R.id.nickName);
		passwordEdit = (EditText)v.findViewById(R.id.password);
		confirmPasswordEdit = (EditText)v.findViewById(R.id.confirmPassword);
		
		boyLayout = v.findViewById(R.id.boyLayout);
		boyLayout.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sex = 0;
				// Only the tapped option gets its selected background; the other goes back to its
				// selector drawable.
				RegistFragment.this.boyLayout.setBackgroundResource(R.drawable.regist_select_boy_selected_bg);
				RegistFragment.this.girlLayout.setBackgroundResource(R.drawable.regist_select_girl_selector);
			}
		});
		girlLayout = v.findViewById(R.id.girlLayout);
		girlLayout.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				sex = 1;
				RegistFragment.this.boyLayout.setBackgroundResource(R.drawable.regist_select_boy_selector);
				RegistFragment.this.girlLayout.setBackgroundResource(R.drawable.regist_select_girl_selected_bg);
			}
		});
		
		titleLeftButton = (RelativeLayout)v.findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			// Closes the keyboard for this view first, then lets the host pop back one step or
			// finish.
			@Override
			public void onClick(View v) {
				((RegistValidateActivity)(getActivity())).hideKeyboard(v);
				((RegistValidateActivity)(getActivity())).popFragmentOrFinish();
			}
		});
		titleText = (TextView)v.findViewById(R.id.title);
		titleText.setText("用户注册");
		registButton = (Button)v.findViewById(R.id.goRegist);
		registButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation runs before the fast-click check, so every tap on invalid input shows
				// its toast.
				if (checkInput()) {
					if (!ClickUtil.isFastClick()) {
						submitRegist();
					}
				}
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the arguments lack "acc", account becomes null; the text below then shows "null", and
		// checkInput rejects the empty account.
		account = getArguments().getString("acc");
		phoneText.setText(account +"已经通过验证");
		requestQueue = ((RegistValidateActivity)(getActivity())).getRequestQueue();
	}
	
	/**
	 * Checks the rules in order and stops at the first failure, showing one toast and returning
	 * false; only input that passes every rule returns true.
	 */
	private boolean checkInput() {
		boolean flag = true;
		if(account == null || account.trim().equals("")) {
			flag = false;
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "请输入电话号码");
		}
		else if (!ClickUtil.isPhoneValid(account.trim())) {
			flag = false;
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "请输入正确的电话号码格式");
		}
		else if (nickNameEdit.getText().toString().trim().equals("")) {
			flag = false;
			nickNameEdit.requestFocus();
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "请输入昵称");
		}
		else if (nickNameEdit.getText().toString().trim().length() > 12) {
			// Counts the trimmed nickname's characters; 12 passes and 13 fails, so "  Tom  " trims
			// to 3 and passes.
			flag = false;
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "昵称太长啦");
		}
		else if (!ClickUtil.isNickValid(nickNameEdit.getText().toString().trim())) {
			flag = false;
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "昵称只能包含汉字、字母、数字和全角的特殊字符");
		}
		else if (passwordEdit.getText().toString().trim().equals("")) {
			flag = false;
			passwordEdit.requestFocus();
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "请输入密码");
		}
		else if (confirmPasswordEdit.getText().toString().trim().equals("")) {
			flag = false;
			confirmPasswordEdit.requestFocus();
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "请输入确认密码");
		}
		else if (!confirmPasswordEdit.getText().toString().trim().equals(passwordEdit.getText().toString().trim())) {
			flag = false;
			// On a mismatch, both fields are cleared and focus returns to the first one so the
			// password is typed again from scratch.
			passwordEdit.setText("");
			confirmPasswordEdit.setText("");
			passwordEdit.requestFocus();
			((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "两次密码不一致");
		}
		return flag;
	}
	
	private void submitRegist() {
		// These defaults are overwritten at once by the application's last stored location and
		// city.
		double latitude = 0.0f;
		double longitude = 0.0f;
		String city = "";
		
		latitude = DawmApplication.getInstance().getLatitude();
		longitude = DawmApplication.getInstance().getLongitude();
		city = DawmApplication.getInstance().getCity();
		
		JSONObject json =  new JSONObject();
		try {
			json.put("acc", account);
			json.put("name", nickNameEdit.getText().toString().trim());
			// The trimmed password goes through encryptPassword; handleRegistResult applies the
			// same transform before handing it to the host, so both values match.
			json.put("pwd", ClickUtil.encryptPassword(passwordEdit.getText().toString().trim()));
			json.put("sex", sex);
			json.put("did", ClickUtil.getDeviceId(getActivity()));
			json.put("cid", ((RegistValidateActivity)getActivity()).getClientId());
			json.put("type", 0);
			// The key is spelled "longtitude" as it stands; renaming it changes the request body.
			json.put("longtitude", longitude);
			json.put("latitude", latitude);
			json.put("city", city);
			
			com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest("http://203.0.113.10/AppBaseServer/client/regist.do",
					json,
					new com.melvetro.network.netroid.Listener() {
	
						@Override
						public void onSuccess(Object obj) {
							JSONObject result = (JSONObject) obj;
							((RegistValidateActivity)(getActivity())).dismissProgress();
							handleRegistResult(result);
						}
	
						@Override
						public void onError(com.melvetro.network.netroid.NetroidError error) {				
							((RegistValidateActivity)(getActivity())).dismissProgress();
							((RegistValidateActivity)(getActivity())).showToast(((RegistValidateActivity)(getActivity())), "网络不给力，请稍后重试");
						}
	
						@Override
						public void onCancel() {
							((RegistValidateActivity)(getActivity())).dismissProgress();
						}
			});
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
			request.addHeader("Accept-Charset", "UTF-8");
			// If the request is cancelled, for example by its tag, onCancel dismisses the progress
			// dialog.
			request.setTag("LoginRequestTag");
			requestQueue.add(request);
			((RegistValidateActivity)(getActivity())).showProgress(((RegistValidateActivity)(getActivity())), getString(R.string.loading));
		} catch (JSONException e) {
			// When a put fails, nothing is sent and no progress dialog is shown.
			e.printStackTrace();
		}
	}
	
	private void handleRegistResult(JSONObject result) {
		try {
			String res = result.getString("res");
			// res is trimmed before comparing; codes other than 0, 2 and 4 show the generic
			// failure toast.
			if(res != null && res.trim().equals("0")) {
				// 注册成功
				JSONObject user = result.getJSONObject("user");
				
				// Clears the stored login entries before saving the new user from the reply.
				ChatDao.clearLoginList();
				ChatDao.saveLoginUser(user);
				SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
				// setTransactionSuccessful is reached only if execSQL succeeds, so endTransaction
				// commits or rolls back the single insert. An insert error is only printed, and
				// the flow still continues to the main screen.
				db.beginTransaction();
				try {
					// type is fixed to '0' in the SQL text, and the eight placeholders are bound
					// in column order; optString gives "" for a missing key.
					String sql = "insert into relation(myacc, account, name, sex, avatar, personalized, anonymityavatar, type, updatetime) values(?, ?, ?, ?, ?, ?, ?, '0', ?)";
					db.execSQL(sql, new Object[] {
						user.optString("myacc"),
						user.optString("acc"),
						user.optString("name"),
						user.optString("sex"),
						user.optString("avatar"),
						user.optString("personalized"),
						user.optString("anonymityavatar"),
						user.optString("updatetime") });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The transaction is ended before the database is closed.
					db.endTransaction();
					if(db != null) {
						db.close();
					}
				}
				((RegistValidateActivity)(getActivity())).setUserName(account);
				((RegistValidateActivity)(getActivity())).setPassword(ClickUtil.encryptPassword(passwordEdit.getText().toString().trim()));
				
				// NEW_TASK together with CLEAR_TASK removes the registration screens, so Back from
				// the main screen does not return here.
				Intent intent = new Intent();
				intent.setClass(((RegistValidateActivity)(getActivity())),
						BeeMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				((RegistValidateActivity)(getActivity())).startActivity(intent);
			}
			else if(res != null && res.trim().equals("2")) {
				// 该号码已经注册过
				((RegistValidateActivity)(getActivity())).showToast(getActivity(), "该号码已经注册过，请更换其它号码注册");
			}
			else if(res != null && res.trim().equals("4")) {
				// 数据初始化失败
				((RegistValidateActivity)(getActivity())).showToast(getActivity(), "数据初始化失败，请重新启动应用程序");
			}
			else {
				((RegistValidateActivity)(getActivity())).showToast(getActivity(), "注册失败");
			}
		} catch (JSONException e) {
			// A JSONException, such as a success reply without "user", is only printed: no toast
			// appears and the screen stays as it is.
			e.printStackTrace();
		}
	}
}
