// Stand-in for the app's server: the quiz/*, answergroup/new, matchreq/*, match/* and chat/* calls.
package meetserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import com.belmerel.meet.xml.*;

import meetserver.MeetServer.ApiError;
import meetserver.MeetServer.Ctx;
import meetserver.Store.User;

class ApiMatchs {
	static final int MAX_QUIZ_COUNT = 10, MAX_QUIZ_BODY_LEN = 100, MAX_MSG_LEN = 500;
	/** Yes/no questions that quiz/rand offers when no other member has a quiz to borrow. */
	private static final String[][] QUESTION_BANK = {
			{"Do I prefer the mountains to the beach?", "0"}, {"Am I a morning person?", "1"},
			{"Do I have a pet?", "0"}, {"Do I like spicy food?", "0"}, {"Have I ever run a marathon?", "1"},
			{"Do I read more books than I watch films?", "1"}, {"Would I rather cook at home than eat out?", "0"},
			{"Do I speak more than two languages?", "1"}, {"Do I like camping?", "0"}, {"Am I afraid of heights?", "1"}};

	private final MeetServer server;
	private final Store store;
	private final Random random = new Random();

	ApiMatchs(MeetServer server) {
		this.server = server;
		this.store = server.store;
	}

	// ---- quizzes ---------------------------------------------------------------------------

	private Store.Quiz myQuiz(Ctx c, Long quizId) throws ApiError {
		Store.Quiz q = quizId == null ? null : store.quizs.get(quizId);
		if (q == null || q.hostUserId != c.me.id) {
			throw MeetServer.bad("quizId");
		}
		return q;
	}

	private static XmlQuiz xmlQuiz(Store.Quiz q) {
		XmlQuiz x = new XmlQuiz();
		x.quizId = q.id;
		x.refQuizId = q.refQuizId;
		x.index = q.index;
		x.body = q.body;
		x.correctAnswer = q.correctAnswer;
		return x;
	}

	Object quizGet(Ctx c, XmlQuizGetParam p) throws ApiError {
		User host = store.user(p.hostUserId);
		if (host == null) {
			throw MeetServer.bad("hostUserId");
		}
		XmlQuizGetOk ok = new XmlQuizGetOk();
		ok.hostUserId = host.id;
		ok.quizModTime = Store.time(host.quizModTime);
		ok.quizs = new ArrayList<>();
		for (Store.Quiz q : store.quizsOf(host.id)) {
			ok.quizs.add(xmlQuiz(q));
		}
		return ok;
	}

	Object quizNew(Ctx c, XmlQuizNewParam p) throws ApiError {
		List<Store.Quiz> mine = store.quizsOf(c.me.id);
		if (mine.size() >= MAX_QUIZ_COUNT) {
			throw MeetServer.inconsistent("quizCount");
		}
		if (Store.empty(p.body) || p.body.trim().length() > MAX_QUIZ_BODY_LEN) {
			throw MeetServer.bad("body");
		}
		if (p.correctAnswer == null || (p.correctAnswer != 0 && p.correctAnswer != 1)) {
			throw MeetServer.bad("correctAnswer");
		}
		int index = p.index == null ? mine.size() : Math.max(0, Math.min(p.index, mine.size()));
		for (Store.Quiz q : mine) {
			if (q.index >= index) {
				q.index++;
			}
		}
		Store.Quiz q = new Store.Quiz();
		q.id = store.nextId("quiz");
		q.hostUserId = c.me.id;
		q.refQuizId = p.refQuizId;
		q.index = index;
		q.body = p.body.trim();
		q.correctAnswer = p.correctAnswer;
		q.creationTime = store.now();
		store.quizs.put(q.id, q);
		store.reindex(c.me.id);
		c.me.quizModTime = q.creationTime;
		XmlQuizNewOk ok = new XmlQuizNewOk();
		ok.quizId = q.id;
		ok.quizModTime = Store.time(c.me.quizModTime);
		ok.refQuizId = q.refQuizId;
		ok.index = q.index;
		ok.body = q.body;
		ok.correctAnswer = q.correctAnswer;
		return ok;
	}

	/** A random question: another member's quiz (not the excluded one, not already mine), else one from the bank. */
	Object quizRand(Ctx c, XmlQuizRandParam p) {
		List<String> myBodies = new ArrayList<>();
		for (Store.Quiz q : store.quizsOf(c.me.id)) {
			myBodies.add(q.body);
		}
		List<Store.Quiz> pool = new ArrayList<>();
		for (Store.Quiz q : store.quizs.values()) {
			User host = store.user(q.hostUserId);
			if (host != null && q.hostUserId != c.me.id && (p.excludedQuizId == null || q.id != p.excludedQuizId) && !myBodies.contains(q.body)) {
				pool.add(q);
			}
		}
		XmlQuizRandOk ok = new XmlQuizRandOk();
		if (!pool.isEmpty()) {
			Store.Quiz q = pool.get(random.nextInt(pool.size()));
			ok.quizId = q.id;
			ok.refQuizId = q.id;
			ok.body = q.body;
			ok.correctAnswer = q.correctAnswer;
		} else {
			List<String[]> bank = new ArrayList<>();
			for (String[] b : QUESTION_BANK) {
				if (!myBodies.contains(b[0])) {
					bank.add(b);
				}
			}
			String[] b = bank.isEmpty() ? QUESTION_BANK[random.nextInt(QUESTION_BANK.length)] : bank.get(random.nextInt(bank.size()));
			ok.body = b[0];
			ok.correctAnswer = Integer.valueOf(b[1]);
		}
		return ok;
	}

	Object quizDel(Ctx c, XmlQuizDelParam p) throws ApiError {
		Store.Quiz q = myQuiz(c, p.quizId);
		store.quizs.remove(q.id);
		store.reindex(c.me.id);
		c.me.quizModTime = store.now();
		XmlQuizDelOk ok = new XmlQuizDelOk();
		ok.quizId = (int) q.id;
		ok.quizModTime = Store.time(c.me.quizModTime);
		return ok;
	}

	Object quizMove(Ctx c, XmlQuizMoveParam p) throws ApiError {
		Store.Quiz moved = myQuiz(c, p.quizId);
		List<Store.Quiz> mine = store.quizsOf(c.me.id);
		if (p.newIndex == null || p.newIndex < 0 || p.newIndex >= mine.size()) {
			throw MeetServer.bad("newIndex");
		}
		mine.remove(moved);
		mine.add(p.newIndex, moved);
		XmlQuizMoveOk ok = new XmlQuizMoveOk();
		ok.quizs = new ArrayList<>();
		for (int i = 0; i < mine.size(); i++) {
			mine.get(i).index = i;
			XmlQuizMoveQuiz x = new XmlQuizMoveQuiz();
			x.quizId = mine.get(i).id;
			x.newIndex = i;
			ok.quizs.add(x);
		}
		c.me.quizModTime = store.now();
		ok.quizModTime = Store.time(c.me.quizModTime);
		return ok;
	}

	Object quizStats(Ctx c, XmlQuizStatsParam p) throws ApiError {
		Store.Quiz q = myQuiz(c, p.quizId);
		int total = 0, correct = 0;
		for (Store.AnswerGroup g : latestGroups(q.hostUserId)) {
			Integer a = g.answers.get(q.id);
			if (a != null) {
				total++;
				correct += a == q.correctAnswer ? 1 : 0;
			}
		}
		XmlQuizStatsOk ok = new XmlQuizStatsOk();
		ok.quizId = (int) q.id;
		ok.totalUsers = total;
		ok.correctUsers = correct;
		return ok;
	}

	/** Each member's latest answer group for a host, newest first. */
	private List<Store.AnswerGroup> latestGroups(long hostUserId) {
		List<Store.AnswerGroup> list = new ArrayList<>();
		for (Store.AnswerGroup g : store.answerGroups) {
			if (g.hostUserId == hostUserId && store.user(g.guestUserId) != null && store.answerGroup(g.guestUserId, hostUserId) == g) {
				list.add(g);
			}
		}
		list.sort(Comparator.comparingLong((Store.AnswerGroup g) -> -g.creationTime));
		return list;
	}

	Object quizAnswer(Ctx c, XmlQuizAnswerParam p) throws ApiError {
		Store.Quiz q = myQuiz(c, p.quizId);
		List<XmlQuizAnswerOkAnswer> all = new ArrayList<>();
		for (Store.AnswerGroup g : latestGroups(q.hostUserId)) {
			Integer a = g.answers.get(q.id);
			if (a == null) {
				continue;
			}
			User u = store.user(g.guestUserId);
			XmlQuizAnswerOkAnswer x = Store.fill(new XmlQuizAnswerOkAnswer(), u.p, Store.PUBLIC);
			x.userId = u.id;
			x.firstName = Store.nz(u.str("firstName"));
			x.lastName = Store.nz(u.str("lastName"));
			x.answer = a;
			x.creationTime = Store.time(g.creationTime);
			x.isNew = store.isNew(u, server.newUserDays);
			x.isOnline = u.is("isOnline", false);
			x.featured = store.isPro(u);
			x.blocked = c.me.blocked.contains(u.id);
			all.add(x);
		}
		XmlQuizAnswerOk ok = new XmlQuizAnswerOk();
		ok.quizId = q.id;
		ok.answers = new ArrayList<>(ApiUsers.page(all, p.listOption));
		return ok;
	}

	/** Scores the answers against the host's quizzes; the answers must cover all of them. */
	Object answerGroupNew(Ctx c, XmlAnswerGroupNewParam p) throws ApiError {
		User host = store.user(p.hostUserId);
		if (host == null || host.id == c.me.id) {
			throw MeetServer.bad("hostUserId");
		}
		List<Store.Quiz> quizs = store.quizsOf(host.id);
		List<XmlAnswerGroup> answers = p.answers == null ? new ArrayList<>() : p.answers;
		if (quizs.isEmpty() || answers.size() != quizs.size()) {
			throw MeetServer.inconsistent("answers");
		}
		Store.AnswerGroup g = new Store.AnswerGroup();
		for (XmlAnswerGroup a : answers) {
			Store.Quiz q = a.quizId == null ? null : store.quizs.get(a.quizId);
			if (q == null || q.hostUserId != host.id) {
				throw MeetServer.inconsistent("quizId");
			}
			g.answers.put(q.id, a.answer);
			g.correct += a.answer != null && a.answer == q.correctAnswer ? 1 : 0;
		}
		if (g.answers.size() != quizs.size()) {
			throw MeetServer.inconsistent("answers");
		}
		g.total = quizs.size();
		g.id = store.nextId("answerGroup");
		g.guestUserId = c.me.id;
		g.hostUserId = host.id;
		g.creationTime = store.now();
		store.answerGroups.add(g);
		if (host.is("allowNotifs", true) && host.is("notifAnswer", true) && !host.blocked.contains(c.me.id)) {
			store.push(host, "answer", c.me.name() + " answered your questions", "meet_answer",
					"host_user_id", String.valueOf(host.id), "guest_user_id", String.valueOf(c.me.id),
					"guest_user_first_name", Store.nz(c.me.str("firstName")), "guest_user_last_name", Store.nz(c.me.str("lastName")));
		}
		XmlAnswerGroupNewOk ok = new XmlAnswerGroupNewOk();
		ok.answerGroupId = g.id;
		ok.hostUserId = host.id;
		return ok;
	}

	// ---- match requests --------------------------------------------------------------------

	private XmlMatchReq xmlMatchReq(Store.MatchReq r, User viewer) {
		User guest = store.user(r.guestUserId);
		XmlMatchReq x = Store.fill(new XmlMatchReq(), guest.p, Store.PUBLIC);
		x.matchReqId = r.id;
		x.msg = r.msg;
		x.status = r.status;
		x.highlight = r.highlight;
		x.creationTime = Store.time(r.creationTime);
		x.userId = guest.id;
		x.firstName = Store.nz(guest.str("firstName"));
		x.lastName = Store.nz(guest.str("lastName"));
		x.isNew = store.isNew(guest, server.newUserDays);
		x.isOnline = guest.is("isOnline", false);
		x.featured = store.isPro(guest);
		x.numLikes = guest.likedBy.size();
		x.cleanRate = guest.rates.isEmpty() ? null : guest.rates.values().stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		Store.AnswerGroup g = store.answerGroup(guest.id, r.hostUserId);
		x.correctRate = g == null || g.total == 0 ? 0.0 : 100.0 * g.correct / g.total;
		return x;
	}

	/** Requests I received that still wait for my answer, newest first. */
	Object matchReqGet(Ctx c, XmlMatchReqGetParam p) {
		List<Store.MatchReq> list = new ArrayList<>();
		for (Store.MatchReq r : store.matchReqs.values()) {
			User guest = store.user(r.guestUserId);
			if (r.hostUserId == c.me.id && "Pending".equals(r.status) && guest != null && !c.me.blocked.contains(guest.id)
					&& (p.matchReqId == null || p.matchReqId == r.id)) {
				list.add(r);
			}
		}
		list.sort(Comparator.comparingLong((Store.MatchReq r) -> -r.creationTime));
		XmlMatchReqGetOk ok = new XmlMatchReqGetOk();
		ok.matchReqs = new ArrayList<>();
		for (Store.MatchReq r : ApiUsers.page(list, p.listOption)) {
			ok.matchReqs.add(xmlMatchReq(r, c.me));
		}
		return ok;
	}

	Object matchReqNew(Ctx c, XmlMatchReqNewParam p) throws ApiError {
		User me = c.me;
		User host = store.user(p.hostUserId);
		if (host == null || host.id == me.id) {
			throw MeetServer.bad("hostUserId");
		}
		if (store.blockedEither(me, host)) {
			throw MeetServer.inconsistent("blocked");
		}
		if (store.match(me.id, host.id) != null) {
			throw MeetServer.exists("matchId");
		}
		long now = store.now();
		Store.MatchReq theirs = store.matchReq(host.id, me.id);
		if (theirs != null && "Pending".equals(theirs.status)) {
			// both asked: their request is accepted and the two are matched
			accept(theirs, now);
			throw MeetServer.exists("matchReqId");
		}
		if (store.needToAnswer(me, host)) {
			throw MeetServer.inconsistent("needToAnswer");
		}
		Store.MatchReq r = store.matchReq(me.id, host.id);
		if (r == null) {
			r = new Store.MatchReq();
			r.id = store.nextId("matchReq");
			r.guestUserId = me.id;
			r.hostUserId = host.id;
			r.msg = Store.empty(p.msg) ? null : p.msg.trim();
			r.creationTime = now;
			store.matchReqs.put(r.id, r);
			host.matchReqModTime = now;
			host.markRequests = true;
			boolean alert = host.is("allowNotifs", true) && host.is("notifMatchReq", true);
			store.push(host, "match_req", alert ? me.name() + " sent you a match request" : null, alert ? "meet_request" : null,
					"match_req_id", String.valueOf(r.id), "host_user_id", String.valueOf(host.id), "guest_user_id", String.valueOf(me.id));
		}
		XmlMatchReqNewOk ok = new XmlMatchReqNewOk();
		ok.hostUserId = host.id;
		ok.matchReqId = r.id;
		ok.status = r.status;
		return ok;
	}

	/** Accepts a request: makes the match and tells the member who asked. */
	private Store.Match accept(Store.MatchReq r, long now) {
		r.status = "Accepted";
		r.highlight = false;
		User guest = store.user(r.guestUserId), host = store.user(r.hostUserId);
		Store.Match m = new Store.Match();
		m.id = store.nextId("match");
		m.matchReqId = r.id;
		m.creationTime = now;
		m.userIds = new long[] {host.id, guest.id};
		m.highlight.put(host.id, false);
		m.highlight.put(guest.id, true);
		store.matchs.put(m.id, m);
		host.matchReqModTime = now;
		host.matchModTime = now;
		guest.matchModTime = now;
		guest.markMatchs = true;
		boolean alert = guest.is("allowNotifs", true) && guest.is("notifMatch", true);
		store.push(guest, "match", alert ? host.name() + " accepted your match request" : null, alert ? "meet_match" : null,
				"match_req_id", String.valueOf(r.id), "match_id", String.valueOf(m.id),
				"host_user_id", String.valueOf(host.id), "guest_user_id", String.valueOf(guest.id));
		return m;
	}

	Object matchReqSet(Ctx c, XmlMatchReqSetParam p) throws ApiError {
		Store.MatchReq r = p.matchReqId == null ? null : store.matchReqs.get(p.matchReqId);
		if (r == null || r.hostUserId != c.me.id || store.user(r.guestUserId) == null) {
			throw MeetServer.bad("matchReqId");
		}
		long now = store.now();
		if (p.status != null && !p.status.equals(r.status)) {
			if (!"Pending".equals(r.status)) {
				throw MeetServer.exists("status");
			}
			if (p.status.equals("Accepted")) {
				if (store.match(r.guestUserId, r.hostUserId) != null) {
					throw MeetServer.exists("matchId");
				}
				accept(r, now);
			} else if (p.status.equals("Rejected")) {
				r.status = "Rejected";
				r.highlight = false;
				c.me.matchReqModTime = now;
			} else {
				throw MeetServer.bad("status");
			}
		} else if ("Accepted".equals(p.status)) {
			throw MeetServer.exists("status");
		}
		if (p.highlight != null && p.highlight != r.highlight) {
			r.highlight = p.highlight;
			c.me.matchReqModTime = now;
		}
		XmlMatchReqSetOk ok = new XmlMatchReqSetOk();
		ok.matchReqId = r.id;
		ok.status = r.status;
		ok.highlight = r.highlight;
		return ok;
	}

	/** The answers that the asking member gave to the host's quizzes. */
	Object matchReqAnswer(Ctx c, XmlMatchReqAnswerParam p) throws ApiError {
		Store.MatchReq r = p.matchReqId == null ? null : store.matchReqs.get(p.matchReqId);
		if (r == null || (r.hostUserId != c.me.id && r.guestUserId != c.me.id)) {
			throw MeetServer.bad("matchReqId");
		}
		XmlMatchReqAnswerOk ok = new XmlMatchReqAnswerOk();
		ok.matchReqId = r.id;
		ok.answers = new ArrayList<>();
		Store.AnswerGroup g = store.answerGroup(r.guestUserId, r.hostUserId);
		if (g != null) {
			for (Store.Quiz q : store.quizsOf(r.hostUserId)) {
				Integer a = g.answers.get(q.id);
				if (a != null) {
					XmlMatchReqAnswer x = new XmlMatchReqAnswer();
					x.quizId = q.id;
					x.body = q.body;
					x.index = q.index;
					x.correctAnswer = q.correctAnswer;
					x.answer = a;
					ok.answers.add(x);
				}
			}
		}
		return ok;
	}

	// ---- matches ---------------------------------------------------------------------------

	private Store.Match myMatch(Ctx c, Long matchId) throws ApiError {
		Store.Match m = matchId == null ? null : store.matchs.get(matchId);
		if (m == null || !m.has(c.me.id) || store.user(m.other(c.me.id)) == null) {
			throw MeetServer.bad("matchId");
		}
		return m;
	}

	private long lastActivity(Store.Match m) {
		Store.Chat last = store.lastChat(m.id);
		return last == null ? m.creationTime : last.creationTime;
	}

	Object matchGet(Ctx c, XmlMatchGetParam p) throws ApiError {
		List<Store.Match> list = new ArrayList<>();
		if (p.matchId != null) {
			list.add(myMatch(c, p.matchId));
		} else {
			for (Store.Match m : store.matchs.values()) {
				if (m.has(c.me.id) && store.user(m.other(c.me.id)) != null) {
					list.add(m);
				}
			}
			list.sort(Comparator.comparingLong((Store.Match m) -> -lastActivity(m)));
		}
		XmlMatchGetOk ok = new XmlMatchGetOk();
		ok.matchs = new ArrayList<>();
		for (Store.Match m : ApiUsers.page(list, p.listOption)) {
			User u = store.user(m.other(c.me.id));
			XmlMatch x = Store.fill(new XmlMatch(), u.p, Store.PUBLIC);
			x.matchId = m.id;
			x.matchReqId = m.matchReqId;
			x.creationTime = Store.time(m.creationTime);
			x.highlight = m.highlight.getOrDefault(c.me.id, false);
			x.userId = u.id;
			x.firstName = Store.nz(u.str("firstName"));
			x.lastName = Store.nz(u.str("lastName"));
			x.isNew = store.isNew(u, server.newUserDays);
			x.isOnline = u.is("isOnline", false);
			x.featured = store.isPro(u);
			Store.Chat last = store.lastChat(m.id);
			if (last != null) {
				x.chatId = last.id;
				x.chatMsg = last.msg;
				x.chatTime = Store.time(last.creationTime);
				x.chatPicS3 = last.picS3;
				x.chatPicColor = last.picColor;
			}
			ok.matchs.add(x);
		}
		return ok;
	}

	Object matchSet(Ctx c, XmlMatchSetParam p) throws ApiError {
		Store.Match m = myMatch(c, p.matchId);
		if (p.highlight != null && p.highlight != m.highlight.getOrDefault(c.me.id, false)) {
			m.highlight.put(c.me.id, p.highlight);
			c.me.matchModTime = store.now();
		}
		XmlMatchSetOk ok = new XmlMatchSetOk();
		ok.matchId = m.id;
		ok.highlight = m.highlight.getOrDefault(c.me.id, false);
		return ok;
	}

	Object matchDel(Ctx c, XmlMatchDelParam p) throws ApiError {
		Store.Match m = myMatch(c, p.matchId);
		unmatch(store, m, c.me, store.now());
		XmlMatchDelOk ok = new XmlMatchDelOk();
		ok.matchId = m.id;
		return ok;
	}

	/** Ends a match with its chats; the other member hears of it. */
	static void unmatch(Store store, Store.Match m, User me, long now) {
		store.matchs.remove(m.id);
		store.chats.values().removeIf(ch -> ch.matchId == m.id);
		store.matchReqs.remove(m.matchReqId);
		me.matchModTime = now;
		User other = store.user(m.other(me.id));
		if (other != null) {
			other.matchModTime = now;
			store.push(other, "match_del", null, null, "match_id", String.valueOf(m.id));
		}
	}

	// ---- chats -----------------------------------------------------------------------------

	private XmlChat xmlChat(Store.Chat ch) {
		User u = store.users.get(ch.userId);
		XmlChat x = Store.fill(new XmlChat(), u.p, Store.PUBLIC);
		x.chatId = ch.id;
		x.creationTime = Store.time(ch.creationTime);
		x.hasRead = ch.hasRead;
		x.msg = ch.msg;
		x.picS3 = ch.picS3;
		x.picColor = ch.picColor;
		x.tag = ch.tag;
		x.userId = u.id;
		x.firstName = Store.nz(u.str("firstName"));
		x.lastName = Store.nz(u.str("lastName"));
		return x;
	}

	/**
	 * Chats newest first: the latest page, the page just after itemsAfter or the page just before
	 * itemsBefore. The other member's chats become read, and that member hears up to when.
	 */
	Object chatGet(Ctx c, XmlChatGetParam p) throws ApiError {
		Store.Match m = myMatch(c, p.matchId);
		XmlListOption o = p.listOption;
		Long after = o == null ? null : Store.parseTime(o.itemsAfter), before = o == null ? null : Store.parseTime(o.itemsBefore);
		int max = o == null || o.maxItems == null ? 100 : Math.max(0, o.maxItems);
		List<Store.Chat> all = new ArrayList<>();
		Store.Chat lastRead = null;
		for (Store.Chat ch : store.chats.values()) {
			if (ch.matchId != m.id) {
				continue;
			}
			if (ch.userId != c.me.id && !ch.hasRead) {
				ch.hasRead = true;
				lastRead = lastRead == null || ch.creationTime > lastRead.creationTime ? ch : lastRead;
			}
			if ((after == null || ch.creationTime > after) && (before == null || ch.creationTime < before)) {
				all.add(ch);
			}
		}
		all.sort(Comparator.comparingLong(ch -> ch.creationTime));
		List<Store.Chat> page = after != null && before == null
				? all.subList(0, Math.min(max, all.size()))
				: all.subList(Math.max(0, all.size() - max), all.size());
		XmlChatGetOk ok = new XmlChatGetOk();
		ok.matchId = m.id;
		ok.chats = new ArrayList<>();
		for (int i = page.size() - 1; i >= 0; i--) {
			ok.chats.add(xmlChat(page.get(i)));
		}
		c.me.chattingMatchId = m.id;
		m.highlight.put(c.me.id, false);
		if (lastRead != null) {
			User other = store.user(m.other(c.me.id));
			store.push(other, "chat_read", null, null, "match_id", String.valueOf(m.id), "last_chat_time", Store.time(lastRead.creationTime));
		}
		return ok;
	}

	Object chatNew(Ctx c, XmlChatNewParam p) throws ApiError {
		Store.Match m = myMatch(c, p.matchId);
		if (Store.empty(p.msg) && Store.empty(p.picS3)) {
			throw MeetServer.bad("msg");
		}
		if (p.msg != null && p.msg.length() > MAX_MSG_LEN) {
			throw MeetServer.bad("msg");
		}
		User other = store.user(m.other(c.me.id));
		Store.Chat ch = new Store.Chat();
		ch.id = store.nextId("chat");
		ch.matchId = m.id;
		ch.userId = c.me.id;
		ch.creationTime = store.now();
		ch.msg = Store.empty(p.msg) ? null : p.msg;
		ch.picS3 = Store.empty(p.picS3) ? null : p.picS3;
		ch.picColor = p.picColor;
		ch.tag = p.tag;
		store.chats.put(ch.id, ch);
		c.me.matchModTime = ch.creationTime;
		other.matchModTime = ch.creationTime;
		boolean inChat = other.chattingMatchId != null && other.chattingMatchId == m.id;
		if (!inChat) {
			m.highlight.put(other.id, true);
			other.markMatchs = true;
		}
		if (!other.blocked.contains(c.me.id)) {
			boolean alert = other.is("allowNotifs", true) && other.is("notifChat", true);
			String text = ch.msg != null ? c.me.name() + ": " + ch.msg : c.me.name() + " sent a photo";
			store.push(other, "chat", alert ? text : null, alert ? "meet_chat" : null,
					"match_id", String.valueOf(m.id), "chat_id", String.valueOf(ch.id));
		}
		XmlChatNewOk ok = new XmlChatNewOk();
		ok.chatId = ch.id;
		ok.matchId = m.id;
		ok.creationTime = Store.time(ch.creationTime);
		ok.msg = ch.msg;
		ok.picS3 = ch.picS3;
		ok.picColor = ch.picColor;
		ok.tag = ch.tag;
		return ok;
	}

	Object chatEnd(Ctx c, XmlChatEndParam p) {
		c.me.chattingMatchId = null;
		return new XmlChatEndOk();
	}
}
