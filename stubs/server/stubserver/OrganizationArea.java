/*
 * Stands in for the back end's organization endpoints: list, home page, detail, introduction, activities, follow
 * state, membership (real-name info, application, member list, leaving), feedback and chat with an organization.
 * Organizations are seeded by the tests through addOrganization; approveMember and sendOrganizationMessage do what
 * the organization's staff would do. Every answer is computed from that state.
 */
package stubserver;

import static stubserver.StubServer.json;
import static stubserver.StubServer.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrganizationArea implements StubServer.Area {

    public static final class Organization {
        public final String oid;
        public String name, logo = "", signature = "", type = "", introduction = "", addr = "", latitude = "",
                longitude = "", tel = "", email = "", city = "", isOffLineCheck = "1";
        /** {logo, title, content, link} and {url, remark} items, as the app reads them. */
        public final List<JSONObject> news = new ArrayList<>(), gallery = new ArrayList<>();
        /** Member status by account: "0" member, "1" applied and waiting for review. */
        public final Map<String, String> members = new LinkedHashMap<>();
        /** Applications by account: {career, company, school, address, email, IDcard}. */
        public final Map<String, JSONObject> applications = new LinkedHashMap<>();
        public final Set<String> followers = new LinkedHashSet<>();
        /** Feedback {acc, content, time} and messages users sent {_id, account, content, time}. */
        public final List<JSONObject> feedback = new ArrayList<>(), messages = new ArrayList<>();

        Organization(String oid) {
            this.oid = oid;
        }

        public List<String> approved() {
            return members.keySet().stream().filter(acc -> "0".equals(members.get(acc))).toList();
        }
    }

    public final Map<String, Organization> organizations = new LinkedHashMap<>();
    private StubServer server;

    /** Adds an organization; set the other fields on the returned object. */
    public Organization addOrganization(String name, String logo, String signature, String type) {
        synchronized (server) {
            Organization o = new Organization(String.valueOf(server.state.nextId()));
            o.name = name;
            o.logo = logo;
            o.signature = signature;
            o.type = type;
            organizations.put(o.oid, o);
            return o;
        }
    }

    /** The organization's review accepts an application (or enrols the account directly). */
    public void approveMember(String oid, String acc) {
        synchronized (server) {
            organizations.get(oid).members.put(acc, "0");
        }
    }

    /** The organization writes to one user: pushes an organization message (GeTui type "3"). */
    public void sendOrganizationMessage(String oid, String acc, String content) {
        synchronized (server) {
            Organization o = organizations.get(oid);
            server.push(acc, "3", "msg", json("_id", String.valueOf(server.state.nextId()),
                    "account", acc, "o_id", oid, "o_name", o.name, "o_logo", o.logo, "content", content,
                    "time", State.now()));
        }
    }

    private JSONArray rows(String acc, boolean followed) {
        JSONArray out = new JSONArray();
        organizations.values().stream().filter(o -> followed ? o.followers.contains(acc) : o.members.containsKey(acc))
                .forEach(o -> out.put(json("oid", o.oid, "logo", o.logo, "name", o.name, "type", o.type,
                        "status", followed ? "" : o.members.get(acc))));
        return out;
    }

    private JSONArray activities(String oid) {
        ActivityArea area = server.area(ActivityArea.class);
        JSONArray out = new JSONArray();
        area.of(oid).forEach(a -> out.put(area.item(a)));
        return out;
    }

    private JSONObject follow(StubServer.Call call, boolean follow) {
        Organization o = organizations.get(call.str("oid"));
        if (o == null || server.state.account(call.str("acc")) == null) {
            return res(2);
        }
        return res(follow ? o.followers.add(call.str("acc")) ? 0 : 1 : o.followers.remove(call.str("acc")) ? 0 : 1);
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.on("organizationList.do", call -> {
            JSONArray out = new JSONArray();
            organizations.values().stream().filter(o -> State.inCity(o.city, call.str("city")))
                    .forEach(o -> out.put(json("oid", o.oid, "logo", o.logo,
                    "name", o.name, "signature", o.signature, "type", o.type, "merber", String.valueOf(o.approved().size()),
                    "fans", String.valueOf(o.followers.size()), "isOffLineCheck", o.isOffLineCheck)));
            return res(0, "list", out);
        });
        s.on("organizationMainPage.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            return o == null ? res(1) : res(0, "isAttention", o.followers.contains(call.str("acc")), "logo", o.logo,
                    "name", o.name, "signature", o.signature, "attention", o.followers.size(),
                    "member", o.approved().size(), "activity", activities(o.oid).length(), "news", new JSONArray(o.news));
        });
        s.on("organizationIntroduction.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            return o == null ? res(1) : res(0, "introduction", o.introduction);
        });
        s.on("organizationActivity.do", call -> organizations.containsKey(call.str("oid"))
                ? res(0, "activity", activities(call.str("oid"))) : res(1));
        s.on("organizationDetail.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            if (o == null) {
                return res(1);
            }
            JSONArray members = new JSONArray();
            o.approved().forEach(acc -> members.put(json("avatar", s.state.account(acc).avatar)));
            return res(0, "logo", o.logo, "isOffLineCheck", o.isOffLineCheck, "isAttention",
                    o.followers.contains(call.str("acc")), "name", o.name, "signature", o.signature, "addr", o.addr,
                    "latitude", o.latitude, "longitude", o.longitude, "tel", o.tel, "email", o.email,
                    "attentionNum", o.followers.size(), "introduction", o.introduction, "member", members,
                    "activity", activities(o.oid), "news", new JSONArray(o.news), "grallery", new JSONArray(o.gallery));
        });
        s.on("addAttention.do", call -> follow(call, true));
        s.on("cancelAttention.do", call -> follow(call, false));
        s.on("attentionStatus.do", call -> {
            boolean attention = call.body.optBoolean("attention");
            JSONObject answer = follow(call, attention);
            return "2".equals(answer.optString("res")) ? answer
                    : res(0, "oid", call.str("oid"), "attention", attention);
        });
        s.on("getAttentionOrganization.do", call -> res(0, "list", rows(call.str("acc"), true)));
        s.on("myOrganization.do", call -> res(0, "list", rows(call.str("acc"), false)));
        s.on("organizationFeedback.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            if (o == null || call.str("content").trim().isEmpty()) {
                return res(1);
            }
            o.feedback.add(json("acc", call.str("acc"), "content", call.str("content"), "time", State.now()));
            return res(0);
        });
        s.on("organizationMsg.do", call -> {
            Organization o = organizations.get(call.str("o_id"));
            if (o == null || s.state.account(call.str("account")) == null || call.str("content").isEmpty()) {
                return res(1, "id", call.str("id"));
            }
            String time = State.now();
            o.messages.add(json("_id", String.valueOf(s.state.nextId()), "account", call.str("account"),
                    "content", call.str("content"), "time", time));
            return res(0, "id", call.str("id"), "time", time);
        });
        s.on("merberNum.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            State.Account account = s.state.account(call.str("acc"));
            if (o == null) {
                return res(1);
            }
            JSONObject answer = res(0, "num", o.approved().size(), "hasInfo", account != null && account.info != null);
            return account == null || account.info == null ? answer : StubServer.put(answer, "info", account.info);
        });
        s.on("registUserInfo.do", call -> s.state.keepInfo(call.str("acc"), call.body)
                ? res(0, "info", s.state.account(call.str("acc")).info) : res(1));
        s.on("applyMerber.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            State.Account account = s.state.account(call.str("acc"));
            if (o == null || account == null || account.info == null) {
                return res(3);
            }
            if (o.members.containsKey(account.acc)) {
                return res(1);
            }
            String card = account.info.optString("IDcard");
            if (!card.isEmpty() && o.applications.values().stream().anyMatch(a -> card.equals(a.optString("IDcard")))) {
                return res(2);
            }
            o.applications.put(account.acc, json("career", call.str("career"), "company", call.str("company"),
                    "school", call.str("school"), "address", call.str("address"), "email", call.str("email"),
                    "IDcard", card));
            o.members.put(account.acc, "1");
            return res(0);
        });
        s.on("merberList.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            if (o == null) {
                return res(1);
            }
            JSONArray out = new JSONArray();
            o.approved().forEach(acc -> out.put(json("acc", acc, "avatar", s.state.account(acc).avatar,
                    "name", s.state.account(acc).name)));
            return res(0, "list", out);
        });
        s.on("exitMerber.do", call -> {
            Organization o = organizations.get(call.str("oid"));
            if (o == null || o.members.remove(call.str("acc")) == null) {
                return res(1);
            }
            o.applications.remove(call.str("acc"));
            return res(0, "oid", o.oid, "acc", call.str("acc"));
        });
    }
}
