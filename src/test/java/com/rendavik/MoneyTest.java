/*
 * Drives MainActivity's tabs, double-back exit, release update and account sums, then the money
 * screens, against the backend. Each test signs in a seeded user, opens a screen from the account
 * tab and replays the intent that screen starts to build the next one. Money jobs end in an HTML
 * form for the jzh page. form() pulls the fields out of that form and rechecks their signature
 * with Backend.sign. Amounts come back in cents, so 5000 becomes 500000. The record lists are
 * paged with pull(), and backend.down makes a path fail.
 */
package com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavik.activity.LoginActivity;
import com.rendavik.activity.PayRecord;
import com.rendavik.activity.Recharge;
import com.rendavik.activity.SettinActivity;
import com.rendavik.activity.Withdraw;
import com.rendavik.activity.WithdrawRecord;
import com.rendavik.jzh.MainActivity_JZH;
import com.rendavik.jzh.WebViewActivity;
import com.rendavik.jzh.http.HttpResponse;
import com.rendavik.jzh.http.HttpTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import stub.Backend;

/** App shell and money jobs. */
public class MoneyTest extends AppTest {

    /**
     * Signing in before the activity is built means MainActivity sees the saved login state from
     * its first creation.
     */
    private static MainActivity main(String userId) {
        signIn(userId);
        return start(MainActivity.class);
    }

    /** Opens the account tab and clicks one of its rows. */
    private static MainActivity accountRow(String userId, int row) {
        MainActivity main = main(userId);
        click(main, R.id.iv_account);
        click(main, row);
        return main;
    }

    /** The form the jzh page gets: its action and fields, whose signature must match them. */
    private static Map<String, String> form(Intent web, String action) {
        // The form HTML travels as a string extra. The asserts pin its submit target and its
        // self-submitting script. Each name/value pair then goes into a sorted map, and the
        // signature recomputed over them must equal the posted one.
        String html = web.getStringExtra("intent_api_data_key_data");
        assertTrue(html.contains("action='https://jzh.fuiou.com/app/" + action + "'"));
        assertTrue(html.contains("document.getElementById('sbform').submit()"));
        Map<String, String> fields = new TreeMap<>();
        // The pattern needs single-quoted attributes with name before value. Quotes inside values
        // arrive as HTML entities, as the jzh response test shows, so they cannot end a match
        // early.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("name='([^']*)' value='([^']*)'").matcher(html);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        assertEquals(Backend.sign(fields), fields.get("signature"));
        return fields;
    }

    @Test
    public void tabsShowTheirFragmentsAndBackTwiceClosesTheScreens() {
        MainActivity main = main("1");
        // Each tab click swaps the visible fragment. The chosen tab's button is disabled, as the
        // product check shows.
        assertTrue(main.home_f.isVisible());
        click(main, R.id.iv_product);
        assertTrue(main.product_f.isVisible());
        assertFalse(main.home_f.isVisible());
        assertFalse(main.findViewById(R.id.iv_product).isEnabled());
        click(main, R.id.iv_account);
        assertTrue(main.account_f.isVisible());
        click(main, R.id.iv_my);
        assertTrue(main.myCenter_f.isVisible());
        assertFalse(main.account_f.isVisible());
        click(main, R.id.iv_home);
        assertTrue(main.home_f.isVisible());

        // A second screen is open so the double-back exit can be seen to finish other activities
        // as well as MainActivity.
        SettinActivity other = start(SettinActivity.class);
        // The first back press only shows the warning toast and keeps the activity. The second
        // press, right after, finishes MainActivity, and once the looper runs it finishes the
        // other screen too.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void recreatedMainShowsOneHomeTab() {
        signIn("1");
        // The controller is kept so recreate() can tear down and rebuild the activity. Although
        // the product tab was chosen before, afterwards the manager must hold exactly one
        // fragment: the visible home tab.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.iv_product);
        controller.recreate();
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        assertTrue(controller.get().home_f.isVisible());
    }

    @Test
    public void tabClickSignedOutGoesToLogin() {
        MainActivity main = main("1");
        // The login flag is cleared after MainActivity is up, so the redirect is driven by the tab
        // click itself rather than by start-up.
        com.rendavik.util.MyUtils.SaveLoginState(main, false);
        click(main, R.id.iv_account);
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        // A backend release newer than the app's makes the update check show a dialog. Pressing
        // yes downloads the package and starts a view intent with the package-archive type.
        backend.releaseVersion = 2;
        MainActivity main = main("1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Intent.ACTION_VIEW.equals(action(shadowOf(main).peekNextStartedActivity())));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bytes of the file the install intent points at must equal the backend's release
        // body, so the download was saved where the intent says.
        assertEquals("RendaVik release 2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void noUpdateOfferedWhenUpToDate() {
        MainActivity main = main("1");
        // Waiting for the home list and the update call first proves the check actually ran. The
        // settle then gives a late dialog real time to appear.
        waitFor(() -> rows(main, R.id.pull_lv).getCount() == 13);
        waitFor(() -> backend.calls.contains("/app/user/update"));
        settle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void myWealthShowsTheFiveSums() {
        MainActivity main = main("1");
        click(main, R.id.iv_account);
        // Only the first sum is waited for. The other four are asserted at once after it, which
        // relies on them being filled by then.
        waitFor(() -> "12032.00元".equals(text(main, R.id.tv_total_profit)));
        assertEquals("10000.00元", text(main, R.id.tv_total_user_remaining));
        assertEquals("43.00元", text(main, R.id.tv_total_property_total));
        assertEquals("32.00元", text(main, R.id.tv_profit));
        assertEquals("2000.00元", text(main, R.id.tv_principal));
    }

    /**
     * Opens the recharge screen from the account tab, then its amount dialog, and submits the
     * amount.
     */
    private Recharge recharge(String amount) {
        MainActivity main = accountRow("1", R.id.rl_account_recharge);
        Recharge r = start(Recharge.class, started(main, Recharge.class));
        click(r, R.id.rl_recharge);
        enterAmount(amount);
        return r;
    }

    @Test
    public void rechargeOver3400Uses500001ElseUses500002() {
        // 5000 is above 3400, so its form posts to 500001.action. 3400 is not above the bound and
        // posts to 500002.action.
        Recharge big = recharge("5000");
        Map<String, String> f = form(waitStarted(big, WebViewActivity.class), "500001.action");
        assertEquals("500000", f.get("amt"));
        // login_id is the phone that signIn saved for user 1.
        assertEquals("13800000001", f.get("login_id"));
        Recharge small = recharge("3400");
        assertEquals("340000", form(waitStarted(small, WebViewActivity.class), "500002.action").get("amt"));
    }

    @Test
    public void rechargeRefusesEmptyOrOversizedAmountAndIsSilentWithoutAnAnswer() throws Exception {
        // Neither refusal is waited for, so both toasts come straight from the amount dialog.
        Recharge r = recharge("");
        assertEquals("金额不能为空", ShadowToast.getTextOfLatestToast());
        enterAmount("99999999999");
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        // no answer at all: the jzh client's pooled connection is dropped and the proxy is gone
        Field client = HttpTask.class.getDeclaredField("client");
        client.setAccessible(true);
        ((OkHttpClient) client.get(null)).connectionPool().evictAll();
        System.setProperty("http.proxyPort", "1");
        // Toasts are cleared so that a null afterwards means the failed request raised none.
        ShadowToast.reset();
        enterAmount("100");
        // Real time passes so that a late toast or screen start would show up before the asserts.
        settle(1500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test
    public void withdrawUses500003AndShowsARefusal() {
        // 200 becomes amt 20000 on 500003.action. 10001 is above user 1's 10000.00 balance, so the
        // refusal comes back as a toast and no page starts.
        MainActivity main = accountRow("1", R.id.rl_withdraw);
        Withdraw w = start(Withdraw.class, started(main, Withdraw.class));
        click(w, R.id.rl_withdraw);
        enterAmount("200");
        assertEquals("20000", form(waitStarted(w, WebViewActivity.class), "500003.action").get("amt"));
        click(w, R.id.rl_withdraw);
        enterAmount("10001");
        waitForToast("余额不足");
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void openJzhAccountAndSignCard() {
        // User 3 has no jzh account yet, so the row builds a registration form from that user's
        // name and phone.
        MainActivity main = main("3");
        click(main, R.id.iv_account);
        // tapped twice before the first answer: both waiting dialogs close
        main.findViewById(R.id.rl_reg_jzh).performClick();
        main.findViewById(R.id.rl_reg_jzh).performClick();
        Map<String, String> f = form(waitStarted(main, WebViewActivity.class), "appWebReg.action");
        assertEquals("李四", f.get("cust_nm"));
        assertEquals("13700000003", f.get("mobile_no"));
        // The second tap starts its own page, which is consumed here before the dialogs are
        // checked.
        waitStarted(main, WebViewActivity.class);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // User 1 already has an account and a signed card, so both rows answer with toasts and
        // start nothing. Clearing the signed flag then makes the sign row build the appSign_card
        // form.
        MainActivity opened = accountRow("1", R.id.rl_reg_jzh);
        waitForToast("已开通金账户");
        click(opened, R.id.rl_appSign);
        waitForToast("已签约");
        assertNull(shadowOf(opened).getNextStartedActivity());
        backend.users.get("1").signed = false;
        click(opened, R.id.rl_appSign);
        form(waitStarted(opened, WebViewActivity.class), "appSign_card.action");
    }

    /**
     * Ten more records than the seed: page 1 shows ten, the pull up appends the rest. A pull down
     * that fails ends and keeps the rows.
     */
    private static Activity records(int row, Class<? extends Activity> screen, int list, java.util.List<Backend.Record> records,
                                    String first, String path) {
        // Needs at least ten seeded records. With s seeded, ten copies bring the total to 10 + s:
        // page 1 shows 10 rows and the pull up brings the list to all 10 + s.
        int seeded = records.size();
        for (int i = 0; i < 10; i++) {
            records.add(records.get(i));
        }
        MainActivity main = accountRow("1", row);
        Activity a = start(screen, started(main, screen));
        // rows() can return null until the list has an adapter, hence the null check.
        waitFor(() -> rows(a, list) != null && rows(a, list).getCount() == 10);
        assertEquals(first, text(row(a.getWindow().getDecorView(), list, 0), R.id.pay_money));
        // true pulls from the end to load more; false pulls from the start to refresh.
        pull(a, list, true);
        waitFor(() -> rows(a, list).getCount() == 10 + seeded);
        backend.down.add(path);
        pull(a, list, false);
        // The refreshing state ending marks the failed refresh as over, and only then is the
        // unchanged count checked.
        waitFor(() -> !((PullToRefreshListView) a.findViewById(list)).isRefreshing());
        assertEquals(10 + seeded, rows(a, list).getCount());
        return a;
    }

    @Test
    public void rechargeRecordsByPages() {
        Activity p = records(R.id.rl_account_crediton_record, PayRecord.class, R.id.pull_lv_pay, backend.payRecords, "+5000.00",
                "/app/user/payRecordList");
        // Row 0 is the newest pay record, and its type label and time are read from the laid-out
        // row view.
        View row = row(p.getWindow().getDecorView(), R.id.pull_lv_pay, 0);
        assertEquals("在线充值", text(row, R.id.text));
        assertEquals("2026-11-02 10:00:00", text(row, R.id.pay_date));
        // the pull labels' "last updated" time is on the 24-hour clock
        String updated = text(p, com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
        // Only the first 13 characters, up to the hour, are compared. HH makes a 12-hour label
        // differ for afternoon hours.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault()).format(new Date()), updated.substring(0, 13));
    }

    @Test
    public void withdrawRecordsByPages() {
        records(R.id.rl_cash_order, WithdrawRecord.class, R.id.pull_lv_withdraw, backend.extractRecords, "-1000.00",
                "/app/user/extractRecordList");
    }

    /**
     * Builds a response as the jzh client would pass it to onResponse, so the screen can be tested
     * without the network.
     */
    private static HttpResponse response(String id, int status, String data) {
        HttpResponse r = new HttpResponse();
        r.setId(id);
        r.setStatus(status);
        r.setData(data);
        return r;
    }

    @Test
    public void jzhResponseScreenOpensTheFormOrShowsTheRefusal() {
        MainActivity_JZH jzh = start(MainActivity_JZH.class);
        // Code 0000 with formData builds the form page. The value a'b&c checks that quotes and
        // ampersands become HTML entities inside the attribute.
        jzh.onResponse(response("500002", 200,
                "{\"respCode\":\"0000\",\"respDesc\":\"成功\",\"formData\":{\"amt\":\"100\",\"x\":\"a'b&c\"}}"));
        Intent web = started(jzh, WebViewActivity.class);
        String html = web.getStringExtra("intent_api_data_key_data");
        assertTrue(html.contains("action='https://jzh.fuiou.com/app/500002.action'"));
        assertTrue(html.contains("name='x' value='a&#39;b&amp;c'"));
        // The web page must load exactly that HTML with JavaScript on, since the form submits
        // itself from script.
        WebViewActivity page = start(WebViewActivity.class, web);
        assertEquals(html, shadowOf(firstWebView(page)).getLastLoadDataWithBaseURL().data);
        assertTrue(firstWebView(page).getSettings().getJavaScriptEnabled());

        // Other codes show respDesc as a toast. A 0000 answer without formData shows the generic
        // failure toast. A 500 status shows nothing and starts nothing.
        jzh.onResponse(response("500002", 200, "{\"respCode\":\"2001\",\"respDesc\":\"金额超限\",\"formData\":null}"));
        assertEquals("金额超限", ShadowToast.getTextOfLatestToast());
        jzh.onResponse(response("500002", 200, "{\"respCode\":\"0000\",\"other\":1}"));
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        jzh.onResponse(response("500002", 500, null));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jzh).getNextStartedActivity());
    }

    private static String action(Intent intent) {
        return intent == null ? null : intent.getAction();
    }

    /**
     * The web view is taken as the first child of the content frame, so the page must set it as
     * its root view.
     */
    private static WebView firstWebView(Activity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
