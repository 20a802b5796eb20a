/*
 * End-to-end Robolectric tests of the account screens against LockCloud. They cover registering,
 * resetting a forgotten password, changing the password and the nickname, signing out, and the
 * notices MainActivity shows after it starts. Each test starts and resets the cloud in cloud(),
 * then drives real activities by clicking views and typing into EditTexts, following each screen
 * to the next with Screens.next or Screens.started. Answers that come from the cloud are awaited
 * with Wait.until, while refusals the screen makes by itself are asserted right after the click.
 * Signed-in tests go through main(), which puts ME in the cloud and in the "user" preferences
 * before MainActivity is built.
 */
package activitypager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.next;
import static testsupport.Screens.started;
import static testsupport.Screens.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import cloud.LockCloud;
import cn.com.evvoro.main.R;
import com.example.evvoro.guoxinkeji.MainActivity;
import testsupport.Offline;
import testsupport.SignedIn;
import testsupport.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The one account all tests use; LockCloud.lastCode and LockCloud.users are looked up by it.
     */
    private static final String ME = "newbie@example.com";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by main(); signedOutToLand and the forced-logout test read it, so they need main()
     * to have run first.
     */
    private MainActivity main;

    @Before
    public void cloud() {
        LockCloud.start();
        LockCloud.reset();
    }

    @Test
    public void registersThenLogsInWithTheNewAccount() {
        LandActivity land = Robolectric.buildActivity(LandActivity.class).setup().get();
        click(land, R.id.register);
        Register reg = next(land, Register.class).get();
        type(reg, R.id.name, ME);
        // The first code request is made inside Offline.run and must fail: the test waits for the
        // dialog the click opened to close, then expects the failure toast.
        Offline.run(() -> {
            click(reg, R.id.yanzhengma);
            AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
            Wait.until(() -> !asking.isShowing());
        });
        assertEquals("获取验证码失败", ShadowToast.getTextOfLatestToast());
        // The second request succeeds, which shows up only as the code field's hint changing,
        // because the code itself is known only to LockCloud.
        click(reg, R.id.yanzhengma);
        Wait.until(() -> "请输入验证码".equals(((EditText) reg.findViewById(R.id.yanzhengma)).getHint().toString()));
        String code = LockCloud.lastCode(ME);
        // A wrong code is typed first, chosen to differ from the real one: a real "0000" gives
        // "1111", anything else gives "0000", so the check is sure to fail.
        type(reg, R.id.yanzhengma, code.equals("0000") ? "1111" : "0000");
        click(reg, R.id.Nextstep);
        Wait.until(() -> "验证码验证失败".equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.yanzhengma, code);
        click(reg, R.id.Nextstep);
        NickName nick = next(reg, NickName.class).get();
        // The nickname field arrives pre-filled, so it is cleared to reach the empty-nickname
        // refusal.
        assertEquals("wbie", text(nick, R.id.Name));
        type(nick, R.id.Name, "");
        click(nick, R.id.Nextstep);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        type(nick, R.id.Name, "小新");
        click(nick, R.id.Nextstep);
        EndRegister end = next(nick, EndRegister.class).get();
        type(end, R.id.pwd1, "secret12");
        type(end, R.id.pwd2, "secret13");
        // The two passwords differ, and the refusal toast is asserted at once, with no Wait.
        click(end, R.id.register);
        assertEquals("两次输入的密码不一样", ShadowToast.getTextOfLatestToast());
        type(end, R.id.pwd2, "secret12");
        click(end, R.id.register);
        Wait.until(() -> "注册成功，请登录".equals(ShadowToast.getTextOfLatestToast()));
        // The read of LockCloud.users holds the LockCloud class lock, like the other reads of
        // LockCloud's maps in these tests.
        synchronized (LockCloud.class) {
            assertEquals("小新", LockCloud.users.get(ME).nickname);
        }
        // Logging in with the new password must start MainActivity and leave ME in the "user"
        // preferences.
        started(login("secret12"), MainActivity.class);
        assertEquals(ME, prefs("user").getString("username", ""));
    }

    @Test
    public void resetsAForgottenPassword() {
        // ME already exists with oldpass1, so this Register and EndRegister pass ends in a reset,
        // not a new account.
        LockCloud.addUser(ME, "oldpass1", "小新");
        LandActivity land = Robolectric.buildActivity(LandActivity.class).setup().get();
        click(land, R.id.forget_pwd);
        Register reg = next(land, Register.class).get();
        type(reg, R.id.name, ME);
        click(reg, R.id.yanzhengma);
        // Here the test learns that the code was sent by waiting on LockCloud.lastCode itself.
        Wait.until(() -> LockCloud.lastCode(ME) != null);
        type(reg, R.id.yanzhengma, LockCloud.lastCode(ME));
        click(reg, R.id.Nextstep);
        EndRegister end = next(reg, EndRegister.class).get();
        type(end, R.id.pwd1, "newpass1");
        type(end, R.id.pwd2, "newpass1");
        click(end, R.id.register);
        Wait.until(() -> "重置成功，请登录".equals(ShadowToast.getTextOfLatestToast()));
        // The old password must now be refused before the new one is accepted.
        login("oldpass1");
        Wait.until(() -> "用户名或者密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        started(login("newpass1"), MainActivity.class);
    }

    @Test
    public void changesThePasswordAndSignsOut() {
        UserSet us = userSet();
        click(us, R.id.modifyuserpwd);
        ModifyUserPwd m = next(us, ModifyUserPwd.class).get();
        type(m, R.id.Oldpassword, "secret12");
        type(m, R.id.newpassword, "newpass1");
        type(m, R.id.querennewpassword, "newpass2");
        click(m, R.id.wancheng);
        assertEquals("两次输入的密码不一样", ShadowToast.getTextOfLatestToast());
        type(m, R.id.querennewpassword, "newpass1");
        click(m, R.id.wancheng);
        // ModifyUserPwd finishes after the cloud accepts the change, and only then is the stored
        // password checked.
        Wait.until(m::isFinishing);
        synchronized (LockCloud.class) {
            assertEquals("newpass1", LockCloud.users.get(ME).password);
        }
        // Robolectric does not pass results between activities by itself, so ModifyUserPwd's
        // result code is handed to UserSet by hand; this is what makes UserSet sign out and
        // finish.
        shadowOf(us).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), null);
        signedOutToLand(us);
    }

    @Test
    public void changesTheNickname() {
        UserSet us = userSet();
        click(us, R.id.nickname);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty new nickname is refused in the dialog at once; the filled one is awaited on the
        // UserSet screen and then checked in the cloud.
        d.findViewById(R.id.queren1).performClick();
        assertEquals("新昵称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.newnickname)).setText("阿新");
        d.findViewById(R.id.queren1).performClick();
        Wait.until(() -> "阿新".equals(text(us, R.id.nickname)));
        synchronized (LockCloud.class) {
            assertEquals("阿新", LockCloud.users.get(ME).nickname);
        }
    }

    @Test
    public void signsOut() {
        UserSet us = userSet();
        // An entry is planted in "TemporaryPassword" so the test can see that signing out empties
        // that file too.
        prefs("TemporaryPassword").edit().putString("A7", "123456").commit();
        click(us, R.id.signout);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.queren).performClick();
        assertTrue(prefs("TemporaryPassword").getAll().isEmpty());
        signedOutToLand(us);
    }

    @Test
    public void aLoginOnAnotherPhoneForcesALogout() {
        // The cloud's record of ME holds phone_info from another phone, which is expected to bring
        // up the Relogin dialog.
        main("Pixel 9,15,another-phone");
        Wait.until(() -> dialogWith(R.id.Relogin));
        assertNull(prefs("user").getString("username", null)); // the sync may still add nicknames to "user"
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Relogin).performClick();
        // Tapping Relogin must take MainActivity to LandActivity.
        started(main, LandActivity.class);
    }

    @Test
    public void aNewerAppVersionIsAnnounced() {
        // A cloud version of "1.0.2", rather than the "1.0" used in the no-notice test, must give
        // exactly one notification and the shengji dialog.
        LockCloud.appVersion = "1.0.2";
        main(SignedIn.phone());
        Wait.until(() -> notifications() == 1 && dialogWith(R.id.shengji));
    }

    @Test
    public void aNoticeFromTheCloudIsShown() {
        synchronized (LockCloud.class) {
            // A message is planted in the cloud; the OpenLock broadcast with extra 12 is expected
            // to lead MainActivity to show it as a toast.
            LockCloud.messages.put("1ffa2d", "今晚十点停机维护");
        }
        main(SignedIn.phone());
        app.sendBroadcast(new Intent("OpenLock").putExtra("OpenLock", 12));
        Wait.until(() -> "今晚十点停机维护".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The same version, and the same phone as the last login: neither notice nor dialog. */
    @Test
    public void theSameVersionOnThisPhoneShowsNothing() throws Exception {
        LockCloud.appVersion = "1.0";
        main(SignedIn.phone());
        // Nothing appears in this case, so there is no event to wait for. The test instead waits
        // until LockCloud.await reports one /app_version and one /authentication_login request,
        // allows half a second for the answers, and drains the main looper before asserting that
        // nothing was shown.
        assertTrue(LockCloud.await("/app_version", 1, 10000) && LockCloud.await("/authentication_login", 1, 10000));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Signs in through main() and opens UserSet from the head portrait on the main screen.
     */
    private UserSet userSet() {
        main(SignedIn.phone());
        click(main, R.id.mian_head_portrai);
        return next(main, UserSet.class).get();
    }

    /**
     * Shared ending for changing the password and signing out: UserSet has finished with "user"
     * emptied, and its result handed to MainActivity must start LandActivity.
     */
    private void signedOutToLand(UserSet us) {
        assertTrue(us.isFinishing());
        assertTrue(prefs("user").getAll().isEmpty());
        shadowOf(main).receiveResult(us.getIntent(), shadowOf(us).getResultCode(), null);
        started(main, LandActivity.class);
    }

    /**
     * The cloud user must exist before MainActivity is set up, since setup starts its sync with
     * the credentials saved in "user" here.
     */
    private void main(String phoneInfo) {
        LockCloud.addUser(ME, "secret12", "小新").phone_info = phoneInfo;
        prefs("user").edit().putString("username", ME).putString("password", "secret12").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Every attempt builds a new LandActivity; callers read the outcome from the returned activity
     * or from the latest toast.
     */
    private LandActivity login(String password) {
        LandActivity land = Robolectric.buildActivity(LandActivity.class).setup().get();
        type(land, R.id.user, ME);
        type(land, R.id.pwd, password);
        click(land, R.id.land);
        return land;
    }

    /**
     * True only when the latest dialog is showing and contains the given view, which is how these
     * tests tell which dialog came up.
     */
    private boolean dialogWith(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    /**
     * Counts the notifications posted so far through the shadowed NotificationManager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }
}
