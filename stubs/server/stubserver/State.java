/*
 * Stands in for the back end's store: accounts, relations, validation codes and the released app, shared by every area
 * of the server stand-in (StubServer). Ids come from one counter; times are "yyyyMMddHHmmss" strings.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {

    /** One registered user. The password is kept as the app sent it (already encoded by the app). */
    public static final class Account {
        public final String acc;
        public String pwd, name, sex, avatar = "default.png", personalized = "", updatetime;
        /** The device id, the push client id (cid) and the city of the last login. */
        public String did = "", cid = "", city = "";
        public double latitude, longitude;
        public boolean online;
        /** Real-name info {name, tel, IDcard, sex}, or null while none was given. */
        public JSONObject info;

        Account(String acc) {
            this.acc = acc;
        }

        /** {acc, name, sex, avatar, personalized, updatetime}: what loginlist and the profile screens read. */
        public JSONObject user() {
            return StubServer.json("acc", acc, "name", name, "sex", sex, "avatar", avatar,
                    "personalized", personalized, "updatetime", updatetime);
        }

        /** The user as a relation row of myacc: user() plus myacc and anonymityavatar. */
        public JSONObject relation(String myacc) {
            return StubServer.put(user(), "myacc", myacc, "anonymityavatar", "");
        }
    }

    public record Code(String code, int type, long sentAt) {
    }

    public record Release(int versionCode, String versionName, String description, byte[] apk) {
    }

    /** Relation types, as the app's relation table spells them. */
    public static final String FRIEND = "0", REQUESTED = "1", BLACK = "2", REQUEST_RECEIVED = "3";
    public static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** relations.get(myacc).get(acc) = one of the relation types above. */
    public final Map<String, Map<String, String>> relations = new LinkedHashMap<>();
    /** The last validation code sent to each phone. */
    public final Map<String, Code> codes = new LinkedHashMap<>();
    /** The newest released app (checkupdate.do, the login's version, the apk download), or null. */
    public Release release;
    private long lastId;

    public long nextId() {
        return ++lastId;
    }

    public static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public Account account(String acc) {
        return accounts.get(acc);
    }

    /** Registers an account; like the app's own relation table, the user is a friend ("0") of itself. */
    public Account register(String acc, String pwd, String name, String sex) {
        Account account = new Account(acc);
        account.pwd = pwd;
        account.name = name;
        account.sex = sex;
        account.updatetime = now();
        accounts.put(acc, account);
        relations(acc).put(acc, FRIEND);
        return account;
    }

    /**
     * Keeps on acc's account the real-name info of a form ({name, IDcard, tel, sex}; the profile screen sends the
     * phone as "mobile"); false when there is no such account or the name or the phone is missing.
     */
    public boolean keepInfo(String acc, JSONObject form) {
        Account account = accounts.get(acc);
        String name = form.optString("name"), tel = form.optString("tel", form.optString("mobile"));
        if (account == null || name.trim().isEmpty() || tel.trim().isEmpty()) {
            return false;
        }
        account.info = StubServer.json("name", name, "tel", tel, "IDcard", form.optString("IDcard"),
                "sex", form.optString("sex"));
        return true;
    }

    /** Whether something of city mine is shown to a user in city wanted ("" on either side matches every city). */
    public static boolean inCity(String mine, String wanted) {
        return mine.isEmpty() || wanted.isEmpty() || mine.equals(wanted);
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1), dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** The relations of myacc (account -> type), created empty on first use. */
    public Map<String, String> relations(String myacc) {
        return relations.computeIfAbsent(myacc, a -> new LinkedHashMap<>());
    }

    /**
     * Puts into out the arrays prefix+"add", prefix+"update", prefix+"delete" that bring the client's list
     * local [{acc, updatetime}] in line with myacc's relations of the given type.
     */
    public void sync(JSONObject out, String prefix, String myacc, String type, JSONArray local) {
        JSONArray add = new JSONArray(), update = new JSONArray(), delete = new JSONArray();
        Map<String, String> known = new LinkedHashMap<>();
        for (int i = 0; local != null && i < local.length(); i++) {
            JSONObject item = local.optJSONObject(i);
            known.put(item.optString("acc"), item.optString("updatetime"));
        }
        relations(myacc).forEach((acc, relationType) -> {
            Account other = accounts.get(acc);
            if (!relationType.equals(type) || other == null) {
                return;
            }
            if (!known.containsKey(acc)) {
                add.put(other.relation(myacc));
            } else if (!other.updatetime.equals(known.get(acc))) {
                update.put(other.relation(myacc));
            }
        });
        known.keySet().stream().filter(acc -> !type.equals(relations(myacc).get(acc)))
                .forEach(acc -> delete.put(StubServer.json("acc", acc)));
        StubServer.put(out, prefix + "add", add, prefix + "update", update, prefix + "delete", delete);
    }
}
