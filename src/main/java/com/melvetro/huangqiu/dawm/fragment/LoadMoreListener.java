/*
 * Handles the page returned by a pull-up load-more request. On res "0" it first passes the raw
 * response to HelpDao.addMyHelpTopics. It then turns each element of the "topic" array into a
 * HelpTopicModel with its picture URLs, solved state and nested replies, and appends the page to
 * the fragment's topics before refreshing the adapter. Success and error both re-arm the list
 * view's load-more flag, and JSON parse failures are only logged.
 */
package com.melvetro.huangqiu.dawm.fragment;

import com.melvetro.huangqiu.dawm.model.HelpReplyModel;
import com.melvetro.huangqiu.dawm.model.HelpTopicModel;
import com.melvetro.huangqiu.dawm.util.HelpDao;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LoadMoreListener extends Listener {
    final MyHelpFragment fragment;

    LoadMoreListener(MyHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        JSONObject object = (JSONObject) o;
        // The flag is set before parsing, so the list can request another page even if this
        // response is empty or fails to parse.
        fragment.listView.setHasMoreData(true);

        try {
            String resCode = object.optString("res");
            if ("0".equals(resCode)) {
                HelpDao.addMyHelpTopics(object);
                List<HelpTopicModel> newTopics = new ArrayList<>();

                JSONArray array = object.optJSONArray("topic");
                // A success response must carry a "topic" array; an empty array adds nothing and
                // leaves the list unchanged.
                int max = array.length();
                HelpTopicModel model = null;

                for (int i = 0; i < max; i++) {
                    JSONObject item = array.getJSONObject(i);
                    model = new HelpTopicModel();
                    model.setTid(item.optString("tid"));
                    model.setAccount(item.optString("account"));
                    model.setName(item.optString("name"));
                    model.setAvatar(item.optString("avatar"));
                    model.setSex(item.optString("sex"));
                    model.setPersonalized(item.optString("personalized"));
                    model.setUpdatetime(item.optString("updatetime"));
                    model.setType(item.optString("type"));
                    model.setContent(item.optString("content"));

                    //帖子图片
                    String picture = item.optString("picture");
                    // optString never returns null, so a blank value means no images. Otherwise
                    // the string is split on commas in order, e.g. "a.jpg,b.jpg" becomes the
                    // two-item list [a.jpg, b.jpg].
                    if (picture == null || picture.trim().equals("")) {
                        model.setPictureUrls(null);

                    } else {
                        List<String> pictures = new ArrayList<>();
                        String[] lists = picture.split(",");
                        for (String urls : lists) {
                            pictures.add(urls);
                        }
                        model.setPictureUrls(pictures);
                    }

                    model.setVoice(item.optString("voice"));
                    String backid = item.optString("backid");
                    model.setBackid(backid);
                    // A topic counts as solved exactly when backid is non-blank;
                    // AcceptReplyListener stores the accepted reply's rid in the same field.
                    if (backid == null || backid.trim().equals("")) {
                        model.setSolve(false);
                    } else {
                        model.setSolve(true);
                    }

                    model.setUrgencydegree(item.optString("urgencydegree"));
                    model.setDistrict(item.optString("district"));

                    //解析评论列表
                    String replies = item.optString("reply");
                    // The reply field holds a JSON array encoded as a string, so it is parsed with
                    // new JSONArray. Malformed text throws JSONException, which abandons the whole
                    // page, including topics already parsed.
                    if (!(replies == null || replies.trim().equals(""))) {
                        List<HelpReplyModel> replyModels = new ArrayList<>();
                        HelpReplyModel tmpModel = null;

                        JSONArray rArray = new JSONArray(replies);
                        int rMax = rArray.length();
                        for (int j = 0; j < rMax; j++) {
                            tmpModel = new HelpReplyModel();

                            JSONObject rObject = rArray.optJSONObject(j);
                            tmpModel.setRid(rObject.optString("rid"));
                            tmpModel.setTopicid(rObject.optString("topicid"));
                            tmpModel.setParentid(rObject.optString("parentid"));
                            tmpModel.setType(rObject.optString("type"));
                            tmpModel.setContent(rObject.optString("content"));
                            tmpModel.setAccount(rObject.optString("account"));
                            tmpModel.setName(rObject.optString("name"));
                            tmpModel.setReplyWho(rObject.optString("replyWho"));

                            replyModels.add(tmpModel);
                        }
                        model.setReplyList(replyModels);
                    }

                    model.setTime(item.optString("time"));
                    newTopics.add(model);
                }

                //添加数据
                if (newTopics.size() > 0) {
                    // topics may still be null if nothing was loaded before, so the list is
                    // created first. The new page goes at the end, after the topic whose tid the
                    // fragment sent as lastId.
                    if (fragment.topics == null) {
                        fragment.topics = new ArrayList<>();
                    }
                    fragment.topics.addAll(newTopics);
                    fragment.adapter.setTopics(fragment.topics);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(NetroidError netroidError) {
        fragment.listView.setHasMoreData(true);
    }
}
