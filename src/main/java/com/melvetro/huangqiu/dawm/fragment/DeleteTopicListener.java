/*
 * Handles the server's answer to deleting a whole topic from the fragment's long-press menu. On
 * res "0" it removes the topic with the returned tid from the shared list and refreshes the
 * adapter; any other res value and network errors show a delete-failed toast.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.AboutMyHelpActivity;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONObject;

final class DeleteTopicListener extends Listener {
    final MyHelpFragment fragment;

    DeleteTopicListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        JSONObject object = (JSONObject) o;
        String resCode = object.optString("res");
        if ("0".equals(resCode)) {
            String tid = object.optString("tid");
            int max = fragment.topics.size();
            int i = 0;
            while (i < max) {
                if (fragment.topics.get(i).getTid().equals(tid)) {
                    // Breaking right after the removal stops the loop from indexing the shortened
                    // list, whose size is now max minus one.
                    fragment.topics.remove(i);
                    fragment.adapter.setTopics(fragment.topics);
                    break;
                }
                i++;
            }
        } else {
            ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "删除失败");
        }
    }

    @Override
    public final void onError(NetroidError netroidError) {
        ((AboutMyHelpActivity) fragment.getActivity()).showToast(fragment.getActivity(), "删除失败");
    }
}
