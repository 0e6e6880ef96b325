/*
 * Handles the server's answer to accepting another user's reply as the best one, which
 * TopicMenuListener requests. On res "0" it finds the topic by tid in the fragment's shared topics
 * list, stores the accepted reply id as backid, marks the topic solved and pushes the list back to
 * the adapter. Res "1" shows an already-accepted toast and res "10" an accept-failed toast.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONObject;

final class AcceptReplyListener extends Listener {
    final MyHelpFragment fragment;

    AcceptReplyListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        JSONObject object = (JSONObject) o;

        String resCode = object.optString("res");
        // Only the first topic with a matching tid is updated; if none matches, the screen stays
        // as it was.
        if ("0".equals(resCode)) {
            String rid = object.optString("rid");
            String tid = object.optString("tid");
            int max = fragment.topics.size();

            int i = 0;
            while (i < max) {
                if (tid.equals(fragment.topics.get(i).getTid())) {
                    fragment.topics.get(i).setBackid(rid);
                    fragment.topics.get(i).setSolve(true);
                    fragment.adapter.setTopics(fragment.topics);
                    break;
                }
                i++;
            }
        } else if ("1".equals(resCode)) {
            ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "您已经采纳了最佳意见");
        } else if ("10".equals(resCode)) {
            ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "采纳失败");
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
