/*
 * Collects free-text feedback for one organization, whose id arrives as the "oid" intent extra,
 * and posts it as JSON to the feedback service. submit checks the trimmed text, queues a tagged
 * request on the inherited requestQueue and shows a progress indicator, which every listener
 * callback dismisses. The back key and the title's left button share one exit path. While a
 * request is in flight, back cancels it by its tag. Otherwise showDiscardDialog asks before
 * non-empty text is dropped.
 */
package com.melvetro.huangqiu.dawm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationFeedBackActivity extends BaseActivity {
	
	/**
	 * 标题左侧按钮
	 */
	private RelativeLayout titleLeftButton = null;
	
	/**
	 * 标题文字
	 */
	private TextView titleView = null;
	
	/**
	 * 标题右侧按钮
	 */
	private RelativeLayout titleRightButton = null;
	
	/**
	 * 反馈输入框
	 */
	EditText feedbackEdit = null;
	
	/**
	 * 组织机构ID
	 */
	private String organizationId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.organization_feedback_layout);
		
		//获取组织机构ID
		organizationId = this.getIntent().getStringExtra("oid");
		
		//初始化标题控件
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText("意见反馈");
		
		titleLeftButton = (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDiscardDialog returns true when it has opened the confirmation dialog, and
				// the dialog then decides whether to finish. False means the box is blank, so the
				// screen closes at once.
				if(!showDiscardDialog()){
					OrganizationFeedBackActivity.this.finish();
				}
			}
		});
		
		titleRightButton = (RelativeLayout)findViewById(R.id.titleRightButton);
		titleRightButton.setVisibility(View.VISIBLE);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ClickUtil.isFastClick filters repeated taps so that one press does not queue
				// duplicate submissions.
				if(!ClickUtil.isFastClick())
					submit();
			}
		});
		
		feedbackEdit = (EditText)findViewById(R.id.feedback);
	}
	
	/**
	 * 提交到服务器
	 */
	public void submit(){
		JSONObject request = new JSONObject();
		String content = feedbackEdit.getText().toString().trim();
		
		// Both checks use the trimmed text, so input made only of spaces counts as empty. For
		// example, 501 characters left after trimming fails the length check below, while 500
		// passes.
		if(content.equals("")){
			this.showToast(this, "请输入您的问题或者建议");
			feedbackEdit.requestFocus();
			return;
		}
		
		if(content.length() > 500){
			this.showToast(this, "内容不能超过500个字");
			return;
		}
				
		try {
			String account = ChatDao.getLoginAccount();
			// A null login account is sent as an empty string rather than as JSON null.
			request.put("acc", account == null ? "" : account);
			
			request.put("oid", organizationId);
			
			request.put("content", feedbackEdit.getText().toString().trim());
			
			JsonObjectRequest request_feedback_json = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/organizationFeedback.do", request, new Listener() {
				@Override
				public void onSuccess(Object response) {
					JSONObject json = (JSONObject) response;
					dismissProgress();
					
					try {
						// Only a "res" value of exactly "0" counts as success. Any other value
						// shows the retry toast and keeps the text for another attempt. A missing
						// "res" throws JSONException, which is only printed, so the user sees no
						// message.
						if("0".equals(json.getString("res"))){
							showToast(OrganizationFeedBackActivity.this, "非常感谢您的建议，我们会尽快处理");
							OrganizationFeedBackActivity.this.feedbackEdit.setText("");
							OrganizationFeedBackActivity.this.finish();
						}else{
							showToast(OrganizationFeedBackActivity.this, "提交失败，请稍后再试");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(NetroidError error) {
					dismissProgress();
					showToast(OrganizationFeedBackActivity.this, "网络不给力，请稍后重试");
				}

				@Override
				public void onCancel() {
					dismissProgress();
				}
			});
			// The policy is a 5000 ms timeout, zero retries and a backoff multiplier of 1.0, so a
			// slow server leads to one onError rather than repeated posts.
			request_feedback_json.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
			request_feedback_json.addHeader("Accept-Charset", "UTF-8");
			// onKeyDown passes this tag to cancelAll, so the two strings must stay identical.
			request_feedback_json.setTag("ORGANIZATION_FEEDBACK");
			requestQueue.add(request_feedback_json);
			// The indicator is shown only after the request is queued, and onKeyDown uses
			// isProgressShowing to tell whether a submit is pending.
			this.showProgress(this, "");
					
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		//返回按钮
		case KeyEvent.KEYCODE_BACK:
			// With a submit pending, back cancels the request (onCancel then dismisses the
			// progress) and breaks out to the superclass handling instead of returning.
			if(isProgressShowing()){
				//取消正在进行的提交请求
				requestQueue.cancelAll("ORGANIZATION_FEEDBACK");
			}else{
				if(!showDiscardDialog()){
					this.finish();
				}
				// Returning false here skips super.onKeyDown, so the screen closes only through
				// the finish above or through the dialog.
				return false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 弹出对话框提示是否放弃发送
	 * @return true:弹出了提示框  false:未弹出提示框
	 */
	private boolean showDiscardDialog(){
		String text = feedbackEdit.getText().toString().trim();
		if(!text.equals("")){
			// The left button is labelled cancel and the right one confirm. Only the right
			// listener finishes the activity; the left one leaves the screen and its text as they
			// are.
			final TwoButtonDialog dialog = new TwoButtonDialog(this, R.style.dialog, "温馨提示", "您有未提交的反馈内容，是否放弃？", 110, "取消", "确定");
			dialog.setOnLeftButtonClickListener(new TwoButtonDialog.OnLeftClickListener() {
				
				@Override
				public void onLeftClicked() {
					
				}
			});
			dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
				
				@Override
				public void onRightClicked() {
					OrganizationFeedBackActivity.this.finish();
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}

}
