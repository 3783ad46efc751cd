/*
 * Robolectric tests that drive the account and adviser screens end to end against an in-process
 * backend object. Each test types into fields and clicks as a user would, waits for the
 * asynchronous HTTP replies, and then checks toasts, started activities, the records the backend
 * stores and the encrypted local user row. Later screens are started from the Intent the earlier
 * screen fired, so the navigation between screens is tested along with each screen. The data used
 * throughout includes user "1" with phone 13800000001 and password abc12345, and adviser "2".
 */
package com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.rendavik.activity.AdviserActivity;
import com.rendavik.activity.CounselingActivity;
import com.rendavik.activity.ForgetPwd;
import com.rendavik.activity.LoginActivity;
import com.rendavik.activity.MyInfo;
import com.rendavik.activity.RegisterActivity;
import com.rendavik.activity.ReplyActivity;
import com.rendavik.activity.SettinActivity;
import com.rendavik.activity.UpdatePhoneActivity;
import com.rendavik.activity.UpdatePwdActivity;
import com.rendavik.model.ChatEntity;
import com.rendavik.model.user;
import com.rendavik.util.MyUtils;
import com.rendavik.view.CircleImageDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;

import stub.Backend;

/** Account and adviser jobs. */
public class AccountTest extends AppTest {

    /**
     * Reads the local user row the same way the app does; the result is null after sign-out or a
     * failed login.
     */
    private static user me() {
        return MyUtils.get_currentUserInfo(RuntimeEnvironment.getApplication());
    }

    /** Presses the code button and types the code the stand-in sent to that phone. */
    private static void fetchCode(Activity a, int button, String phone, int codeField) {
        // Removing the old code first means the wait below succeeds only on a code sent because of
        // this click, not one left over from an earlier request.
        backend.codes.remove(phone);
        click(a, button);
        // The code request is asynchronous, so the test polls until the backend has recorded the
        // code before reading it.
        waitFor(() -> backend.codes.containsKey(phone));
        waitForToast("请注意查收短信");
        type(a, codeField, backend.codes.get(phone));
    }

    /**
     * Fills all four fields of the password form, fetching a real code in between so that the code
     * check passes.
     */
    private static void fillNewPassword(ForgetPwd a, String phone, String pwd, String again) {
        type(a, R.id.et_phone, phone);
        fetchCode(a, R.id.bt_getCode, phone, R.id.et_code);
        type(a, R.id.et_pwd, pwd);
        type(a, R.id.et_confirm_pwd, again);
    }

    @Test
    public void registerCreatesTheAccountAndGoesBackToLogin() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_no_account);
        // Starting RegisterActivity from the intent LoginActivity fired checks that the no-account
        // link leads there.
        RegisterActivity reg = start(RegisterActivity.class, started(login, RegisterActivity.class));
        fillNewPassword(reg, "13600000009", "abcd1234", "abcd1234");
        click(reg, R.id.bt_log);
        waitStarted(reg, LoginActivity.class);
        // The backend now holds this password, which proves the form posted both the phone and the
        // password.
        assertEquals("abcd1234", backend.byPhone("13600000009").password);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerRefusesBadInputAndTakenPhone() {
        RegisterActivity reg = start(RegisterActivity.class);
        // The code is valid here, so the mismatch between the two passwords is the only failure.
        fillNewPassword(reg, "13600000009", "abcd1234", "abcd1235");
        click(reg, R.id.bt_log);
        // Read at once without waiting, because these checks fail before any request is sent.
        assertEquals("2次密码不一致", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_pwd, "abc");
        type(reg, R.id.et_confirm_pwd, "abc");
        click(reg, R.id.bt_log);
        assertEquals("密码格式不正确", ShadowToast.getTextOfLatestToast());
        // Prefixing x makes the code wrong while the passwords stay valid, so only the code check
        // is tested.
        type(reg, R.id.et_code, "x" + backend.codes.get("13600000009"));
        click(reg, R.id.bt_log);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        // None of the three refused submits created the account.
        assertNull(backend.byPhone("13600000009"));

        // 13800000001 already belongs to user 1, so the backend refuses the registration and the
        // old password stays.
        fillNewPassword(reg, "13800000001", "abcd1234", "abcd1234");
        click(reg, R.id.bt_log);
        waitForToast("该手机号已注册");
        assertEquals("abc12345", backend.byPhone("13800000001").password);
    }

    @Test
    public void loginStoresTheUserEncryptedAndOpensMain() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_pwd, "abc12345");
        click(login, R.id.bt_log);
        waitStarted(login, MainActivity.class);
        assertTrue(MyUtils.getLoginState(login));
        // The stored id decrypts to "1" but is not stored as "1", which proves the row is
        // encrypted.
        assertEquals("1", MyUtils.DesString(me().getUserId()));
        assertNotEquals("1", me().getUserId());
        assertEquals("张三", MyUtils.DesString(me().getUserName()));
        assertEquals("13800000001", MyUtils.DesString(me().getPhone()));
    }

    @Test
    public void loginRefusesBadInputWrongPasswordAndUnknownAccount() {
        LoginActivity login = start(LoginActivity.class);
        // Ten digits, one short, fails the phone check before any request is sent.
        type(login, R.id.et_phone, "1380000000");
        type(login, R.id.et_pwd, "abc12345");
        click(login, R.id.bt_log);
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "13800000001");
        type(login, R.id.et_pwd, "");
        click(login, R.id.bt_log);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_pwd, "wrong123");
        click(login, R.id.bt_log);
        // A wrong password and an unknown account are answers from the backend, so these toasts
        // are awaited rather than read at once.
        waitForToast("13800000001密码错误");
        type(login, R.id.et_phone, "13600000000");
        click(login, R.id.bt_log);
        waitForToast("13600000000帐号不存在");
        // Failed logins leave no login flag, no local user and no next screen.
        assertFalse(MyUtils.getLoginState(login));
        assertNull(me());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsSavedOnTheBackend() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.tv_forget_pwd);
        ForgetPwd forget = start(ForgetPwd.class, started(login, ForgetPwd.class));
        fillNewPassword(forget, "13800000001", "newpass99", "newpass99");
        click(forget, R.id.bt_log);
        waitStarted(forget, LoginActivity.class);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // The new password reached the backend for the same phone.
        assertEquals("newpass99", backend.byPhone("13800000001").password);
    }

    @Test
    public void myInfoShowsEditsAndUploadsTheAvatar() throws Exception {
        signIn("1");
        // Gives user 1 a green head picture under card/ so that the avatar load has an image to
        // fetch.
        backend.users.get("1").headPic = "me.png";
        backend.files.put("card/me.png", Backend.image(Color.GREEN));
        MyInfo info = start(MyInfo.class);
        ImageView photo = (ImageView) info.findViewById(R.id.iv_myinfo_photo);
        // The avatar loads asynchronously and is shown as a CircleImageDrawable once decoded.
        waitFor(() -> photo.getDrawable() instanceof CircleImageDrawable);
        assertEquals("张三", text(info, R.id.tv_myinfo_username));
        assertEquals("13800000001", text(info, R.id.tv_myinfo_phone));
        assertEquals("稳健投资", text(info, R.id.et_myinfo_intr));

        click(info, R.id.tv_edit);
        assertTrue(info.findViewById(R.id.et_myinfo_username_update).isShown());
        type(info, R.id.et_myinfo_username_update, "张三丰");
        type(info, R.id.et_myinfo_intr, "长期持有");
        click(info, R.id.tv_save);
        // The label changes only after the backend answers the save.
        waitFor(() -> "张三丰".equals(text(info, R.id.tv_myinfo_username)));
        assertEquals("长期持有", backend.users.get("1").introduce);
        // The local row is updated too and is still encrypted.
        assertEquals("张三丰", MyUtils.DesString(me().getUserName()));

        // the photo taken is cropped, then the cropped file is uploaded
        click(info, R.id.iv_myinfo_photo);
        takePhoto(info);
        crop(info);
        waitForToast("上传头像成功");
        String pic = backend.users.get("1").headPic;
        // The uploaded name starts with u1_, tying it to user 1, and the stored file must decode
        // as green.
        assertTrue(pic.startsWith("u1_"));
        assertPicture(backend.files.get("card/" + pic), Color.GREEN);
    }

    @Test
    public void changePhoneOnBackendAndInSqlite() {
        signIn("1");
        MyInfo info = start(MyInfo.class);
        click(info, R.id.tv_myinfo_phone);
        UpdatePhoneActivity up = start(UpdatePhoneActivity.class, started(info, UpdatePhoneActivity.class));
        type(up, R.id.et_update_phone, "13600000005");
        // The code goes to the new phone, not the current one.
        fetchCode(up, R.id.huoquyanzhengma_btn, "13600000005", R.id.et_update_phone_identify);
        type(up, R.id.et_update_phone_input_pwd, "abc12345");
        click(up, R.id.btn_update_phone_submit);
        waitForToast("修改手机号成功");
        assertTrue(up.isFinishing());
        // The backend and the encrypted local row both hold the new phone.
        assertEquals("13600000005", backend.users.get("1").phone);
        assertEquals("13600000005", MyUtils.DesString(me().getPhone()));
    }

    @Test
    public void changePhoneRefusesBadPhonePasswordAndWrongPassword() {
        signIn("1");
        UpdatePhoneActivity up = start(UpdatePhoneActivity.class);
        // Ten digits starting with 2 fails the phone check before any code is requested.
        type(up, R.id.et_update_phone, "2360000000");
        click(up, R.id.huoquyanzhengma_btn);
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        type(up, R.id.et_update_phone, "13600000005");
        // abc is shorter than 8 characters, so it is refused locally.
        type(up, R.id.et_update_phone_input_pwd, "abc");
        click(up, R.id.btn_update_phone_submit);
        assertEquals("请输入8-20位字母与数字组合", ShadowToast.getTextOfLatestToast());
        fetchCode(up, R.id.huoquyanzhengma_btn, "13600000005", R.id.et_update_phone_identify);
        // A well-formed but wrong password reaches the backend, which refuses it.
        type(up, R.id.et_update_phone_input_pwd, "abc99999");
        click(up, R.id.btn_update_phone_submit);
        waitForToast("密码错误");
        // Neither the backend nor the local row changed.
        assertEquals("13800000001", backend.users.get("1").phone);
        assertEquals("13800000001", MyUtils.DesString(me().getPhone()));
    }

    /**
     * Walks from settings to the password screen and submits; the old password is the value under
     * test.
     */
    private UpdatePwdActivity updatePwd(String oldPwd, String newPwd) {
        SettinActivity settings = start(SettinActivity.class);
        click(settings, R.id.rl_setting_update_pwd);
        UpdatePwdActivity up = start(UpdatePwdActivity.class, started(settings, UpdatePwdActivity.class));
        type(up, R.id.et_update_pwd_phone, "13800000001");
        fetchCode(up, R.id.huoquyanzhengma_btn, "13800000001", R.id.et_update_pwd_identify);
        type(up, R.id.et_update_input_old_pwd, oldPwd);
        type(up, R.id.et_update_pwd_input_pwd, newPwd);
        type(up, R.id.et_update_pwd_again, newPwd);
        click(up, R.id.btn_update_phone_submit);
        return up;
    }

    @Test
    public void changePasswordChecksTheOldOneOnTheBackend() {
        signIn("1");
        // A wrong old password leaves the backend unchanged.
        updatePwd("abc99999", "xyz12345");
        waitForToast("原密码错误");
        assertEquals("abc12345", backend.users.get("1").password);
        UpdatePwdActivity up = updatePwd("abc12345", "xyz12345");
        waitForToast("修改密码成功");
        assertTrue(up.isFinishing());
        assertEquals("xyz12345", backend.users.get("1").password);
    }

    @Test
    public void signOutClearsTheUserAndOpensLogin() {
        signIn("1");
        SettinActivity settings = start(SettinActivity.class);
        click(settings, R.id.btn_setting_logout);
        // Confirms the logout dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        started(settings, LoginActivity.class);
        // Logging out clears the login flag and the local user and closes settings.
        assertFalse(MyUtils.getLoginState(settings));
        assertNull(me());
        assertTrue(settings.isFinishing());
    }

    /**
     * Reaches the adviser screen through the main screen's my tab, so that navigation is checked
     * too.
     */
    private AdviserActivity adviser() {
        signIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.iv_my);
        click(main, R.id.rl_mycenter_adviser);
        return start(AdviserActivity.class, started(main, AdviserActivity.class));
    }

    @Test
    public void adviserNamePhoneAndPhotoShown() {
        AdviserActivity adviser = adviser();
        ImageView photo = (ImageView) adviser.findViewById(R.id.iv_adviser_photo);
        waitFor(() -> photo.getDrawable() instanceof CircleImageDrawable);
        assertEquals("王顾问", text(adviser, R.id.tv_adviser_name));
        assertEquals("13900000002", text(adviser, R.id.tv_adviser_phone));
    }

    @Test
    public void chatPagesHistorySendsAndShowsAvatars() {
        // With ten copies added, the list shows 10 rows at first and 12 after one pull.
        for (int i = 0; i < 10; i++) {
            backend.messages.add(backend.messages.get(0));
        }
        AdviserActivity adviser = adviser();
        // Waits until the adviser has loaded, because the chat screen takes its title from the
        // adviser's name.
        waitFor(() -> "王顾问".equals(text(adviser, R.id.tv_adviser_name)));
        click(adviser, R.id.tv_adviser_message);
        CounselingActivity chat = start(CounselingActivity.class, started(adviser, CounselingActivity.class));
        assertEquals("与理财师王顾问对话", text(chat, R.id.tv_title));
        waitFor(() -> rows(chat, R.id.pull_lv).getCount() == 10);
        // older messages come on the pull, before the newer ones
        pull(chat, R.id.pull_lv, false);
        waitFor(() -> rows(chat, R.id.pull_lv).getCount() == 12);
        ChatEntity oldest = (ChatEntity) rows(chat, R.id.pull_lv).getItem(0);
        // The oldest message comes first once the older page has been prepended.
        assertEquals("2026-12-01 09:00:00", oldest.getAcceptDate());
        // Neighbouring rows have item_type 0 and 1, which select different row layouts.
        assertEquals(0, oldest.getItem_type());
        assertEquals(1, ((ChatEntity) rows(chat, R.id.pull_lv).getItem(1)).getItem_type());
        // The first row's face image loads asynchronously as a circle.
        ImageView face = (ImageView) row(chat.getWindow().getDecorView(), R.id.pull_lv, 0).findViewById(R.id.iv_face);
        waitFor(() -> face.getDrawable() instanceof CircleImageDrawable);

        type(chat, R.id.et_input, "请推荐产品");
        click(chat, R.id.bt_send);
        waitForToast("发送消息成功");
        Backend.Message last = backend.messages.get(backend.messages.size() - 1);
        // The message is sent from user 1 to adviser 2 with the typed text.
        assertEquals("1", last.from);
        assertEquals("2", last.to);
        assertEquals("请推荐产品", last.content);
        // After sending, the list reloads to its newest 10 messages, with the new one last at
        // index 9.
        waitFor(() -> rows(chat, R.id.pull_lv).getCount() == 10
                && "请推荐产品".equals(((ChatEntity) rows(chat, R.id.pull_lv).getItem(9)).getContent()));
    }

    @Test
    public void chatRefusesAnEmptyMessage() {
        signIn("1");
        // The extras supply the adviser directly, skipping the adviser screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CounselingActivity.class)
                .putExtra("adviserId", "2").putExtra("adviserName", "王顾问");
        CounselingActivity chat = start(CounselingActivity.class, intent);
        int before = backend.messages.size();
        click(chat, R.id.bt_send);
        waitForToast("发送消息失败");
        // The unchanged count shows the empty message was not stored.
        assertEquals(before, backend.messages.size());
    }

    @Test
    public void replySwapsSenderAndReceiverAndRefusesEmpty() {
        signIn("1");
        // A reply goes from the accepting user back to the sender, so from and to are swapped.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class)
                .putExtra("sendUserId", "2").putExtra("acceptUserId", "1");
        ReplyActivity reply = start(ReplyActivity.class, intent);
        int before = backend.messages.size();
        click(reply, R.id.btn_reply_reply);
        // The empty check happens locally, so the toast is read without waiting.
        assertEquals("消息内容为空，请编辑后再发送", ShadowToast.getTextOfLatestToast());
        type(reply, R.id.et_message_content, "收到，谢谢");
        click(reply, R.id.btn_reply_reply);
        waitForToast("消息发送成功");
        assertTrue(reply.isFinishing());
        assertEquals(before + 1, backend.messages.size());
        Backend.Message last = backend.messages.get(before);
        assertEquals("1", last.from);
        assertEquals("2", last.to);
    }
}
