/*
 * Stands in for the back end's friend, black list, chat and nearby endpoints, and the location upload. Relations live
 * in State.relations (both sides kept in step); chat messages, friend requests and accepted requests are queued as
 * GeTui payloads (the JSON GeTuiPushReceiver reads) in the receiver's StubServer.pushes list.
 */
package stubserver;

import static stubserver.StubServer.json;
import static stubserver.StubServer.res;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each endpoint looks accounts up in the shared State and reads or writes the per-account relation
 * maps. A friend request sets REQUESTED on the sender and REQUEST_RECEIVED on the receiver. A
 * request back from the receiver, or agreeAddFriend.do, turns both sides into FRIEND through
 * befriend. A voice message (type "2") is kept by s.keep as an .mp3, and the kept name replaces
 * con. nearby.do keeps accounts with a non-zero position within 1 km by State.distanceKm.
 */
public final class FriendArea implements StubServer.Area {

    /** Chat messages the server delivered: {sAcc, rAcc, con, type, time, ...} as pushed. */
    public final List<JSONObject> messages = new ArrayList<>();
    private StubServer server;

    private State.Account account(String acc) {
        return server.state.account(acc);
    }

    private String relation(String myacc, String acc) {
        return server.state.relations(myacc).get(acc);
    }

    /** Makes me and other friends on both sides and tells other (GeTui "001": a system message plus the relation). */
    private void befriend(State.Account me, State.Account other) {
        server.state.relations(me.acc).put(other.acc, State.FRIEND);
        server.state.relations(other.acc).put(me.acc, State.FRIEND);
        server.push(other.acc, "001", "msg", StubServer.put(me.relation(other.acc), "logo", me.avatar, "title", me.name,
                "content", me.name + " 同意了你的知音请求", "time", State.now()));
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.on("userInfo.do", call -> {
            State.Account a = account(call.str("acc"));
            return a == null ? res(1) : StubServer.put(a.user(), "res", "0");
        });
        s.on("addRelation.do", call -> {
            State.Account me = account(call.str("myAcc")), other = account(call.str("acc"));
            boolean black = "2".equals(call.str("type"));
            if (me == null || other == null || me == other) {
                return res(3);
            }
            String mine = relation(me.acc, other.acc);
            if (State.FRIEND.equals(mine)) {
                return res(1);
            }
            if (State.BLACK.equals(mine)) {
                return res(2);
            }
            if (black) {
                s.state.relations(me.acc).put(other.acc, State.BLACK);
                // FRIEND and BLACK have already returned, so only a pending request can remain
                // here, and removing the other side's entry clears its half of that request.
                if (mine != null) {
                    s.state.relations(other.acc).remove(me.acc);
                }
                return res(0);
            }
            if (State.BLACK.equals(relation(other.acc, me.acc))) {
                return res(3);
            }
            JSONObject answer = StubServer.put(other.relation(me.acc), "res", "0");
            if (State.REQUEST_RECEIVED.equals(mine)) {
                befriend(me, other);
                return StubServer.put(answer, "res", "4");
            }
            s.state.relations(me.acc).put(other.acc, State.REQUESTED);
            s.state.relations(other.acc).put(me.acc, State.REQUEST_RECEIVED);
            s.push(other.acc, "2", "msg", StubServer.put(me.relation(other.acc), "type", "2", "time", State.now()));
            return answer;
        });
        s.on("agreeAddFriend.do", call -> {
            State.Account me = account(call.str("myacc")), other = account(call.str("acc"));
            if (me == null || other == null) {
                return res(2);
            }
            if (State.FRIEND.equals(relation(me.acc, other.acc))) {
                return res(1);
            }
            if (!State.REQUEST_RECEIVED.equals(relation(me.acc, other.acc))
                    || !State.REQUESTED.equals(relation(other.acc, me.acc))) {
                return res(2);
            }
            befriend(me, other);
            return StubServer.put(other.relation(me.acc), "res", "0");
        });
        s.on("deleteFriend.do", call -> {
            String myacc = call.str("myacc"), acc = call.str("acc");
            if (myacc.equals(acc) || !State.FRIEND.equals(relation(myacc, acc))) {
                return res(1);
            }
            s.state.relations(myacc).remove(acc);
            s.state.relations(acc).remove(myacc);
            return res(0, "myacc", myacc, "acc", acc);
        });
        s.on("refreshFriend.do", call -> {
            JSONObject out = res(0);
            s.state.sync(out, "f", call.str("acc"), State.FRIEND, call.body.optJSONArray("flist"));
            return out;
        });
        s.on("refreshBlack.do", call -> {
            JSONArray list = new JSONArray();
            s.state.relations(call.str("acc")).forEach((acc, type) -> {
                if (State.BLACK.equals(type) && account(acc) != null) {
                    list.put(account(acc).user());
                }
            });
            return res(0, "list", list);
        });
        s.on("deleteBlack.do", call -> {
            Map<String, String> mine = s.state.relations(call.str("myacc"));
            if (!State.BLACK.equals(mine.get(call.str("acc")))) {
                return res(1);
            }
            mine.remove(call.str("acc"));
            return res(0, "acc", call.str("acc"));
        });
        s.on("sendIM.do", call -> {
            State.Account from = account(call.str("sAcc")), to = account(call.str("rAcc"));
            String type = call.str("type"), con = call.str("con");
            if (from == null || to == null || State.BLACK.equals(relation(to.acc, from.acc))
                    || con.isEmpty() || "2".equals(type) && call.str("data").isEmpty()) {
                return res(1, "id", call.str("id"));
            }
            if ("2".equals(type)) {
                con = s.keep("v", ".mp3", call.bytes("data"));
            }
            JSONObject msg = json("sAcc", from.acc, "rAcc", to.acc, "con", con, "type", type, "time", State.now(),
                    "name", from.name, "avatar", from.avatar, "personalized", from.personalized,
                    "updatetime", from.updatetime);
            messages.add(msg);
            s.push(to.acc, "0", "msg", msg);
            return res(0, "id", call.str("id"), "time", msg.optString("time"));
        });
        s.on("upload.do", call -> {
            State.Account a = account(call.str("acc"));
            if (a == null) {
                return res(1);
            }
            a.latitude = call.body.optDouble("la");
            a.longitude = call.body.optDouble("lo");
            a.city = call.str("city");
            return res(0);
        });
        s.on("nearby.do", call -> {
            String me = call.str("acc");
            double la = call.body.optDouble("la"), lo = call.body.optDouble("lo");
            if (account(me) == null || Double.isNaN(la) || Double.isNaN(lo)) {
                return res(1);
            }
            JSONArray list = new JSONArray();
            for (State.Account a : s.state.accounts.values()) {
                if (!a.acc.equals(me) && (a.latitude != 0 || a.longitude != 0) && !State.BLACK.equals(relation(me, a.acc))
                        && State.distanceKm(la, lo, a.latitude, a.longitude) <= 1) {
                    list.put(StubServer.put(a.user(), "msgType", "1", "time", State.now()));
                }
            }
            return res(0, "list", list);
        });
    }
}
