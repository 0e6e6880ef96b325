/*
 * Acts on the menu shown when the user long-presses someone else's reply on one of their own
 * topics; indices follow the order accept, reply, copy, report set in MyHelpFragment. Accepting
 * posts the topic and reply ids to the server and leaves the local update to AcceptReplyListener.
 * Reporting is sent through CacheRequestTask. Every case reads the fragment's currentTopic or
 * currentReply.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.widget.MenuDialog;
import com.melvetro.network.netroid.DefaultRetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicMenuListener implements MenuDialog.MenuDialogListener {
    final MyHelpFragment fragment;

    TopicMenuListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMenuSelected(int index) {

        switch (index) {
            case 0:
                //采纳为最佳回复
                JSONObject object = new JSONObject();
                try {
                    object.put("tid", fragment.currentTopic.getTid());
                    object.put("rid", fragment.currentReply.getRid());
                    // Besides the two ids, the request carries the reply author's account and the
                    // reply's time.
                    object.put("acc", fragment.currentReply.getAccount());
                    object.put("time", fragment.currentReply.getTime());

                    com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                            "http://203.0.113.10/DawmBaseServer/client/acceptHelpReply.do", object, new AcceptReplyListener(fragment));
                    // 5000 ms timeout, no retries; the topic is only marked solved locally after
                    // AcceptReplyListener sees res "0".
                    DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 1f);
                    request.setRetryPolicy(policy);
                    request.addHeader("Accept-Charset", "UTF-8");
                    fragment.requestQueue.add(request);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                //回复
                Intent intent = new Intent();
                intent.setClass((AboutMyHelpActivity) fragment.getActivity(), EditActivity.class);
                // Uses the same request code as MyHelpFragment, so the result is handled there
                // with currentReply as the parent.
                fragment.startActivityForResult(intent, 0x1a);
                break;

            case 2:
                //复制
                String type = fragment.currentReply.getType();
                // Only replies of type "0" reach the clipboard; other types are skipped with no
                // message.
                if ("0".equals(type)) {
                    //只复制文字与表情
                    ClipboardManager cmb = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(fragment.currentReply.getContent());
                }
                break;

            case 3:
                //举报
                try {
                    JSONObject json = new JSONObject();
                    // The report carries type 1 and the reply author's account only, with no reply
                    // or topic id.
                    json.put("type", 1);
                    json.put("account", fragment.currentReply.getAccount());
                    CacheRequestTask task = new CacheRequestTask(json, "http://203.0.113.10/DawmBaseServer/client/reportHelp.do", fragment.getActivity());
                    // CacheRequestTask gets the JSON, the endpoint and the activity through its
                    // constructor; execute is passed one new Object.
                    task.execute(new Object());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
