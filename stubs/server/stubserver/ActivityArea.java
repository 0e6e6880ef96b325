/*
 * Stands in for the back end's activity (event) endpoints: adverts, recommended and searched activities, detail,
 * interest, sign-up and cancel, QR sign-in, comments, on-site posts and "my activities". Organizers' content
 * (activities, adverts) is seeded by the tests through addActivity/addAdvert; every answer is computed from it.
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
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps activities keyed by aid in insertion order, and adverts in a list, both filled through the
 * add methods, which lock the StubServer and take ids from state.nextId(). Every endpoint reads
 * these and the shared State accounts, and list rows go through item(). So sign-up and interest
 * counts, flag and organization name are worked out again on each call rather than stored. Sign-up
 * state lives in the signed, signedIn and interested sets, so a repeated request never adds an
 * account twice. notifyActivity queues a type "101" push for each signed account.
 */
public final class ActivityArea implements StubServer.Area {

    /** One activity. flag() follows the clock: "0" before start (sign-up open), "1" running, "2" ended. */
    public static final class Activity {
        public final String aid, oid;
        public String title, logo = "", timedescription = "", address = "", city = "", fee = "", type = "",
                explanation = "", isSelect = "0";
        /** Search category (ActivitySearchPopupWindow: 0 environmental .. 4 others); limitNum 0 = no limit. */
        public int category, limitNum, sort;
        public long start, end;
        /** Accounts invited to an invitation-only activity (no open sign-up), or null for an open one. */
        public Set<String> invited;
        public final Set<String> signed = new LinkedHashSet<>(), signedIn = new LinkedHashSet<>(),
                interested = new LinkedHashSet<>();
        public final List<JSONObject> discussions = new ArrayList<>(), sites = new ArrayList<>();

        Activity(String aid, String oid) {
            this.aid = aid;
            this.oid = oid;
        }

        public String flag() {
            long now = System.currentTimeMillis();
            return now < start ? "0" : now < end ? "1" : "2";
        }
    }

    /** Adverts {img (full URL), link, type ("0" URL, "1" activity id, "2" organization id), city ("" = every city)}. */
    public final List<JSONObject> adverts = new ArrayList<>();
    public final Map<String, Activity> activities = new LinkedHashMap<>();
    private StubServer server;

    /** Adds an activity of organization oid running from start to end (epoch ms); set the other fields on it. */
    public Activity addActivity(String oid, String title, String city, int category, long start, long end) {
        synchronized (server) {
            Activity a = new Activity(String.valueOf(server.state.nextId()), oid);
            a.title = title;
            a.city = city;
            a.category = category;
            a.start = start;
            a.end = end;
            activities.put(a.aid, a);
            return a;
        }
    }

    public void addAdvert(String img, String link, String type, String city) {
        synchronized (server) {
            adverts.add(json("img", img, "link", link, "type", type, "city", city));
        }
    }

    /** An organizer's notice to everyone signed up: pushes an activity message (GeTui type "101") to each. */
    public void notifyActivity(String aid, String content) {
        synchronized (server) {
            Activity a = activities.get(aid);
            for (String acc : a.signed) {
                server.push(acc, "101", "msg", json("acc", acc, "logo", a.logo, "title", a.title,
                        "type", a.type, "content", content, "time", State.now()));
            }
        }
    }

    /** The activity row the lists read (LocalDataStore.saveActivities and the organization's activity list). */
    JSONObject item(Activity a) {
        OrganizationArea.Organization o = server.area(OrganizationArea.class).organizations.get(a.oid);
        return json("aid", a.aid, "title", a.title, "logo", a.logo, "timedescription", a.timedescription,
                "address", a.address, "limitNum", String.valueOf(a.limitNum), "signNum", String.valueOf(a.signed.size()),
                "attentionNum", String.valueOf(a.interested.size()), "fee", a.fee, "type", a.type,
                "explanation", a.explanation, "oid", a.oid, "flag", a.flag(), "sort", String.valueOf(a.sort),
                "name", o == null ? "" : o.name);
    }

    List<Activity> of(String oid) {
        return activities.values().stream().filter(a -> a.oid.equals(oid)).toList();
    }

    private JSONArray list(Predicate<Activity> filter, java.util.Comparator<Activity> order) {
        JSONArray out = new JSONArray();
        activities.values().stream().filter(filter).sorted(order).forEach(a -> out.put(item(a)));
        return out;
    }

    /** signActivity.do's rules; "01" asks for real-name info first. */
    private JSONObject sign(Activity a, State.Account account) {
        if (a == null || account == null) {
            return res(3);
        }
        if (a.signed.contains(account.acc)) {
            return res(1);
        }
        if (a.invited != null) {
            return res(4);
        }
        // Sign-up closes once the activity has started (flag no longer "0"), before the limit and
        // real-name checks. A full activity answers 3, the same as a missing activity or account.
        if (!"0".equals(a.flag())) {
            return res(5);
        }
        if (a.limitNum > 0 && a.signed.size() >= a.limitNum) {
            return res(3);
        }
        if (account.info == null) {
            return res("01");
        }
        a.signed.add(account.acc);
        return res(0, "num", a.signed.size());
    }

    @Override
    public void register(StubServer s) {
        server = s;
        s.on("getActivityAdvert.do", call -> {
            JSONArray ads = new JSONArray();
            adverts.stream().filter(ad -> State.inCity(ad.optString("city"), call.str("city")))
                    .forEach(ad -> ads.put(json("img", ad.optString("img"), "link", ad.optString("link"),
                            "type", ad.optString("type"))));
            return res(0, "ads", ads);
        });
        s.on("recommendActivity.do", call -> res(0, "recommend", list(a -> a.sort > 0 && !"2".equals(a.flag())
                && State.inCity(a.city, call.str("city")), (x, y) -> y.sort - x.sort)));
        s.on("activityList.do", call -> {
            long now = System.currentTimeMillis();
            boolean search = call.body.optBoolean("search");
            String keyword = call.str("keyword");
            int type = call.body.optInt("type", 5), time = call.body.optInt("time", 2);
            // time 0 means the next two days and time 1 the next seven; any larger time skips the
            // date check, so this window goes unused. With time 0, an activity matches when it
            // starts before now + 172800000 ms and has not yet ended. A type above 4, such as the
            // default 5, matches every category.
            long window = time == 0 ? 2 * 86400000L : time == 1 ? 7 * 86400000L : Long.MAX_VALUE / 2;
            return res(0, "activity", list(a -> State.inCity(a.city, call.str("city")) && (!search
                    || (keyword.isEmpty() || a.title.contains(keyword) || a.address.contains(keyword)
                            || item(a).optString("name").contains(keyword))
                    && (type > 4 || a.category == type) && (time > 1 || a.start <= now + window && a.end >= now)),
                    (x, y) -> Long.compare(Long.parseLong(y.aid), Long.parseLong(x.aid))));
        });
        s.on("activityDetail.do", call -> {
            Activity a = activities.get(call.str("aid"));
            return a == null ? res(1) : res(0, "detail", item(a));
        });
        s.on("activityInterest.do", call -> {
            Activity a = activities.get(call.str("aid"));
            if (a == null || s.state.account(call.str("acc")) == null) {
                return res(1);
            }
            a.interested.add(call.str("acc"));
            return res(0, "num", a.interested.size());
        });
        s.on("signDetail.do", call -> {
            Activity a = activities.get(call.str("aid"));
            if (a == null) {
                return res(1);
            }
            JSONArray avatars = new JSONArray();
            a.signed.forEach(acc -> avatars.put(s.state.account(acc).avatar));
            return res(0, "avatar", avatars, "signed", a.signed.contains(call.str("acc")));
        });
        s.on("signActivity.do", call -> sign(activities.get(call.str("aid")), s.state.account(call.str("acc"))));
        s.on("signActivityInfo.do", call -> s.state.keepInfo(call.str("acc"), call.body)
                ? sign(activities.get(call.str("aid")), s.state.account(call.str("acc"))) : res(3));
        s.on("unsignActivity.do", call -> {
            Activity a = activities.get(call.str("aid"));
            String acc = call.str("acc");
            if (a == null || !a.signed.contains(acc)) {
                return res(1);
            }
            if ("2".equals(a.flag())) {
                return res(5);
            }
            if (a.signedIn.contains(acc)) {
                return res(6);
            }
            a.signed.remove(acc);
            return res(0, "num", a.signed.size());
        });
        s.on("activitySignIn.do", call -> {
            Activity a = activities.get(call.str("aid"));
            String acc = call.str("acc");
            if (a == null || !a.oid.equals(call.str("oid"))) {
                return res(4);
            }
            if ("2".equals(a.flag())) {
                return res(2);
            }
            if (a.signedIn.contains(acc)) {
                return res(3);
            }
            if (a.invited != null && !a.invited.contains(acc)) {
                return res(5);
            }
            if (a.invited == null && !a.signed.contains(acc)) {
                return res(1);
            }
            // An ended activity already answered 2 above, so 6 here means the activity has not
            // started yet.
            if (!"1".equals(a.flag())) {
                return res(6);
            }
            a.signedIn.add(acc);
            return res(0);
        });
        s.on("myActivity.do", call -> {
            JSONArray out = new JSONArray();
            activities.values().stream().filter(a -> a.signed.contains(call.str("acc"))).forEach(a -> out.put(json(
                    "aid", a.aid, "title", a.title, "logo", a.logo, "isSelect", a.isSelect,
                    "name", item(a).optString("name"), "flag", a.flag())));
            return res(0, "activity", out);
        });
        s.on("discussionActivity.do", call -> {
            Activity a = activities.get(call.str("aid"));
            State.Account account = s.state.account(call.str("acc"));
            if (a == null || account == null || call.str("data").trim().isEmpty()) {
                return res(1, "id", call.str("id"));
            }
            String did = String.valueOf(s.state.nextId()), time = State.now();
            a.discussions.add(0, json("did", did, "acc", account.acc, "content", call.str("data"), "time", time));
            return res(0, "id", call.str("id"), "did", did, "time", time);
        });
        s.on("activityDiscussionList.do", call -> {
            Activity a = activities.get(call.str("aid"));
            if (a == null) {
                return res(1);
            }
            JSONArray out = new JSONArray();
            for (JSONObject d : a.discussions) {
                State.Account account = s.state.account(d.optString("acc"));
                out.put(StubServer.put(account.user(), "did", d.optString("did"), "content", d.optString("content"),
                        "account", account.acc, "time", d.optString("time")));
            }
            return res(0, "aid", a.aid, "discussion", out);
        });
        s.on("deleteDiscussionActivity.do", call -> {
            Activity a = activities.get(call.str("aid"));
            boolean removed = a != null && a.discussions.removeIf(d -> d.optString("did").equals(call.str("id"))
                    && d.optString("acc").equals(call.str("acc")));
            return res(removed ? 0 : 1);
        });
        s.on("publicActivitySite.do", call -> {
            Activity a = activities.get(call.str("aid"));
            State.Account account = s.state.account(call.str("acc"));
            if (a == null || account == null || call.parts.keySet().stream().noneMatch(p -> p.startsWith("file"))) {
                return res(1);
            }
            if (!a.signed.contains(account.acc) && (a.invited == null || !a.invited.contains(account.acc))) {
                return res(2);
            }
            if (!a.signedIn.contains(account.acc)) {
                return res(3);
            }
            List<String> pictures = new ArrayList<>();
            for (int i = 0; call.parts.containsKey("file" + i); i++) {
                pictures.add(s.keep("p", ".jpg", call.parts.get("file" + i).data()));
            }
            String id = String.valueOf(s.state.nextId()), time = State.now();
            a.sites.add(0, json("id", id, "acc", account.acc, "content", call.str("content"), "time", time,
                    "pictures", String.join(",", pictures)));
            return res(0, "id", id, "pictures", String.join(",", pictures), "time", time);
        });
        s.on("activitySiteList.do", call -> {
            Activity a = activities.get(call.str("aid"));
            if (a == null) {
                return res(1);
            }
            JSONArray out = new JSONArray();
            for (JSONObject site : a.sites) {
                State.Account account = s.state.account(site.optString("acc"));
                out.put(StubServer.put(new JSONObject(site.toString()), "avatar", account.avatar, "name", account.name));
            }
            return res(0, "site", out);
        });
        s.on("activitySiteDelete.do", call -> {
            Activity a = activities.get(call.str("aid"));
            return res(a != null && a.sites.removeIf(site -> site.optString("id").equals(call.str("id"))) ? 0 : 1);
        });
    }
}
