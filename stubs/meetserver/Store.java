// Stand-in for the app's server: its in-memory state (users, tokens, quizzes, answers, requests, matches, chats, promotions, purchases, reports, pushes).
package meetserver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import com.belmerel.meet.xml.XmlApiParam;

public class Store {
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final long DAY = 24L * 3600 * 1000;
	/** Profile keys that others may see; every other key of User.p is the owner's own setting. */
	static final Set<String> PUBLIC = new HashSet<>(java.util.Arrays.asList(
			"firstName", "lastName", "gender", "birthYear", "langCode", "languages", "introText",
			"profileColor", "profilePicS3", "profileVidS3", "profileGifS3", "faceDetected", "isSafe",
			"locLat", "locLong", "countryCode", "cityName", "subCityName", "isOnline"));

	static class User {
		long id;
		String identity;
		long creationTime, loginTime;
		final Map<String, Object> p = new HashMap<>();
		final List<String> keywords = new ArrayList<>();
		final Set<Long> blocked = new HashSet<>();
		final Set<Long> likedBy = new HashSet<>();
		final Map<Long, Double> rates = new HashMap<>();
		long userModTime, quizModTime, matchReqModTime, matchModTime;
		boolean markMeets, markRequests, markMatchs, markPromotions;
		Long proExpTime;
		Long chattingMatchId;
		boolean deleted;

		String str(String k) { Object v = p.get(k); return v == null ? null : v.toString(); }
		boolean is(String k, boolean def) { Object v = p.get(k); return v instanceof Boolean ? (Boolean) v : def; }
		Integer num(String k) { Object v = p.get(k); return v instanceof Integer ? (Integer) v : null; }
		Double dbl(String k) { Object v = p.get(k); return v instanceof Double ? (Double) v : null; }
		String name() { return (nz(str("firstName")) + " " + nz(str("lastName"))).trim(); }
		int age() { return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR) - num("birthYear"); }
		boolean hasLoc() { return dbl("locLat") != null && dbl("locLong") != null; }
	}

	static class Token {
		String token;
		long userId, expTime;
	}

	static class Quiz {
		long id, hostUserId;
		Long refQuizId;
		int index, correctAnswer;
		String body;
		long creationTime;
	}

	static class AnswerGroup {
		long id, guestUserId, hostUserId, creationTime;
		final Map<Long, Integer> answers = new LinkedHashMap<>();
		int correct, total;
	}

	static class MatchReq {
		long id, guestUserId, hostUserId, creationTime;
		String msg, status = "Pending";
		boolean highlight = true;
	}

	static class Match {
		long id, matchReqId, creationTime;
		long[] userIds;
		final Map<Long, Boolean> highlight = new HashMap<>();
		long other(long me) { return userIds[0] == me ? userIds[1] : userIds[0]; }
		boolean has(long u) { return userIds[0] == u || userIds[1] == u; }
	}

	static class Chat {
		long id, matchId, userId, creationTime;
		boolean hasRead;
		String msg, picS3, picColor;
		Integer tag;
	}

	static class PromotionTx {
		long id, userId, creationTime;
		String message, productId;
		int audienceSize;
	}

	static class PromotionRx {
		long id, txId, userId, creationTime;
		boolean highlight = true;
	}

	static class Purchase {
		String orderId, productId, orderDate;
		long userId, creationTime;
		int months;
	}

	static class Report {
		long id, userId, targetUserId, creationTime;
		String msg;
	}

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<String, Long> identities = new HashMap<>();
	final Map<String, Token> tokens = new HashMap<>();
	final Map<Long, Quiz> quizs = new LinkedHashMap<>();
	final List<AnswerGroup> answerGroups = new ArrayList<>();
	final Map<Long, MatchReq> matchReqs = new LinkedHashMap<>();
	final Map<Long, Match> matchs = new LinkedHashMap<>();
	final Map<Long, Chat> chats = new LinkedHashMap<>();
	final Map<Long, PromotionTx> promotionTxs = new LinkedHashMap<>();
	final Map<Long, PromotionRx> promotionRxs = new LinkedHashMap<>();
	final Map<String, Purchase> purchases = new LinkedHashMap<>();
	final List<Report> reports = new ArrayList<>();
	final Map<String, List<String>> pushes = new HashMap<>();
	private final Map<String, Long> ids = new HashMap<>();
	private long lastTime;

	/** Current time in ms, strictly increasing so that creation times order the rows. */
	long now() {
		long t = System.currentTimeMillis();
		lastTime = t <= lastTime ? lastTime + 1 : t;
		return lastTime;
	}

	long nextId(String kind) {
		long id = ids.getOrDefault(kind, 0L) + 1;
		ids.put(kind, id);
		return id;
	}

	static String time(Long ms) {
		return ms == null ? null : FMT.format(Instant.ofEpochMilli(ms));
	}

	/** Parses an XML date-time with or without a zone (no zone means UTC); null when unparsable. */
	static Long parseTime(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		s = s.trim();
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (Exception e) {
			try {
				return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (Exception e2) {
				return null;
			}
		}
	}

	static String nz(String s) { return s == null ? "" : s; }

	static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies the non-null public fields that a param class declares (not its XmlApiParam base) into a map. */
	static void take(Object param, Map<String, Object> into, Set<String> skip) {
		for (Class<?> c = param.getClass(); c != null && c != XmlApiParam.class && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isPublic(f.getModifiers()) || Modifier.isStatic(f.getModifiers()) || skip.contains(f.getName())) {
					continue;
				}
				try {
					Object v = f.get(param);
					if (v != null) {
						into.put(f.getName(), v);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Sets every public field of target whose name has a value of a fitting type in the map. */
	static <T> T fill(T target, Map<String, Object> from, Set<String> only) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Object v = from.get(f.getName());
				if (v == null || !Modifier.isPublic(f.getModifiers()) || (only != null && !only.contains(f.getName()))) {
					continue;
				}
				try {
					if (f.getType().isInstance(v)) {
						f.set(target, v);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return target;
	}

	// ---- relations -------------------------------------------------------------------------

	User user(Long id) {
		User u = id == null ? null : users.get(id);
		return u == null || u.deleted ? null : u;
	}

	List<Quiz> quizsOf(long hostUserId) {
		List<Quiz> list = new ArrayList<>();
		for (Quiz q : quizs.values()) {
			if (q.hostUserId == hostUserId) {
				list.add(q);
			}
		}
		list.sort(Comparator.comparingInt(q -> q.index));
		return list;
	}

	void reindex(long hostUserId) {
		int i = 0;
		for (Quiz q : quizsOf(hostUserId)) {
			q.index = i++;
		}
	}

	AnswerGroup answerGroup(long guestUserId, long hostUserId) {
		AnswerGroup found = null;
		for (AnswerGroup g : answerGroups) {
			if (g.guestUserId == guestUserId && g.hostUserId == hostUserId) {
				found = g;
			}
		}
		return found;
	}

	MatchReq matchReq(long guestUserId, long hostUserId) {
		for (MatchReq r : matchReqs.values()) {
			if (r.guestUserId == guestUserId && r.hostUserId == hostUserId) {
				return r;
			}
		}
		return null;
	}

	Match match(long a, long b) {
		for (Match m : matchs.values()) {
			if (m.has(a) && m.has(b)) {
				return m;
			}
		}
		return null;
	}

	Chat lastChat(long matchId) {
		Chat last = null;
		for (Chat c : chats.values()) {
			if (c.matchId == matchId && (last == null || c.creationTime > last.creationTime)) {
				last = c;
			}
		}
		return last;
	}

	boolean blockedEither(User a, User b) {
		return a.blocked.contains(b.id) || b.blocked.contains(a.id);
	}

	boolean revealed(User viewer, User target) {
		return viewer.id == target.id || target.is("clearToOthers", false) || quizsOf(target.id).isEmpty()
				|| answerGroup(viewer.id, target.id) != null || match(viewer.id, target.id) != null
				|| matchReq(target.id, viewer.id) != null;
	}

	boolean needToAnswer(User viewer, User target) {
		return viewer.id != target.id && !quizsOf(target.id).isEmpty() && answerGroup(viewer.id, target.id) == null
				&& match(viewer.id, target.id) == null;
	}

	String matchReqStatus(User viewer, User target) {
		if (match(viewer.id, target.id) != null) {
			return "Accepted";
		}
		MatchReq r = matchReq(viewer.id, target.id);
		return r == null ? null : r.status;
	}

	boolean isNew(User u, int newUserDays) {
		return System.currentTimeMillis() - u.creationTime < newUserDays * DAY;
	}

	boolean isPro(User u) {
		return u.proExpTime != null && u.proExpTime > System.currentTimeMillis();
	}

	/** Distance in km on a sphere, or null when either side has no location. */
	static Double distance(User a, User b) {
		if (!a.hasLoc() || !b.hasLoc()) {
			return null;
		}
		double la1 = Math.toRadians(a.dbl("locLat")), la2 = Math.toRadians(b.dbl("locLat"));
		double dla = la2 - la1, dlo = Math.toRadians(b.dbl("locLong") - a.dbl("locLong"));
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---- pushes ----------------------------------------------------------------------------

	/** Queues a push for the user's device: kind, alert and sound (when given) and the id pairs. */
	void push(User to, String kind, String alert, String sound, String... pairs) {
		String deviceId = to == null ? null : to.str("androidDeviceId");
		if (empty(deviceId)) {
			return;
		}
		StringBuilder sb = new StringBuilder("kind=").append(enc(kind));
		if (alert != null) {
			sb.append("&alert=").append(enc(alert));
		}
		if (sound != null) {
			sb.append("&sound=").append(enc(sound));
		}
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				sb.append('&').append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
			}
		}
		pushes.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(sb.toString());
	}

	/** Takes and removes the pending pushes of a device. */
	List<String> pull(String deviceId) {
		List<String> list = pushes.remove(deviceId);
		return list == null ? new ArrayList<>() : list;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
