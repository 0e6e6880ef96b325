/*
 * Lets the user edit their personalized signature and save it both on the server and in the local
 * database. onCreate fills the EditText from the "Personalized" intent extra. The right title
 * button checks the trimmed text and calls submitPersonalized, which posts the account and text as
 * JSON through the inherited requestQueue while a progress dialog is shown. On a "0" result the
 * listener writes the returned signature into the loginlist and relation tables, sets RESULT_OK
 * and finishes. While that dialog is up, Back cancels requests tagged with requestTag.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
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
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 更新个性签名
 */
public class UpdatePersonalizedActivity extends BaseActivity {

    private RelativeLayout leftButton = null;
    private TextView titleView = null;
    private RelativeLayout rightButton = null;

    /**
     * Tag given to the submit request so onKeyDown can cancel it with requestQueue.cancelAll.
     */
    private String requestTag = "update_nickname";
    /**
     * Captured at construction so the anonymous listeners can pass the activity to showToast and
     * showProgress.
     */
    private Context context = this;
    private EditText editText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_personalied_layout);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("个性签名");

        leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdatePersonalizedActivity.this.finish();
            }
        });

        Intent intent = getIntent();
        String text = intent.getStringExtra("Personalized");
        editText = (EditText) findViewById(R.id.editText1);
        editText.setText(text);
        editText.requestFocus();

        rightButton = (RelativeLayout) findViewById(R.id.titleRightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores a tap that ClickUtil reports as a fast repeat, so one rapid double tap
                // sends at most one request.
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }

                // Both checks use the trimmed text, so surrounding spaces do not count: 50 trimmed
                // characters pass, 51 show the too-long toast, and blanks only show the
                // empty-input toast.
                if (editText.getText().toString().trim().equals("")) {
                    showToast(context, "请输入个性签名");
                } else if (editText.getText().toString().trim().length() > 50) {
                    showToast(context, "个性签名太长啦");
                } else {
                    submitPersonalized();
                }
            }
        });
    }

    /**
     * 向服务器提交个性签名
     */
    public void submitPersonalized() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("acc", ChatDao.getLoginAccount());
            jsonObject.put("p", editText.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body carries "acc" (the login account) and "p" (the trimmed signature); the
        // listener below handles the reply on the activity's behalf.
        JsonObjectRequest request = new JsonObjectRequest(
                "http://203.0.113.10/BaseServer/client/personalized.do",
                jsonObject, new Listener() {

            @Override
            public void onSuccess(Object response) {
                final JSONObject jsonObject = (JSONObject) response;
                // Dismissed before parsing, so the dialog closes even if a missing key makes
                // getString throw below.
                dismissProgress();
                try {
                    String res = jsonObject.getString("res");
                    // Only "0" counts as success; the stored values are the "p" and "time"
                    // returned by the server, not the EditText contents.
                    if (res.trim().equals("0")) {
                        String p = jsonObject.getString("p");
                        String updateTime = jsonObject.getString("time");

                        // 更新登陆用户表数据
                        SQLiteDatabase dataBase = DawmApplication.getInstance()
                                .getDataManager().getWritableDatabase();
                        try {
                            String sql = "update loginlist set personalized = ?";
                            dataBase.execSQL(sql, new Object[]{p});
                        } catch (Exception e) {
                        } finally {
                            // The writable handle is closed in finally, so it is released whether
                            // or not the update throws.
                            if (dataBase != null) {
                                dataBase.close();
                                dataBase = null;
                            }
                        }
                        // 更新客户数据库表数据
                        String upSQL = "update relation set " + "updatetime = " + DatabaseUtils.sqlEscapeString(updateTime)
                                + ",personalized = " + DatabaseUtils.sqlEscapeString(p) + " where account = '"
                                + ChatDao.getLoginAccount() + "'";
                        // Values pass through sqlEscapeString so quotes in the signature or time
                        // cannot break the statement.
                        ChatDao.execSql(upSQL);

                        // RESULT_OK tells the caller that the signature changed; any other reply
                        // keeps the activity open with a failure toast.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showToast(context, "更新失败");
                    }
                } catch (JSONException e1) {
                    // A missing "res", "p" or "time" key ends up here, and the activity stays open
                    // with no toast.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(NetroidError error) {
                dismissProgress();
                showToast(context, "更新失败，请检查网络是否正常");
            }

            @Override
            public void onCancel() {
                // Reached after cancelAll in onKeyDown; it only has to close the dialog.
                dismissProgress();
            }
        });

        // Reads as a 5000 ms timeout, one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
                1.0F));
        request.addHeader("Accept-Charset", "UTF-8");
        request.setTag(requestTag);
        requestQueue.add(request);
        // Shown after the request is queued; onKeyDown uses this dialog as its sign that a request
        // is still in flight.
        showProgress(context,
                getString(R.string.loading));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With the dialog up, Back cancels the pending submit instead of leaving; without
                // it the activity finishes and the event is reported as not handled.
                boolean flag = isProgressShowing();
                if (flag) {
                    requestQueue.cancelAll(requestTag);
                } else {
                    finish();
                    return false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Stops the shared queue on every finish path: the title back button, Back, and success.
        requestQueue.stop();
        super.finish();
    }
}
