/*
 * Collects an account and password, rejects blank input, and posts them as JSON with the client
 * id, device id, location, city and the account's stored relation list to a login endpoint. On
 * result code "0" it stores the version, account name and encrypted password, passes the whole
 * response to ChatDao for syncing, opens BeeMainActivity and finishes itself. Codes "1" and "2"
 * show error toasts instead. The register and forgot-password links open their own screens, and
 * each click handler acts only when ClickUtil.isFastClick returns false. onResume reloads the
 * account from the saved "UserName" preference and clears the password.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.PrefsManager;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity 
{
	private EditText accountInput = null;
	private EditText passwordInput = null;
	private Button loginButton = null;
	private TextView registerView = null;
	private TextView forgetPasswordView = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        
        accountInput = (EditText) findViewById(R.id.userAccount);
		passwordInput = (EditText) findViewById(R.id.userPassword);
		
		loginButton = (Button) findViewById(R.id.loginButton);
		// login runs only when isFastClick returns false, so a burst of taps does not queue
		// several login requests.
		loginButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				if (!ClickUtil.isFastClick()) 
				{
					login();
				}
			}
			
		});
		
		registerView = (TextView) findViewById(R.id.regist);
		registerView.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if (!ClickUtil.isFastClick()) 
				{
		            Intent intent = new Intent();
		            intent.setClass(LoginActivity.this, RegistValidateActivity.class);
		            startActivity(intent);
				}
			}
		});
		
		forgetPasswordView = (TextView) findViewById(R.id.forgetPassword);
		forgetPasswordView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if (!ClickUtil.isFastClick()) 
				{
					Intent intent = new Intent();
			        intent.setClass(LoginActivity.this, ForgetValidateActivity.class);
			        startActivity(intent);
				}
				
			}
		});
    }
    
    /**
     * Blank checks use the trimmed text, so input of only spaces counts as empty; the first empty
     * field gets focus and a toast, and no request is sent. The request is asynchronous: the
     * progress dialog is shown after queueing and closed by whichever listener callback fires.
     */
    public void login()
    {
    	if (accountInput.getText().toString().trim().equals(""))
		{
			accountInput.requestFocus();
			showToast(this, "请输入账号");
		}
		else if (passwordInput.getText().toString().trim().equals(""))
		{
			passwordInput.requestFocus();
			showToast(this, "请输入密码");
		}
		else
		{
			String url = "http://203.0.113.1/DawmBaseServer/client/appRequestLogin.do";
			double latitude = DawmApplication.getInstance().getLatitude();
			double longtitude = DawmApplication.getInstance().getLongitude();
			String city = DawmApplication.getInstance().getCity();
			JSONObject params = new JSONObject();
			try 
			{
				params.put("acc", accountInput.getText().toString().trim());
				// The password goes through ClickUtil.encryptPassword, and the same transformed
				// value is what gets stored on success.
				params.put("pwd", ClickUtil.encryptPassword(passwordInput.getText().toString().trim()));
				params.put("cid", getClientId());
				params.put("did", ClickUtil.getDeviceId(this));
				params.put("type", "0");
				params.put("longtitude", longtitude);
				params.put("latitude", latitude);
				params.put("city", city);
				// flist comes from the relations ChatDao already holds for the typed account, read
				// before the server has answered.
				params.put("flist", ChatDao.getRelationAccounts(accountInput.getText().toString().trim(), 0));
			} 
			catch (JSONException e1) 
			{
				// A JSONException is only printed; the request is still sent with whatever fields
				// were put before the failure.
				e1.printStackTrace();
			}
			JsonObjectRequest jsonRequest = new JsonObjectRequest(url, params, 
					new Listener() {

						@Override
						public void onSuccess(Object response) 
						{
							JSONObject jsonObject = (JSONObject) response;
							
							dismissProgress();
							try 
							{
								String result = jsonObject.getString("res");
								// The "res" code is trimmed before comparing; any code other than
								// 0, 1 or 2 closes the progress dialog and shows nothing.
								if (result != null && result.trim().equals("0"))
								{
									setVersionCode(jsonObject.getString("version"));
									// Account and password are read again from the inputs when the
									// response arrives, not captured when the request was built.
									setUserName(accountInput.getText().toString().trim());
									setPassword(ClickUtil.encryptPassword(passwordInput.getText().toString().trim()));
									ChatDao.syncLoginAndRelations(jsonObject);
									
									Intent intent = new Intent();
									intent.setClass(LoginActivity.this, BeeMainActivity.class);
									startActivity(intent);
									// Finishing removes the login screen, so Back from the main
									// screen does not return here.
									finish();
								}
								else if (result != null && result.trim().equals("1"))
								{
									showToast(LoginActivity.this, "账号不存在或者密码错误");
								}
								else if (result != null && result.trim().equals("2"))
								{
									showToast(LoginActivity.this, "应用程序初始化失败，请关闭后重试");
								}
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onError(NetroidError error) 
						{
							dismissProgress();
							showToast(LoginActivity.this, "网络连接失败，请稍后重试");
						}

						@Override
						public void onCancel() 
						{
							dismissProgress();
						}
					});
			// A 5000 ms timeout with zero retries and multiplier 1.0, so a server that does not
			// answer reaches onError after about five seconds.
			jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
					0,	
					1.0f));
			jsonRequest.addHeader("Accept-Charset", "UTF-8");
			requestQueue.add(jsonRequest);
			showProgress(this, "");
		}
    }
    
    @Override
    protected void onDestroy() 
    {
    	// Cancels queued requests so a pending login does not complete into a destroyed screen.
    	requestQueue.cancelAll();
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	// Runs on every return to this screen, so after visiting register or forgot-password the
    	// account is reloaded from preferences and any typed password is wiped.
    	accountInput.setText(PrefsManager.getInstance(this).getString("UserName"));
		passwordInput.setText("");
    }
}
