// Stand-in for the app's server: the user/*, report/new, brief/*, media/get and geoip/reverse calls.
package meetserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.xml.*;

import meetserver.MeetServer.ApiError;
import meetserver.MeetServer.Ctx;
import meetserver.Store.User;

class ApiUsers {
	/** user/set keys a client may not set. */
	private static final Set<String> NOT_SETTABLE = new HashSet<>(Arrays.asList("isAdmin", "badgeNum"));
	private static final int MIN_AGE = 18, MAX_AGE = 100;

	private final MeetServer server;
	private final Store store;

	ApiUsers(MeetServer server) {
		this.server = server;
		this.store = server.store;
	}

	// ---- login and tokens ------------------------------------------------------------------

	Object login(Ctx c, XmlUserLoginParam p) throws ApiError {
		long now = store.now();
		User u;
		boolean isNew = false;
		if (p.coovilmeet != null) {
			Store.Token t = store.tokens.get(p.coovilmeet.token);
			if (t == null || t.expTime <= System.currentTimeMillis() || store.user(t.userId) == null) {
				throw MeetServer.denied("Invalid Token");
			}
			store.tokens.remove(t.token);
			u = store.user(t.userId);
		} else {
			String kind, token, gender;
			Integer birthYear;
			if (p.facebook != null) {
				kind = "facebook"; token = p.facebook.fbAccessToken; gender = p.facebook.gender; birthYear = p.facebook.birthYear;
			} else if (p.google != null) {
				kind = "google"; token = p.google.googleIdToken; gender = p.google.gender; birthYear = p.google.birthYear;
			} else if (p.kakao != null) {
				kind = "kakao"; token = p.kakao.kakaoAccessToken; gender = p.kakao.gender; birthYear = p.kakao.birthYear;
			} else if (p.naver != null) {
				kind = "naver"; token = p.naver.naverAccessToken; gender = p.naver.gender; birthYear = p.naver.birthYear;
			} else {
				throw MeetServer.bad("login");
			}
			if (Store.empty(token)) {
				throw MeetServer.bad(kind.equals("facebook") ? "fbAccessToken" : kind.equals("google") ? "googleIdToken" : kind + "AccessToken");
			}
			if (gender != null && !gender.equals("Male") && !gender.equals("Female")) {
				throw MeetServer.bad("gender");
			}
			// The providers can't be had to check a token: their stand-ins' tokens carry the
			// account as "standin:<provider>:<account>:<nonce>".
			String[] parts = token.split(":");
			String identity = kind + ":" + (parts.length == 4 && parts[0].equals("standin") && parts[1].equals(kind) ? parts[2] : token);
			u = store.user(store.identities.get(identity));
			if (u == null) {
				if (gender == null) {
					throw MeetServer.denied("Gender Unknown");
				}
				if (birthYear == null) {
					throw MeetServer.denied("Birth Year Unknown");
				}
				u = newUser(identity, gender, birthYear, now);
				isNew = true;
			}
		}
		if (u.age() < MIN_AGE) {
			throw MeetServer.denied("Too Young");
		}
		if (barred(u)) {
			throw MeetServer.denied("Blocked User");
		}
		if (isNew) {
			store.users.put(u.id, u);
			store.identities.put(u.identity, u.id);
		}
		if (!Store.empty(p.langCode)) {
			u.p.put("langCode", p.langCode);
			u.p.put("languages", p.langCode);
		}
		if (p.android != null && !Store.empty(p.android.androidDeviceId)) {
			setDevice(u, p.android.androidDeviceId);
		}
		u.loginTime = now;
		Store.Token t = server.issueToken(u);
		XmlUserLoginOk ok = new XmlUserLoginOk();
		ok.isNewUser = isNew;
		ok.myUserId = u.id;
		ok.token = t.token;
		ok.tokenDuration = server.tokenSeconds;
		ok.tokenExpTime = Store.time(t.expTime);
		return ok;
	}

	private User newUser(String identity, String gender, int birthYear, long now) throws ApiError {
		int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - birthYear;
		if (age > MAX_AGE) {
			throw MeetServer.bad("birthYear");
		}
		User u = new User();
		u.id = store.nextId("user");
		u.identity = identity;
		u.creationTime = now;
		u.userModTime = u.quizModTime = u.matchReqModTime = u.matchModTime = now;
		u.p.put("gender", gender);
		u.p.put("birthYear", birthYear);
		u.p.put("firstName", "Member" + u.id);
		u.p.put("lastName", "");
		u.p.put("langCode", "en");
		u.p.put("languages", "en");
		for (String k : new String[] {"allowNotifs", "allowSearch", "notifAnswer", "notifChat", "notifFeaturedUser", "notifLike",
				"notifMatch", "notifMatchReq", "notifNewUser", "notifProfilePic", "notifPromotion", "displayInKm", "gifAnimation", "active"}) {
			u.p.put(k, true);
		}
		for (String k : new String[] {"clearToOthers", "hideFromFbFriends", "newUsersOnly", "unrevealedUsersOnly", "isOnline"}) {
			u.p.put(k, false);
		}
		u.p.put("allowMale", gender.equals("Female"));
		u.p.put("allowFemale", gender.equals("Male"));
		u.p.put("ageMin", MIN_AGE);
		u.p.put("ageMax", 0);
		u.p.put("distanceMax", 500);
		u.p.put("sortKind", "distance");
		return u;
	}

	private boolean barred(User u) {
		Set<Long> by = new HashSet<>();
		for (Store.Report r : store.reports) {
			if (r.targetUserId == u.id) {
				by.add(r.userId);
			}
		}
		return server.banAfterReports > 0 && by.size() >= server.banAfterReports;
	}

	/** A device id belongs to one user: the last one who sent it. */
	private void setDevice(User u, String deviceId) {
		for (User other : store.users.values()) {
			if (other != u && deviceId.equals(other.str("androidDeviceId"))) {
				other.p.remove("androidDeviceId");
			}
		}
		u.p.put("androidDeviceId", deviceId);
	}

	Object updateToken(Ctx c, XmlUserUpdateTokenParam p) {
		store.tokens.remove(c.token);
		Store.Token t = server.issueToken(c.me);
		XmlUserUpdateTokenOk ok = new XmlUserUpdateTokenOk();
		ok.token = t.token;
		ok.tokenDuration = server.tokenSeconds;
		ok.tokenExpTime = Store.time(t.expTime);
		return ok;
	}

	Object logout(Ctx c, XmlUserLogoutParam p) {
		store.tokens.remove(c.token);
		if (p.token != null) {
			Store.Token t = store.tokens.get(p.token);
			if (t != null && t.userId == c.me.id) {
				store.tokens.remove(p.token);
			}
		}
		c.me.p.remove("androidDeviceId");
		c.me.p.put("isOnline", false);
		return new XmlUserLogoutOk();
	}

	Object del(Ctx c, XmlUserDelParam p) throws ApiError {
		if (p.userId == null || p.userId != c.me.id) {
			throw MeetServer.bad("userId");
		}
		User me = c.me;
		long now = store.now();
		for (Store.Match m : new ArrayList<>(store.matchs.values())) {
			if (m.has(me.id)) {
				ApiMatchs.unmatch(store, m, me, now);
			}
		}
		store.matchReqs.values().removeIf(r -> {
			if (r.guestUserId == me.id && "Pending".equals(r.status)) {
				User host = store.user(r.hostUserId);
				if (host != null) {
					host.matchReqModTime = now;
				}
			}
			return r.guestUserId == me.id || r.hostUserId == me.id;
		});
		store.quizs.values().removeIf(q -> q.hostUserId == me.id);
		store.tokens.values().removeIf(t -> t.userId == me.id);
		store.identities.remove(me.identity);
		me.deleted = true;
		me.p.remove("androidDeviceId");
		XmlUserDelOk ok = new XmlUserDelOk();
		ok.userId = me.id;
		return ok;
	}

	// ---- profiles --------------------------------------------------------------------------

	/** The user as the viewer sees it; the owner also gets the settings and pro expiry. */
	XmlUser xmlUser(User u, User viewer, XmlUser x) {
		boolean self = u.id == viewer.id;
		Store.fill(x, u.p, self ? null : Store.PUBLIC);
		x.userId = u.id;
		x.keywords = String.join(";", u.keywords);
		x.featured = store.isPro(u);
		x.verified = u.is("faceDetected", false) && u.str("profilePicS3") != null;
		x.isAdmin = false;
		x.isNew = store.isNew(u, server.newUserDays);
		x.isOnline = u.is("isOnline", false);
		x.revealed = store.revealed(viewer, u);
		x.needToAnswer = store.needToAnswer(viewer, u);
		x.matchReqStatus = self ? null : store.matchReqStatus(viewer, u);
		x.distanceFromMe = self ? null : Store.distance(viewer, u);
		x.numLikes = u.likedBy.size();
		x.cleanRate = u.rates.isEmpty() ? null : u.rates.values().stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		x.userModTime = Store.time(u.userModTime);
		x.quizModTime = Store.time(u.quizModTime);
		if (self) {
			x.proExpTime = Store.time(u.proExpTime);
		}
		return x;
	}

	private User target(Long id, String name) throws ApiError {
		User u = store.user(id);
		if (u == null) {
			throw MeetServer.bad(name);
		}
		return u;
	}

	Object get(Ctx c, XmlUserGetParam p) throws ApiError {
		return xmlUser(target(p.userId, "userId"), c.me, new XmlUserGetOk());
	}

	Object set(Ctx c, XmlUserSetParam p) {
		User me = c.me;
		long now = store.now();
		Set<String> skip = new HashSet<>(NOT_SETTABLE);
		skip.add("androidDeviceId");
		java.util.Map<String, Object> changes = new java.util.HashMap<>();
		Store.take(p, changes, skip);
		boolean profile = false;
		for (java.util.Map.Entry<String, Object> e : changes.entrySet()) {
			if (!e.getValue().equals(me.p.get(e.getKey())) && !e.getKey().equals("isOnline")) {
				profile = true;
			}
		}
		boolean newPic = (changes.containsKey("profilePicS3") && !changes.get("profilePicS3").equals(me.p.get("profilePicS3")))
				|| (changes.containsKey("profileVidS3") && !changes.get("profileVidS3").equals(me.p.get("profileVidS3")));
		me.p.putAll(changes);
		if (!Store.empty(p.androidDeviceId)) {
			setDevice(me, p.androidDeviceId);
		}
		if (Boolean.TRUE.equals(p.isOnline)) {
			me.loginTime = now;
		}
		if (profile) {
			me.userModTime = now;
		}
		if (newPic) {
			// matches hear of a new profile picture or video
			for (Store.Match m : store.matchs.values()) {
				User other = m.has(me.id) ? store.user(m.other(me.id)) : null;
				if (other != null && other.is("allowNotifs", true) && other.is("notifProfilePic", true)) {
					boolean vid = me.str("profileVidS3") != null;
					store.push(other, "profile_pic", me.name() + (vid ? " changed the profile video" : " changed the profile picture"), null,
							"guest_user_id", String.valueOf(me.id), "host_user_first_name", me.str("firstName"),
							"host_user_last_name", me.str("lastName"), "host_user_has_video", String.valueOf(vid));
				}
			}
		}
		return Store.fill(new XmlUserSetOk(), me.p, null);
	}

	Object search(Ctx c, XmlUserSearchParam p) {
		User me = c.me;
		List<User> found = new ArrayList<>();
		String kw = Store.empty(p.keyword) ? null : p.keyword.trim().toLowerCase();
		for (User u : store.users.values()) {
			if (u.deleted || u.id == me.id || !u.is("allowSearch", true) || !u.is("active", true) || barred(u) || store.blockedEither(me, u)) {
				continue;
			}
			if (!audience(me, u, me.is("allowMale", true), me.is("allowFemale", true), me.num("ageMin"), me.num("ageMax"),
					me.num("distanceMax"), me.is("newUsersOnly", false))) {
				continue;
			}
			if (me.is("unrevealedUsersOnly", false) && store.revealed(me, u)) {
				continue;
			}
			if (kw != null && !matches(u, kw)) {
				continue;
			}
			found.add(u);
		}
		String sort = Store.nz(me.str("sortKind"));
		Comparator<User> order;
		if (sort.equals("login_time")) {
			order = Comparator.comparingLong((User u) -> -u.loginTime);
		} else if (sort.equals("similar_age")) {
			order = Comparator.comparingInt((User u) -> Math.abs(u.age() - me.age()));
		} else if (sort.equals("younger")) {
			order = Comparator.comparingInt((User u) -> u.age());
		} else if (sort.equals("older")) {
			order = Comparator.comparingInt((User u) -> -u.age());
		} else {
			order = Comparator.comparingDouble((User u) -> {
				Double d = Store.distance(me, u);
				return d == null ? Double.MAX_VALUE : d;
			});
		}
		found.sort(order.thenComparingLong(u -> u.id));
		XmlUserSearchOk ok = new XmlUserSearchOk();
		ok.keyword = p.keyword;
		ok.users = new ArrayList<>();
		for (User u : page(found, p.listOption)) {
			ok.users.add(xmlUser(u, me, new XmlUser()));
		}
		return ok;
	}

	private static boolean matches(User u, String kw) {
		for (String k : u.keywords) {
			if (k.toLowerCase().contains(kw)) {
				return true;
			}
		}
		return u.name().toLowerCase().contains(kw) || Store.nz(u.str("introText")).toLowerCase().contains(kw);
	}

	/** Whether u is in the audience that a filter describes, as seen from me (ageMax 0, or at the slider's top "50+", means no limit). */
	boolean audience(User me, User u, boolean allowMale, boolean allowFemale, Integer ageMin, Integer ageMax, Integer distanceMax, boolean newOnly) {
		String g = u.str("gender");
		if (("Male".equals(g) && !allowMale) || ("Female".equals(g) && !allowFemale)) {
			return false;
		}
		int age = u.age();
		if ((ageMin != null && age < ageMin) || (ageMax != null && ageMax > 0 && ageMax < CConfig.MAX_FILTER_AGE && age > ageMax)) {
			return false;
		}
		Double d = Store.distance(me, u);
		if (distanceMax != null && distanceMax > 0 && d != null && d > distanceMax) {
			return false;
		}
		return !newOnly || store.isNew(u, server.newUserDays);
	}

	/** The page that a list option asks for: itemsOffset, then maxItems (default 100). */
	static <T> List<T> page(List<T> all, XmlListOption o) {
		int offset = o == null || o.itemsOffset == null ? 0 : Math.max(0, o.itemsOffset);
		int max = o == null || o.maxItems == null ? 100 : Math.max(0, o.maxItems);
		return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + max)));
	}

	Object block(Ctx c, XmlUserBlockParam p) throws ApiError {
		User u = target(p.targetUserId, "targetUserId");
		if (u.id == c.me.id) {
			throw MeetServer.bad("targetUserId");
		}
		c.me.blocked.add(u.id);
		XmlUserBlockOk ok = new XmlUserBlockOk();
		ok.targetUserId = (int) u.id;
		return ok;
	}

	Object unblock(Ctx c, XmlUserUnblockParam p) throws ApiError {
		User u = target(p.targetUserId, "targetUserId");
		c.me.blocked.remove(u.id);
		XmlUserUnblockOk ok = new XmlUserUnblockOk();
		ok.targetUserId = (int) u.id;
		return ok;
	}

	Object like(Ctx c, XmlUserLikeParam p) throws ApiError {
		User u = target(p.targetUserId, "targetUserId");
		User me = c.me;
		if (u.id == me.id) {
			throw MeetServer.bad("targetUserId");
		}
		XmlUserLikeOk ok = new XmlUserLikeOk();
		ok.targetUserId = u.id;
		ok.prevNumLikes = u.likedBy.size();
		if (u.likedBy.add(me.id)) {
			u.userModTime = store.now();
			if (u.is("allowNotifs", true) && u.is("notifLike", true) && !u.blocked.contains(me.id)) {
				boolean vid = u.str("profileVidS3") != null;
				store.push(u, "like", me.name() + (vid ? " likes your video" : " likes your photo"), "meet_like",
						"host_user_id", String.valueOf(u.id), "guest_user_id", String.valueOf(me.id),
						"guest_user_first_name", Store.nz(me.str("firstName")), "guest_user_last_name", Store.nz(me.str("lastName")),
						"host_user_profile_vid_s3", u.str("profileVidS3"));
			}
		}
		ok.currNumLikes = u.likedBy.size();
		return ok;
	}

	Object rate(Ctx c, XmlUserRateParam p) throws ApiError {
		User u = target(p.targetUserId, "targetUserId");
		if (u.id == c.me.id || p.cleanRate == null || p.cleanRate < 0 || p.cleanRate > 100) {
			throw MeetServer.bad(u.id == c.me.id ? "targetUserId" : "cleanRate");
		}
		u.rates.put(c.me.id, p.cleanRate);
		XmlUserRateOk ok = new XmlUserRateOk();
		ok.targetUserId = u.id;
		ok.cleanRate = u.rates.values().stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		return ok;
	}

	Object addKeyword(Ctx c, XmlUserAddKeywordParam p) throws ApiError {
		for (String k : c.keywords) {
			k = k.replace(";", " ").trim();
			if (k.isEmpty() || k.length() > 200) {
				throw MeetServer.bad("keyword");
			}
			if (!c.me.keywords.contains(k)) {
				c.me.keywords.add(0, k);
			}
		}
		c.me.userModTime = store.now();
		XmlUserAddKeywordOk ok = new XmlUserAddKeywordOk();
		ok.keywords = String.join(";", c.me.keywords);
		return ok;
	}

	Object delKeyword(Ctx c, XmlUserDelKeywordParam p) {
		if (Boolean.TRUE.equals(p.deleteAll)) {
			c.me.keywords.clear();
		}
		for (String k : c.keywords) {
			c.me.keywords.remove(k.replace(";", " ").trim());
		}
		c.me.userModTime = store.now();
		XmlUserDelKeywordOk ok = new XmlUserDelKeywordOk();
		ok.keywords = String.join(";", c.me.keywords);
		return ok;
	}

	Object report(Ctx c, XmlReportNewParam p) throws ApiError {
		User u = target(p.targetUserId, "targetUserId");
		if (u.id == c.me.id) {
			throw MeetServer.bad("targetUserId");
		}
		Store.Report r = new Store.Report();
		r.id = store.nextId("report");
		r.userId = c.me.id;
		r.targetUserId = u.id;
		r.msg = p.msg;
		r.creationTime = store.now();
		store.reports.add(r);
		XmlReportNewOk ok = new XmlReportNewOk();
		ok.reportId = (int) r.id;
		ok.targetUserId = (int) u.id;
		ok.msg = r.msg;
		ok.creationTime = Store.time(r.creationTime);
		return ok;
	}

	// ---- brief, media, geoip ---------------------------------------------------------------

	Object briefGet(Ctx c, XmlBriefGetParam p) throws ApiError {
		if (p.userId == null || p.userId != c.me.id) {
			throw MeetServer.bad("userId");
		}
		User me = c.me;
		XmlBriefGetOk ok = new XmlBriefGetOk();
		ok.userId = me.id;
		ok.userModTime = Store.time(me.userModTime);
		ok.quizModTime = Store.time(me.quizModTime);
		ok.matchReqModTime = Store.time(me.matchReqModTime);
		ok.matchModTime = Store.time(me.matchModTime);
		ok.markMeets = me.markMeets;
		ok.markRequests = me.markRequests;
		ok.markMatchs = me.markMatchs;
		ok.markPromotions = me.markPromotions;
		return ok;
	}

	Object briefSet(Ctx c, XmlBriefSetParam p) {
		User me = c.me;
		if (p.markMeets != null) {
			me.markMeets = p.markMeets;
		}
		if (p.markRequests != null) {
			me.markRequests = p.markRequests;
		}
		if (p.markMatchs != null) {
			me.markMatchs = p.markMatchs;
		}
		if (p.markPromotions != null) {
			me.markPromotions = p.markPromotions;
		}
		XmlBriefSetOk ok = new XmlBriefSetOk();
		ok.markMeets = me.markMeets;
		ok.markRequests = me.markRequests;
		ok.markMatchs = me.markMatchs;
		ok.markPromotions = me.markPromotions;
		return ok;
	}

	/** Lists the files of the media folder named title.langCode.ext, served at /media/. */
	Object media(Ctx c, XmlMediaGetParam p) {
		XmlMediaGetOk ok = new XmlMediaGetOk();
		ok.medias = new ArrayList<>();
		File[] files = server.mediaDir == null ? null : new File(server.mediaDir).listFiles();
		if (files != null) {
			Arrays.sort(files);
			int id = 0;
			for (File f : files) {
				String[] parts = f.getName().split("\\.");
				if (!f.isFile() || parts.length < 3) {
					continue;
				}
				XmlMedia m = new XmlMedia();
				m.mediaId = ++id;
				m.title = parts[0];
				m.langCode = parts[1];
				m.url = "http://127.0.0.1:" + server.getPort() + "/media/" + f.getName();
				m.landscape = f.getName().contains("landscape");
				ok.medias.add(m);
			}
		}
		return ok;
	}

	/** No address database here: the caller's stored location, else the configured one. */
	Object geoip(Ctx c, XmlGeoipReverseParam p) throws ApiError {
		XmlGeoipReverseOk ok = new XmlGeoipReverseOk();
		User me = c.me;
		if (me.hasLoc() && me.str("countryCode") != null) {
			ok.locLat = me.dbl("locLat");
			ok.locLong = me.dbl("locLong");
			ok.countryCode = me.str("countryCode");
			ok.cityName = me.str("cityName");
			return ok;
		}
		String[] g = server.geoip == null ? new String[0] : server.geoip.split(",");
		if (g.length < 3) {
			throw MeetServer.inconsistent("ip");
		}
		try {
			ok.locLat = Double.valueOf(g[0].trim());
			ok.locLong = Double.valueOf(g[1].trim());
		} catch (NumberFormatException e) {
			throw MeetServer.inconsistent("ip");
		}
		ok.countryCode = g[2].trim();
		ok.cityName = g.length > 3 ? g[3].trim() : null;
		return ok;
	}
}
