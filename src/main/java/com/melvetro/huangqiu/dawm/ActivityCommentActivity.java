/*
 * Shows the comment thread for one activity and lets the logged-in user post and delete comments;
 * the activity id comes from the launching intent's "aid" extra. onCreate wires the title back
 * button, the emotion input bar and the pull-to-refresh scroll view, then calls loadDiscussions,
 * which fetches the list and rebuilds one row per reply through createReplyView. A post is written
 * locally first and its row put at the top, then sent to the server; on success the server's did
 * is written to the activitydiscussion table and into the model as rid. The replies list and the
 * scroll view's rows are kept in step, and each row carries its rid in its id TextView, which a
 * long-press delete uses to find and remove both.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.UserModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.dawm.util.LocalDataStore;
import com.melvetro.huangqiu.widget.CircleImageView;
import com.melvetro.huangqiu.widget.CustomToast;
import com.melvetro.huangqiu.widget.PullRefreshScrollView;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.garrivan.emotion.widget.EmotionMessageListener;
import com.garrivan.emotion.widget.EmotionTextView;
import com.garrivan.emotion.widget.EmotionView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the requestQueue and imageLoader it inherits for every network call and avatar load made
 * here.
 */
public class ActivityCommentActivity extends BaseActivity {

    private RelativeLayout titleLeftButton = null;
    private TextView titleView = null;
    
    /**
     * Input bar for text and emoji; when handleBackPress returns true it has consumed the press,
     * which decides what the back key and row taps do next.
     */
    private EmotionView emotionView = null;

    /**
     * Each change sets all three of these, so one at a time is visible: loadLayout during the
     * first load, loadFailLayout when a load fails with nothing to show, detailLayout once a list
     * arrives.
     */
    private RelativeLayout loadLayout = null;
    private RelativeLayout loadFailLayout = null;
    private View detailLayout = null;

    /**
     * Created on the first call to createReplyView and reused after that.
     */
    private LayoutInflater inflater;
    
    PullRefreshScrollView scrollView = null;

    /**
     * Models behind the rows in scrollView, in the same order; null until the first successful
     * load or post, and replaced as a whole by each successful load.
     */
    List<HelpReplyModel> replies = null;
    
    /**
     * Set from the intent in onCreate and sent as "aid" with every list and post request.
     */
    private String activityId = "";

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        
        setContentView(R.layout.activity_discussion_layout);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("活动评论");
        
        titleLeftButton = (RelativeLayout) findViewById(R.id.titleLeftButton) ;
        titleLeftButton.setVisibility(View.VISIBLE);
        
        titleLeftButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                finish() ;
            }
        });
        
        loadLayout = (RelativeLayout) findViewById(R.id.loadLayout);
        loadFailLayout = (RelativeLayout) findViewById(R.id.loadFailLayout);
        detailLayout = findViewById(R.id.detailLayout);
        
        emotionView = (EmotionView) findViewById(R.id.emotionView) ;
        
        // onSend fires when the user sends text from the input bar.
        emotionView.setListener(new EmotionMessageListener() {
            
            @Override
            public void onSend(final String content) {
                if (!ChatDao.hasLoginUser()) {
                    showToast(ActivityCommentActivity.this, "请先登录");
                }

                // Blank or whitespace-only text is ignored, so nothing is stored, shown or sent.
                if (!content.trim().equals("")) {
                    
                    // Single quotes are replaced with a right double quote before the text is
                    // stored, shown and sent, so all three copies hold the same text.
                    String realContent = content.replaceAll("'", "”");
                    
                    try {
                        UserModel loginUser = ChatDao.getLoginUser();
                        if (loginUser != null) {
                            // The local insert returns the new row id; a negative value means
                            // nothing is shown and no request is sent.
                            int id = LocalDataStore.insertDiscussion(loginUser, activityId, realContent);
                            if (id >= 0) {
                                emotionView.clearText();
                                
                                HelpReplyModel model = new HelpReplyModel();
                                // The model has only this local id at first; its rid stays unset
                                // until the server answers, so the new row's id text starts empty.
                                model.setId(id + "");
                                model.setAccount(loginUser.getAccount());
                                model.setAvatar(loginUser.getAvater());
                                model.setContent(realContent);
                                model.setName(loginUser.getName());
                                model.setPersonalized(loginUser.getPersonalized());
                                model.setSex(loginUser.getSex());
                                // The device clock supplies the time; the server's time later
                                // updates only the database row, not this model.
                                model.setTime(DateUtil.now());
                                model.setTopicid(activityId);
                                model.setUpdatetime(loginUser.getUpdateTime());
                                
                                final View replyView = createReplyView(model);
                                // Index 0 puts the new row at the top, matching position 0 in
                                // replies below.
                                scrollView.addContentView(replyView, 0);
                                // The list holds the new comment too, so that the answer's did reaches it and its delete.
                                if (replies == null) {
                                    replies = new ArrayList<HelpReplyModel>();
                                }
                                replies.add(0, model);
                                
                                JSONObject request = new JSONObject() ;
                                // The local id travels with the post so the server can echo it
                                // back and the answer can be matched to this row.
                                request.put("id", id);
                                request.put("aid", activityId);
                                request.put("acc", ChatDao.getLoginAccount());
                                request.put("data", realContent);
                                
                                JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/discussionActivity.do" , request, 
                                        new Listener() {
    
                                    @Override
                                    public void onSuccess(Object t) {
                                        JSONObject result = (JSONObject) t ;
                                        
                                        try {
                                            String res = result.getString("res");
                                            if ("0".equals(res)) {
                                                //更新指定id的讨论的did和时间
                                                String id = result.getString("id");
                                                String did = result.getString("did");
                                                String time = result.getString("time");
                                                
                                                // The database is closed in finally whether or not
                                                // the update throws; an update failure is swallowed
                                                // and the in-memory update below still runs.
                                                SQLiteDatabase db = DawmApplication.getInstance().getDataManager().getWritableDatabase();
                                                // The where clause uses the id echoed by the server,
                                                // which has to equal the local row id sent as "id"
                                                // for the row to be updated.
                                                String sql = "update activitydiscussion set did = ?, time = ? where id = ?";
                                                try {
                                                    db.execSQL(sql, new Object[] { did, time, id });
                                                } catch (Exception e) {
                                                } finally {
                                                    if (db != null) {
                                                        db.close();
                                                    }
                                                }
                                                
                                                // Finds the model whose local id equals the echo,
                                                // gives it the server did as rid and writes did into
                                                // replyView's id text, so a later delete can find
                                                // this row; the loop stops at the first match.
                                                if (replies != null) {
                                                    int discussionCount = replies.size() ;
                                                    
                                                    if (discussionCount > 0) {
                                                        for (int i=0; i<discussionCount; i++) {
                                                            if (id.equals(replies.get(i).getId())) {
                                                                replies.get(i).setRid(did);
                                                                ((TextView) replyView.findViewById(R.id.id)).setText(did);
                                                                return ;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    
                                    @Override
                                    public void onError(NetroidError error) {
                                        
                                    }
                                    
                                    @Override
                                    public void onCancel() {
                                        
                                    }
                                });
                                
                                // 5000 ms timeout, 0 retries, backoff multiplier 1.0. Error and
                                // cancel do nothing, so a post that fails stays listed and stored
                                // locally without a did.
                                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
                                jsonRequest.addHeader("Accept-Charset", "UTF-8");
                                requestQueue.add(jsonRequest);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onVoiceRecorded(String time, String filePath) {
                
            }
        });
        

        scrollView = (PullRefreshScrollView) findViewById(R.id.scrollview) ;
        
        // A pull reloads the whole list with the same single-field "aid" request as the first
        // load.
        scrollView.setOnPullRefreshListener(new PullRefreshScrollView.LsnRefreshListener() {
            
            @Override
            public void onRefresh() {
                JSONObject request = new JSONObject() ;
                try {
                    request.put("aid", activityId);
                    
                    loadDiscussions(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Intent intent = getIntent() ;
        // The listeners above read activityId only when they fire, so they see the value set here
        // even though it is assigned after they were installed.
        activityId = intent.getStringExtra("aid");
        
        try {
            JSONObject request = new JSONObject() ;
            request.put("aid", activityId);
            
            loadDiscussions(request);
            
            // Loading is shown once the request is queued; the callbacks in loadDiscussions later
            // switch to the detail or fail layout.
            loadLayout.setVisibility(View.VISIBLE);
            loadFailLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the request to the list endpoint and rebuilds all rows from the answer; used by the
     * first load in onCreate and by pull-to-refresh.
     */
    private void loadDiscussions(JSONObject request) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                "http://203.0.113.10/BaseServer/client/activityDiscussionList.do",
                request, new Listener() {

                    @Override
                    public void onSuccess(Object t) {
                        JSONObject result = (JSONObject) t;
                        
                        // The refresh indicator is closed as success for any response, even one
                        // whose res is not "0"; in that case rows, list and layouts stay as they
                        // were.
                        scrollView.completeRefresh(PullRefreshScrollView.PullRefreshResult.SUCCESS);

                        try {
                            String res = result.getString("res");
                            if ("0".equals(res)) {
                                // The list returned by LocalDataStore.saveDiscussions replaces
                                // replies, dropping any model added by onSend, and the rows are
                                // cleared and rebuilt in that list's order.
                                replies = LocalDataStore.saveDiscussions(result);
                                scrollView.clearContentViews();
                                
                                
                                // A null or empty list leaves the content empty but still switches
                                // to the detail layout below.
                                if (replies != null && replies.size() > 0) {
                                    for (HelpReplyModel helpReplyModel : replies) {
                                        scrollView.addContentView(createReplyView(helpReplyModel));
                                    }
                                }

                                loadLayout.setVisibility(View.GONE);
                                loadFailLayout.setVisibility(View.GONE);
                                detailLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(NetroidError error) {
                        // An error keeps whatever is already on screen; the fail layout appears
                        // only when there are no replies, as on a failed first load.
                        scrollView.completeRefresh(PullRefreshScrollView.PullRefreshResult.FAIL) ;
                        
                        if (replies == null || replies.size() == 0) {
                            loadLayout.setVisibility(View.GONE);
                            loadFailLayout.setVisibility(View.VISIBLE);
                            detailLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is treated like an error: indicator closed as failed, fail
                        // layout only when nothing is listed.
                        scrollView.completeRefresh(PullRefreshScrollView.PullRefreshResult.FAIL) ;
                        
                        if (replies == null || replies.size() == 0) {
                            loadLayout.setVisibility(View.GONE);
                            loadFailLayout.setVisibility(View.VISIBLE);
                            detailLayout.setVisibility(View.GONE);
                        }
                    }
                });
        // 8000 ms timeout, 0 retries, backoff multiplier 1.0.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(8 * 1000, 0, 1.0f));
        jsonRequest.addHeader("Accept-Charset", "UTF-8");
        requestQueue.add(jsonRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity only when the emotion view does not consume it, and false is
        // returned either way; other keys go to the superclass.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (!emotionView.handleBackPress()) {
                finish();
            }
            break;

        default:
            return super.onKeyDown(keyCode, event);
        }
        
        return false;
    }
    
    @Override
    protected void onDestroy() {
        // Stops the inherited queue that carries the list, post and delete requests before the
        // superclass teardown.
        requestQueue.stop() ;
        super.onDestroy();
    }
    
    /**
     * Builds one row for a reply: inflates the item layout, attaches tap and long-press handlers,
     * and fills avatar, name, relative time, content, sex icon and id text. The row keeps no link
     * to the list; delete finds it again through its id text.
     */
    private View createReplyView(final HelpReplyModel model) {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        
        // Inflated without a parent; the caller adds the returned view to scrollView.
        View view = inflater.inflate(R.layout.activity_discussion_item_layout, null);
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap lets the emotion view close what it has open first; only when it had
                // nothing to close is the keyboard hidden.
                if (!emotionView.handleBackPress()) {
                    emotionView.hideKeyboard() ;
                }
            }
        });
        
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!emotionView.handleBackPress()) {
                    emotionView.hideKeyboard() ;
                }
                
                // Only the logged-in author of the comment gets the delete dialog; for anyone else
                // the long-press is still consumed but does nothing more.
                if (ChatDao.hasLoginUser() && ChatDao.getLoginAccount().equals(model.getAccount())) {
                    TwoButtonDialog dialog = new TwoButtonDialog(ActivityCommentActivity.this, R.style.dialog, "温馨提示",
                            "确认要删除吗？", 112);
                    dialog.setOnRightButtonClickListener(new TwoButtonDialog.OnRightClickListener() {

                        @Override
                        public void onRightClicked() {
                            // Without a network the delete stops here with a bottom toast, and
                            // neither the row nor the model is removed.
                            if (!ClickUtil.isNetworkAvailable(ActivityCommentActivity.this)) {
                                CustomToast
                                        .makeTextOnBottom(ActivityCommentActivity.this, "请检查网络状态",
                                                2000).show();
                                return;
                            } else {
                                try {
                                    JSONObject request = new JSONObject() ;
                                    // The delete is keyed by the server rid, not the local id. The
                                    // request has no listener, so the row and model are removed
                                    // locally without waiting for the answer.
                                    request.put("id", model.getRid());
                                    request.put("aid", model.getTopicid());
                                    request.put("acc", ChatDao.getLoginAccount());

                                    JsonObjectRequest jsonRequest = new JsonObjectRequest(
                                            "http://203.0.113.10/BaseServer/client/deleteDiscussionActivity.do", request,
                                            null);
                                    
                                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                            5 * 1000, 0, 1.0f));
                                    jsonRequest.addHeader("Accept-Charset", "UTF-8");
                                    requestQueue.add(jsonRequest);

                                    // Rows sit in the refresh view's first child, a LinearLayout;
                                    // each row's trimmed id text is compared with the model's rid
                                    // and only the first match is removed.
                                    LinearLayout refreshViewlayout = (LinearLayout) scrollView
                                            .getRefreshView().getChildAt(0);
                                    
                                    int size = refreshViewlayout.getChildCount() ;
                                    
                                    for (int i=0; i<size; i++) {
                                        TextView idView = (TextView) refreshViewlayout.getChildAt(i).findViewById(R.id.id);

                                        String id = idView.getText().toString().trim() ;
                                        
                                        if (id.equals(model.getRid())) {
                                            refreshViewlayout.removeViewAt(i);
                                            break;
                                        }
                                    }
                                    
                                    // Removes the first model with the same non-null rid so
                                    // replies stays in step with the rows.
                                    int discussionCount = replies.size() ;
                                    
                                    if (discussionCount > 0) {
                                        for (int i=0; i<discussionCount; i++) {
                                            HelpReplyModel model2 = replies.get(i) ;
                                            if (model2.getRid() != null && model2.getRid().equals(model.getRid())) {
                                                replies.remove(i) ;
                                                return ;
                                            }
                                        }
                                    }
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }

                // Returning true consumes the long-press, so no click is also delivered after it.
                return true;
            }
        });
        
        CircleImageView avatarView = (CircleImageView) view.findViewById(R.id.avatar);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView timeView = (TextView) view.findViewById(R.id.time);
        EmotionTextView contentView = (EmotionTextView) view.findViewById(R.id.content);
        ImageView sexView = (ImageView) view.findViewById(R.id.sex);
        TextView idView = (TextView) view.findViewById(R.id.id);
        
        //加载头像
        avatarView.setDefaultImageResId(R.drawable.default_avatar);
        // The avatar value is appended to the picture base path and loaded through the inherited
        // imageLoader, with the default avatar set beforehand.
        avatarView.setImageUrl("http://www.resources.example/ResourceServer/picture/images/" + model.getAvatar(), imageLoader);
        
        nameView.setText(model.getName());
        contentView.setText(model.getContent());
        // Stored time strings are shown relative to now by DateUtil.formatRelativeTime.
        timeView.setText(DateUtil.formatRelativeTime(model.getTime()));
        
        // Sex "0" picks the man icon; any other value, null included, picks the woman icon.
        if ("0".equals(model.getSex())) {
            //男
            sexView.setImageResource(R.drawable.icon_man);
        } else {
            //女
            sexView.setImageResource(R.drawable.icon_woman) ;
        }
        
        // The id text holds rid; it is the key delete searches for and the value a successful post
        // fills in later.
        idView.setText(model.getRid());
        
        return view;
    }
}
