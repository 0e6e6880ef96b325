/*
 * Shows another user's profile, looked up by the "acc" intent extra, and lets the viewer add that
 * user as a friend or blacklist them. onCreate wires the views, then posts a userInfo request. A
 * "0" reply fills the detail panel and stores targetAccount; a "1" reply shows an invite panel
 * that opens an SMS to the looked-up number. The add-friend and blacklist buttons both post to the
 * addRelation endpoint with targetAccount, using types "0" and "2". Both requests share
 * relationTag, so Back while their progress dialog is up cancels them. A successful friend add is
 * mirrored into the local relation table inside a transaction. The request queue is stopped in
 * onDestroy.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.GralleryDetailModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.cache.MemoryCache;
import com.melvetro.network.netroid.image.cache.SelfImageLoader;
import com.melvetro.network.netroid.loader.ImageLoader;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 用户详情
 */
public class UserDetailActivity extends BaseActivity {

    private RelativeLayout leftButton = null;
    private TextView titleView = null;
    private RelativeLayout addFriendLayout = null;
    private RelativeLayout addBlackLayout = null;
    /**
     * Shared by the add-friend and blacklist requests so one cancelAll in onKeyDown covers both;
     * the userInfo request carries no tag.
     */
    private final String relationTag = "addRelation";

    /**
     * Image loader for the avatar, backed by a 5 * 1024 * 1024 = 5,242,880-byte memory cache built
     * in onCreate.
     */
    ImageLoader imageLoader3;

    View loadingLayout = null;
    View detailLayout = null;
    CircleImageView avatarView = null;
    TextView nameView = null;
    ImageView sexView = null;
    TextView personalizedView = null;

    View notAppUserLayout = null;

    /**
     * Set only from a successful userInfo reply, so it stays null until that reply arrives;
     * org.json drops a key put with a null value, so "acc" would then be missing from the relation
     * request.
     */
    String targetAccount = null;
    String userName = null;
    /**
     * Avatar file name from the server; it is appended to the image base path for the thumbnail
     * and, with a "big_" prefix, for the full-size view.
     */
    String avatarFile = null;
    String personalizedText = null;
    String extraText = null;

    /**
     * The raw "acc" extra; unlike targetAccount it is available even when the lookup reports an
     * unregistered user, which is why the SMS invite uses it.
     */
    private String accountCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail_layout);

        loadingLayout = findViewById(R.id.loadingLayout);
        detailLayout = findViewById(R.id.detailLayout);
        // The spinner shows until the userInfo reply decides which panel is visible.
        loadingLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);

        notAppUserLayout = findViewById(R.id.notAppUser);
        notAppUserLayout.setVisibility(View.GONE);
        notAppUserLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with an smsto: URI opens an SMS composer addressed to accountCode,
                // with the invitation text prefilled.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + accountCode));
                intent.putExtra("sms_body", "我在使用“大爱无名”手机APP，它能为大家提供即时互助和随时随地联系公益机构。下载地址：http://www.charity.example/download.html");
                startActivity(intent);
            }
        });

        imageLoader3 = new SelfImageLoader(requestQueue, new MemoryCache(5 * 1024
                * 1024), getResources(), getAssets());
        avatarView = (CircleImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes a one-item list to BrowserImageActivity with the starting index 0 under
                // the key "poisition" as spelled, plus isClickFinish set to true.
                List<GralleryDetailModel> list = new ArrayList<GralleryDetailModel>();
                GralleryDetailModel model = new GralleryDetailModel();
                model.setPath("http://www.charity.example/ResourceServer/picture/images/big_" + avatarFile);
                list.add(model);

                Intent intent = new Intent();
                intent.putExtra("poisition", 0);
                intent.putExtra("list", (Serializable) list);
                intent.putExtra("isClickFinish", true);
                intent.setClass(UserDetailActivity.this, BrowserImageActivity.class);
                startActivity(intent);
                // Called right after startActivity so the zoom animation applies to that
                // transition.
                overridePendingTransition(R.anim.zoom_enter, 0);
            }
        });
        nameView = (TextView) findViewById(R.id.name);
        sexView = (ImageView) findViewById(R.id.sex);
        personalizedView = (TextView) findViewById(R.id.personalized);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("详细资料");

        leftButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDetailActivity.this.finish();
            }
        });

        addFriendLayout = (RelativeLayout) findViewById(R.id.add_friend_layout);
        addFriendLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("myAcc", ChatDao.getLoginAccount());
                    jsonObject.put("acc", targetAccount);
                    // Type "0" marks a friend request; the blacklist button sends "2" to the same
                    // endpoint.
                    jsonObject.put("type", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/addRelation.do",
                        jsonObject, new Listener() {

                    @Override
                    public void onSuccess(Object response) {
                        final JSONObject jsonObject = (JSONObject) response;
                        dismissProgress();

                        try {
                            String res = jsonObject.getString("res");
                            // The reply codes are handled as follows: "0" is a pending request
                            // stored locally, "4" means the other side's relation already made you
                            // friends, "1" means already friends, "2" means you blacklisted them,
                            // and "3" is a refusal. Any other code only closes the dialog.
                            if ("0".equals(res)) {
                                // 重新保存数据库
                                SQLiteDatabase dataBase = DawmApplication.getInstance()
                                        .getDataManager()
                                        .getWritableDatabase();
                                // The lookup and the write run in one transaction; if anything
                                // throws, setTransactionSuccessful is skipped and endTransaction
                                // rolls the write back.
                                dataBase.beginTransaction();
                                Cursor c = null;
                                try {
                                    // The key pair comes from the reply's "myacc" and "acc", not
                                    // from the request's "myAcc" and targetAccount.
                                    String myacc = jsonObject.optString("myacc");
                                    String acc = jsonObject.optString("acc");
                                    // 先查询是否存在关联，若存在，则修改状态就可以了
                                    c = dataBase.rawQuery("select myacc from relation where myacc = ? and account = ?", new String[]{myacc, acc});
                                    // An existing row for the pair only has its type set to '1'.
                                    // Otherwise a new row is inserted from the reply fields with
                                    // type '1', so the pair is never duplicated.
                                    if (c.moveToNext()) {
                                        dataBase.execSQL("update relation set type = '1' where myacc = ? and account = ? ", new Object[]{myacc, acc});
                                    } else {
                                        dataBase.execSQL(
                                                "insert into relation("
                                                        + "myacc, account, name, sex, avatar, personalized, type, updatetime)"
                                                        + " values(?,?,?,?,?,?,'1',?)",
                                                new Object[]{
                                                        jsonObject.optString("myacc"),
                                                        jsonObject.optString("acc"),
                                                        jsonObject.optString("name"),
                                                        jsonObject.optString("sex"),
                                                        jsonObject.optString("avatar"),
                                                        jsonObject.optString("personalized"),
                                                        jsonObject.optString("updatetime")});
                                    }

                                    // Closed and nulled here so the finally block does not close
                                    // it a second time.
                                    if (c != null) {
                                        c.close();
                                        c = null;
                                    }

                                    dataBase.setTransactionSuccessful();
                                } catch (Exception e) {
                                } finally {
                                    if (c != null) {
                                        c.close();
                                        c = null;
                                    }
                                    dataBase.endTransaction();
                                    if (dataBase != null) {
                                        dataBase.close();
                                        dataBase = null;
                                    }
                                }

                                // Reached whether or not the local write committed, because
                                // exceptions inside the transaction are swallowed.
                                showToast(UserDetailActivity.this, "添加成功，请耐心等待对方同意");
                                finish();
                            } else if ("4".equals(res)) {
                                // Sends the broadcast (action string plus TAG 1141) only when
                                // ChatDao.ensureRelation returns true; the toast and finish happen
                                // either way.
                                if (ChatDao.ensureRelation(jsonObject)) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
                                    intent.putExtra("TAG", 1141);
                                    DawmApplication.getInstance().getApplicationContext().sendBroadcast(intent);
                                }

                                showToast(UserDetailActivity.this, "你已成功将对方添加为知音");
                                finish();
                            } else if ("1".equals(res)) {
                                // Codes "1", "2" and "3" leave the activity open so the user sees
                                // why the add failed.
                                showToast(UserDetailActivity.this, "你们已经是知音啦，不需要再次添加");
                            } else if ("2".equals(res)) {
                                showToast(UserDetailActivity.this, "请求失败，原因是您已将对方列入黑名单");
                            } else if ("3".equals(res)) {
                                showToast(UserDetailActivity.this, "很抱歉，请求失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(NetroidError error) {
                        dismissProgress();
                        showToast(UserDetailActivity.this, "网络不给力，请稍后重试");
                    }

                    @Override
                    public void onCancel() {
                        dismissProgress();
                    }
                });

                // Zero retries, so a timed-out relation request is not sent again by the queue.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
                        1.0F));
                request.addHeader("Accept-Charset", "UTF-8");
                request.setTag(relationTag);
                requestQueue.add(request);
                // The empty message still shows the dialog, and onKeyDown treats it as a request
                // in flight.
                showProgress(UserDetailActivity.this, "");
            }
        });

        addBlackLayout = (RelativeLayout) findViewById(R.id.add_black_layout);
        addBlackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("myAcc", ChatDao.getLoginAccount());
                    jsonObject.put("acc", targetAccount);
                    // Type "2" asks the server to blacklist targetAccount.
                    jsonObject.put("type", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/addRelation.do",
                        jsonObject, new Listener() {

                    @Override
                    public void onSuccess(Object response) {
                        final JSONObject jsonObject = (JSONObject) response;
                        dismissProgress();

                        try {
                            String res = jsonObject.getString("res");
                            // Only "0" closes the screen. "1" means the two users must stop being
                            // friends first, "2" means they are already blacklisted, and any other
                            // code gets a generic failure toast.
                            if ("0".equals(res)) {
                                showToast(UserDetailActivity.this, "你已成功将对方拉入黑名单");
                                finish();
                            } else if ("1".equals(res)) {
                                showToast(UserDetailActivity.this, "你们已经是知音，请先删除知音再拉黑");
                            } else if ("2".equals(res)) {
                                showToast(UserDetailActivity.this, "已经是列入黑名单，无需再次拉黑");
                            } else {
                                showToast(UserDetailActivity.this, "请求失败，请稍后重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(NetroidError error) {
                        dismissProgress();
                        showToast(UserDetailActivity.this, "网络不给力，请稍后重试");
                    }

                    @Override
                    public void onCancel() {
                        dismissProgress();
                    }
                });

                // Same single-attempt policy as the friend request.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
                        1.0F));
                request.addHeader("Accept-Charset", "UTF-8");
                request.setTag(relationTag);
                requestQueue.add(request);
                showProgress(UserDetailActivity.this, "");
            }
        });

        // The profile lookup starts at the end of onCreate, after every view it touches has been
        // found.
        JSONObject jsonObject = new JSONObject();
        try {
            accountCode = getIntent().getStringExtra("acc");
            jsonObject.put("acc", accountCode);
            JsonObjectRequest request = new JsonObjectRequest(
                    "http://203.0.113.10/BaseServer/client/userInfo.do", jsonObject,
                    new Listener() {

                        @Override
                        public void onSuccess(Object response) {
                            final JSONObject jsonObject = (JSONObject) response;
                            try {
                                // A "res" other than "0" or "1", or a missing key, leaves the
                                // spinner visible and both panels hidden.
                                if ("0".equals(jsonObject.getString("res"))) {
                                    targetAccount = jsonObject.getString("acc");
                                    userName = jsonObject.getString("name");
                                    avatarFile = jsonObject.getString("avatar");
                                    personalizedText = jsonObject.getString("personalized");
                                    // Only "0" selects the male icon; any other value, including
                                    // an empty string, shows the female icon.
                                    if ("0".equals(jsonObject.getString("sex"))) {
                                        sexView.setImageResource(R.drawable.icon_man);
                                    } else {
                                        sexView.setImageResource(R.drawable.icon_woman);
                                    }

                                    nameView.setText(userName);
                                    personalizedView.setText(personalizedText);
                                    // The default image stays until the loader fetches the avatar
                                    // URL through imageLoader3.
                                    avatarView.setDefaultImageResId(R.drawable.default_avatar);
                                    avatarView.setImageUrl("http://www.charity.example/ResourceServer/picture/images/" + avatarFile, imageLoader3);

                                    loadingLayout.setVisibility(View.GONE);
                                    detailLayout.setVisibility(View.VISIBLE);
                                    notAppUserLayout.setVisibility(View.GONE);
                                } else if ("1".equals(jsonObject.getString("res"))) {
                                    // 未注册
                                    loadingLayout.setVisibility(View.GONE);
                                    // An unregistered number shows only the invite panel, whose
                                    // click handler texts accountCode.
                                    detailLayout.setVisibility(View.GONE);
                                    notAppUserLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(NetroidError error) {
                            // Hides the spinner but leaves the detail panel hidden, so the screen
                            // stays empty apart from the title bar.
                            loadingLayout.setVisibility(View.GONE);
                            showToast(UserDetailActivity.this, "网络不给力，请稍后重试");
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

            // One retry here, unlike the relation requests, because repeating a lookup is
            // harmless.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
                    1.0F));
            request.addHeader("Accept-Charset", "UTF-8");
            // Added without a tag, so Back cannot cancel it; only stopping the queue in onDestroy
            // does.
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The progress dialog is shown only by the relation buttons, so it means a friend
                // or blacklist request is pending, and Back cancels it instead of leaving. With no
                // dialog, Back finishes the activity and the event is returned as not handled.
                boolean flag = isProgressShowing();
                if (flag) {
                    requestQueue.cancelAll(relationTag);
                } else {
                    finish();
                    return false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy, so queued requests get no further processing once the
        // screen is gone.
        requestQueue.stop();
        super.onDestroy();
    }
}
