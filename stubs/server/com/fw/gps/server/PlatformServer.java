// Stand-in for the GPS tracking platform's HTTP server (the real one also commands the devices).
// It is not the real server: it answers the app's protocol from stubs/server/platform-data.json
// and keeps sent commands and uploaded photos only while it runs.
package com.fw.gps.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POSTs to /api/<Method> by decoding the form body and dispatching on the method name
 * under one lock, and points /getapp.aspx at this server's /api base using the Host header.
 * Replies are JSON built from the data file's tables, read once at construction, with a state code
 * when a lookup fails; unknown paths give 404 and any exception gives 500. A command's ID is its
 * 1-based place in the command list, and it counts as answered once the device's replyDelay
 * seconds have passed. Uploads must be hex text starting with the PNG signature and are saved with
 * a JSON record beside them.
 */
public class PlatformServer {

	/** Uploaded photos land here: system property platform.uploads, else a new temp folder. */
	public final File uploads;

	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
	private static final List<String> FLAGS = Arrays.asList("DY", "HFY", "SF", "CF");
	private final JSONObject data;
	private final List<JSONObject> commands = new ArrayList<JSONObject>();
	private final HttpServer server;
	private final ExecutorService executor;
	private int photoCount;

	private PlatformServer(int port) throws IOException {
		String file = System.getProperty("platform.data", "stubs/server/platform-data.json");
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad data file " + file, e);
		}
		String dir = System.getProperty("platform.uploads");
		uploads = dir != null ? new File(dir) : Files.createTempDirectory("platform-uploads").toFile();
		uploads.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "platform-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static PlatformServer start(int port) throws IOException {
		PlatformServer s = new PlatformServer(port);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("GPS platform stand-in listening on http://127.0.0.1:" + s.port() + " (uploads: " + s.uploads + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equalsIgnoreCase("/getapp.aspx")) {
				String host = ex.getRequestHeaders().getFirst("Host");
				reply = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/api\n";
			} else if (path.startsWith("/api/") && ex.getRequestMethod().equals("POST")) {
				reply = call(path.substring(5), form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else {
				reply = null;
			}
			if (reply == null) {
				code = 404;
				reply = "not found: " + path;
			}
		} catch (Exception e) {
			code = 500;
			reply = String.valueOf(e);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (pair.length() > 0) {
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	private synchronized String call(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "Login": return login(p);
		case "GetDeviceList": return deviceList(p);
		case "GetUserDevices": return userDevices(p);
		case "GetUserInfo": return userInfo(p);
		case "GetTracking": return tracking(p);
		case "GetAddressByLatlng": return address(p);
		case "SendCommandByAPP": return sendCommand(p);
		case "GetResponse": return response(p);
		case "GetCommandList": return commandList(p);
		case "UploadDevicePhoto": return upload(p);
		case "GetNewWarn": return newWarn(p);
		case "GetWarnList": return warnList(p);
		default: return null;
		}
	}

	// ---- methods ----

	private String login(Map<String, String> p) throws JSONException {
		String name = str(p, "Name"), pass = str(p, "Pass");
		if (num(p, "LoginType", 0) == 1) {
			JSONObject d = find("devices", "name", name);
			if (d == null || !d.getString("password").equals(pass)) return state(1002);
			return ok().put("deviceInfo", pick(d, "deviceID=id", "deviceName=name", "sendCommand", "timeZone", "warnStr", "model")).toString();
		}
		JSONObject u = find("users", "loginName", name);
		if (u == null || !u.getString("password").equals(pass)) return state(1002);
		return ok().put("userInfo", pick(u, "userID", "timeZone", "warnStr", "APPqzpzkg")).toString();
	}

	private String deviceList(Map<String, String> p) throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject d : page(devicesOf(num(p, "ID", -1)), p)) {
			arr.put(pick(d, "id", "name", "sendCommand", "model"));
		}
		return arr.length() == 0 ? state(2002) : ok().put("arr", arr).toString();
	}

	private String userDevices(Map<String, String> p) throws JSONException {
		JSONObject u = find("users", "userID", str(p, "UserID"));
		if (u == null) return state(1003);
		JSONArray list = new JSONArray().put(pick(u, "userID", "userName", "parentID", "loginName"));
		for (JSONObject c : all("users")) {
			if (c.getInt("parentID") == u.getInt("userID")) list.put(pick(c, "userID", "userName", "parentID", "loginName"));
		}
		return ok().put("userState", 0).put("userList", list).toString();
	}

	private String userInfo(Map<String, String> p) throws JSONException {
		JSONObject u = find("users", "userID", str(p, "UserID"));
		if (u == null) return state(1003);
		return into(ok(), u, "name=userName", "loginName", "contact", "phone", "email", "address").toString();
	}

	private String tracking(Map<String, String> p) throws JSONException {
		JSONObject d = find("devices", "id", str(p, "DeviceID"));
		if (d == null) return state(1003);
		String text = d.optString("statusText");
		return ok().put("positionTime", d.getString("positionTime")).put("lat", String.valueOf(d.getDouble("lat")))
				.put("lng", String.valueOf(d.getDouble("lng"))).put("course", String.valueOf(d.getInt("course")))
				.put("speed", String.valueOf(d.getDouble("speed"))).put("isStop", d.getInt("isStop"))
				.put("stm", String.valueOf(d.getInt("stm"))).put("isGPS", d.getInt("isGPS"))
				.put("status", d.getInt("status") + (text.length() > 0 ? "-" + text : "")).toString();
	}

	private String address(Map<String, String> p) throws JSONException {
		double lat, lng;
		try {
			lat = Double.parseDouble(str(p, "Lat"));
			lng = Double.parseDouble(str(p, "Lng"));
		} catch (NumberFormatException e) {
			return "";
		}
		String best = "";
		double bestKm = 50;
		for (JSONObject place : all("places")) {
			double km = km(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
			if (km <= bestKm) {
				bestKm = km;
				best = place.getString("name");
			}
		}
		return best;
	}

	private String sendCommand(Map<String, String> p) throws JSONException {
		JSONObject d = find("devices", "id", str(p, "DeviceID"));
		if (d == null) return "-1";
		String type = str(p, "CommandType");
		String[] flags = d.getString("sendCommand").split("-");
		int f = FLAGS.indexOf(type);
		if (!type.equals("CR") && (f < 0 || f >= flags.length || !flags[f].trim().equals("1"))) return "-3";
		if (d.getInt("status") == 3) return "-4";
		long now = System.currentTimeMillis();
		String answer = type.equals("CR") ? "Position " + d.getDouble("lat") + "," + d.getDouble("lng") : type + " OK";
		JSONObject c = new JSONObject().put("id", commands.size() + 1).put("deviceID", d.getInt("id")).put("commandName", type)
				.put("sendDate", time(now)).put("isSend", 1).put("paramter", str(p, "Paramter")).put("sent", now)
				.put("answerAt", now + d.optLong("replyDelay") * 1000).put("answer", d.getString("name") + ": " + answer);
		commands.add(c);
		return String.valueOf(c.getInt("id"));
	}

	private String response(Map<String, String> p) throws JSONException {
		int id = num(p, "CommandID", 0);
		if (id < 1 || id > commands.size()) return state(1003);
		return ok().put("isResponse", answered(commands.get(id - 1)) ? 1 : 0).toString();
	}

	private String commandList(Map<String, String> p) throws JSONException {
		JSONObject d = find("devices", "id", str(p, "DeviceID"));
		if (d == null) return state(1003);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : commands) {
			if (c.getInt("deviceID") == d.getInt("id")) list.add(0, c);
		}
		JSONArray arr = new JSONArray();
		for (JSONObject c : page(list, p)) {
			boolean done = answered(c);
			arr.put(pick(c, "commandName", "sendDate", "isSend").put("isResponse", done ? 1 : 0)
					.put("responseDate", done ? time(c.getLong("answerAt")) : "").put("responseText", done ? c.getString("answer") : ""));
		}
		return ok().put("resSize", list.size()).put("commandArr", arr).toString();
	}

	private String upload(Map<String, String> p) throws Exception {
		String hex = str(p, "Img1").isEmpty() ? str(p, "Img2") : str(p, "Img1");
		byte[] img = new byte[hex.length() / 2];
		try {
			if (hex.length() % 2 != 0) return state(2006);
			for (int i = 0; i < img.length; i++) img[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException e) {
			return state(2006);
		}
		if (img.length <= PNG.length || !Arrays.equals(Arrays.copyOf(img, PNG.length), PNG)) return state(2006);
		String base = "device" + num(p, "DeviceID", 0) + "_type" + num(p, "PhotoType", 0) + "_" + (++photoCount);
		Files.write(new File(uploads, base + ".png").toPath(), img);
		JSONObject info = new JSONObject().put("file", base + ".png").put("bytes", img.length).put("received", time(System.currentTimeMillis()));
		for (String k : new String[] {"ID", "TypeID", "DeviceID", "PhotoType", "Lat", "Lng", "Name", "Desc"}) info.put(k, str(p, k));
		Files.write(new File(uploads, base + ".json").toPath(), info.toString(2).getBytes(StandardCharsets.UTF_8));
		return state(2005);
	}

	private String newWarn(Map<String, String> p) throws JSONException {
		int last = num(p, "LastID", 0);
		for (JSONObject w : warnings(p, 0)) {
			if (w.getInt("id") > last) return into(ok(), w, "id", "deviceID", "warnTxt", "warnTime").toString();
		}
		return state(2002);
	}

	private String warnList(Map<String, String> p) throws JSONException {
		if (num(p, "TypeID", 0) == 1 ? find("devices", "id", str(p, "ID")) == null : find("users", "userID", str(p, "ID")) == null) return state(1003);
		List<JSONObject> list = warnings(p, num(p, "DeviceID", 0));
		Collections.reverse(list);
		JSONArray arr = new JSONArray();
		for (JSONObject w : list) arr.put(pick(w, "id", "deviceID", "warnTxt", "warnTime"));
		return ok().put("arr", arr).toString();
	}

	// ---- helpers ----

	/** Warnings (by id) of the devices of user ID (TypeID 0) or of device ID (TypeID 1), only deviceId's when not 0. */
	private List<JSONObject> warnings(Map<String, String> p, int deviceId) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		if (num(p, "TypeID", 0) == 1) {
			if (find("devices", "id", str(p, "ID")) != null) ids.add(num(p, "ID", 0));
		} else {
			for (JSONObject d : devicesOf(num(p, "ID", -1))) ids.add(d.getInt("id"));
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject w : all("warnings")) {
			int id = w.getInt("deviceID");
			if (ids.contains(id) && (deviceId == 0 || deviceId == id)) list.add(w);
		}
		list.sort(Comparator.comparingInt(w -> w.optInt("id")));
		return list;
	}

	private List<JSONObject> devicesOf(int userId) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject d : all("devices")) {
			if (d.getInt("owner") == userId) list.add(d);
		}
		return list;
	}

	private static List<JSONObject> page(List<JSONObject> list, Map<String, String> p) {
		int size = Math.max(1, num(p, "PageCount", Integer.MAX_VALUE));
		long from = (long) (Math.max(1, num(p, "PageNo", 1)) - 1) * size;
		return from >= list.size() ? new ArrayList<JSONObject>() : list.subList((int) from, (int) Math.min(list.size(), from + size));
	}

	private boolean answered(JSONObject c) throws JSONException {
		return System.currentTimeMillis() >= c.getLong("answerAt");
	}

	private List<JSONObject> all(String table) throws JSONException {
		JSONArray arr = data.getJSONArray(table);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
		return list;
	}

	private JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject o : all(table)) {
			if (o.optString(key).equals(value.trim())) return o;
		}
		return null;
	}

	private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
		return into(new JSONObject(), src, keys);
	}

	/** Copies the keys of src into r; "to=from" renames. */
	private static JSONObject into(JSONObject r, JSONObject src, String... keys) throws JSONException {
		for (String k : keys) {
			int i = k.indexOf('=');
			r.put(i < 0 ? k : k.substring(0, i), src.get(i < 0 ? k : k.substring(i + 1)));
		}
		return r;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("state", 0);
	}

	private static String state(int state) throws JSONException {
		return new JSONObject().put("state", state).toString();
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(str(p, key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(Math.min(1, a)));
	}
}
