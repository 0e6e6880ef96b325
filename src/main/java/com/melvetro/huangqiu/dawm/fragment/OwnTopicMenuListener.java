/*
 * Acts on the menu shown when the user long-presses their own reply; the selected index follows
 * the item order reply, copy, delete set in MyHelpFragment. It reads currentTopic and currentReply
 * from the fragment, so onReplyLongClicked must set them before the menu appears.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.EditActivity;
import com.melvetro.huangqiu.widget.MenuDialog;
import com.melvetro.network.netroid.DefaultRetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

final class OwnTopicMenuListener implements MenuDialog.MenuDialogListener {
    final MyHelpFragment fragment;

    OwnTopicMenuListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMenuSelected(int index) {
        switch (index) {
            case 0:
                //回复
                Intent intent = new Intent();
                intent.setClass((AboutMyHelpActivity) fragment.getActivity(), EditActivity.class);
                // Starting the editor through the fragment routes its result to
                // MyHelpFragment.onActivityResult under 0x1a, where currentReply becomes the
                // parent unless it is the user's own reply.
                fragment.startActivityForResult(intent, 0x1a);
                break;

            case 1:
                //复制
                String type = fragment.currentReply.getType();
                // Only replies of type "0" are copied; for any other type this choice does
                // nothing.
                if ("0".equals(type)) {
                    //只复制文字与表情
                    ClipboardManager cmb = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(fragment.currentReply.getContent());
                }
                break;

            case 2:
                //删除评论或回复
                try {
                    JSONObject object = new JSONObject();
                    object.put("rid", fragment.currentReply.getRid());
                    object.put("tid", fragment.currentTopic.getTid());
                    com.melvetro.network.netroid.request.JsonObjectRequest request = new com.melvetro.network.netroid.request.JsonObjectRequest(
                            "http://203.0.113.10/DawmBaseServer/client/deleteHelpReply.do", object, new DeleteReplyListener(fragment));
                    // 5000 ms timeout, no retries; DeleteReplyListener removes the reply locally
                    // only after the server answers res "0".
                    DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 1f);
                    request.setRetryPolicy(policy);
                    request.addHeader("Accept-Charset", "UTF-8");
                    fragment.requestQueue.add(request);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
