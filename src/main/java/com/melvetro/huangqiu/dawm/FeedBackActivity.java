/*
 * Collects a feedback message plus optional phone, QQ and email contacts, checks them, and posts
 * them as JSON to the feedback endpoint through the inherited requestQueue. The submit request
 * carries the activity's tag and opens a progress dialog, so a back press while that dialog shows
 * cancels the request instead of leaving. When no request is in flight, the title bar's left
 * button and the back key both go through showDiscardDialog. It asks for confirmation only when
 * the feedback text is non-blank; otherwise the activity finishes at once.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class FeedBackActivity extends BaseActivity {

	private RelativeLayout leftButton = null;
	private TextView titleView = null;

	private EditText feedbackInput = null;
	private EditText telInput = null;
	private EditText qqInput = null;
	private EditText mailInput = null;
	private Button submitButton = null;

	/**
	 * Holds the activity itself; used as the Context for toasts, the progress dialog and the
	 * discard dialog.
	 */
	private Context context = this;

	/**
	 * Set on the submit request so onKeyDown can cancel exactly that request with cancelAll.
	 */
	private final String tag = "feedback";

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("意见反馈");

		leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// showDiscardDialog returns true when it has shown the dialog, and then only its
				// confirm button finishes the activity; on false there is nothing to lose, so
				// finish now.
				if (!showDiscardDialog()) {
					FeedBackActivity.this.finish();
				}
			}
		});

		feedbackInput = (EditText) findViewById(R.id.feedback);
		telInput = (EditText) findViewById(R.id.tel);
		qqInput = (EditText) findViewById(R.id.qq);
		mailInput = (EditText) findViewById(R.id.mail);

		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// An offline tap only shows a toast, and a tap that isFastClick reports as fast
				// does nothing.
				if (!ClickUtil.isNetworkAvailable(FeedBackActivity.this)) {
					showToast(FeedBackActivity.this, "网络连接失败");
				} else {
					if (!ClickUtil.isFastClick()) {
						submitFeedback();
					}
				}
			}
		});
	}

	public void submitFeedback() {
		JSONObject map = new JSONObject();

		// check if content is empty
		if (feedbackInput.getText().toString().trim().equals("")) {
			showToast(context, "请输入您的问题或者建议");
			feedbackInput.requestFocus();
			return;
		}

		String textNum = telInput.getText().toString().trim();
		// Phone and email are optional: an empty value passes, and only a non-empty one must
		// satisfy the ClickUtil validator. The QQ field gets no check.
		if (!textNum.equals("") && !ClickUtil.isPhoneValid(textNum)) {
			showToast(context, "请输入正确的电话号码格式");
			return;
		}

		String textMail = mailInput.getText().toString().trim();
		if (!textMail.equals("") && !ClickUtil.isEmailValid(textMail)) {
			showToast(context, "请输入正确的邮件地址格式");
			return;
		}

		try {
			map.put("did", ClickUtil.getDeviceId(this));
			map.put("content", feedbackInput.getText().toString().trim());
			map.put("tel", telInput.getText().toString().trim());
			map.put("QQ", qqInput.getText().toString().trim());
			map.put("email",mailInput.getText().toString().trim());
			map.put("type", 0);
			map.put("device", ClickUtil.getDeviceModel());
			map.put("vcode", ClickUtil.getAppVersion(this));
			String acc = ChatDao.getLoginAccount();
			// A null or blank account becomes "", so the "acc" key is always present in the body.
			if (acc == null || acc.trim().equals("")) {
				acc = "";
			}
			map.put("acc", acc);
			JsonObjectRequest req = new JsonObjectRequest(
					"http://203.0.113.10/DawmBaseServer/client/feedback.do", map,
					new Listener() {
						@Override
						public void onSuccess(Object obj) {
							JSONObject result = (JSONObject) obj;
							// Dismissed before parsing, so the dialog closes even when reading
							// "res" throws.
							dismissProgress();
							try {
								// Only a "res" of "0" counts as accepted and closes the screen;
								// any other value keeps the form filled so the user can resend.
								if ("0".equals(result.getString("res"))) {
									showToast(FeedBackActivity.this, "非常感谢您的建议，我们会尽快处理");
									FeedBackActivity.this.finish();
								} else {
									showToast(FeedBackActivity.this, "提交失败，请稍后再试");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onError(NetroidError netroidError) {
							dismissProgress();
							showToast(FeedBackActivity.this, "网络不给力，请稍后重试");
						}
						@Override
						public void onCancel() {
							// Reached after cancelAll in onKeyDown; it only closes the progress
							// dialog and keeps the form.
							dismissProgress();
						}
					});
			// One attempt with a 5000 ms timeout and zero retries; a failure goes to onError
			// rather than being repeated.
			req.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
			req.addHeader("Accept-Charset", "UTF-8");
			req.setTag(tag);
			requestQueue.add(req);
			// Shown after the request is queued; isProgressShowing then tells onKeyDown that a
			// submit is pending.
			showProgress(context, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While submitting, back cancels the tagged request and falls through to super;
			// otherwise this method handles leaving itself.
			if (isProgressShowing()) {
				requestQueue.cancelAll(tag);
			} else {
				if (!showDiscardDialog()) {
					finish();
				}
				// Returning false skips super, so the default back handling cannot close the
				// activity behind the discard dialog.
				return false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean showDiscardDialog() {
		// Only the feedback text decides; filled contact fields alone do not trigger the prompt.
		if (!feedbackInput.getText().toString().trim().equals("")) {
			TwoButtonDialog dialog = new TwoButtonDialog(context,
					R.style.dialog, "温馨提示", "您有未提交的反馈内容，是否放弃？", 110, "取消", "确定");
			// The left listener is empty, so choosing it does not finish the activity.
			dialog.setOnLeftButtonClickListener(new TwoButtonDialog.OnLeftClickListener() {
				public void onLeftClicked() {
				}
			});
			dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {
				public void onRightClicked() {
					FeedBackActivity.this.finish();
				}
			});
			dialog.show();
			return true;
		}
		return false;
	}
}
