/*
 * Lets the user change their nickname. The submit button validates the edited text, and
 * updateNickname posts the account and name as JSON and shows a progress dialog. On success, the
 * returned name is stored locally and RESULT_OK goes back to the caller. Pressing back while the
 * request is pending cancels it by requestTag, and every finish also stops requestQueue.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称
 * 
 */
public class UpdateNameActivity extends BaseActivity {

	/**
	 * 标题左按钮
	 */
	private RelativeLayout leftButton = null;
	
	/**
	 * 标头
	 */
	private TextView titleView = null;
	
	/**
	 * 标题右按钮
	 */
	private RelativeLayout rightButton = null;
	
	/**
	 * Netroid的RequestTag
	 */
	private String requestTag = "update_nickname";
	/**
	 * 上下文
	 */
	private Context context = UpdateNameActivity.this;
	/**
	 * 要修改的昵称编辑框
	 */
	private EditText nameEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_nickname_layout);
		
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("爱心昵称");
		
		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent();
		nameEdit = (EditText) findViewById(R.id.editText1);
		// Prefilled from the NAME extra of the starting intent.
		nameEdit.setText(intent.getStringExtra("NAME"));
		nameEdit.requestFocus();
		
		rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		//点击提交按钮进行更新操作
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure: a fast repeat tap, an
				// empty name, more than 12 characters after trimming, then
				// ClickUtil.isValidNickname.
				if(ClickUtil.isFastDoubleClick()) {
					return;
				}
				
				if(nameEdit.getText().toString().trim().equals("")) {
					showToast(context, "请输入昵称");
					return;
				}
				
				if(nameEdit.getText().toString().trim().length() > 12) {
					showToast(context, "昵称太长啦");
					return;
				}
				
				if(!ClickUtil.isValidNickname(nameEdit.getText().toString().trim())) {
					showToast(context, "昵称只能包含汉字、字母、数字和全角的特殊字符");
					return;
				}
				
				updateNickname();
			}
		});
		
	}

	/**
	 * 执行更新昵称操作
	 */
	public final void updateNickname() {
		// A JSONException only skips the remaining put calls; the request is still sent with
		// whatever param holds.
		JSONObject param = new JSONObject();
		try {
			param.put("acc", ChatDao.getLoginAccount());
			param.put("name", nameEdit.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request = new JsonObjectRequest(
				"http://203.0.113.10/DawmBaseServer/client/nickName.do", param, new Listener() {
					
					@Override
					public void onSuccess(Object response) {
						JSONObject obj = (JSONObject) response;
						dismissProgress();
	
						try {
							// A res of "0" means success; any other value shows the failure toast
							// and keeps the screen open.
							String res = obj.getString("res");
							if(res.trim().equals("0")) {
								String name = obj.getString("name");
								String time = obj.getString("time");
								
								//更新数据库中登录用户的昵称
								SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
								// Doubling single quotes keeps the name inside the SQL string
								// literal, so a'b is written as 'a''b'. The statement has no where
								// clause, so it updates every row of loginlist.
								String sql = "update loginlist set name = '" + name.replace("'", "''") + "'" ;
								// Errors from this write are swallowed and the database is closed
								// either way, so the relation update below still runs.
								try {
									db.execSQL(sql);
								}catch(Exception e) {
								}finally {
									if(db != null) {
										db.close();
									}
								}
								
								//更新好友列表中关系表的昵称
								sql = "update relation set updatetime = '" + time.replace("'", "''") + "',name = '" + name.replace("'", "''") + "' where account = '" + ChatDao.getLoginAccount() + "'";
								ChatDao.execSql(sql);
								
								//返回成功结果给调用界面
								setResult(RESULT_OK);
								finish();
							}else {
								showToast(context, "更新失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(NetroidError error) {
						dismissProgress();
						showToast(context, "更新失败，请检查网络是否正常");
					}

					@Override
					public void onCancel() {
						dismissProgress();
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
		request.addHeader("Accept-Charset", "UTF-8");
		// This tag is what onKeyDown passes to cancelAll.
		request.setTag(requestTag);
		requestQueue.add(request);
		
		// Shown after enqueueing; onSuccess, onError and onCancel each dismiss it.
		showProgress(context, this.getString(R.string.loading));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While progress is showing, the back key only cancels the tagged request and then
			// falls through to the default handling instead of calling finish directly.
			if(isProgressShowing()) {
				requestQueue.cancelAll(requestTag);
				break;
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		// Overriding finish stops requestQueue on every exit path, including the title button and
		// a successful update.
		requestQueue.stop();
		super.finish();
	}
	
}
