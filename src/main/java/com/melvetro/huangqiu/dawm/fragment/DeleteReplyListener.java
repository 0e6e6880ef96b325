/*
 * Handles the server's answer to deleting one of the user's own replies, which
 * OwnTopicMenuListener requests. On res "0" it finds the topic by tid and the reply by rid inside
 * that topic, removes the reply and refreshes the adapter. Any other res value shows a
 * delete-failed toast.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.List;

import org.json.JSONObject;

final class DeleteReplyListener extends Listener {
    final MyHelpFragment fragment;

    DeleteReplyListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        JSONObject object = (JSONObject) o;
        String resCode = object.optString("res");
        if ("0".equals(resCode)) {
            String tid = object.optString("tid");
            String rid = object.optString("rid");
            // isAccept reports whether the deleted reply was the topic's accepted one; it falls
            // back to false when the field is absent.
            boolean isAccepted = object.optBoolean("isAccept", false);

            int max = fragment.topics.size();
            int c_pos = 0;
            while (c_pos < max) {
                if (tid.equals(fragment.topics.get(c_pos).getTid())) {
                    List<HelpReplyModel> replies = fragment.topics.get(c_pos).getReplyList();
                    if (replies != null && replies.size() > 0) {
                        int r_max = replies.size();
                        int r_pos = 0;
                        while (r_pos < r_max) {
                            if (rid.equals(replies.get(r_pos).getRid())) {
                                //被采纳的最佳回复
                                if (isAccepted) {
                                    fragment.topics.get(c_pos).setBackid(null);
                                    fragment.topics.get(c_pos).setSolve(false);
                                }
                                // The reply is removed from the list object returned by
                                // getReplyList, so the topic model sees the change without a
                                // setter. The break right after is needed because r_max no longer
                                // matches the shortened list.
                                fragment.topics.get(c_pos).getReplyList().remove(r_pos);
                                fragment.adapter.setTopics(fragment.topics);
                                break;
                            }
                            r_pos++;
                        }
                    }
                }
                c_pos++;
            }
        } else {
            ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "删除失败");
        }
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onError(NetroidError netroidError) {
        super.onError(netroidError);
    }
}
