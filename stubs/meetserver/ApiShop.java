// Stand-in for the app's server: the purchase/* and promotion/* calls.
package meetserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.xml.*;

import meetserver.MeetServer.ApiError;
import meetserver.MeetServer.Ctx;
import meetserver.Store.User;

class ApiShop {
	private final MeetServer server;
	private final Store store;
	private final ApiUsers users;

	ApiShop(MeetServer server, ApiUsers users) {
		this.server = server;
		this.store = server.store;
		this.users = users;
	}

	static int months(String productId) {
		if (CConfig.PRODUCT_ID_PRO_1MO.equals(productId)) {
			return 1;
		} else if (CConfig.PRODUCT_ID_PRO_3MO.equals(productId)) {
			return 3;
		} else if (CConfig.PRODUCT_ID_PRO_6MO.equals(productId)) {
			return 6;
		} else if (CConfig.PRODUCT_ID_PRO_1YR.equals(productId)) {
			return 12;
		}
		return 0;
	}

	static int audienceCap(String productId) {
		String[] ids = {CConfig.PRODUCT_ID_PROMOTION_SCALE1, CConfig.PRODUCT_ID_PROMOTION_SCALE2, CConfig.PRODUCT_ID_PROMOTION_SCALE3,
				CConfig.PRODUCT_ID_PROMOTION_SCALE4, CConfig.PRODUCT_ID_PROMOTION_SCALE5};
		int[] caps = {CConfig.PROMOTION_SCALE1_MAX_AUDIENCE_SIZE, CConfig.PROMOTION_SCALE2_MAX_AUDIENCE_SIZE, CConfig.PROMOTION_SCALE3_MAX_AUDIENCE_SIZE,
				CConfig.PROMOTION_SCALE4_MAX_AUDIENCE_SIZE, CConfig.PROMOTION_SCALE5_MAX_AUDIENCE_SIZE};
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(productId)) {
				return caps[i];
			}
		}
		return 0;
	}

	// ---- purchases -------------------------------------------------------------------------

	/** Extends pro time by the product's months; an order already credited is not credited again. */
	Object purchaseNew(Ctx c, XmlPurchaseNewParam p) throws ApiError {
		XmlPurchase x = p.purchase;
		if (x == null || Store.empty(x.androidProductId) || months(x.androidProductId) == 0) {
			throw MeetServer.bad("androidProductId");
		}
		if (Store.empty(x.androidOrderId)) {
			throw MeetServer.bad("androidOrderId");
		}
		Store.Purchase old = store.purchases.get(x.androidOrderId);
		if (old != null && old.userId != c.me.id) {
			throw MeetServer.exists("androidOrderId");
		}
		if (old == null) {
			Store.Purchase pu = new Store.Purchase();
			pu.orderId = x.androidOrderId;
			pu.productId = x.androidProductId;
			pu.orderDate = x.androidOrderDate;
			pu.userId = c.me.id;
			pu.months = months(x.androidProductId);
			pu.creationTime = store.now();
			store.purchases.put(pu.orderId, pu);
			long from = Math.max(System.currentTimeMillis(), c.me.proExpTime == null ? 0 : c.me.proExpTime);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(from);
			cal.add(Calendar.MONTH, pu.months);
			c.me.proExpTime = cal.getTimeInMillis();
			c.me.userModTime = pu.creationTime;
		}
		XmlPurchaseNewOk ok = new XmlPurchaseNewOk();
		ok.proExpTime = Store.time(c.me.proExpTime);
		return ok;
	}

	Object purchaseRestore(Ctx c, XmlPurchaseRestoreParam p) {
		XmlPurchaseRestoreOk ok = new XmlPurchaseRestoreOk();
		ok.proExpTime = Store.time(c.me.proExpTime);
		return ok;
	}

	// ---- promotions ------------------------------------------------------------------------

	/** Members who would receive a promotion with this filter, nearest first. */
	private List<User> audience(User me, Boolean allowMale, Boolean allowFemale, Integer ageMin, Integer ageMax, Integer distanceMax, Boolean newOnly) {
		List<User> list = new ArrayList<>();
		for (User u : store.users.values()) {
			if (u.deleted || u.id == me.id || !u.is("active", true) || store.blockedEither(me, u)
					|| !u.is("allowNotifs", true) || !u.is("notifPromotion", true)) {
				continue;
			}
			if (users.audience(me, u, Boolean.TRUE.equals(allowMale), Boolean.TRUE.equals(allowFemale), ageMin, ageMax, distanceMax, Boolean.TRUE.equals(newOnly))) {
				list.add(u);
			}
		}
		list.sort(Comparator.comparingDouble((User u) -> {
			Double d = Store.distance(me, u);
			return d == null ? Double.MAX_VALUE : d;
		}).thenComparingLong(u -> u.id));
		return list;
	}

	Object calc(Ctx c, XmlPromotionCalcParam p) {
		XmlPromotionCalcOk ok = new XmlPromotionCalcOk();
		ok.audienceSize = audience(c.me, p.allowMale, p.allowFemale, p.ageMin, p.ageMax, p.distanceMax, p.newUsersOnly).size();
		return ok;
	}

	Object send(Ctx c, XmlPromotionSendParam p) throws ApiError {
		User me = c.me;
		int cap = audienceCap(p.androidProductId);
		if (cap == 0) {
			throw MeetServer.bad("androidProductId");
		}
		if (Store.empty(p.message)) {
			throw MeetServer.bad("message");
		}
		List<User> audience = audience(me, p.allowMale, p.allowFemale, p.ageMin, p.ageMax, p.distanceMax, p.newUsersOnly);
		long now = store.now();
		Store.PromotionTx tx = new Store.PromotionTx();
		tx.id = store.nextId("promotionTx");
		tx.userId = me.id;
		tx.creationTime = now;
		tx.message = p.message.trim();
		tx.productId = p.androidProductId;
		tx.audienceSize = Math.min(cap, audience.size());
		store.promotionTxs.put(tx.id, tx);
		for (User u : audience.subList(0, tx.audienceSize)) {
			Store.PromotionRx rx = new Store.PromotionRx();
			rx.id = store.nextId("promotionRx");
			rx.txId = tx.id;
			rx.userId = u.id;
			rx.creationTime = now;
			store.promotionRxs.put(rx.id, rx);
			u.markPromotions = true;
			u.markMeets = true;
			store.push(u, "promotion", me.name() + ": " + tx.message, "default", "host_user_id", String.valueOf(me.id));
		}
		me.p.put("promotionAllowMale", Boolean.TRUE.equals(p.allowMale));
		me.p.put("promotionAllowFemale", Boolean.TRUE.equals(p.allowFemale));
		me.p.put("promotionAgeMin", p.ageMin);
		me.p.put("promotionAgeMax", p.ageMax);
		me.p.put("promotionDistanceMax", p.distanceMax);
		me.p.put("promotionNewUsersOnly", Boolean.TRUE.equals(p.newUsersOnly));
		me.p.put("promotionMessage", tx.message);
		me.userModTime = now;
		XmlPromotionSendOk ok = new XmlPromotionSendOk();
		ok.receivedAudienceSize = tx.audienceSize;
		return ok;
	}

	/** Sends the promotion to the sender's own device only. */
	Object preview(Ctx c, XmlPromotionPreviewParam p) throws ApiError {
		if (Store.empty(c.me.str("androidDeviceId"))) {
			throw MeetServer.inconsistent("Device Id");
		}
		if (Store.empty(p.message)) {
			throw MeetServer.bad("message");
		}
		store.push(c.me, "promotion_preview", c.me.name() + ": " + p.message.trim(), "default", "host_user_id", String.valueOf(c.me.id));
		return new XmlPromotionPreviewOk();
	}

	/** Promotions I received, newest first. */
	Object get(Ctx c, XmlPromotionGetParam p) {
		List<Store.PromotionRx> list = new ArrayList<>();
		for (Store.PromotionRx rx : store.promotionRxs.values()) {
			Store.PromotionTx tx = store.promotionTxs.get(rx.txId);
			User sender = tx == null ? null : store.user(tx.userId);
			if (rx.userId == c.me.id && sender != null && !c.me.blocked.contains(sender.id)) {
				list.add(rx);
			}
		}
		list.sort(Comparator.comparingLong((Store.PromotionRx rx) -> -rx.creationTime).thenComparingLong(rx -> -rx.id));
		XmlPromotionGetOk ok = new XmlPromotionGetOk();
		ok.promotions = new ArrayList<>();
		for (Store.PromotionRx rx : ApiUsers.page(list, p.listOption)) {
			Store.PromotionTx tx = store.promotionTxs.get(rx.txId);
			User u = store.user(tx.userId);
			XmlPromotion x = Store.fill(new XmlPromotion(), u.p, Store.PUBLIC);
			x.promotionRxId = rx.id;
			x.promotionTxId = tx.id;
			x.promotionMessage = tx.message;
			x.creationTime = Store.time(rx.creationTime);
			x.highlight = rx.highlight;
			x.userId = u.id;
			x.firstName = Store.nz(u.str("firstName"));
			x.lastName = Store.nz(u.str("lastName"));
			x.revealed = store.revealed(c.me, u);
			x.isNew = store.isNew(u, server.newUserDays);
			x.isOnline = u.is("isOnline", false);
			x.featured = store.isPro(u);
			x.numLikes = u.likedBy.size();
			ok.promotions.add(x);
		}
		return ok;
	}

	Object set(Ctx c, XmlPromotionSetParam p) throws ApiError {
		Store.PromotionRx rx = p.promotionRxId == null ? null : store.promotionRxs.get(p.promotionRxId);
		if (rx == null || rx.userId != c.me.id) {
			throw MeetServer.bad("promotionRxId");
		}
		if (p.highlight != null) {
			rx.highlight = p.highlight;
		}
		XmlPromotionSetOk ok = new XmlPromotionSetOk();
		ok.promotionRxId = rx.id;
		ok.highlight = rx.highlight;
		return ok;
	}
}
