/*
 * Stands in for the back end's profile endpoints: real-name info, avatar, nickname, sex, signature, feedback, crash
 * reports and the update check (the apk itself is served by StubServer from State.release).
 */
package stubserver;

import static stubserver.StubServer.res;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class ProfileArea implements StubServer.Area {

    public final List<JSONObject> feedbacks = new ArrayList<>();
    public final List<JSONObject> crashReports = new ArrayList<>();

    @Override
    public void register(StubServer s) {
        State state = s.state;
        s.store("default.png", png(0x9e9e9e));
        s.on("myUserInfo.do", c -> {
            State.Account account = state.account(c.str("acc"));
            return account == null ? res(2) : account.info == null ? res(1) : res(0, "info", account.info);
        });
        s.on("updateUserInfo.do", c -> state.keepInfo(c.str("acc"), c.body) ? res(0) : res(1));
        s.on("avatar.do", c -> {
            State.Account account = state.account(c.str("acc"));
            byte[] picture = c.bytes("data");
            if (account == null || picture.length == 0) {
                return res(1);
            }
            boolean png = picture.length > 1 && (picture[0] & 0xff) == 0x89 && picture[1] == 'P';
            account.avatar = s.keep("a", png ? ".png" : ".jpg", picture);
            account.updatetime = State.now();
            return res(0, "path", account.avatar, "time", account.updatetime);
        });
        change(s, "nickName.do", "name", (account, value) -> account.name = value);
        change(s, "sex.do", "sex", (account, value) -> account.sex = value);
        change(s, "personalized.do", "p", (account, value) -> account.personalized = value);
        s.on("feedback.do", c -> {
            if (c.str("content").isEmpty()) {
                return res(1);
            }
            feedbacks.add(StubServer.put(c.body, "time", State.now()));
            return res(0);
        });
        s.on("exception.do", c -> {
            crashReports.add(StubServer.put(c.body, "time", State.now()));
            return res(0);
        });
        s.on("checkupdate.do", c -> {
            State.Release release = state.release;
            if (release == null || release.versionCode() <= c.body.optInt("vc")) {
                return res(1);
            }
            return res(0, "vc", String.valueOf(release.versionCode()), "vn", release.versionName(),
                    "de", release.description());
        });
    }

    /** Changes one profile field of a known account; answers res 0 with the new value and time, else res 1. */
    private static void change(StubServer s, String endpoint, String key, BiConsumer<State.Account, String> change) {
        s.on(endpoint, c -> {
            State.Account account = s.state.account(c.str("acc"));
            String value = c.str(key);
            if (account == null || value.isEmpty()) {
                return res(1);
            }
            change.accept(account, value);
            account.updatetime = State.now();
            return res(0, key, value, "time", account.updatetime);
        });
    }

    /** A 64x64 PNG of one colour: the picture the server holds for the default avatar. */
    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(rgb));
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
