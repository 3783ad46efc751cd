/*
 * Drives the shop, finance product, reservation, order, address and favorites screens under
 * Robolectric against the inherited stub `backend`, checking both what each screen shows and what
 * the backend recorded. Each test signs in user "1" and opens screens by clicking through and then
 * launching the intent the click fired. It waits on asynchronous answers with waitFor or
 * waitForToast before asserting. Failures are forced by adding endpoint paths to backend.down, and
 * backend.calls gives the order in which endpoints were hit. Many assertions lean on the seeded
 * data: three trades, one reservation of product "102", two addresses with the first as default,
 * and a balance of 1000000 fen.
 */
package com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavik.activity.AddAddress;
import com.rendavik.activity.AddressManager;
import com.rendavik.activity.AddressUpdate;
import com.rendavik.activity.AppointmentActivity;
import com.rendavik.activity.ConfirmBuy;
import com.rendavik.activity.ConfirmBuy2;
import com.rendavik.activity.Consult;
import com.rendavik.activity.MyCollection;
import com.rendavik.activity.OrderDetails;
import com.rendavik.activity.OrderDetails2;
import com.rendavik.activity.PPPDetail;
import com.rendavik.activity.PhysicalProductDet;
import com.rendavik.activity.PurchaseActivity;
import com.rendavik.jzh.WebViewActivity;
import com.rendavik.model.PPP_Product;
import com.rendavik.model.PhysicalProduct;
import com.rendavik.model.Product;
import com.rendavik.view.HomeHeaderView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stub.Backend;

/** Shop, finance product, order and address jobs. */
public class ShopTest extends AppTest {

    /**
     * The decor view is the top of the activity's view tree, so row lookups made from it can reach
     * any list on the screen.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Blocks until the home list holds its full 13 rows, because the tests below address rows by
     * fixed positions such as 0, 1, 10 and 11.
     */
    private static MainActivity home() {
        signIn("1");
        MainActivity main = start(MainActivity.class);
        waitFor(() -> rows(main, R.id.pull_lv).getCount() == 13);
        return main;
    }

    /** Row i of the list on screen, bound by the app's adapter. */
    private static View rowOf(Activity a, int list, int i) {
        return row(root(a), list, i);
    }

    /**
     * Linear search of the backend's trades by id; gives null when no trade has that id.
     */
    private static Backend.Trade trade(String id) {
        return backend.trades.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Counts only trades flagged as reservations for the product. The seed holds one for "102", so
     * a successful reservation moves the count from 1 to 2.
     */
    private static long reservations(String productId) {
        return backend.trades.stream().filter(t -> t.reserve && t.productId.equals(productId)).count();
    }

    @Test
    public void homeListsShopGoodsAndFinanceProductsUnderTheHeaderAndRefreshes() {
        MainActivity main = home();
        ListView lv = ((PullToRefreshListView) main.findViewById(R.id.pull_lv)).getRefreshableView();
        // The ListView's own adapter includes the header views: position 1 is the HomeHeaderView
        // and has no item. The adapter read by rows() below excludes them, so its index 0 is
        // already the first shop good.
        assertTrue(lv.getAdapter().getItem(1) == null && lv.getAdapter().getView(1, null, lv) instanceof HomeHeaderView);
        Adapter rows = rows(main, R.id.pull_lv);
        assertEquals("商品1", ((PhysicalProduct) rows.getItem(0)).getProductName());
        // Row view types split the list: 0 for shop goods, 2 for the finance product that is
        // bought directly (row 10) and 1 for the one that is reserved (row 11).
        assertEquals(0, rows.getItemViewType(0));
        assertEquals(2, rows.getItemViewType(10));
        assertEquals(1, rows.getItemViewType(11));
        // Shop prices are shown with a 元 suffix and finance rates with %, so "101" becomes "101元"
        // and "6.5" becomes "6.5%".
        assertEquals("101元", text(rowOf(main, R.id.pull_lv, 0), R.id.tv_price));
        assertEquals("6.5%", text(rowOf(main, R.id.pull_lv, 10), R.id.tv_rate));

        // a list that fails ends the pull; the next pull ends only once both lists are in
        PullToRefreshListView pullList = (PullToRefreshListView) main.findViewById(R.id.pull_lv);
        // Each of the two parallel list requests is failed in turn, with the other left up, to
        // show that one failure alone still ends the pull; down is cleared before the next path is
        // tried.
        for (String path : new String[] {"/app/physicalProduct/list", "/app/ppp/list"}) {
            backend.down.add(path);
            pull(main, R.id.pull_lv, false);
            waitFor(() -> !pullList.isRefreshing());
            backend.down.clear();
        }
        // Renaming the product in the backend and pulling again shows that a refresh replaces the
        // rows rather than appending: the name changes and the count stays at 13.
        backend.products.get("1").name = "新品1";
        pull(main, R.id.pull_lv, false);
        waitFor(() -> !pullList.isRefreshing());
        assertEquals("新品1", ((PhysicalProduct) rows(main, R.id.pull_lv).getItem(0)).getProductName());
        assertEquals(13, rows(main, R.id.pull_lv).getCount());
    }

    @Test
    public void productsTabReloadsByTradeTypeAndPages() {
        MainActivity main = home();
        click(main, R.id.iv_product);
        // The products tab is a fragment placed in rl_content, so its list is searched in the
        // fragment's view, not in the activity's.
        View tab = main.getFragmentManager().findFragmentById(R.id.rl_content).getView();
        // online (tradeType 0): shop goods 1-10 and the two bought finance products
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 12);
        // a failed pull up ends the pull, and the next one asks for the same page
        PullToRefreshListView pullList = (PullToRefreshListView) tab.findViewById(R.id.pull_lv);
        // Only the shop goods endpoint is failed here; pull(..., true) pulls up to load the next
        // page.
        backend.down.add("/app/physicalProduct/list");
        pull(tab, R.id.pull_lv, true);
        waitFor(() -> !pullList.isRefreshing());
        backend.down.clear();
        pull(tab, R.id.pull_lv, true);
        // Reaching 13 rows, with 商品11 as the new last row, shows that the failed page was not
        // counted as loaded and the retry fetched page 2.
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 13);
        assertEquals("商品11", ((PhysicalProduct) rows(tab, R.id.pull_lv).getItem(12)).getProductName());
        // a failed finance list ends the pull; the next pull ends only once both lists are in
        backend.down.add("/app/ppp/list");
        pull(tab, R.id.pull_lv, false);
        waitFor(() -> !pullList.isRefreshing());
        backend.down.clear();
        pull(tab, R.id.pull_lv, false);
        waitFor(() -> !pullList.isRefreshing());
        // A pull down starts over from the first page, so the count drops from 13 back to 12: ten
        // shop goods and two finance products.
        assertEquals(12, rows(tab, R.id.pull_lv).getCount());

        // tabs switched back and forth before any answer: only the last tab's rows
        tab.findViewById(R.id.rb_offline).performClick();
        tab.findViewById(R.id.rb_online).performClick();
        tab.findViewById(R.id.rb_offline).performClick();
        // The final tab is offline. Waiting an extra 300 ms after its two rows arrive lets any
        // late answer from the earlier online request land, and the count must still be 2.
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 2);
        settle(300);
        assertEquals(2, rows(tab, R.id.pull_lv).getCount());
        // The offline tab holds one shop good and one finance product, in that order.
        assertEquals("商品12", ((PhysicalProduct) rows(tab, R.id.pull_lv).getItem(0)).getProductName());
        assertEquals("安享180天", ((PPP_Product) rows(tab, R.id.pull_lv).getItem(1)).getProductName());
    }

    @Test
    public void productsTabAnswerAfterTheScreenClosedIsDropped() {
        signIn("1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.iv_product);
        View tab = controller.get().getFragmentManager().findFragmentById(R.id.rl_content).getView();
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 12);
        // With every product set to tradeType 0, the offline reload gets an empty shop page.
        backend.products.values().forEach(p -> p.tradeType = 0);
        tab.findViewById(R.id.rb_offline).performClick();
        // The screen is destroyed before the reload's answers can arrive.
        controller.pause().stop().destroy();
        // the empty page's "no more" toasts would need the closed screen
        waitFor(() -> backend.calls.lastIndexOf("/app/ppp/list") > backend.calls.lastIndexOf("/app/physicalProduct/list"));
        // No assertion follows: the test passes if handling the late answers throws nothing.
        settle(300);
    }

    @Test
    public void productsTabReservationReachesTheBackend() {
        MainActivity main = home();
        click(main, R.id.iv_product);
        View tab = main.getFragmentManager().findFragmentById(R.id.rl_content).getView();
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 12);
        tab.findViewById(R.id.rb_offline).performClick();
        waitFor(() -> rows(tab, R.id.pull_lv).getCount() == 2);
        // Row 1 of the offline tab is 安享180天 (product "102"), so its reserve button opens the
        // amount dialog for that product.
        row(tab, R.id.pull_lv, 1).findViewById(R.id.iv_Appointment).performClick();
        // 99999999999 is larger than Java's int maximum of 2147483647. It is refused with the
        // wrong-amount toast, and no trade is added.
        enterAmount("99999999999");
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        enterAmount("5000");
        waitForToast("预约成功");
        assertEquals(2, reservations("102"));
    }

    @Test
    public void shopGoodsDetailShowsCollectsAndBuys() {
        MainActivity main = home();
        rowOf(main, R.id.pull_lv, 0).performClick();
        // started() returns the intent the row click fired, and start() launches it, so the detail
        // screen receives exactly the extras the list sent.
        PhysicalProductDet det = start(PhysicalProductDet.class, started(main, PhysicalProductDet.class));
        waitFor(() -> "商品1".equals(text(det, R.id.tv_name)));
        assertEquals("￥101元", text(det, R.id.tv_price));
        ImageView image = (ImageView) det.findViewById(R.id.iv_indexImage);
        // The picture loads asynchronously, so the wait continues until a decoded bitmap 32 pixels
        // wide is shown.
        waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);
        // The detail HTML is loaded into the WebView with a base URL, and it must embed both of
        // the product's picture paths.
        String html = shadowOf((WebView) det.findViewById(R.id.webview_iv)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("/product/p1a.png") && html.contains("/product/p1b.png"));

        click(det, R.id.tv_collect);
        waitForToast("收藏成功");
        assertTrue(backend.favorite("1", "1", Backend.SHOP) != null);
        // A second collect is refused by the backend with 该产品已收藏, so the favorites list keeps
        // exactly one entry.
        click(det, R.id.tv_collect);
        waitForToast("该产品已收藏");
        assertEquals(1, backend.favorites.size());

        click(det, R.id.bt_buy);
        Intent buy = started(det, ConfirmBuy.class);
        // The shop buy screen receives the price as a String extra ("101"), while the finance buy
        // screen below reads an int.
        assertEquals("101", buy.getStringExtra("payMoney"));
        assertEquals("c1", buy.getStringExtra("companyId"));
        assertEquals(Backend.SHOP, buy.getStringExtra("categoryCode"));
    }

    @Test
    public void financeDetailShowsCollectsReservesAndConsults() {
        MainActivity main = home();
        rowOf(main, R.id.pull_lv, 11).performClick();
        PPPDetail det = start(PPPDetail.class, started(main, PPPDetail.class));
        waitFor(() -> "安享180天".equals(text(det, R.id.tv_name)));
        // The detail screen shows the rate without the % sign; the list row adds it.
        assertEquals("7.2", text(det, R.id.tv_rate));
        assertEquals("5000", text(det, R.id.tv_invest));
        assertEquals("180", text(det, R.id.tv_horizon));
        // The 5000 shown as the minimum investment is the bound the reservation dialog enforces in
        // the reserve-amount test.
        assertEquals("RV-102", text(det, R.id.tv_productCode));
        // The same button reads 预约 for this reservable product and 购买 for the product bought
        // directly.
        assertEquals("预约", text(det, R.id.bt_appointment));

        click(det, R.id.iv_collect);
        waitForToast("收藏成功");
        assertTrue(backend.favorite("1", "102", Backend.FINANCE) != null);

        click(det, R.id.bt_appointment);
        enterAmount("8000");
        waitForToast("预约成功");
        assertEquals(2, reservations("102"));

        click(det, R.id.bt_consult);
        assertEquals("102", started(det, Consult.class).getStringExtra("productId"));

        // details not loaded: the amount is refused, not taken
        backend.down.add("/app/ppp/detail");
        PPPDetail empty = start(PPPDetail.class, new Intent(main, PPPDetail.class).putExtra("productId", "102"));
        // Waits until this screen's detail request was logged after the earlier reservation call,
        // so the failure has really happened before settling.
        waitFor(() -> backend.calls.lastIndexOf("/app/ppp/detail") > backend.calls.lastIndexOf("/app/tradeRecord/reserveProduct"));
        settle(200);
        click(empty, R.id.bt_appointment);
        enterAmount("8000");
        // Without loaded details the amount 8000, accepted above, is refused, and the reservation
        // count stays at 2.
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        assertEquals(2, reservations("102"));
    }

    @Test
    public void financeDetailBuysWhenTradeTypeIsBuy() {
        MainActivity main = home();
        rowOf(main, R.id.pull_lv, 10).performClick();
        PPPDetail det = start(PPPDetail.class, started(main, PPPDetail.class));
        waitFor(() -> "购买".equals(text(det, R.id.bt_appointment)));
        click(det, R.id.bt_appointment);
        enterAmount("1500");
        Intent buy = started(det, ConfirmBuy2.class);
        // ConfirmBuy2 gets the amount as an int extra while the rate and deadline travel as
        // Strings.
        assertEquals(1500, buy.getIntExtra("payMoney", 0));
        assertEquals("6.5", buy.getStringExtra("rate"));
    }

    @Test
    public void reserveAmountDialogRefusesEmptyAndBelowMinimum() {
        MainActivity main = home();
        rowOf(main, R.id.pull_lv, 11).findViewById(R.id.iv_Appointment).performClick();
        // enterAmount returns the dialog, so the test can check whether the dialog is still open
        // after each entry.
        Dialog dialog = enterAmount("");
        assertEquals("预约金额不能为空", ShadowToast.getTextOfLatestToast());
        // 4999 is one below the 5000 minimum investment and is refused with its own toast, not the
        // empty-amount one.
        enterAmount("4999");
        assertEquals("预约金额不能低于起投金额", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, reservations("102"));
        enterAmount("5000");
        waitForToast("预约成功");
        // Only a successful reservation closes the dialog; each refusal above left it open.
        assertFalse(dialog.isShowing());
        assertEquals(2, reservations("102"));
        Backend.Trade t = backend.trades.get(backend.trades.size() - 1);
        assertEquals(5000, t.amount);
        // A new reservation is stored with orderStatus "0", the state the detail screen shows as
        // 已预约.
        assertEquals("0", t.orderStatus);
    }

    @Test
    public void buyFinanceProductShowsReturnAndTakesTheBalance() {
        MainActivity main = home();
        rowOf(main, R.id.pull_lv, 10).findViewById(R.id.iv_Appointment).performClick();
        // Product 101 refuses 999 but accepted 1500 in the buy test, so its minimum lies between
        // those two amounts.
        enterAmount("999");
        assertEquals("购买金额不能低于起投金额", ShadowToast.getTextOfLatestToast());
        enterAmount("99999999999");
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        enterAmount("2000");
        ConfirmBuy2 confirm = start(ConfirmBuy2.class, started(main, ConfirmBuy2.class));
        assertEquals("2000元", text(confirm, R.id.tv_money));
        assertEquals("6.5%", text(confirm, R.id.tv_rate));
        // The expected return is 2000 × 6.5 / 100 = 130, scaled by 90/365 for the 90-day deadline,
        // which is about 32.05. The test builds the string with the same double arithmetic and
        // default formatting, so the screen must not round it.
        assertEquals((2000 * 6.5 / 100.00) * (90.0 / 365) + "元", text(confirm, R.id.tv_return));
        // The end date is today plus the 90-day deadline, formatted as yyyy-MM-dd in the default
        // locale.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 90);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(end.getTime()), text(confirm, R.id.tv_date));
        assertEquals("张三", text(confirm, R.id.tv_investP));

        click(confirm, R.id.bt_buy);
        waitStarted(confirm, PurchaseActivity.class);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        // Balances are held in fen: 2000 yuan is 200000 fen, so the 1000000 fen balance drops to
        // 800000.
        assertEquals(1000000 - 200000, backend.users.get("1").balanceFen);
        Backend.Trade t = backend.trades.get(backend.trades.size() - 1);
        assertEquals("101", t.productId);
        assertEquals(2000, t.amount);
    }

    /**
     * Builds the intent that a finance buy sends, with payMoney as an int, then launches the
     * screen and taps buy at once. Tests vary only the product, the company and the amount.
     */
    private ConfirmBuy2 confirmBuy2(String productId, String companyId, int money) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmBuy2.class)
                .putExtra("payMoney", money).putExtra("productId", productId).putExtra("companyId", companyId)
                .putExtra("categoryCode", Backend.FINANCE).putExtra("name", "稳盈90天")
                .putExtra("rate", "6.5").putExtra("deadline", "90");
        ConfirmBuy2 confirm = start(ConfirmBuy2.class, intent);
        click(confirm, R.id.bt_buy);
        return confirm;
    }

    @Test
    public void everyBuyStatusIsAnswered() {
        signIn("1");
        // 20000 yuan is 2000000 fen, more than the 1000000 fen balance. The refusal must leave the
        // buy button enabled so the user can try again.
        ConfirmBuy2 low = confirmBuy2("101", "c1", 20000);
        waitForToast("余额不足");
        assertTrue(low.findViewById(R.id.bt_buy).isEnabled());
        // Company "c2" has no receiving account, "c9" is unknown, and product "999" gets the
        // generic purchase-failed answer.
        confirmBuy2("101", "c2", 2000);
        waitForToast("收款账户为空");
        confirmBuy2("101", "c9", 2000);
        waitForToast("机构不存在");
        confirmBuy2("999", "c1", 2000);
        waitForToast("购买失败");
        backend.users.get("1").signed = false;
        confirmBuy2("101", "c1", 2000);
        waitForToast("用户未签约");
        // None of the refused buys moved money or recorded a trade: the balance is untouched and
        // only the three seeded trades remain.
        assertEquals(1000000, backend.users.get("1").balanceFen);
        assertEquals(3, backend.trades.size());
        backend.users.get("1").jzhOpened = false;
        ConfirmBuy2 noAccount = confirmBuy2("101", "c1", 2000);
        waitForToast("付款账户为空，请先开户");
        // With no payment account the screen opens the account-opening page in WebViewActivity,
        // and the form it posts targets appWebReg.action.
        Intent web = waitStarted(noAccount, WebViewActivity.class);
        assertTrue(web.getStringExtra("intent_api_data_key_data").contains("appWebReg.action"));
        // Removing the user makes the backend answer 用户不存在 to the same request.
        backend.users.remove("1");
        confirmBuy2("101", "c1", 2000);
        waitForToast("用户不存在");
    }

    private ConfirmBuy shopConfirm() {
        MainActivity main = home();
        // Row 1 of the home list is the second shop good (product "2", priced 102), and its own
        // buy button skips the detail screen.
        rowOf(main, R.id.pull_lv, 1).findViewById(R.id.iv_buy).performClick();
        return start(ConfirmBuy.class, started(main, ConfirmBuy.class));
    }

    @Test
    public void buyShopGoodsWithAnAddressPickedInAddressManager() {
        ConfirmBuy confirm = shopConfirm();
        // The address field starts with the user's default address, the first seeded one.
        waitFor(() -> "浙江省杭州市西湖区文三路1号".equals(text(confirm, R.id.tv_address)));
        assertEquals("102元", text(confirm, R.id.tv_price));
        assertEquals("张三", text(confirm, R.id.tv_consignee));

        click(confirm, R.id.tv_address);
        // The picker is started for a result. Robolectric does not deliver results by itself, so
        // the test passes the manager's result back with receiveResult.
        Intent pick = shadowOf(confirm).getNextStartedActivityForResult().intent;
        AddressManager manager = start(AddressManager.class, pick);
        waitFor(() -> rows(manager, R.id.pullToRefresh) != null && rows(manager, R.id.pullToRefresh).getCount() == 2);
        rowOf(manager, R.id.pullToRefresh, 1).performClick();
        assertTrue(manager.isFinishing());
        // Picking a row finishes the manager with result code 1, not RESULT_OK.
        assertEquals(1, shadowOf(manager).getResultCode());
        shadowOf(confirm).receiveResult(pick, 1, shadowOf(manager).getResultIntent());
        assertEquals("上海市上海市浦东新区世纪大道2号", text(confirm, R.id.tv_address));
        // Drains the started-activity queue so that later checks see only the intents fired by the
        // buy.
        while (shadowOf(confirm).getNextStartedActivity() != null) {
            // the address picker, already answered
        }

        click(confirm, R.id.bt_buy);
        waitStarted(confirm, PurchaseActivity.class);
        Backend.Trade t = backend.trades.get(backend.trades.size() - 1);
        assertEquals("2", t.productId);
        // The trade carries the address picked in the manager (the second one), not the default.
        assertEquals(backend.addresses.get(1).id, t.addressId);
        // The good costs 102 yuan, which is 10200 fen.
        assertEquals(1000000 - 10200, backend.users.get("1").balanceFen);
    }

    @Test
    public void buyShopGoodsRefusedWithoutAddressAndOpensJzhWithoutAccount() {
        // With no addresses there is no default to fill in, so the buy is refused on the screen
        // before any request is sent.
        backend.addresses.clear();
        ConfirmBuy confirm = shopConfirm();
        click(confirm, R.id.bt_buy);
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
        // Exactly one non-reservation trade with status "1" exists, which shows that the refused
        // buy added none.
        assertEquals(1, backend.trades.stream().filter(t -> !t.reserve && "1".equals(t.orderStatus)).count());

        // reset restores the seeded data, including the addresses cleared above.
        backend.reset();
        backend.users.get("1").jzhOpened = false;
        ConfirmBuy again = shopConfirm();
        // The address must be loaded before buying, or the no-address refusal would answer instead
        // of the account check.
        waitFor(() -> !text(again, R.id.tv_address).isEmpty());
        click(again, R.id.bt_buy);
        waitForToast("付款账户为空，请先开户");
        assertTrue(again.findViewById(R.id.bt_buy).isEnabled());
        Intent web = waitStarted(again, WebViewActivity.class);
        // The account-opening form is filled with the signed-in user's phone number as login_id.
        assertTrue(web.getStringExtra("intent_api_data_key_data").contains("name='login_id' value='13800000001'"));
    }

    @Test
    public void consultIsSentAndEmptyRefused() {
        signIn("1");
        Consult consult = start(Consult.class, new Intent(RuntimeEnvironment.getApplication(), Consult.class)
                .putExtra("productId", "102"));
        type(consult, R.id.et_content, "");
        click(consult, R.id.bt_send);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next assertion prove that a new refusal toast was
        // shown after the reset.
        ShadowToast.reset();
        click(consult, R.id.tv_reset);
        click(consult, R.id.bt_send);
        settle(300);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // None of the empty sends reached the consult endpoint.
        assertFalse(backend.calls.contains("/app/user/consult"));
        type(consult, R.id.et_content, "这个产品风险如何？");
        click(consult, R.id.bt_send);
        waitForToast("咨询已提交");
        assertTrue(consult.isFinishing());
        // The backend stores each consult as an array with the message text at index 1.
        assertEquals("这个产品风险如何？", backend.consults.get(0)[1]);
    }

    private AppointmentActivity appointments() {
        signIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.iv_account);
        // The reservations list is opened from the account tab.
        click(main, R.id.rl_account_appoint);
        return start(AppointmentActivity.class, started(main, AppointmentActivity.class));
    }

    @Test
    public void reservationsListCancelAndOpenDetail() {
        // Adds a second reservation of "102" whose voucher was rejected (status "1", validation
        // "2"), next to the seeded one.
        backend.trade("1", "102", true, 7000, "1").isValidate = "2";
        AppointmentActivity list = appointments();
        waitFor(() -> rows(list, R.id.pullToRefresh).getCount() == 2);
        View reserved = rowOf(list, R.id.pullToRefresh, 0);
        assertEquals("安享180天", text(reserved, R.id.tv_item));
        assertEquals("6000元", text(reserved, R.id.tv_purchase_account));
        assertEquals(View.VISIBLE, reserved.findViewById(R.id.btn_purchase_cancel_appoint).getVisibility());
        View refused = rowOf(list, R.id.pullToRefresh, 1);
        // A rejected reservation offers 重新上传 to upload again and hides the cancel button.
        assertEquals("重新上传", text(refused, R.id.btn_purchase_appoint));
        assertEquals(View.GONE, refused.findViewById(R.id.btn_purchase_cancel_appoint).getVisibility());

        refused.findViewById(R.id.rl_appoint_item).performClick();
        // The added reservation is the fourth trade, after the three seeded ones.
        assertEquals(backend.trades.get(3).id, started(list, OrderDetails.class).getStringExtra("id"));
        // a recycled row shows only the buttons of the reservation bound to it
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pullToRefresh)).getRefreshableView();
        Adapter rows = rows(list, R.id.pullToRefresh);
        // Binds row 1 into the view first built for row 0. The cancel button that row 0 showed
        // must be hidden again.
        View recycled = rows.getView(1, rows.getView(0, null, lv), lv);
        assertEquals(View.GONE, recycled.findViewById(R.id.btn_purchase_cancel_appoint).getVisibility());
        // The reverse reuse must restore 已预约. Tapping that state's button opens nothing, unlike
        // the re-upload state.
        recycled = rows.getView(0, rows.getView(1, null, lv), lv);
        assertEquals("已预约", text(recycled, R.id.btn_purchase_appoint));
        recycled.findViewById(R.id.btn_purchase_appoint).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        // Uses the view built for row 0, the seeded reservation. Cancelling it shrinks the list
        // and brings the count for "102" back from 2 to 1.
        reserved.findViewById(R.id.btn_purchase_cancel_appoint).performClick();
        waitForToast("取消预约成功");
        assertEquals(1, rows(list, R.id.pullToRefresh).getCount());
        assertEquals(1, reservations("102"));
    }

    private OrderDetails orderDetails(Backend.Trade t) {
        signIn("1");
        OrderDetails d = start(OrderDetails.class, new Intent(RuntimeEnvironment.getApplication(), OrderDetails.class)
                .putExtra("id", t.id));
        // The name field fills only when the detail request answers, so its being non-empty marks
        // the screen as loaded.
        waitFor(() -> !text(d, R.id.tv_order_detail_name).isEmpty());
        return d;
    }

    @Test
    public void reservationDetailStateTextByStatus() {
        // Each case gives orderStatus, isValidate, the expected state text and whether the voucher
        // button is shown. The button is shown only while a voucher can still be sent: after
        // reserving and after a rejection.
        String[][] cases = {{"0", "0", "已预约", "VISIBLE"}, {"1", "0", "审核中", "GONE"},
                {"1", "2", "审核未通过", "VISIBLE"}, {"1", "1", "已购买", "GONE"}};
        for (String[] c : cases) {
            Backend.Trade t = backend.trade("1", "102", true, 6000, c[0]);
            t.isValidate = c[1];
            OrderDetails d = orderDetails(t);
            assertEquals(c[2], text(d, R.id.tv_order_state));
            assertEquals(c[3].equals("VISIBLE") ? View.VISIBLE : View.GONE, d.findViewById(R.id.btn_order_detail).getVisibility());
        }
        // The third seeded trade is the 6000-yuan reservation of 安享180天 at 7.2%.
        OrderDetails d = orderDetails(backend.trades.get(2));
        assertEquals("安享180天", text(d, R.id.tv_order_detail_name));
        assertEquals("6000元", text(d, R.id.tv_order_detail_account));
        assertEquals("7.2%", text(d, R.id.tv_order_detail_rate));
        assertEquals("180个月", text(d, R.id.tv_order_detail_deadline));
        // 6000 × 7.2 / 100 = 432, and × 180 / 365 ≈ 213.04, which rounds to "213元".
        assertEquals(Math.round(6000 * 7.2 / 100 * 180 / 365) + "元", text(d, R.id.tv_order_detail_benifit));
    }

    @Test
    public void voucherUploadedFromTheCamera() throws Exception {
        Backend.Trade t = backend.trades.get(2);
        OrderDetails d = orderDetails(t);
        click(d, R.id.btn_order_detail);
        // The voucher dialog's default choice is the camera; takePhoto and crop complete that
        // path.
        takePhoto(d);
        crop(d);
        waitForToast("上传凭证成功");
        assertEquals("1", t.orderStatus);
        // An uploaded voucher moves the reservation to status "1" with validation "0", the state
        // shown as 审核中.
        assertEquals("0", t.isValidate);
        // The stored file is the cropped picture (green), not the raw photo.
        assertPicture(backend.files.get("card/" + t.voucher), Color.GREEN);
    }

    @Test
    public void voucherUploadedFromTheGallery() throws Exception {
        Backend.Trade t = backend.trades.get(2);
        OrderDetails d = orderDetails(t);
        click(d, R.id.btn_order_detail);
        // The dialog's negative button chooses the gallery, which starts an ACTION_PICK request.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The picked file is blue while the stored one below is green, which shows that the
        // cropped output is what gets uploaded.
        Files.write(picked.toPath(), Backend.image(Color.BLUE));
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(d).peekNextStartedActivityForResult().intent;
        // The crop request is made on the very file returned by the gallery.
        assertEquals(picked.getPath(), crop.getData().getPath());
        crop(d);
        waitForToast("上传凭证成功");
        assertEquals("1", t.orderStatus);
        assertPicture(backend.files.get("card/" + t.voucher), Color.GREEN);
    }

    @Test
    public void purchasesTabsPagingAndDetail() {
        // Adds ten bought trades of product "103" (2000 to 2009 yuan). With the seeded purchase
        // that makes eleven, one more than the first page holds.
        for (int i = 0; i < 10; i++) {
            backend.trade("1", "103", false, 2000 + i, "1");
        }
        signIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.iv_account);
        click(main, R.id.rl_account_purchase);
        PurchaseActivity p = start(PurchaseActivity.class, started(main, PurchaseActivity.class));
        waitFor(() -> rows(p, R.id.pullToRefresh).getCount() == 10);
        pull(p, R.id.pullToRefresh, true);
        // Pulling up loads the second page holding the eleventh purchase.
        waitFor(() -> rows(p, R.id.pullToRefresh).getCount() == 11);
        assertEquals("购买成功", text(rowOf(p, R.id.pullToRefresh, 0), R.id.btn_purchase_appoint));

        click(p, R.id.tv_finish);
        // The finished tab lists only the seeded completed trade.
        waitFor(() -> rows(p, R.id.pullToRefresh).getCount() == 1);
        View finished = rowOf(p, R.id.pullToRefresh, 0);
        assertEquals("季享收益", text(finished, R.id.tv_item));
        assertEquals("交易完成", text(finished, R.id.btn_purchase_appoint));

        finished.findViewById(R.id.rl_appoint_item).performClick();
        Intent detail = started(p, OrderDetails2.class);
        // The finished row is the second seeded trade, and its detail opens OrderDetails2, not
        // OrderDetails.
        assertEquals(backend.trades.get(1).id, detail.getStringExtra("id"));
        OrderDetails2 d = start(OrderDetails2.class, detail);
        waitFor(() -> "季享收益".equals(text(d, R.id.tv_order_detail_name)));
        assertEquals("张三", text(d, R.id.tv_order_detail_username));
        assertEquals("3000元", text(d, R.id.tv_order_detail_account));
    }

    private AddressManager addresses(int count) {
        signIn("1");
        AddressManager m = start(AddressManager.class);
        // rows() is checked for null because the list has no adapter until the first answer
        // arrives.
        waitFor(() -> rows(m, R.id.pullToRefresh) != null && rows(m, R.id.pullToRefresh).getCount() == count);
        return m;
    }

    @Test
    public void addressesSetDefaultAndDelete() {
        AddressManager m = addresses(2);
        String a1 = backend.addresses.get(0).id, a2 = backend.addresses.get(1).id;
        View second = rowOf(m, R.id.pullToRefresh, 1);
        assertFalse(((android.widget.CheckBox) second.findViewById(R.id.cb_isdefault)).isChecked());
        second.findViewById(R.id.cb_isdefault).performClick();
        waitForToast("修改联系人地址成功");
        // The backend keeps the default address per user; setting it also copies that address's
        // province onto the user.
        assertEquals(a2, backend.defaults.get("1"));
        assertEquals("上海市", backend.users.get("1").province);

        // the list comes back with the new default first; deleting it makes the other one default
        waitFor(() -> rows(m, R.id.pullToRefresh).getCount() == 2
                && "世纪大道2号".equals(((com.rendavik.model.Address) rows(m, R.id.pullToRefresh).getItem(0)).getDetailedAddress()));
        rowOf(m, R.id.pullToRefresh, 0).findViewById(R.id.tv_delete_address).performClick();
        waitFor(() -> rows(m, R.id.pullToRefresh).getCount() == 1);
        assertEquals(1, backend.addresses.size());
        // Deleting the default address makes the remaining one the default.
        assertEquals(a1, backend.defaults.get("1"));
    }

    @Test
    public void addressDefaultCannotBeUnchecked() {
        AddressManager m = addresses(2);
        View first = rowOf(m, R.id.pullToRefresh, 0);
        android.widget.CheckBox cb = (android.widget.CheckBox) first.findViewById(R.id.cb_isdefault);
        assertTrue(cb.isChecked());
        cb.performClick();
        // Unchecking the default is refused with a toast. A success toast still follows, and the
        // first address stays the default.
        assertTrue(ShadowToast.showedToast("请至少选择一项作为默认地址"));
        waitForToast("修改联系人地址成功");
        assertTrue(((com.rendavik.model.Address) rows(m, R.id.pullToRefresh).getItem(0)).isDefault());
        assertEquals(backend.addresses.get(0).id, backend.defaults.get("1"));
    }

    @Test
    public void addAddressIsStoredAndListedOnReturn() {
        signIn("1");
        ActivityController<AddressManager> manager = Robolectric.buildActivity(AddressManager.class).setup();
        AddressManager m = manager.get();
        click(m, R.id.btn_add_address);
        AddAddress add = start(AddAddress.class, started(m, AddAddress.class));
        type(add, R.id.et_name, "张三");
        type(add, R.id.et_phone, "13800000001");
        type(add, R.id.et_province, "广东省");
        type(add, R.id.et_city, "深圳市");
        type(add, R.id.et_area, "南山区");
        type(add, R.id.et_detail, "科技园3号");
        // Checking 设为默认 on the new address makes it the default once it is saved.
        click(add, R.id.cb_isdefault);
        click(add, R.id.bt_save);
        waitForToast("保存地址成功");
        assertTrue(add.isFinishing());
        assertEquals(3, backend.addresses.size());
        assertEquals(backend.addresses.get(2).id, backend.defaults.get("1"));
        // Pausing and resuming the manager reloads its list, so the new default appears first.
        manager.pause().resume();
        waitFor(() -> rows(m, R.id.pullToRefresh).getCount() == 3);
        assertEquals("科技园3号", ((com.rendavik.model.Address) rows(m, R.id.pullToRefresh).getItem(0)).getDetailedAddress());
    }

    @Test
    public void editAddressIsPrefilledAndStored() {
        AddressManager m = addresses(2);
        rowOf(m, R.id.pullToRefresh, 1).findViewById(R.id.tv_edit_address).performClick();
        AddressUpdate up = start(AddressUpdate.class, started(m, AddressUpdate.class));
        assertEquals("世纪大道2号", text(up, R.id.et_detail));
        assertEquals("浦东新区", text(up, R.id.et_area));
        // A non-default address opens with its default box unchecked. Saving it edits the address
        // in place and leaves the default unchanged.
        assertFalse(((android.widget.CheckBox) up.findViewById(R.id.cb_isdefault)).isChecked());
        type(up, R.id.et_detail, "世纪大道100号");
        click(up, R.id.bt_save);
        waitForToast("保存地址成功");
        assertEquals("世纪大道100号", backend.addresses.get(1).detail);
        assertEquals(2, backend.addresses.size());
        assertEquals(backend.addresses.get(0).id, backend.defaults.get("1"));
    }

    @Test
    public void collectionShowsBothRowTypesDeletesAndOpensDetail() {
        // Each favorite is an array of favorite id, user id, product id and category. f1 is shop
        // good "3" and f2 is finance product "101".
        backend.favorites.add(new String[]{"f1", "1", "3", Backend.SHOP});
        backend.favorites.add(new String[]{"f2", "1", "101", Backend.FINANCE});
        signIn("1");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.iv_my);
        click(main, R.id.rl_mycenter_collection);
        ActivityController<MyCollection> screen = Robolectric.buildActivity(MyCollection.class, started(main, MyCollection.class)).setup();
        MyCollection c = screen.get();
        waitFor(() -> rows(c, R.id.pullToRefresh) != null && rows(c, R.id.pullToRefresh).getCount() == 2);
        Adapter rows = rows(c, R.id.pullToRefresh);
        // The favorites list gives view type 0 to shop goods and 1 to finance products.
        assertEquals(0, rows.getItemViewType(0));
        assertEquals(1, rows.getItemViewType(1));
        assertEquals("103元", text(rowOf(c, R.id.pullToRefresh, 0), R.id.tv_price));
        assertEquals("6.5%", text(rowOf(c, R.id.pullToRefresh, 1), R.id.tv_rate));
        assertEquals("90天", text(rowOf(c, R.id.pullToRefresh, 1), R.id.tv_deadline));

        rowOf(c, R.id.pullToRefresh, 0).performClick();
        assertEquals("3", started(c, PhysicalProductDet.class).getStringExtra("productId"));
        rowOf(c, R.id.pullToRefresh, 1).performClick();
        assertEquals("101", started(c, PPPDetail.class).getStringExtra("productId"));
        pull(c, R.id.pullToRefresh, true);
        // Only two favorites exist, so pulling up finds no more and says 没有更多了.
        waitForToast("没有更多了");
        // Resuming reloads the list, which must still hold the same two rows.
        screen.pause().resume();
        waitFor(() -> rows(c, R.id.pullToRefresh).getCount() == 2);

        // On a finance row in this list, the button with id iv_Appointment asks to delete the
        // favorite, and the positive button confirms.
        rowOf(c, R.id.pullToRefresh, 1).findViewById(R.id.iv_Appointment).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("删除收藏成功");
        assertEquals(1, rows(c, R.id.pullToRefresh).getCount());
        assertEquals(1, backend.favorites.size());
        assertEquals("f1", backend.favorites.get(0)[0]);
        // Only the shop favorite f1 is left, shown as 商品3.
        assertEquals("商品3", ((Product) rows(c, R.id.pullToRefresh).getItem(0)).getProductName());
    }
}
