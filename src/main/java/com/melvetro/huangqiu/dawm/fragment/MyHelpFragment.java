/*
 * Shows the logged-in user's own help topics with their replies and lets them refresh, page,
 * delete topics and act on replies. Topics come first from HelpDao in onActivityCreated and are
 * shown through HelpTopicAdapter; a server refresh then replaces them, and load-more appends
 * pages. topics, adapter, listView and requestQueue are package-visible so the listener classes
 * here can update them when server answers arrive. currentTopic and currentReply hold the item
 * that a reply menu or the editor was opened for; the menu listeners and onActivityResult read
 * them later.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.dawm.MyHelpItemDetailActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.adapter.HelpTopicAdapter;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.huangqiu.widget.MenuDialog;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我发布的帮助Fragment
 */
public final class MyHelpFragment extends Fragment {

    private View rootView = null;
    /**
     * Taken from the hosting AboutMyHelpActivity in onActivityCreated, so it is still null during
     * onCreateView; the load and delete handlers set up there only use it once the user acts.
     */
    RequestQueue requestQueue;

    private PullToRefreshLayout refreshLayout = null;
    PullableListView listView = null;
    private RelativeLayout emptyView = null;
    private TextView tipView = null;
    /**
     * Shared list of topic models. The listener classes in this package change it in place and
     * hand it back to the adapter; it can be null until data is loaded.
     */
    List<HelpTopicModel> topics = null;
    HelpTopicAdapter adapter = null;

    private MenuDialog menuDialog = null;

    /**
     * The topic and reply a menu or the editor was opened for; currentReply is null when the user
     * tapped the topic's input box instead of a reply.
     */
    HelpTopicModel currentTopic = null;
    HelpReplyModel currentReply = null;

    /**
     * 创建视图
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.my_help_layout, container, false);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.nohelp);
        tipView = (TextView) rootView.findViewById(R.id.tip);
        tipView.setText("您还没有发布过帮助哦");

        //刷新视图
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
        // A pull-down runs a full refresh, and refreshList's callbacks end the refresh animation.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {

            @Override
            public final void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshList();
            }
        });

        //帖子列表
        listView = (PullableListView) rootView.findViewById(R.id.content_view);
        // Load-more starts enabled; LoadMoreListener re-arms setHasMoreData(true) whenever a page
        // request ends.
        listView.setHasMoreData(true);
        listView.setCanLoadMore(true);
        listView.enableAutoLoad(false);

        //上拉加载更多
        listView.setOnLoadListener(new PullableListView.OnLoadListener() {

            @Override
            public final void onLoad(PullableListView pullableListView) {

                // With no topics there is no last id to page from, so the request is skipped and
                // the flag re-armed so a later pull can try again.
                if (topics == null || topics.size() == 0) {
                    listView.setHasMoreData(true);
                    return;
                }

                //向服务器发起获取新数据的请求
                JSONObject object = new JSONObject();
                try {
                    // The tid of the last topic in the list is sent as lastId, together with the
                    // login account; the inner size check repeats the guard above.
                    String lastId = "";
                    if (topics != null && topics.size() > 0) {
                        int size = topics.size();
                        lastId = topics.get(size - 1).getTid();
                    }
                    object.put("lastId", lastId);
                    object.put("acc", ChatDao.getLoginAccount());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 8000 ms timeout, no retries, backoff multiplier 1.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(8000, 0, 1f);
                // LoadMoreListener receives the answer and appends the parsed page to this
                // fragment's topics.
                com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                        "http://203.0.113.10/DawmBaseServer/client/loadMyMoreHelp.do", object, new LoadMoreListener(MyHelpFragment.this));
                request.setRetryPolicy(policy);
                request.addHeader("Accept-Charset", "UTF-8");
                requestQueue.add(request);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                // The clicked position indexes topics directly, so the adapter has to show one row
                // per topic in list order; the detail screen receives only the tid.
                intent.putExtra("tid", topics.get(position).getTid());
                intent.setClass(getActivity(), MyHelpItemDetailActivity.class);
                startActivity(intent);
            }
        });

        //长按删除
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public final boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The menu has one entry, so any selection means delete.
                final String[] menuItems = new String[]{"删除"};
                menuDialog = new MenuDialog(getActivity(), menuItems);
                menuDialog.setOnMenuDialogListener(new MenuDialog.MenuDialogListener() {

                    @Override
                    public final void onMenuSelected(int i) {
                        //删除一条帖子
                        if (!ClickUtil.isFastDoubleClick()) {
                            String tid = topics.get(position).getTid();

                            JSONObject object = new JSONObject();
                            try {
                                object.put("tid", tid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                                    "http://203.0.113.10/DawmBaseServer/client/deleteMyTopic.do", object, new DeleteTopicListener(MyHelpFragment.this));
                            // Deletes use a shorter 5000 ms timeout with no retries;
                            // DeleteTopicListener removes the topic locally only after the server
                            // answers res "0".
                            request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
                            request.addHeader("Accept-Charset", "UTF-8");
                            requestQueue.add(request);
                        }
                    }
                });
                menuDialog.show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        return rootView;
    }

    /**
     * 视图创建之后的回调方法
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //从活动中获取网络请求队列
        requestQueue = ((AboutMyHelpActivity) getActivity()).getRequestQueue();

        //加载我发布过的帖子
        topics = HelpDao.loadMyHelpTopics(ChatDao.getLoginAccount());

        //刷新数据列表
        adapter = new HelpTopicAdapter((AboutMyHelpActivity) getActivity(), topics);
        adapter.setListener(new HelpTopicAdapter.HelpItemListener() {

            //点击回复
            @Override
            public void onReplyClicked(int tPos, int rPos) {
                // Both positions index straight into topics and the topic's reply list; the chosen
                // pair is kept so onActivityResult can build the reply.
                currentTopic = topics.get(tPos);
                currentReply = topics.get(tPos).getReplyList().get(rPos);

                Intent intent = new Intent();
                intent.setClass((AboutMyHelpActivity) getActivity(), EditActivity.class);
                // 0x1a is the request code onActivityResult handles; both menu listeners start the
                // editor with the same code.
                startActivityForResult(intent, 0x1a);
            }

            //点击输入框
            @Override
            public void onInputClicked(int tPos) {
                currentTopic = topics.get(tPos);
                // Clearing currentReply makes the new post a top-level comment with an empty
                // parentid.
                currentReply = null;

                Intent intent = new Intent();
                intent.setClass((AboutMyHelpActivity) getActivity(), EditActivity.class);
                startActivityForResult(intent, 0x1a);
            }

            //长按评论或回复
            @Override
            public void onReplyLongClicked(int tPos, int rPos) {
                currentTopic = topics.get(tPos);
                currentReply = topics.get(tPos).getReplyList().get(rPos);


                if (currentTopic == null || currentReply == null) return;

                // Replies by someone else get accept, reply, copy and report; the user's own
                // replies get reply, copy and delete. The menu listeners switch on the selected
                // index in this array order, so reordering the items means changing their cases
                // too.
                if (!ChatDao.getLoginAccount().trim().equals(currentReply.getAccount())) {
                    //评论或回复的不是自己则可以采纳
                    String[] menuItems = new String[]{"采纳", "回复", "复制", "举报"};
                    menuDialog = new MenuDialog(getActivity(), menuItems);
                    menuDialog.setOnMenuDialogListener(new TopicMenuListener(MyHelpFragment.this));
                    menuDialog.show();

                } else {
                    //评论或回复的是自己则只可以删除评论或回复
                    String[] items = new String[]{"回复", "复制", "删除"};

                    menuDialog = new MenuDialog(getActivity(), items);
                    menuDialog.setOnMenuDialogListener(new OwnTopicMenuListener(MyHelpFragment.this));
                    menuDialog.show();
                }
            }
        });

        listView.setAdapter(adapter);

        //判断列表是否为空
        if (topics == null || topics.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        //获取最新数据
        refreshList();
    }

    /**
     * 刷新数据列表
     * 向服务器发起请求，获取最新数据
     */
    public final void refreshList() {
        // Sends only the login account; the server's list replaces topics instead of merging into
        // it.
        JSONObject json = new JSONObject();
        try {
            json.put("acc", ChatDao.getLoginAccount());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        DefaultRetryPolicy policy = new DefaultRetryPolicy(8000, 0, 1f);
        com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                "http://203.0.113.10/DawmBaseServer/client/refreshMyHelp.do", json, new Listener() {

            @Override
            public final void onSuccess(Object o) {
                JSONObject object = (JSONObject) o;
                // The refresh animation ends before parsing, so it stops even when res is not "0"
                // or parsing throws.
                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);

                try {
                    // getString throws JSONException when res is missing; the exception is only
                    // logged.
                    String resCode = object.getString("res");

                    if ("0".equals(resCode)) {
                        // HelpDao stores the response for this account and returns the parsed
                        // list; a null result leaves the current list and empty view untouched.
                        List<HelpTopicModel> tps = HelpDao.saveMyHelpTopics(object, ChatDao.getLoginAccount());
                        if (tps != null) {
                            //刷新数据列表
                            topics = tps;
                            adapter.setTopics(topics);

                            //判断列表是否为空
                            if (topics == null || topics.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onError(NetroidError netroidError) {
                // On a network failure only the animation stops; the stored topics stay on screen.
                refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            }
        });
        request.setRetryPolicy(policy);
        request.addHeader("Accept-Charset", "UTF-8");
        requestQueue.add(request);
    }

    /**
     * 活动返回结果
     *
     * @param requestCode 自定义的整型常量，用于区别从哪个活动返回
     * @param resultCode  由下一个活动通过setResult函数设置的
     * @param data        由下一个活动返回的数据
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the editor started with 0x1a is handled here; other codes go straight to super.
        switch (requestCode) {

            //回复
            case 0x1a:
                // Without a current topic there is nothing to reply to, and the method returns
                // before calling super.
                if (currentTopic != null) {
                    if (Activity.RESULT_OK == resultCode) {
                        // Type 1 from the editor means "data" holds a voice recording path; any
                        // other value, including the default 0, is treated as text.
                        int type = data.getIntExtra("type", 0);
                        JSONObject object = new JSONObject();

                        //发件人
                        String sender = ChatDao.getLoginAccount();
                        sender = (sender == null) ? "" : sender;

                        //当前回复的父回复ID，否则replyId为''
                        String replyId = "";
                        // replyId becomes the parent reply's rid, except when the user answers
                        // their own reply, which posts with an empty parentid.
                        if (currentReply != null) {
                            replyId = currentReply.getRid();

                            //如果回复的是自己，那么父评论为空
                            if (currentReply.getAccount().equals(ChatDao.getLoginAccount())) {
                                replyId = "";
                            }
                        }
                        // Keeps parentid from ever being null in the JSON.
                        replyId = (replyId == null) ? "" : replyId;

                        try {
                            object.put("topicid", currentTopic.getTid());
                            object.put("parentid", replyId);
                            object.put("account", sender);
                            object.put("pacc", currentTopic.getAccount());
                            object.put("ptime", currentTopic.getTime());

                            if (type == 1) {
                                //语音回复
                                String mediaPath = data.getStringExtra("data");
                                // The recording is sent inline as Base64. A null result from
                                // FileUtil means the file could not be read, so a toast is shown
                                // and nothing is sent.
                                String mediaData = FileUtil.fileToBase64(mediaPath);
                                if (mediaData == null) {
                                    AboutMyHelpActivity activity = (AboutMyHelpActivity) getActivity();
                                    activity.showToast(getActivity(), "获取语音文件失败");
                                    return;
                                } else {
                                    // Only the file name goes into content, e.g.
                                    // "/sdcard/rec/a.amr" splits into ["", "sdcard", "rec",
                                    // "a.amr"] and "a.amr" is kept. Voice replies are sent with
                                    // type 2.
                                    String[] tmpData = mediaPath.split(File.separator);
                                    mediaPath = tmpData[tmpData.length - 1];
                                    object.put("type", 2);
                                    object.put("content", mediaPath);
                                    object.put("data", mediaData);
                                }

                            } else {
                                //文字或者表情回复
                                String reply = data.getStringExtra("data");

                                //空数据
                                if (reply.trim().equals("")) {
                                    // Blank text sends nothing and shows no message.
                                    return;
                                }
                                //处理单引号
                                reply = reply.replaceAll("'", "”");

                                object.put("type", 0);
                                object.put("content", reply);
                            }

                            //从服务器发布评论
                            com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                                    "http://203.0.113.10/DawmBaseServer/client/replyHelp.do", object, new ReplyListener(this));
                            DefaultRetryPolicy policy = new DefaultRetryPolicy(8000, 0, 1f);
                            request.setRetryPolicy(policy);
                            request.addHeader("Accept-Charset", "UTF-8");
                            requestQueue.add(request);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    return;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
