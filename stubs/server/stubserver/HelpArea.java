/*
 * Stands in for the back end's help endpoints: help topics (text, pictures, voice), replies, accepting, reporting,
 * deleting, the lists of all, my and my-replied topics, and the voice SOS that reaches nearby users.
 */
package stubserver;

import static stubserver.StubServer.json;
import static stubserver.StubServer.put;
import static stubserver.StubServer.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps help topics and replies in insertion-ordered maps keyed by ids from state.nextId(), and
 * register wires each endpoint onto the StubServer. register must run first, because it sets
 * state, which addTopic and addReply need. Every list endpoint shares page() and differs only in
 * the filter it passes. Responses never expose the stored objects: topicOut and replyOut copy them
 * and add the author's profile and the reply lists. Replies and accepts notify the other party
 * through s.push.
 */
public final class HelpArea implements StubServer.Area {

    /**
     * Most topics one list response holds.
     */
    private static final int PAGE = 10;
    /**
     * Radius, compared with State.distanceKm, within which an online user hears a voice SOS.
     */
    private static final double NEARBY_KM = 5;

    /** tid -> {tid, account, type ("0" real name, "1" anonymous), content, picture, voice, backid, urgencydegree,
     * district, city, la, lo, time}. */
    public final Map<String, JSONObject> topics = new LinkedHashMap<>();
    /** rid -> {rid, topicid, parentid, type ("0" text, "2" voice), content, account, time}. */
    public final Map<String, JSONObject> replies = new LinkedHashMap<>();
    /**
     * Each report is kept as its whole request body plus a time stamp.
     */
    public final List<JSONObject> reports = new ArrayList<>();
    /**
     * Set only in register; addTopic and addReply dereference it, so calling them earlier throws.
     */
    private State state;

    @Override
    public void register(StubServer s) {
        state = s.state;
        s.on("publicHelpTopic.do", c -> {
            State.Account account = state.account(c.str("acc"));
            if (account == null || c.str("content").trim().isEmpty()) {
                // An unknown account or blank content gives res(1) and stores nothing.
                return res(1);
            }
            // Every file part is a picture, except the one named by vname: the recorded voice.
            List<String> pictures = new ArrayList<>();
            String[] voice = {""};
            // The TreeMap copy walks parts in string order of their names, so "file10" comes
            // before "file2". Parts without a filename are skipped. A picture keeps the extension
            // after its last dot ("a.b.png" gives ".png"), or ".jpg" when it has none.
            new TreeMap<>(c.parts).forEach((name, part) -> {
                String filename = part.filename();
                // An empty vname matches no part, so every named part becomes a picture.
                if (filename != null && !c.str("vname").isEmpty() && filename.equals(c.str("vname"))) {
                    voice[0] = s.keep("v", ".mp3", part.data());
                } else if (filename != null) {
                    pictures.add(s.keep("p", filename.contains(".") ? filename.substring(filename.lastIndexOf('.'))
                            : ".jpg", part.data()));
                }
            });
            // realname 1 stores type "1", which topicOut shows with the anonymous profile. Several
            // pictures are joined by commas, and voice stays "" when none was sent.
            JSONObject topic = addTopic(c.str("acc"), c.body.optInt("realname") == 1 ? "1" : "0", c.str("content"),
                    String.join(",", pictures), voice[0], c.str("urgency"), c.body);
            return res(0, "topic", topicOut(topic));
        });
        s.on("voiceHelp.do", c -> {
            State.Account me = state.account(c.str("acc"));
            StubServer.Part voice = c.parts.get("file0");
            if (me == null || voice == null) {
                return res(1);
            }
            String name = s.keep("v", ".mp3", voice.data());
            double latitude = c.body.optDouble("la", 0), longitude = c.body.optDouble("lo", 0);
            JSONArray names = new JSONArray();
            for (State.Account other : state.accounts.values()) {
                // Skips the caller, offline users and users still at 0,0 (no known location).
                if (other != me && other.online && (other.latitude != 0 || other.longitude != 0) && State.distanceKm(
                        latitude, longitude, other.latitude, other.longitude) <= NEARBY_KM) {
                    names.put(other.name);
                    // Each nearby user gets a chat message of type "3" whose con is the stored
                    // voice file name.
                    s.push(other.acc, "0", "msg", put(me.user(), "sAcc", me.acc, "rAcc", other.acc,
                            "con", name, "type", "3", "time", State.now()));
                }
            }
            // When anyone nearby was reached, no topic is made. Only an SOS that reached nobody
            // becomes a public topic, with urgency "1", returned as a JSON string under "data".
            if (names.length() > 0) {
                return res(0, "names", names);
            }
            JSONObject topic = addTopic(me.acc, "0", "语音求助", "", name, "1", c.body);
            return res(0, "names", names, "data", topicOut(topic).toString());
        });
        s.on("refreshHelp.do", c -> res(0, "topic", page(inCity(c), "")));
        s.on("loadMoreHelp.do", c -> res(0, "topic", page(inCity(c), c.str("lastId"))));
        s.on("refreshMyHelp.do", c -> res(0, "topic", page(mine(c), "")));
        s.on("loadMyMoreHelp.do", c -> res(0, "topic", page(mine(c), c.str("lastId"))));
        s.on("refreshMyReplyHelp.do", c -> res(0, "topic", page(repliedBy(c), "")));
        s.on("loadMyReplyMoreHelp.do", c -> res(0, "topic", page(repliedBy(c), c.str("lastId"))));
        // One handler serves both detail endpoints; an unknown tid gives res(1).
        StubServer.Endpoint detail = c -> {
            JSONObject topic = topics.get(c.str("tid"));
            return topic == null ? res(1) : res(0, "topic", topicOut(topic), "reply", repliesOf(topic.optString("tid")));
        };
        s.on("getHelpDetail.do", detail);
        s.on("getMyHelpDetail.do", detail);
        s.on("refreshReply.do", c -> {
            JSONObject topic = topics.get(c.str("tid"));
            return topic == null ? res(1) : res(0, "topicid", topic.optString("tid"), "backid",
                    topic.optString("backid"), "reply", repliesOf(topic.optString("tid")));
        });
        s.on("replyHelp.do", c -> {
            JSONObject topic = topics.get(c.str("topicid"));
            String parent = c.str("parentid");
            // res(10) for an unknown topic, a parentid that names no stored reply, or empty
            // content. An empty parentid makes a reply to the topic itself.
            if (topic == null || (!parent.isEmpty() && !replies.containsKey(parent)) || c.str("content").isEmpty()) {
                return res(10);
            }
            String content = c.str("content"), type = c.str("type");
            // For a voice reply ("2"), content becomes the file name under which the "data" bytes
            // were stored.
            if ("2".equals(type)) {
                content = s.keep("v", ".mp3", c.bytes("data"));
            }
            JSONObject reply = addReply(topic.optString("tid"), parent, c.str("account"), type, content);
            String owner = topic.optString("account");
            // The topic's owner gets push "002" unless replying to their own topic; the push
            // carries the topic's time, not the reply's.
            if (!owner.equals(c.str("account"))) {
                s.push(owner, "002", "acc", owner, "time", topic.optString("time"), "tid", topic.optString("tid"));
            }
            // The answer is the reply itself with "res" added, not a res(...) wrapper.
            return put(replyOut(reply), "res", "0");
        });
        s.on("acceptHelpReply.do", c -> {
            JSONObject topic = topics.get(c.str("tid")), reply = replies.get(c.str("rid"));
            // The reply must belong to this topic, else res(10).
            if (topic == null || reply == null || !reply.optString("topicid").equals(topic.optString("tid"))) {
                return res(10);
            }
            // Only one reply per topic can be accepted; a second accept gives res(1) until the
            // accepted reply is deleted.
            if (!topic.optString("backid").isEmpty()) {
                return res(1);
            }
            topic.put("backid", reply.optString("rid"));
            String author = reply.optString("account");
            // Guest replies (account "") get no push.
            if (!author.isEmpty()) {
                s.push(author, "003", "acc", author, "time", reply.optString("time"), "tid",
                        topic.optString("tid"), "ctime", State.now());
            }
            return res(0, "tid", topic.optString("tid"), "rid", reply.optString("rid"));
        });
        s.on("deleteHelpReply.do", c -> {
            JSONObject topic = topics.get(c.str("tid")), reply = replies.get(c.str("rid"));
            if (topic == null || reply == null) {
                return res(1);
            }
            String rid = reply.optString("rid");
            // Removes the reply and any reply whose parentid is its rid.
            replies.values().removeIf(r -> r.optString("rid").equals(rid) || r.optString("parentid").equals(rid));
            // Clearing backid when the accepted reply goes lets another reply be accepted later.
            boolean accepted = rid.equals(topic.optString("backid"));
            if (accepted) {
                topic.put("backid", "");
            }
            return res(0, "tid", topic.optString("tid"), "rid", rid, "isAccept", accepted);
        });
        s.on("deleteMyTopic.do", c -> {
            String tid = c.str("tid");
            if (topics.remove(tid) == null) {
                return res(1);
            }
            // Deleting a topic also drops every reply stored under its tid.
            replies.values().removeIf(r -> r.optString("topicid").equals(tid));
            return res(0, "tid", tid);
        });
        s.on("reportHelp.do", c -> {
            // Stores the request body with the time it arrived.
            reports.add(put(c.body, "time", State.now()));
            return res(0);
        });
    }

    /** A new topic of acc; where holds the poster's district, city, la and lo. */
    public JSONObject addTopic(String acc, String type, String content, String picture, String voice,
                               String urgency, JSONObject where) {
        // Topics and replies here draw ids from the same state.nextId() sequence, so a newer topic
        // has a larger numeric tid, which page() relies on.
        String tid = String.valueOf(state.nextId());
        // la and lo default to 0 when the body lacks them, as in voiceHelp.do.
        JSONObject topic = json("tid", tid, "account", acc, "type", type, "content", content,
                "picture", picture, "voice", voice, "backid", "", "urgencydegree", urgency,
                "district", where.optString("district"), "city", where.optString("city"),
                "la", where.optDouble("la", 0), "lo", where.optDouble("lo", 0), "time", State.now());
        topics.put(tid, topic);
        return topic;
    }

    /** A new reply of acc ("" for a guest) to topic tid, answering reply parent ("" for the topic). */
    public JSONObject addReply(String tid, String parent, String acc, String type, String content) {
        String rid = String.valueOf(state.nextId());
        JSONObject reply = json("rid", rid, "topicid", tid, "parentid", parent, "type", type,
                "content", content, "account", acc, "time", State.now());
        replies.put(rid, reply);
        return reply;
    }

    private Predicate<JSONObject> inCity(StubServer.Call c) {
        String city = c.str("city");
        // An empty city matches every topic.
        return topic -> city.isEmpty() || city.equals(topic.optString("city"));
    }

    private Predicate<JSONObject> mine(StubServer.Call c) {
        String acc = c.str("acc");
        return topic -> topic.optString("account").equals(acc);
    }

    /** Other people's topics that acc replied to. */
    private Predicate<JSONObject> repliedBy(StubServer.Call c) {
        String acc = c.str("acc");
        // Excludes acc's own topics; for each topic it scans all replies for one by acc.
        return topic -> !topic.optString("account").equals(acc) && replies.values().stream().anyMatch(
                r -> r.optString("topicid").equals(topic.optString("tid")) && r.optString("account").equals(acc));
    }

    /** Up to PAGE matching topics, newest first, older than lastId when it is given. */
    private JSONArray page(Predicate<JSONObject> filter, String lastId) throws Exception {
        // The LinkedHashMap keeps insertion order, so reversing it lists the newest topic first.
        List<JSONObject> newestFirst = new ArrayList<>(topics.values());
        java.util.Collections.reverse(newestFirst);
        JSONArray page = new JSONArray();
        for (JSONObject topic : newestFirst) {
            // The loop runs through every topic but adds nothing once the page is full. lastId is
            // compared as a number, so a non-numeric one throws. With tids 1 to 25 matching,
            // lastId "" gives 25 down to 16, and lastId "16" gives 15 down to 6.
            if (page.length() < PAGE && filter.test(topic)
                    && (lastId.isEmpty() || Long.parseLong(topic.optString("tid")) < Long.parseLong(lastId))) {
                page.put(topicOut(topic));
            }
        }
        return page;
    }

    /** The author's profile; anonymous topics and guests get a stand-in profile. */
    private JSONObject profile(String acc, boolean anonymous) {
        State.Account account = state.account(acc);
        // Anonymous topics show the name "匿名"; an account that is not found shows the guest name
        // "游客".
        if (anonymous || account == null) {
            return json("name", anonymous ? "匿名" : "游客", "sex", "1", "avatar", "default.png",
                    "personalized", "", "updatetime", "");
        }
        return account.user();
    }

    private JSONObject with(JSONObject stored, JSONObject profile) throws Exception {
        // Copying through toString keeps the added profile, answer and reply fields out of the
        // stored object.
        JSONObject out = new JSONObject(stored.toString());
        for (String key : new String[]{"name", "sex", "avatar", "personalized", "updatetime"}) {
            out.put(key, profile.opt(key));
        }
        return out;
    }

    private JSONObject topicOut(JSONObject topic) throws Exception {
        // answer counts every reply of the topic, nested ones included.
        JSONArray replyList = repliesOf(topic.optString("tid"));
        return with(topic, profile(topic.optString("account"), "1".equals(topic.optString("type"))))
                .put("answer", String.valueOf(replyList.length())).put("reply", replyList);
    }

    private JSONObject replyOut(JSONObject reply) throws Exception {
        JSONObject parent = replies.get(reply.optString("parentid"));
        // replyWho is "@name:" of the parent reply's author, or "" for a reply to the topic
        // itself. Replies are never shown anonymously.
        String replyWho = parent == null ? "" : "@" + profile(parent.optString("account"), false).optString("name") + ":";
        return with(reply, profile(reply.optString("account"), false)).put("replyWho", replyWho);
    }

    /** The replies of a topic, oldest first. */
    private JSONArray repliesOf(String tid) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject reply : replies.values()) {
            if (reply.optString("topicid").equals(tid)) {
                list.put(replyOut(reply));
            }
        }
        return list;
    }
}
