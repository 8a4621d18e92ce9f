// Stand-in for the app's server: HTTP on 127.0.0.1, multipart apiParam reading, secure-key and token checks, dispatch of the 43 API names, pushes and info pages.
package meetserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belmerel.meet.xml.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.simpleframework.xml.core.Persister;

/**
 * Settings (system properties): meet.server.port (default 8765, 0 picks a free port),
 * meet.server.accessKey (the accessKey the app sends, default YOUR_ACCESS_KEY),
 * meet.server.tokenSeconds (token life, default 86400), meet.server.newUserDays (default 7),
 * meet.server.banAfterReports (distinct reporters that bar a user, default 5),
 * meet.server.mediaDir (folder of files named title.langCode.ext, listed by media/get and served
 * at /media/), meet.server.geoip ("lat,long,countryCode,cityName" answered by geoip/reverse for a
 * user with no stored location).
 */
public class MeetServer {
	static class ApiError extends Exception {
		final String reason, extra;

		ApiError(String reason, String extra) {
			super(reason + (extra == null ? "" : ": " + extra));
			this.reason = reason;
			this.extra = extra;
		}
	}

	static ApiError bad(String extra) { return new ApiError("Incorrect Argument", extra); }
	static ApiError inconsistent(String extra) { return new ApiError("Inconsistent Data", extra); }
	static ApiError exists(String extra) { return new ApiError("Data Already Exists", extra); }
	static ApiError denied(String extra) { return new ApiError("Access Denied", extra); }

	/** What a handler knows of the call: the caller (null for user/login), the token it used, keywords. */
	static class Ctx {
		String apiName, token;
		Store.User me;
		List<String> keywords = new ArrayList<>();
	}

	interface Handler<P> {
		Object run(Ctx c, P p) throws ApiError;
	}

	private static class Route<P> {
		final Class<P> type;
		final Handler<P> handler;

		Route(Class<P> type, Handler<P> handler) {
			this.type = type;
			this.handler = handler;
		}
	}

	private static final Pattern XMLNS = Pattern.compile("\\s+xmlns(:\\w+)?=\"[^\"]*\"");
	private static final Pattern KEYWORD = Pattern.compile("<(\\w+:)?keyword(\\s[^>]*)?(/>|>(.*?)</(\\w+:)?keyword>)", Pattern.DOTALL);

	final Store store = new Store();
	final S3 s3 = new S3();
	final String accessKey = System.getProperty("meet.server.accessKey", "YOUR_ACCESS_KEY");
	final int tokenSeconds = Integer.getInteger("meet.server.tokenSeconds", 86400);
	final int newUserDays = Integer.getInteger("meet.server.newUserDays", 7);
	final int banAfterReports = Integer.getInteger("meet.server.banAfterReports", 5);
	final String mediaDir = System.getProperty("meet.server.mediaDir");
	final String geoip = System.getProperty("meet.server.geoip");
	private final int requestedPort;
	private final Map<String, Route<?>> routes = new HashMap<>();
	private HttpServer http;
	private ExecutorService executor;

	public MeetServer() {
		this(Integer.getInteger("meet.server.port", 8765));
	}

	public MeetServer(int port) {
		requestedPort = port;
		ApiUsers u = new ApiUsers(this);
		on("user/login", XmlUserLoginParam.class, u::login);
		on("user/updatetoken", XmlUserUpdateTokenParam.class, u::updateToken);
		on("user/logout", XmlUserLogoutParam.class, u::logout);
		on("user/del", XmlUserDelParam.class, u::del);
		on("user/get", XmlUserGetParam.class, u::get);
		on("user/set", XmlUserSetParam.class, u::set);
		on("user/search", XmlUserSearchParam.class, u::search);
		on("user/block", XmlUserBlockParam.class, u::block);
		on("user/unblock", XmlUserUnblockParam.class, u::unblock);
		on("user/like", XmlUserLikeParam.class, u::like);
		on("user/rate", XmlUserRateParam.class, u::rate);
		on("user/addkeyword", XmlUserAddKeywordParam.class, u::addKeyword);
		on("user/delkeyword", XmlUserDelKeywordParam.class, u::delKeyword);
		on("report/new", XmlReportNewParam.class, u::report);
		on("brief/get", XmlBriefGetParam.class, u::briefGet);
		on("brief/set", XmlBriefSetParam.class, u::briefSet);
		on("media/get", XmlMediaGetParam.class, u::media);
		on("geoip/reverse", XmlGeoipReverseParam.class, u::geoip);
		ApiMatchs m = new ApiMatchs(this);
		on("quiz/get", XmlQuizGetParam.class, m::quizGet);
		on("quiz/new", XmlQuizNewParam.class, m::quizNew);
		on("quiz/rand", XmlQuizRandParam.class, m::quizRand);
		on("quiz/del", XmlQuizDelParam.class, m::quizDel);
		on("quiz/move", XmlQuizMoveParam.class, m::quizMove);
		on("quiz/stats", XmlQuizStatsParam.class, m::quizStats);
		on("quiz/answer", XmlQuizAnswerParam.class, m::quizAnswer);
		on("answergroup/new", XmlAnswerGroupNewParam.class, m::answerGroupNew);
		on("matchreq/get", XmlMatchReqGetParam.class, m::matchReqGet);
		on("matchreq/new", XmlMatchReqNewParam.class, m::matchReqNew);
		on("matchreq/set", XmlMatchReqSetParam.class, m::matchReqSet);
		on("matchreq/answer", XmlMatchReqAnswerParam.class, m::matchReqAnswer);
		on("match/get", XmlMatchGetParam.class, m::matchGet);
		on("match/set", XmlMatchSetParam.class, m::matchSet);
		on("match/del", XmlMatchDelParam.class, m::matchDel);
		on("chat/get", XmlChatGetParam.class, m::chatGet);
		on("chat/new", XmlChatNewParam.class, m::chatNew);
		on("chat/end", XmlChatEndParam.class, m::chatEnd);
		ApiShop s = new ApiShop(this, u);
		on("purchase/new", XmlPurchaseNewParam.class, s::purchaseNew);
		on("purchase/restore", XmlPurchaseRestoreParam.class, s::purchaseRestore);
		on("promotion/calc", XmlPromotionCalcParam.class, s::calc);
		on("promotion/send", XmlPromotionSendParam.class, s::send);
		on("promotion/preview", XmlPromotionPreviewParam.class, s::preview);
		on("promotion/get", XmlPromotionGetParam.class, s::get);
		on("promotion/set", XmlPromotionSetParam.class, s::set);
	}

	private <P> void on(String name, Class<P> type, Handler<P> handler) {
		routes.put(name, new Route<>(type, handler));
	}

	public synchronized MeetServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		http.createContext("/", this::serve);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	/** The bound port (useful when started with port 0). */
	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		MeetServer server = new MeetServer().start();
		System.out.println("server replacement listening on http://127.0.0.1:" + server.getPort() + "/");
	}

	// ---- HTTP ------------------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) {
				String apiParam = readApiParam(ex);
				send(ex, 200, "text/xml; charset=utf-8", call(path.substring(5), apiParam).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/gcm/pull")) {
				String deviceId = query(ex.getRequestURI().getRawQuery()).get("deviceId");
				List<String> lines;
				synchronized (store) {
					lines = deviceId == null ? new ArrayList<>() : store.pull(deviceId);
				}
				StringBuilder sb = new StringBuilder();
				for (String line : lines) {
					sb.append(line).append('\n');
				}
				send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/info/terms/") || path.equals("/info/terms") || path.equals("/info/privacy/") || path.equals("/info/privacy")) {
				send(ex, 200, "text/html; charset=utf-8", infoPage(path.contains("terms")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/media/") && mediaDir != null && !path.contains("..")) {
				File f = new File(mediaDir, path.substring(7));
				if (f.isFile()) {
					send(ex, 200, Files.probeContentType(f.toPath()) == null ? "application/octet-stream" : Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			} else if (S3.accepts(ex)) {
				s3.serve(ex);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String readApiParam(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bo.write(buf, 0, n);
			}
		}
		byte[] body = bo.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (!m.find()) {
				return null;
			}
			return multipartField(body, m.group(1), "apiParam");
		}
		return query(new String(body, StandardCharsets.ISO_8859_1)).get("apiParam");
	}

	/** The content of the named part of a multipart body, read as UTF-8. */
	static String multipartField(byte[] body, String boundary, String name) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		for (int at = all.indexOf(delim); at >= 0; ) {
			int next = all.indexOf(delim, at + delim.length());
			if (next < 0) {
				break;
			}
			String part = all.substring(at + delim.length(), next);
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd >= 0) {
				String head = part.substring(0, headEnd);
				if (Pattern.compile("name=\"?" + Pattern.quote(name) + "\"?(;|\\s|$)", Pattern.MULTILINE).matcher(head).find()) {
					String content = part.substring(headEnd + 4);
					if (content.endsWith("\r\n")) {
						content = content.substring(0, content.length() - 2);
					}
					return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				}
			}
			at = next;
		}
		return null;
	}

	static Map<String, String> query(String q) {
		Map<String, String> map = new HashMap<>();
		if (q == null) {
			return map;
		}
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (Exception e) {
				// a malformed pair is skipped
			}
		}
		return map;
	}

	private static String infoPage(boolean terms) {
		String title = terms ? "Terms of Service" : "Privacy Policy";
		String text = terms
				? "By using this service you agree to be at least 18 years old, to treat other members with respect, and not to post unlawful content. Accounts that break these terms may be suspended."
				: "This service keeps the profile, location, quizzes, requests, matches and messages you create so that it can show them to you and to the members you interact with. You can delete your account at any time in the settings.";
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + text + "</p></body></html>\n";
	}

	// ---- API -------------------------------------------------------------------------------

	/** Answers one API call: the Ok XML, or an apiError XML. */
	String call(String apiName, String xml) {
		XmlApiError err = new XmlApiError();
		err.apiName = apiName;
		try {
			Route<?> route = routes.get(apiName);
			if (route == null) {
				throw bad("apiName");
			}
			if (xml == null || xml.trim().isEmpty()) {
				throw bad("apiParam");
			}
			return write(run(route, apiName, xml));
		} catch (ApiError e) {
			err.errorReason = e.reason;
			err.errorExtra = e.extra;
		} catch (Exception e) {
			e.printStackTrace();
			err.errorReason = "Internal Error";
			err.errorExtra = e.getClass().getSimpleName();
		}
		try {
			return write(err);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private <P> Object run(Route<P> route, String apiName, String xml) throws Exception {
		Ctx c = new Ctx();
		c.apiName = apiName;
		// Params inherit a second xmlns from XmlApiParam, which a strict XML reader refuses;
		// the classes are not strict about namespaces, so they go.
		xml = XMLNS.matcher(xml).replaceAll("");
		if (apiName.endsWith("keyword")) {
			// XmlKeyword has no constructor the reader can use, so the keywords are read here.
			Matcher m = KEYWORD.matcher(xml);
			while (m.find()) {
				if (m.group(4) != null) {
					c.keywords.add(unescape(m.group(4)).trim());
				}
			}
			xml = KEYWORD.matcher(xml).replaceAll("");
		}
		P param;
		try {
			param = new Persister().read(route.type, xml);
		} catch (Exception e) {
			throw bad("apiParam");
		}
		synchronized (store) {
			authorize(c, (XmlApiParam) param);
			return route.handler.run(c, param);
		}
	}

	/** Checks accessKey and secureKey = MD5(token + "api/" + name + myUserId + accessKey) as the app builds it. */
	private void authorize(Ctx c, XmlApiParam p) throws ApiError {
		if (!accessKey.equals(p.accessKey)) {
			throw denied("Invalid Access Key");
		}
		String path = "api/" + c.apiName;
		boolean login = c.apiName.equals("user/login");
		if (p.myUserId == null) {
			if (login && Store.md5(path + accessKey).equals(p.secureKey)) {
				return;
			}
			throw denied("Invalid Secure Key");
		}
		Store.User me = store.user(p.myUserId);
		if (me != null) {
			long now = System.currentTimeMillis();
			boolean anyAge = login || c.apiName.equals("user/updatetoken");
			for (Store.Token t : store.tokens.values()) {
				if (t.userId == me.id && (anyAge || t.expTime > now)
						&& Store.md5(t.token + path + me.id + accessKey).equals(p.secureKey)) {
					c.me = login ? null : me;
					c.token = t.token;
					return;
				}
			}
			if (login && Store.md5(path + me.id + accessKey).equals(p.secureKey)) {
				return;
			}
		}
		throw denied("Invalid Secure Key");
	}

	/** Issues a new token for the user. */
	Store.Token issueToken(Store.User u) {
		Store.Token t = new Store.Token();
		t.token = Store.md5(u.id + ":" + System.nanoTime() + ":" + Math.random());
		t.userId = u.id;
		t.expTime = System.currentTimeMillis() + tokenSeconds * 1000L;
		store.tokens.put(t.token, t);
		return t;
	}

	static String write(Object ok) throws Exception {
		StringWriter w = new StringWriter();
		new Persister().write(ok, w);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + w;
	}

	private static String unescape(String s) {
		Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|amp|quot|apos);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
					: new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return s.contains("<![CDATA[") ? s.replace("<![CDATA[", "").replace("]]>", "") : sb.toString();
	}
}
