/*
 * Stands in for the back end's account endpoints: validation codes, registration, login, password reset and change,
 * logout. Passwords are stored and compared exactly as the app sends them (it encodes them itself).
 */
package stubserver;

import static stubserver.StubServer.res;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Answers from the shared State only: getValidateCode.do stores a random six-digit code in
 * state.codes and sends it nowhere. validateCode.do moves a matching, unexpired code into
 * validated as type:phone. The next regist.do or forgetPwd.do of that type removes that entry, and
 * regist.do removes it even when it then fails on an empty password or name.
 */
public final class AccountArea implements StubServer.Area {

    /** "type:phone" of phones whose code was validated and not yet used by regist.do / forgetPwd.do. */
    private final Set<String> validated = new HashSet<>();
    private final Random random = new Random();

    @Override
    public void register(StubServer s) {
        State state = s.state;
        // type 0 = registration (the phone must be new), 1 = forgotten password (the phone must be registered)
        s.on("getValidateCode.do", c -> {
            String phone = c.str("acc");
            int type = c.body.optInt("type");
            if (phone.isEmpty() || (state.account(phone) != null) == (type == 0)) {
                return res(1);
            }
            state.codes.put(phone, new State.Code(String.format("%06d", random.nextInt(1000000)), type,
                    System.currentTimeMillis()));
            return res(0);
        });
        s.on("validateCode.do", c -> {
            String phone = c.str("acc");
            int type = c.body.optInt("type");
            State.Code code = state.codes.get(phone);
            if ((state.account(phone) != null) == (type == 0)) {
                return res(1);
            }
            if (code == null || code.type() != type || !code.code().equals(c.str("code"))) {
                return res(2);
            }
            if (System.currentTimeMillis() - code.sentAt() > State.CODE_LIFETIME_MS) {
                return res(3);
            }
            state.codes.remove(phone);
            validated.add(type + ":" + phone);
            return res(0);
        });
        s.on("regist.do", c -> {
            String phone = c.str("acc");
            if (state.account(phone) != null) {
                return res(2);
            }
            if (!validated.remove("0:" + phone) || c.str("pwd").isEmpty() || c.str("name").isEmpty()) {
                return res(1);
            }
            State.Account account = state.register(phone, c.str("pwd"), c.str("name"), c.str("sex"));
            logIn(account, c);
            return res(0, "user", account.relation(phone));
        });
        s.on("appRequestLogin.do", c -> {
            State.Account account = state.account(c.str("acc"));
            if (account == null || !account.pwd.equals(c.str("pwd"))) {
                return res(1);
            }
            logIn(account, c);
            org.json.JSONObject out = res(0, "user", account.user(), "version",
                    String.valueOf(state.release == null ? 0 : state.release.versionCode()));
            state.sync(out, "f", account.acc, State.FRIEND, c.body.optJSONArray("flist"));
            state.sync(out, "b", account.acc, State.BLACK, c.body.optJSONArray("blist"));
            return out;
        });
        s.on("forgetPwd.do", c -> {
            State.Account account = state.account(c.str("acc"));
            if (account == null || c.str("pwd").isEmpty() || !validated.remove("1:" + account.acc)) {
                return res(1);
            }
            account.pwd = c.str("pwd");
            return res(0);
        });
        s.on("password.do", c -> {
            State.Account account = state.account(c.str("acc"));
            if (account == null || c.str("new").isEmpty()) {
                return res(2);
            }
            if (!account.pwd.equals(c.str("old"))) {
                return res(1);
            }
            account.pwd = c.str("new");
            return res(0);
        });
        s.on("logout.do", c -> {
            State.Account account = state.account(c.str("acc"));
            if (account == null) {
                return res(1);
            }
            account.online = false;
            return res(0);
        });
    }

    private static void logIn(State.Account account, StubServer.Call c) {
        account.online = true;
        account.did = c.str("did");
        account.cid = c.str("cid");
        account.city = c.str("city");
        account.longitude = c.body.optDouble("longtitude", 0);
        account.latitude = c.body.optDouble("latitude", 0);
    }
}
