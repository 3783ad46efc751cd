/*
 * Stand-in for the RendaVik backend, which can't be had here. Not the real server: a small
 * working replacement on the JDK's HTTP server that keeps its state in memory, seeded at start
 * (two customers, an adviser, shop goods, finance products, some history) and changed by the
 * calls. It answers by path alone, so the app reaches it as the JVM's HTTP proxy
 * (http.proxyHost/http.proxyPort) with its URLs as written.
 *
 * Alone: java stubs/backend/stub/Backend.java PORT [NEWEST_RELEASE_VERSION_CODE]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Backend {

    public static final String SHOP = "product_0009";
    public static final String FINANCE = "product_0010";
    static final int PAGE = 10;

    public static class User {
        public String id, phone, password, name, headPic = "", introduce = "", email = "";
        public String adviserId, province = "", city = "", address = "";
        public long balanceFen;
        public boolean jzhOpened, signed;
    }

    public static class Product {
        public String id, category, name, companyId, image = "", detailImages = "", introduction = "";
        public long price, startMoney;
        public int tradeType, deadlineDays;
        public double rate;
    }

    /** A purchase (buy) or a reservation (reserve) of a product. */
    public static class Trade {
        public String id, orderCode, userId, productId, addressId = "", voucher;
        public boolean reserve;
        public long amount;
        public String orderStatus, isValidate = "0";
    }

    public static class Address {
        public String id, userId, userName, telephone, province, city, area, detail;
    }

    public static class Message {
        public String id, from, to, content, date;
    }

    public static class Record {
        public String userId, money, date;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Map<String, Boolean> companies = new HashMap<>();
    public final List<Trade> trades = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    /** userId of each address that is that user's default. */
    public final Map<String, String> defaults = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<String[]> consults = new ArrayList<>();
    public final List<String[]> favorites = new ArrayList<>();
    public final List<Record> payRecords = new ArrayList<>();
    public final List<Record> extractRecords = new ArrayList<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** The paths asked for, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Paths answered with 503, as a backend that is down for them. */
    public final List<String> down = Collections.synchronizedList(new ArrayList<>());
    /** The newest release the update check announces. */
    public int releaseVersion;
    private int nextId = 1000;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public Backend(int releaseVersion) {
        this.releaseVersion = releaseVersion;
        reset();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 1 ? Integer.parseInt(args[1]) : 1);
        backend.start(Integer.parseInt(args[0]));
        System.out.println("backend stand-in on 127.0.0.1:" + backend.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Back to the seeded state. */
    public synchronized void reset() {
        users.clear(); products.clear(); companies.clear(); trades.clear(); addresses.clear();
        defaults.clear(); messages.clear(); consults.clear(); favorites.clear();
        payRecords.clear(); extractRecords.clear(); codes.clear(); files.clear(); calls.clear(); down.clear();
        nextId = 1000;
        User adviser = user("2", "13900000002", "adviser88", "王顾问", 0, true, true);
        adviser.email = "wang@rendavik.example";
        adviser.headPic = "adviser.png";
        files.put("card/adviser.png", image(Color.BLUE));
        User u1 = user("1", "13800000001", "abc12345", "张三", 1000000, true, true);
        u1.adviserId = "2";
        u1.introduce = "稳健投资";
        User u3 = user("3", "13700000003", "abc12345", "李四", 0, false, false);
        u3.adviserId = "2";
        companies.put("c1", true);
        companies.put("c2", false);
        for (int i = 1; i <= 12; i++) {
            Product p = product(String.valueOf(i), SHOP, "商品" + i, "c1", i <= 11 ? 0 : 1);
            p.price = 100 + i;
            p.image = "p" + i + ".png";
            p.detailImages = "p" + i + "a.png,p" + i + "b.png";
            p.introduction = "商品" + i + "的介绍";
        }
        product("101", FINANCE, "稳盈90天", "c1", 0).startMoney = 1000;
        product("102", FINANCE, "安享180天", "c1", 1).startMoney = 5000;
        product("103", FINANCE, "季享收益", "c1", 0).startMoney = 2000;
        products.get("101").rate = 6.5; products.get("101").deadlineDays = 90;
        products.get("102").rate = 7.2; products.get("102").deadlineDays = 180;
        products.get("103").rate = 5.8; products.get("103").deadlineDays = 90;
        trade(u1.id, "101", false, 2000, "1");
        trade(u1.id, "103", false, 3000, "2");
        trade(u1.id, "102", true, 6000, "0");
        address(u1.id, "张三", "13800000001", "浙江省", "杭州市", "西湖区", "文三路1号");
        address(u1.id, "张三", "13800000001", "上海市", "上海市", "浦东新区", "世纪大道2号");
        record(payRecords, u1.id, "5000.00", "2026-11-02 10:00:00");
        record(payRecords, u1.id, "3000.00", "2026-11-20 09:30:00");
        record(extractRecords, u1.id, "1000.00", "2026-12-01 15:00:00");
        message("2", "1", "您好，有问题随时问我", "2026-12-01 09:00:00");
        message("1", "2", "好的，谢谢", "2026-12-01 09:05:00");
    }

    private User user(String id, String phone, String password, String name, long balanceFen, boolean opened, boolean signed) {
        User u = new User();
        u.id = id; u.phone = phone; u.password = password; u.name = name;
        u.balanceFen = balanceFen; u.jzhOpened = opened; u.signed = signed;
        users.put(id, u);
        return u;
    }

    private Product product(String id, String category, String name, String companyId, int tradeType) {
        Product p = new Product();
        p.id = id; p.category = category; p.name = name; p.companyId = companyId; p.tradeType = tradeType;
        products.put(id, p);
        return p;
    }

    public Trade trade(String userId, String productId, boolean reserve, long amount, String orderStatus) {
        Trade t = new Trade();
        t.id = String.valueOf(nextId++);
        t.orderCode = "RV" + t.id;
        t.userId = userId; t.productId = productId; t.reserve = reserve; t.amount = amount; t.orderStatus = orderStatus;
        t.isValidate = reserve ? "0" : "1";
        trades.add(t);
        return t;
    }

    private Address address(String userId, String name, String tel, String province, String city, String area, String detail) {
        Address a = new Address();
        a.id = String.valueOf(nextId++);
        a.userId = userId; a.userName = name; a.telephone = tel;
        a.province = province; a.city = city; a.area = area; a.detail = detail;
        addresses.add(a);
        defaults.putIfAbsent(userId, a.id);
        return a;
    }

    private void record(List<Record> list, String userId, String money, String date) {
        Record r = new Record();
        r.userId = userId; r.money = money; r.date = date;
        list.add(r);
    }

    private Message message(String from, String to, String content, String date) {
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.from = from; m.to = to; m.content = content; m.date = date;
        messages.add(m);
        return m;
    }

    public static byte[] image(Color color) {
        try {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isImage(byte[] b) {
        return b.length > 4 && ((b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
                || (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(path);
            if (down.contains(path)) {
                send(ex, 503, new byte[0], "text/plain");
                return;
            }
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] body = file(path);
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, "application/octet-stream");
                return;
            }
            Object answer;
            synchronized (this) {
                answer = route(path, p);
            }
            if (answer == null) {
                send(ex, 404, new byte[0], "text/plain");
            } else {
                send(ex, 200, json(answer).getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private synchronized byte[] file(String path) {
        if (path.equals("/download/rendavik.apk")) {
            return ("RendaVik release " + releaseVersion).getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/product/")) {
            String name = path.substring("/product/".length());
            boolean known = products.values().stream().anyMatch(pr -> pr.image.equals(name)
                    || List.of(pr.detailImages.split(",")).contains(name));
            return known ? image(Color.ORANGE) : null;
        }
        return files.get(path.substring(1));
    }

    // ---- answers ----

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "/app/account/getVcode": return getVcode(p);
            case "/app/user/register": return register(p);
            case "/app/user/login": return login(p);
            case "/app/user/forgetPass": return forgetPass(p);
            case "/app/user/doUpdatePass": return doUpdatePass(p);
            case "/app/user/updatePhone": return updatePhone(p);
            case "/app/user/info": return info(p);
            case "/app/user/suppleInfo": return suppleInfo(p);
            case "/app/account/uploadPic": return uploadPic(p);
            case "/app/user/myAdviser": return myAdviser(p);
            case "/app/message/messageBox":
            case "/app/user/replyMessage": return sendMessage(p);
            case "/app/message/messageInBox": return inBox(p);
            case "/app/user/update": return map("version", releaseVersion, "name", "1." + releaseVersion,
                    "url", "http://download.rendavik.example/download/rendavik.apk");
            case "/app/physicalProduct/list": return productList(p, SHOP, "physicalList", this::physicalRow);
            case "/app/ppp/list": return productList(p, FINANCE, "pppList", this::pppRow);
            case "/app/physicalProduct/detail": return physicalDetail(p);
            case "/app/ppp/detail": return pppDetail(p);
            case "/app/collection/isExist": return status(favorite(p.get("userId"), p.get("productId"), p.get("categoryCode")) == null ? "0" : "1");
            case "/app/collection/product": return collect(p);
            case "/app/user/myfavorites": return myFavorites(p);
            case "/app/collection/deleteProduct": return status(favorites.removeIf(f -> f[0].equals(p.get("id"))) ? "0" : "1");
            case "/app/user/consult": return consult(p);
            case "/app/tradeRecord/reserveProduct": return reserve(p);
            case "/app/user/myReserve": return myTrades(p, t -> t.reserve);
            case "/app/tradeRecord/deleteReserveProduct":
                return map("status", trades.removeIf(t -> t.reserve && t.orderCode.equals(p.get("orderCode"))) ? 0 : 1);
            case "/app/tradeRecord/detailOfAdviser": return tradeDetail(p);
            case "/app/tradeRecord/recharge": return voucher(p);
            case "/jzh/buyProduct": return buy(p);
            case "/app/user/myBuy": return myTrades(p, t -> !t.reserve && t.orderStatus.equals("2".equals(p.get("statusType")) ? "2" : "1"));
            case "/app/user/addressList": return addressList(p);
            case "/app/user/addAddress": return saveAddress(p, new Address(), p.get("userId"));
            case "/app/user/updateAddressInfo": return updateAddressInfo(p);
            case "/app/user/deleteAddressInfo": return deleteAddress(p);
            case "/app/user/defaultAddressInfo": return defaultAddress(p);
            case "/app/user/updateAddress": return updateOwnAddress(p);
            case "/app/user/myWealth": return wealth(p);
            case "/app/user/payRecordList": return records(p, payRecords, "fsPayRecord");
            case "/app/user/extractRecordList": return records(p, extractRecords, "fsExtractRecord");
            case "/jzh/appWebReg": return jzh(p, "appWebReg");
            case "/jzh/appSign": return jzh(p, "appSign");
            case "/jzh/api500001": return jzh(p, "500001");
            case "/jzh/api500002": return jzh(p, "500002");
            case "/jzh/api500003": return jzh(p, "500003");
            default: return null;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> status(String status) {
        return map("status", status);
    }

    static Map<String, Object> refuse(String status, String result) {
        return map("status", status, "result", result);
    }

    static boolean isPhone(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    static String blank(String s) {
        return s == null ? "" : s.trim();
    }

    /** A whole amount as sent, or -1 when it is none. */
    static long amount(String s) {
        try {
            return Long.parseLong(blank(s));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Base64 as sent, decoded; empty when it is not Base64. */
    static byte[] decoded(String s) {
        try {
            return Base64.getMimeDecoder().decode(blank(s));
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    public User byPhone(String phone) {
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    static <T> List<T> page(List<T> list, String pageNumber, int size) {
        int page = Math.max(1, Integer.parseInt(pageNumber == null || pageNumber.isEmpty() ? "1" : pageNumber));
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    static String yuan(long fen) {
        return String.format(Locale.ROOT, "%d.%02d", fen / 100, fen % 100);
    }

    private Object getVcode(Map<String, String> p) {
        if (!isPhone(p.get("phone"))) {
            return status("1");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(p.get("phone"), code);
        return map("status", "0", "auth_code", code);
    }

    private Object register(Map<String, String> p) {
        if (!isPhone(p.get("phone")) || blank(p.get("password")).isEmpty() || byPhone(p.get("phone")) != null) {
            return status("1");
        }
        User u = user(String.valueOf(nextId++), p.get("phone"), p.get("password"), p.get("phone"), 0, false, false);
        u.adviserId = "2";
        return status("0");
    }

    private Object login(Map<String, String> p) {
        User u = byPhone(p.get("phone"));
        if (u == null) {
            return map("status", 2);
        }
        if (!u.password.equals(p.get("password"))) {
            return map("status", 1);
        }
        return map("status", 0, "phone", u.phone, "userId", u.id, "username", u.name,
                "address", u.headPic.isEmpty() ? null : u.headPic);
    }

    private Object forgetPass(Map<String, String> p) {
        User u = byPhone(p.get("phone"));
        if (u == null || blank(p.get("password")).isEmpty()) {
            return status("1");
        }
        u.password = p.get("password");
        return status("0");
    }

    private Object doUpdatePass(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return refuse("2", "用户不存在");
        }
        if (!u.password.equals(p.get("password"))) {
            return refuse("1", "原密码错误");
        }
        u.password = p.get("newpassword");
        return status("0");
    }

    private Object updatePhone(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        String phone = p.get("phone");
        if (u == null || !u.password.equals(p.get("password"))) {
            return refuse("1", "密码错误");
        }
        if (!isPhone(phone) || byPhone(phone) != null) {
            return refuse("1", "手机号不可用");
        }
        if (p.get("code") == null || !p.get("code").equals(codes.get(phone))) {
            return refuse("1", "验证码错误");
        }
        codes.remove(phone);
        u.phone = phone;
        return status("0");
    }

    private Object info(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        return u == null ? map() : map("userName", u.name, "headPic", u.headPic, "phone", u.phone, "introduce", u.introduce);
    }

    private Object suppleInfo(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null || blank(p.get("userName")).isEmpty()) {
            return map("status", 1);
        }
        u.name = p.get("userName");
        u.introduce = blank(p.get("introduce"));
        return map("status", 0);
    }

    private Object uploadPic(Map<String, String> p) {
        User u = byPhone(p.get("mobilePhone"));
        byte[] bytes = decoded(p.get("fileStream"));
        if (u == null || !isImage(bytes)) {
            return refuse("1", "图片格式不正确");
        }
        u.headPic = "u" + u.id + "_" + (nextId++) + ".jpg";
        files.put("card/" + u.headPic, bytes);
        return status("0");
    }

    private Object myAdviser(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        User a = u == null || u.adviserId == null ? null : users.get(u.adviserId);
        if (a == null) {
            return map("phone", "", "userId", "", "email", "", "name", "", "headPic", "");
        }
        return map("phone", a.phone, "userId", a.id, "email", a.email, "name", a.name, "headPic", a.headPic);
    }

    private Object sendMessage(Map<String, String> p) {
        if (blank(p.get("content")).isEmpty() || !users.containsKey(p.get("sendUserId"))
                || !users.containsKey(p.get("acceptUserId"))) {
            return status("1");
        }
        message(p.get("sendUserId"), p.get("acceptUserId"), p.get("content"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        return status("0");
    }

    private Object inBox(Map<String, String> p) {
        String a = p.get("sendUserId"), b = p.get("acceptUserId");
        List<Message> talk = messages.stream()
                .filter(m -> (m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a)))
                .collect(Collectors.toList());
        Collections.reverse(talk);
        List<Message> page = new ArrayList<>(page(talk, p.get("pageNumber"), Integer.parseInt(p.getOrDefault("pageSize", "10"))));
        Collections.reverse(page);
        List<Object> rows = new ArrayList<>();
        for (Message m : page) {
            rows.add(map("id", m.id, "acceptDate", m.date, "content", m.content,
                    "headPic", users.get(m.from).headPic, "sendUserId", m.from));
        }
        return map("status", "0", "Message", rows);
    }

    private Object productList(Map<String, String> p, String category, String key, Function<Product, Object> row) {
        String tradeType = p.get("tradeType");
        List<Object> rows = page(products.values().stream()
                .filter(pr -> pr.category.equals(category))
                .filter(pr -> !("0".equals(tradeType) || "1".equals(tradeType)) || String.valueOf(pr.tradeType).equals(tradeType))
                .collect(Collectors.toList()), p.get("pageNum"), PAGE).stream().map(row).collect(Collectors.toList());
        return map(key, rows);
    }

    private Object physicalRow(Product pr) {
        return map("id", pr.id, "categoryCode", pr.category, "productName", pr.name, "productPrice", String.valueOf(pr.price),
                "productIntroduction", pr.introduction, "indexImage", pr.image, "companyId", pr.companyId);
    }

    private Object pppRow(Product pr) {
        return map("id", pr.id, "productName", pr.name, "startMoney", String.valueOf(pr.startMoney),
                "expectedRate", String.valueOf(pr.rate), "investmentDeadline", String.valueOf(pr.deadlineDays),
                "categoryCode", pr.category, "companyId", pr.companyId, "tradeType", pr.tradeType);
    }

    private Object physicalDetail(Map<String, String> p) {
        Product pr = products.get(p.get("productId"));
        if (pr == null || !SHOP.equals(pr.category)) {
            return map();
        }
        return map("fsPhysicalProduct", map("productName", pr.name, "productPrice", String.valueOf(pr.price),
                "indexImage", pr.image, "detailImage", pr.detailImages, "companyId", pr.companyId, "categoryCode", pr.category));
    }

    private Object pppDetail(Map<String, String> p) {
        Product pr = products.get(p.get("productId"));
        if (pr == null || !FINANCE.equals(pr.category)) {
            return map();
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar c = Calendar.getInstance();
        String issueStart = day.format(c.getTime());
        c.add(Calendar.DATE, 7);
        String issueEnd = day.format(c.getTime());
        c.add(Calendar.DATE, 1);
        String incomeStart = day.format(c.getTime());
        c.add(Calendar.DATE, pr.deadlineDays);
        return map("fsPhysicalProduct", map("brokerId", "2", "productName", pr.name, "expectedRate", String.valueOf(pr.rate),
                "startMoney", String.valueOf(pr.startMoney), "investmentDeadline", String.valueOf(pr.deadlineDays),
                "productNum", "RV-" + pr.id, "categoryCode", pr.category, "tradeType", String.valueOf(pr.tradeType),
                "companyId", pr.companyId),
                "incomeStartDate", incomeStart, "incomeEndDate", day.format(c.getTime()),
                "issueStartDate", issueStart, "issueEndDate", issueEnd);
    }

    /** favorites rows: id, userId, productId, categoryCode */
    public String[] favorite(String userId, String productId, String category) {
        return favorites.stream().filter(f -> f[1].equals(userId) && f[2].equals(productId) && f[3].equals(category))
                .findFirst().orElse(null);
    }

    private Object collect(Map<String, String> p) {
        Product pr = products.get(p.get("productId"));
        if (pr == null || !users.containsKey(p.get("userId")) || !pr.category.equals(p.get("categoryCode"))
                || favorite(p.get("userId"), pr.id, pr.category) != null) {
            return status("1");
        }
        favorites.add(new String[]{String.valueOf(nextId++), p.get("userId"), pr.id, pr.category});
        return status("0");
    }

    private Object myFavorites(Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (String[] f : page(favorites.stream().filter(f -> f[1].equals(p.get("userId"))).collect(Collectors.toList()),
                p.get("pageNum"), PAGE)) {
            Product pr = products.get(f[2]);
            boolean shop = SHOP.equals(pr.category);
            rows.add(map("id", f[0], "product_id", pr.id, "category_code", pr.category, "product_name", pr.name,
                    "product_price", shop ? String.valueOf(pr.price) : "", "start_money", shop ? "" : String.valueOf(pr.startMoney),
                    "investment_deadline", shop ? "" : String.valueOf(pr.deadlineDays), "expected_rate", shop ? "" : String.valueOf(pr.rate)));
        }
        return map("result", rows);
    }

    private Object consult(Map<String, String> p) {
        if (blank(p.get("content")).isEmpty() || !users.containsKey(p.get("userId"))) {
            return status("1");
        }
        consults.add(new String[]{p.get("userId"), p.get("content")});
        return status("0");
    }

    private Object reserve(Map<String, String> p) {
        Product pr = products.get(p.get("productId"));
        if (pr == null || !FINANCE.equals(pr.category) || pr.tradeType != 1 || !users.containsKey(p.get("userId"))) {
            return status("2");
        }
        long money = amount(p.get("payMoney"));
        if (money < pr.startMoney) {
            return status("1");
        }
        trade(p.get("userId"), pr.id, true, money, "0");
        return status("0");
    }

    private Object myTrades(Map<String, String> p, Predicate<Trade> which) {
        List<Object> rows = new ArrayList<>();
        for (Trade t : page(trades.stream().filter(t -> t.userId.equals(p.get("userId"))).filter(which)
                .collect(Collectors.toList()), p.get("pageNum"), PAGE)) {
            Product pr = products.get(t.productId);
            rows.add(map("id", t.id, "order_status", t.orderStatus, "is_validate", t.isValidate,
                    "transaction_amount", String.valueOf(t.amount), "product_id", pr.id, "product_name", pr.name,
                    "product_price", String.valueOf(pr.price), "expected_rate", String.valueOf(pr.rate),
                    "product_category", pr.category, "start_money", String.valueOf(pr.startMoney),
                    "investment_deadline", String.valueOf(pr.deadlineDays), "order_code", t.orderCode));
        }
        return map("result", rows);
    }

    Trade tradeById(String id) {
        return trades.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    static long income(Trade t, Product pr) {
        return Math.round(t.amount * pr.rate / 100 * pr.deadlineDays / 365);
    }

    private Object tradeDetail(Map<String, String> p) {
        Trade t = tradeById(p.get("tradeId"));
        if (t == null) {
            return map();
        }
        Product pr = products.get(t.productId);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, pr.deadlineDays);
        return map("detailOfAdviser", map("id", t.id, "expectedIncome", String.valueOf(income(t, pr)),
                "transactionAmount", String.valueOf(t.amount),
                "incomeEndDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime()),
                "expectedRate", String.valueOf(pr.rate), "userName", users.get(t.userId).name, "productName", pr.name,
                "investmentDeadline", String.valueOf(pr.deadlineDays), "productId", pr.id,
                "orderStatus", t.orderStatus, "isValidate", t.isValidate));
    }

    private Object voucher(Map<String, String> p) {
        Trade t = tradeById(p.get("tradeId"));
        byte[] bytes = decoded(p.get("signedCertificate"));
        if (t == null || !t.reserve || !isImage(bytes)) {
            return status("1");
        }
        t.voucher = "voucher_" + t.id + ".jpg";
        files.put("card/" + t.voucher, bytes);
        t.orderStatus = "1";
        t.isValidate = "0";
        return status("0");
    }

    private Object buy(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return status("5");
        }
        Boolean companyAccount = companies.get(p.get("companyId"));
        if (companyAccount == null) {
            return status("6");
        }
        if (!u.jzhOpened) {
            return status("3");
        }
        if (!u.signed) {
            return status("7");
        }
        if (!companyAccount) {
            return status("4");
        }
        Product pr = products.get(p.get("productId"));
        long fen = amount(p.get("payMoney"));
        if (pr == null || !pr.category.equals(p.get("categoryCode")) || fen <= 0 || fen % 100 != 0
                || (SHOP.equals(pr.category) && (p.get("addressId") == null || addresses.stream()
                        .noneMatch(a -> a.id.equals(p.get("addressId")) && a.userId.equals(u.id))))) {
            return status("1");
        }
        if (u.balanceFen < fen) {
            return status("2");
        }
        u.balanceFen -= fen;
        Trade t = trade(u.id, pr.id, false, fen / 100, "1");
        t.addressId = blank(p.get("addressId"));
        return status("0");
    }

    private List<Address> addressesOf(String userId) {
        String def = defaults.get(userId);
        List<Address> list = addresses.stream().filter(a -> a.userId.equals(userId)).collect(Collectors.toList());
        list.sort((x, y) -> Boolean.compare(!x.id.equals(def), !y.id.equals(def)));
        return list;
    }

    private Object addressList(Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        String def = defaults.get(p.get("userId"));
        for (Address a : page(addressesOf(p.get("userId")), p.get("pageNumber"),
                Integer.parseInt(p.getOrDefault("pageSize", "10")))) {
            rows.add(map("id", a.id, "userName", a.userName, "telephone", a.telephone, "province", a.province,
                    "city", a.city, "area", a.area, "detailedAddress", a.detail, "isDefault", a.id.equals(def) ? "0" : "1"));
        }
        return map("userId", p.get("userId"), "fsReceiveAddress", rows);
    }

    private Object saveAddress(Map<String, String> p, Address a, String userId) {
        if (!users.containsKey(userId) || blank(p.get("userName")).isEmpty() || blank(p.get("detailedAddress")).isEmpty()) {
            return map("status", 1);
        }
        a.userId = userId;
        a.userName = p.get("userName");
        a.telephone = blank(p.get("telephone"));
        a.province = blank(p.get("province"));
        a.city = blank(p.get("city"));
        a.area = blank(p.get("area"));
        a.detail = p.get("detailedAddress");
        if (a.id == null) {
            a.id = String.valueOf(nextId++);
            addresses.add(a);
        }
        if ("0".equals(p.get("isDefault")) || !defaults.containsKey(userId)) {
            defaults.put(userId, a.id);
        }
        return map("status", 0);
    }

    private Address addressById(String id) {
        return addresses.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    private Object updateAddressInfo(Map<String, String> p) {
        Address a = addressById(p.get("addressId"));
        return a == null ? map("status", 1) : saveAddress(p, a, a.userId);
    }

    private Object deleteAddress(Map<String, String> p) {
        Address a = addressById(p.get("addressId"));
        if (a == null) {
            return map("status", 1);
        }
        addresses.remove(a);
        if (a.id.equals(defaults.get(a.userId))) {
            defaults.remove(a.userId);
            addresses.stream().filter(x -> x.userId.equals(a.userId)).findFirst()
                    .ifPresent(x -> defaults.put(a.userId, x.id));
        }
        return map("status", 0);
    }

    private Object defaultAddress(Map<String, String> p) {
        Address a = addressById(p.get("addressId"));
        if (a == null || !a.userId.equals(p.get("userId"))) {
            return map("status", 1);
        }
        defaults.put(a.userId, a.id);
        return map("status", 0);
    }

    private Object updateOwnAddress(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return map("status", 2, "result", "用户不存在");
        }
        u.province = blank(p.get("province"));
        u.city = blank(p.get("city"));
        u.address = blank(p.get("address"));
        return map("status", 0);
    }

    private Object wealth(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return map();
        }
        long pendingMoney = 0, pendingReturn = 0, profit = 0;
        for (Trade t : trades) {
            Product pr = products.get(t.productId);
            if (!t.userId.equals(u.id) || t.reserve || !FINANCE.equals(pr.category)) {
                continue;
            }
            if ("1".equals(t.orderStatus)) {
                pendingMoney += t.amount * 100;
                pendingReturn += income(t, pr) * 100;
            } else if ("2".equals(t.orderStatus)) {
                profit += income(t, pr) * 100;
            }
        }
        return map("all", yuan(u.balanceFen + pendingMoney + pendingReturn), "availableBanlance", yuan(u.balanceFen),
                "pendingReturn", yuan(pendingReturn), "pendingMoney", yuan(pendingMoney), "accProfit", yuan(profit));
    }

    private Object records(Map<String, String> p, List<Record> list, String key) {
        List<Object> rows = new ArrayList<>();
        for (Record r : page(list.stream().filter(r -> r.userId.equals(p.get("userId"))).collect(Collectors.toList()),
                p.get("pageNumber"), Integer.parseInt(p.getOrDefault("pageSize", "10")))) {
            rows.add(map("payMoney", r.money, "createDate", r.date));
        }
        return map(key, rows);
    }

    private Object jzh(Map<String, String> p, String api) {
        User u = byPhone(p.get("mobilePhone"));
        if (u == null) {
            return jzhAnswer("1001", "用户不存在", null);
        }
        if (api.equals("appWebReg") && u.jzhOpened) {
            return jzhAnswer("1002", "已开通金账户", null);
        }
        if (!api.equals("appWebReg") && !u.jzhOpened) {
            return jzhAnswer("1003", "请先开通金账户", null);
        }
        if (api.equals("appSign") && u.signed) {
            return jzhAnswer("1004", "已签约", null);
        }
        Map<String, String> form = new TreeMap<>();
        form.put("mchnt_cd", "0002900F0096235");
        form.put("mchnt_txn_ssn", api + (nextId++));
        form.put("login_id", u.phone);
        form.put("page_notify_url", "http://service.rendavik.example/jzh/notify/" + api);
        if (api.startsWith("500")) {
            long fen = amount(p.get("payMoney"));
            if (fen <= 0) {
                return jzhAnswer("1005", "金额不正确", null);
            }
            if (api.equals("500003") && fen > u.balanceFen) {
                return jzhAnswer("3001", "余额不足", null);
            }
            form.put("amt", String.valueOf(fen));
        } else {
            form.put("cust_nm", u.name);
            form.put("mobile_no", u.phone);
        }
        form.put("signature", sign(form));
        return jzhAnswer("0000", "成功", form);
    }

    /** SHA-256 over the fields in key order, joined with '|'. */
    public static String sign(Map<String, String> form) {
        try {
            String text = form.entrySet().stream().filter(e -> !e.getKey().equals("signature"))
                    .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).collect(Collectors.joining("|"));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object jzhAnswer(String code, String desc, Map<String, String> form) {
        return map("respCode", code, "respDesc", desc, "formData", form);
    }

    // ---- JSON ----

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
