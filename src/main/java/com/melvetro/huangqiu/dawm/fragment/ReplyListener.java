/*
 * Handles the server's answer to posting a comment or reply from MyHelpFragment.onActivityResult.
 * On res "0" it builds a HelpReplyModel from the echoed fields, gives it the login user's name and
 * appends it to the replies of the topic whose tid equals the returned topicid, then refreshes the
 * adapter. Res "10" and network errors show toasts; other codes change nothing.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ReplyListener extends Listener {
    final MyHelpFragment fragment;

    ReplyListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        JSONObject object = (JSONObject) o;
        try {
            // getString throws when res is absent; the exception is only logged and nothing is
            // added.
            String resCode = object.getString("res");
            if ("0".equals(resCode)) {
                //当前的评论或者回复
                HelpReplyModel tmp = new HelpReplyModel();
                tmp.setRid(object.optString("rid"));
                tmp.setTopicid(object.optString("topicid"));
                tmp.setParentid(object.optString("parentid"));
                tmp.setType(object.optString("type"));
                tmp.setContent(object.optString("content"));
                tmp.setAccount(object.optString("account"));
                // The name comes from the local login rather than the response, so the new reply
                // shows the current user's name.
                tmp.setName(ChatDao.getLoginName());
                String replyWho = object.optString("replyWho");
                tmp.setReplyWho(replyWho);

                int c_max = fragment.topics.size();
                int c_pos = 0;
                while (c_pos < c_max) {
                    if (object.optString("topicid").equals(fragment.topics.get(c_pos).getTid())) {

                        List<HelpReplyModel> replyModels = fragment.topics.get(c_pos).getReplyList();
                        // A topic with no replies yet gets a new list that is stored back through
                        // setReplyList; an existing list is appended in place.
                        if (replyModels == null) {
                            replyModels = new ArrayList<>();
                        }
                        replyModels.add(tmp);
                        fragment.topics.get(c_pos).setReplyList(replyModels);
                        fragment.adapter.setTopics(fragment.topics);
                        break;
                    }
                    c_pos++;
                }

            } else if ("10".equals(resCode)) {
                ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "评论失败");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(NetroidError netroidError) {
        ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "网络不给力，请稍后重试");
    }
}
