// Stands in for the portal's server, which can't be had here: every http://<host>/API/Android/… request,
// the update text /app/update/….txt and every picture URL its data carries (shared/API.md).
// It listens on 127.0.0.1; the JVM's proxy setting (http.proxyHost/http.proxyPort, set by start()) sends the
// app's HTTP to it, so it sees absolute URIs and answers whatever the host. Each answer is computed from the
// query and the data file stubs/server/portal-data.json (read relative to the project folder): paging
// (10 a page), filters, search, look-up by id, related items, form checks, the loan calculation.
package com.tx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {

	/** System property holding the version the update text offers; by default the data file's (the app's own 1.0). */
	public static final String UPDATE_VERSION = "portal.updateVersion";
	static final int PAGE = 10;
	static final long DAY = 24 * 3600 * 1000L;

	private static HttpServer server;
	private static JSONObject data;
	private static String img;
	private static final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
	private static final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final List<JSONObject> news = new ArrayList<JSONObject>(), projects = new ArrayList<JSONObject>(),
			huxing = new ArrayList<JSONObject>(), creNew = new ArrayList<JSONObject>(), cheap = new ArrayList<JSONObject>(),
			rates = new ArrayList<JSONObject>();
	private static final Map<String, List<JSONObject>> houses = new HashMap<String, List<JSONObject>>();
	private static final Map<String, String[]> KEYS = new HashMap<String, String[]>();
	static {
		String h = "HouseID Title HouseADD Huxing BuildArea * Floor WuyeType Img", c = "ID CreName DefaultPic District Area ";
		KEYS.put("News", "NewsID NewsTitle UpdateTime ClassID ClassName Intro Img".split(" "));
		KEYS.put("Project", "ProjectID Project Img".split(" "));
		KEYS.put("Huxing", "HuxingID Project FloorNum Huxing BuildArea Img ProjectID".split(" "));
		KEYS.put("ListCS", h.replace("*", "TotalPrice").split(" "));
		KEYS.put("ListCZ", h.replace("*", "RentPrice").split(" "));
		KEYS.put("CreCS", (c + "BuildArea SellPrice").split(" "));
		KEYS.put("CreCZ", (c + "BuildArea Rental").split(" "));
		KEYS.put("CreNew", (c + "inArea inPrice").split(" "));
		KEYS.put("Cheap", "ID Title DefaultPic Price Area".split(" "));
	}
	private static final String[] LABELS = {"ID", "房源", "Name", "姓名", "Tel", "电话", "Content", "内容", "Eliter", "您的姓名",
			"EliterTel", "您的电话", "Remark", "备注"};

	/** Starts the server once on a free port and points the JVM's HTTP proxy at it; returns the port. */
	public static synchronized int start() throws Exception {
		return start(0);
	}

	public static synchronized int start(int port) throws Exception {
		if (server == null) {
			System.setProperty("java.awt.headless", "true");
			load();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", PortalServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "portal-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** How often a path was asked for, with "?query" when it had one: e.g. "/p/news-1001.png". */
	public static int requests(String pathAndQuery) {
		Integer n = requests.get(pathAndQuery);
		return n == null ? 0 : n;
	}

	/** The forms received (Cheap Consult/Elite/Post, FeedBack): their query keys plus "Form". */
	public static List<Map<String, String>> forms() {
		return forms;
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getRawPath(), raw = uri.getRawQuery(), type = "application/json; charset=utf-8";
		requests.merge(raw == null ? path : path + "?" + raw, 1, Integer::sum);
		byte[] body = null;
		int status = 200;
		try {
			Map<String, String> q = query(raw);
			if (path.matches(".*\\.(png|jpe?g|gif)")) {
				body = picture(path);
				type = "image/png";
			} else if (path.startsWith("/app/update/") && path.endsWith(".txt")) {
				JSONObject u = data.getJSONObject("update");
				String text = System.getProperty(UPDATE_VERSION, u.getString("version")) + "\n" + u.getString("url");
				for (int i = 0; i < u.getJSONArray("notes").length(); i++) text += "\n" + u.getJSONArray("notes").getString(i);
				body = text.getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			} else if (path.startsWith("/API/Android/")) {
				Object o = path.contains("/FeedBack") ? form("FeedBack", q, "Content", "Tel") : api(q);
				if (o != null) body = o.toString().getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) status = 404;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return q;
	}

	private static Object api(Map<String, String> q) throws Exception {
		String m = get(q, "Module", ""), t = q.containsKey("T") ? q.get("T") : get(q, "Type", "");
		switch (m) {
		case "":
			if (t.equals("GetNewsClass")) {
				JSONArray cs = new JSONArray();
				for (int i = 0; i < data.getJSONArray("classes").length(); i++) cs.put(new JSONObject(data.getJSONArray("classes").getJSONObject(i), new String[] {"ID", "Value"}));
				return obj("ArrDate", cs);
			}
			if (t.equals("Start")) return obj("Img", img + "start-" + q.get("Width") + "x" + q.get("Height") + ".png");
			if (t.equals("ListNews")) return obj("List", list(page(filter(news, "ClassID", q.get("ID")), q), "News"));
			if (t.equals("Related")) return obj("List", list(related(q.get("newsID"), Integer.parseInt(q.get("Num"))), "News"));
			if (t.equals("About")) return obj("Content", data.getString("about"));
			return null;
		case "News":
			if (t.equals("TopPic")) {
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (int i = 0; i < data.getJSONArray("topNews").length(); i++) l.add(find(news, "NewsID", data.getJSONArray("topNews").getString(i)));
				return obj("List", list(l, "News"));
			}
			return t.equals("Show") ? find(news, "NewsID", q.get("NewsID")) : null;
		case "ProjRelated":
			JSONObject p = find(projects, "ProjectID", q.get("ProjID"));
			List<JSONObject> l = p == null ? new ArrayList<JSONObject>() : about(p.getString("Project"));
			return obj("Re", l.isEmpty() ? "0" : "1", "List", list(l, "News"));
		case "NfIndex":
			return index();
		case "ListProject":
			int type = Integer.parseInt(q.get("Type"));
			List<JSONObject> ps = type == 0 ? filter(projects, "Rec", "1") : filter(projects, "District", data.getJSONArray("districts").getString(type - 1));
			return obj("List", list(page(ps, q), "Project"));
		case "Project":
			return find(projects, "ProjectID", q.get("ProjectID"));
		case "ListHuxing":
			List<JSONObject> hs = filter(huxing, "ProjectID", q.get("ProjID"));
			return obj("Re", hs.isEmpty() ? "0" : "1", "List", list(hs, "Huxing"));
		case "Huxing":
			return find(huxing, "HuxingID", q.get("HuxingID"));
		case "HotKey":
			JSONArray keys = new JSONArray();
			for (int i = 0; i < data.getJSONArray("hotKeys").length(); i++) keys.put(obj("KeyWord", data.getJSONArray("hotKeys").getString(i)));
			return obj("ArrDate", keys);
		case "ProjectSearch":
			String w = get(q, "SearchWord", "").trim();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject o : projects) if ((o.getString("Project") + o.getString("District") + o.getString("Area")).contains(w)) found.add(o);
			return obj("ArrDate", list(found, "Project"));
		case "ListCS":
		case "ListCZ":
			return obj("List", list(page(houses.get(m), q), m));
		case "HouseCS":
		case "HouseCZ":
			return find(houses.get("List" + m.substring(5)), "HouseID", q.get("HouseID"));
		case "CreCS":
		case "CreCZ":
		case "CreNew":
			List<JSONObject> cs = m.equals("CreNew") ? creNew : houses.get(m);
			if (t.equals("List")) return obj("ArrDate", list(page(cs, q), m));
			return t.equals("Show") ? find(cs, "ID", q.get("ID")) : null;
		case "Cheap":
			return cheap(t, q);
		case "Calculator":
			if (t.equals("GetData")) {
				JSONArray years = new JSONArray(), rs = new JSONArray();
				for (int y = 1; y <= 30; y++) years.put(obj("ID", "" + y, "Year", "" + y, "Name", y + "年（" + y * 12 + "期）"));
				for (JSONObject r : rates) rs.put(new JSONObject(r, "RateID Alert ccTips1 ccTips2 PAFTips1 PAFTips2 CommercialCredit1 CommercialCredit2 PAF1 PAF2".split(" ")));
				return obj("InstallmentData", years, "RateData", rs);
			}
			return t.equals("PostData") ? loan(q) : null;
		case "ProgramDesc":
			JSONArray pics = new JSONArray();
			for (int i = 1; i <= data.getInt("guide"); i++) pics.put(obj("Img", img + "guide-" + i + "-" + q.get("PicRatio") + ".png"));
			return obj("ArrDate", pics);
		}
		return null;
	}

	private static Object cheap(String t, Map<String, String> q) throws Exception {
		switch (t) {
		case "List":
			return obj("ArrDate", list(page(cheap, q), "Cheap"));
		case "GetAD":
			JSONArray ads = new JSONArray(), in = data.getJSONArray("cheapAd");
			for (int i = 0; i < in.length(); i++) {
				String id = in.getJSONObject(i).getString("NewsID");
				ads.put(obj("PicUrl", img + "ad-" + id + ".png", "NewsID", id, "PicAlt", in.getJSONObject(i).getString("PicAlt"),
						"PicLink", find(news, "NewsID", id).getString("NewsUrl")));
			}
			return obj("ArrDate", ads);
		case "Show":
			JSONObject c = find(cheap, "ID", q.get("ID"));
			if (c == null) return null;
			c = new JSONObject(c.toString());
			int reserve = 0, recommend = 0;
			synchronized (forms) {
				for (Map<String, String> f : forms) if (c.getString("ID").equals(f.get("ID"))) {
					if (f.get("Form").equals("Post")) reserve++;
					if (f.get("Form").equals("Elite")) recommend++;
				}
			}
			return c.put("ReserveNum", "" + reserve).put("RecommendNum", "" + recommend);
		case "Consult":
			return form(t, q, "ID", "Name", "Tel", "Content");
		case "Elite":
			return form(t, q, "ID", "Eliter", "EliterTel", "Name", "Tel");
		case "Post":
			return form(t, q, "ID", "Name", "Tel", "Remark");
		}
		return null;
	}

	private static JSONObject form(String name, Map<String, String> q, String... required) throws JSONException {
		String missing = "";
		for (String k : required) if (get(q, k, "").trim().isEmpty()) {
			String label = k;
			for (int i = 0; i < LABELS.length; i += 2) if (LABELS[i].equals(k)) label = LABELS[i + 1];
			missing += (missing.isEmpty() ? "" : "、") + label;
		}
		if (!missing.isEmpty()) return obj("Re", "0", "ReMSG", "资料不完整，请填写：" + missing);
		Map<String, String> f = new TreeMap<String, String>(q);
		f.put("Form", name);
		forms.add(f);
		return obj("Re", "1", "ReMSG", "提交成功，我们会尽快与您联系！");
	}

	/** Monthly payments of both parts: ReType 1 equal instalments (等额本息), 2 equal principal (等额本金). */
	private static JSONObject loan(Map<String, String> q) throws JSONException {
		JSONObject rate = find(rates, "RateID", q.get("LoanRate"));
		int years = Integer.parseInt(q.get("Installment")), n = years * 12, type = Integer.parseInt(q.get("LoanType"));
		String term = years <= 5 ? "1" : "2";
		boolean principal = "2".equals(q.get("ReType"));
		double a1, a2 = 0;
		try {
			a1 = Double.parseDouble(q.get("LoanAmount1")) * 10000;
			if (type == 3) a2 = Double.parseDouble(q.get("LoanAmount2")) * 10000;
		} catch (RuntimeException e) {
			return obj("Re", "0", "ReMSG", "贷款金额不正确");
		}
		double[] month = new double[n];
		repay(month, type == 2 ? 0 : a1, rate.getDouble("CommercialCredit" + term), principal);
		repay(month, type == 2 ? a1 : a2, rate.getDouble("PAF" + term), principal);
		double total = 0;
		String lines = "";
		for (int k = 0; k < n; k++) {
			total += month[k];
			lines += (k == 0 ? "" : "\n") + "第" + (k + 1) + "月：" + money(month[k]);
		}
		return obj("Re", "1", "ReData", obj("RepayAmount", money(total), "Interest", money(total - a1 - a2), "Month", "" + n,
				"LoanLoan", money(a1 + a2), "MonthRepay", lines));
	}

	private static void repay(double[] month, double p, double annual, boolean principal) {
		double r = annual / 1200, n = month.length, f = Math.pow(1 + r, n);
		for (int k = 0; k < n; k++) month[k] += principal ? p / n + (p - p * k / n) * r : p * r * f / (f - 1);
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f元", v);
	}

	/** Deals by district this year, month and day, and the residential and commercial top five. */
	private static JSONObject index() throws JSONException {
		JSONObject o = new JSONObject();
		String[] keys = {"AnnualStat", "MonthDeal", "DayDeal"};
		JSONArray ds = data.getJSONArray("districts");
		for (int k = 0; k < keys.length; k++) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < ds.length(); i++) a.put(deal(ds.getString(i), filter(projects, "District", ds.getString(i)), k));
			o.put(keys[k], a);
		}
		for (final int k : new int[] {0, 3}) {
			List<JSONObject> top = new ArrayList<JSONObject>(projects);
			Collections.sort(top, (x, y) -> y.optJSONArray("Deal").optInt(k) - x.optJSONArray("Deal").optInt(k));
			JSONArray a = new JSONArray();
			for (JSONObject p : top.subList(0, 5)) a.put(deal(p.getString("Project"), Collections.singletonList(p), k));
			o.put(k == 0 ? "DwellingsTop" : "BizTop", a);
		}
		return o;
	}

	/** Sets, area and mean price of the projects' deals; index 3 is commercial (fixed unit area, dearer). */
	private static JSONObject deal(String name, List<JSONObject> ps, int k) throws JSONException {
		JSONObject biz = data.getJSONObject("bizDeal");
		double area = 0, amount = 0;
		int sets = 0;
		for (JSONObject p : ps) {
			int n = p.getJSONArray("Deal").getInt(k);
			double a = n * (k == 3 ? biz.getDouble("area") : p.getDouble("AvgArea"));
			sets += n;
			area += a;
			amount += a * p.getInt("Price") * (k == 3 ? biz.getDouble("priceRate") : 1);
		}
		return obj("Name", name, "Sets", sets + "套", "Area", String.format(Locale.ROOT, "%.1f㎡", area),
				"Price", area == 0 ? "—" : Math.round(amount / area) + "元/㎡");
	}

	private static byte[] picture(String path) throws IOException {
		BufferedImage b = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
		g.fillRect(0, 0, 120, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, "png", out);
		return out.toByteArray();
	}

	/** Reads the data file and builds the portal's items from it. */
	private static void load() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/portal-data.json")), StandardCharsets.UTF_8));
		img = data.getString("img");
		for (List<JSONObject> l : new List[] {news, projects, huxing, creNew, cheap, rates}) l.clear();
		JSONArray ps = data.getJSONArray("projects"), hx = data.getJSONArray("huxing");
		JSONObject types = data.getJSONObject("photoTypes");
		for (int i = 0; i < ps.length(); i++) {
			JSONObject p = defaults(ps.getJSONObject(i), data.getJSONObject("projectDefaults"), ps.getJSONObject(i));
			String id = p.getString("ProjectID");
			p.put("Img", img + "proj-" + id + ".png").put("DefaultPic", img + "proj-" + id + ".png").put("SalesPrice", p.getInt("Price") + "元/㎡");
			p.put("MapLng", String.format(Locale.ROOT, "%.4f", 106.08 + i * 0.013)).put("MapLat", String.format(Locale.ROOT, "%.4f", 30.80 + i * 0.009));
			JSONArray photos = new JSONArray();
			int t = 0;
			for (Iterator<String> it = types.keys(); it.hasNext(); t++) {
				String type = it.next();
				for (int n = 1; n <= types.getInt(type); n++) photos.put(obj("PicType", type, "PicUrl", img + "proj-" + id + "-" + t + "-" + n + ".png", "PicName", type + n));
			}
			p.put("AllProjPhoto", photos);
			double min = 0, max = 0, sum = 0;
			String rooms = "";
			int count = p.optInt("Hx", 3);
			for (int k = 0; k < count; k++) {
				JSONObject h = hx.getJSONObject((i + k) % hx.length());
				double area = h.getDouble("Area");
				String hid = id + (k + 1);
				huxing.add(obj("HuxingID", hid, "ProjectID", id, "Project", p.getString("Project"), "FloorNum", (char) ('A' + k) + "户型",
						"Huxing", h.getString("Huxing"), "BuildArea", area + "㎡", "TakeArea", String.format(Locale.ROOT, "%.1f㎡", area * 0.82),
						"Price", p.getString("SalesPrice"), "HuxingType", h.getString("HuxingType"), "Decoration", h.getString("Decoration"),
						"Feature", h.getString("Feature"), "Img", img + "huxing-" + hid + ".png", "DefaultPic", img + "huxing-" + hid + ".png"));
				min = k == 0 ? area : Math.min(min, area);
				max = Math.max(max, area);
				sum += area;
				rooms += (k == 0 ? "" : "、") + h.getString("Huxing");
			}
			p.put("AvgArea", count == 0 ? 100 : sum / count).put("inArea", count == 0 ? "待定" : min + "-" + max + "㎡").put("Rooms", count == 0 ? "待定" : rooms);
			projects.add(p);
		}
		JSONArray authors = data.getJSONArray("authors"), cs = data.getJSONArray("classes");
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm"), second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis() / 3600000 * 3600000;
		for (int c = 0; c < cs.length(); c++) {
			JSONObject k = cs.getJSONObject(c);
			JSONArray titles = k.getJSONArray("titles");
			for (int n = 1; n <= k.getInt("count"); n++) {
				JSONObject p = projects.get((n - 1) % projects.size());
				String id = "" + (k.getInt("ID") * 1000 + n), title = fill(titles.getString((n - 1) % titles.length()), p), intro = fill(k.getString("intro"), p);
				news.add(obj("NewsID", id, "NewsTitle", title, "UpdateTime", minute.format(new Date(now - (n * 5 + c) * 3600000L)),
						"ClassID", "" + k.getInt("ID"), "ClassName", k.getString("Value"), "Intro", intro, "Img", img + "news-" + id + ".png",
						"CopyFrom", k.getString("source"), "Author", authors.getString(n % authors.length()),
						"Content", "<p>" + intro + "</p><p>" + title + "。</p>", "NewsUrl", "http://www.portal.example/news/" + id + ".html"));
			}
		}
		for (JSONObject p : projects) {
			String id = p.getString("ProjectID");
			JSONObject c = new JSONObject(p, "ProjectID Project District Area State Developer Traffic DefaultPic MapLng MapLat inArea".split(" "));
			c.put("ID", "2" + id).put("CreID", "2" + id).put("CreName", p.getString("Project")).put("inPrice", p.getString("SalesPrice"))
					.put("Logo", img + "logo-" + id + ".png").put("Intro", p.getString("Readme")).put("AllPicNum", "" + p.getJSONArray("AllProjPhoto").length())
					.put("AllPicArr", p.getJSONArray("AllProjPhoto")).put("ArrRelated", list(about(p.getString("Project")), "News"));
			creNew.add(defaults(c, data.getJSONObject("creDefaults"), p));
		}
		JSONArray es = data.getJSONArray("estates"), rooms = data.getJSONArray("rooms"), decos = data.getJSONArray("decorations"),
				see = data.getJSONArray("seeTimes"), contacts = data.getJSONArray("contacts"), realtors = data.getJSONArray("realtors");
		String[] ms = {"ListCS", "ListCZ", "CreCS", "CreCZ"};
		for (int s = 0; s < ms.length; s++) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (int n = 1; n <= data.getJSONObject("houses").getInt(ms[s]); n++) {
				JSONObject e = es.getJSONObject(n % es.length());
				JSONArray r = rooms.getJSONArray(n % rooms.length());
				int area = r.getInt(1) + n % 7, unit = e.getInt("Price") + n % 5 * 60;
				String id = "" + (5000 + s * 1000 + n), pic = img + ms[s].toLowerCase() + "-" + id + ".png", phone = String.format(Locale.ROOT, "1380817%04d", s * 100 + n);
				String total = String.format(Locale.ROOT, "%.1f万元", area * unit / 10000.0), rent = area * 12 / 50 * 50 + "元/月";
				JSONArray photos = new JSONArray();
				for (int k = 1; k <= n % 4; k++) photos.put(obj("PicUrl", img + ms[s].toLowerCase() + "-" + id + "-" + k + ".png"));
				String deco = decos.getString(n % decos.length()), source = n % 2 == 0 ? "个人" : "中介";
				l.add(s < 2 ? obj("HouseID", id, "Title", e.getString("Name") + " " + r.getString(0) + " " + deco, "HouseADD", e.getString("Addr"),
						"Huxing", r.getString(0), "BuildArea", area + "㎡", s == 0 ? "TotalPrice" : "RentPrice", s == 0 ? total : rent,
						"Floor", (n % 17 + 1) + "/18层", "WuyeType", "住宅", "Img", pic, "DefaultPic", pic, "PicNum", "" + photos.length(),
						"AllHousePhoto", photos, "HouseSource", source, "Realtor", source.equals("个人") ? "无" : realtors.getString(n % realtors.length()),
						"District", e.getString("District"), "Diduan", e.getString("Diduan"), "UnitPrice", unit + "元/㎡",
						"SeeTime", see.getString(n % see.length()), "Decoration", deco, "Phone", phone, "Contact", contacts.getString(n % contacts.length()))
						: obj("ID", id, "CreName", e.getString("Name") + " " + r.getString(0), "DefaultPic", pic, "District", e.getString("District"),
						"Area", e.getString("Diduan"), "BuildArea", area + "㎡", "SellPrice", s == 2 ? total : "", "Rental", s == 3 ? rent : "",
						"Telephone", phone, "ArrPicData", photos, "AllHousePhoto", photos));
			}
			houses.put(ms[s], l);
		}
		JSONArray ch = data.getJSONArray("cheap");
		for (int i = 0; i < ch.length(); i++) {
			JSONObject c = ch.getJSONObject(i), p = find(projects, "ProjectID", c.getString("ProjectID"));
			String id = c.getString("ID");
			c.put("CheapID", id).put("Project", p.getString("Project")).put("ProjADD", p.getString("Address")).put("Tel", p.getString("NetPhone"))
					.put("Developer", p.getString("Developer")).put("DeveloperID", "9" + p.getString("ProjectID")).put("SellAdd", p.getString("SellAddress"))
					.put("WuyeType", p.getString("PropertySort")).put("Longitude", p.getString("MapLng")).put("Latitude", p.getString("MapLat"))
					.put("SellPrice", p.getString("SalesPrice")).put("AreaRange", p.getString("inArea")).put("HouseTypeRange", p.getString("Rooms"))
					.put("StartTime", second.format(new Date(now + c.getInt("Start") * DAY))).put("EndTime", second.format(new Date(now + c.getInt("End") * DAY)))
					.put("DealsNum", "" + c.getInt("DealsNum")).put("DefaultPic", (c.optInt("RelPic") == 1 ? "/p/" : img) + "cheap-" + id + ".png");
			cheap.add(defaults(c, data.getJSONObject("cheapDefaults"), c));
		}
		JSONArray rs = data.getJSONArray("rates");
		String[] names = {"商业贷款(1-5年)", "商业贷款(5年以上)", "公积金贷款(1-5年)", "公积金贷款(5年以上)"};
		for (int i = 0; i < rs.length(); i++) {
			JSONObject r = rs.getJSONObject(i);
			JSONArray cc = r.getJSONArray("cc"), paf = r.getJSONArray("paf");
			rates.add(obj("RateID", r.getString("RateID"), "Alert", r.getString("Alert"), "CommercialCredit1", cc.getString(0), "CommercialCredit2", cc.getString(1),
					"PAF1", paf.getString(0), "PAF2", paf.getString(1), "ccTips1", names[0] + "利率" + cc.getString(0) + "%", "ccTips2", names[1] + "利率" + cc.getString(1) + "%",
					"PAFTips1", names[2] + "利率" + paf.getString(0) + "%", "PAFTips2", names[3] + "利率" + paf.getString(1) + "%"));
		}
	}

	/** Adds each default the item lacks, its {Key}s filled from the source item. */
	private static JSONObject defaults(JSONObject o, JSONObject defaults, JSONObject source) throws JSONException {
		for (Iterator<String> it = defaults.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!o.has(k)) o.put(k, fill(defaults.getString(k), source));
		}
		return o;
	}

	private static String fill(String template, JSONObject o) {
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			template = template.replace("{" + k + "}", o.optString(k));
		}
		return template;
	}

	/** Up to num other news of the same class, those after it first. */
	private static List<JSONObject> related(String id, int num) {
		JSONObject n = find(news, "NewsID", id);
		List<JSONObject> l = new ArrayList<JSONObject>(), same = n == null ? l : filter(news, "ClassID", n.optString("ClassID"));
		for (int i = 1; i < same.size() && l.size() < num; i++) l.add(same.get((same.indexOf(n) + i) % same.size()));
		return l;
	}

	/** The news whose title names the project. */
	private static List<JSONObject> about(String project) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject n : news) if (n.optString("NewsTitle").contains(project)) l.add(n);
		return l;
	}

	private static List<JSONObject> page(List<JSONObject> l, Map<String, String> q) {
		int p = Integer.parseInt(get(q, "Page", "1"));
		return l.subList(Math.min(l.size(), Math.max(0, (p - 1) * PAGE)), Math.min(l.size(), Math.max(0, p * PAGE)));
	}

	private static List<JSONObject> filter(List<JSONObject> l, String key, String value) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : l) if (o.optString(key).equals(value)) r.add(o);
		return r;
	}

	private static JSONObject find(List<JSONObject> l, String key, String value) {
		List<JSONObject> r = filter(l, key, value);
		return r.isEmpty() ? null : r.get(0);
	}

	private static JSONArray list(List<JSONObject> l, String keys) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : l) a.put(new JSONObject(o, KEYS.get(keys)));
		return a;
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static String get(Map<String, String> q, String key, String otherwise) {
		String v = q.get(key);
		return v == null ? otherwise : v;
	}
}
