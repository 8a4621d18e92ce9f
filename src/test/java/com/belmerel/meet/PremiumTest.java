package com.belmerel.meet;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.activity.CProfileActivity;
import com.belmerel.meet.activity.CPromotionActivity;
import com.belmerel.meet.activity.CPromotionsActivity;
import com.belmerel.meet.activity.CUpgradeActivity;
import com.belmerel.meet.control.CRcvdPromotionCell;
import com.belmerel.meet.db.DbPromotion;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.xml.XmlApiParam;
import com.belmerel.meet.xml.XmlPromotionCalcOk;
import com.belmerel.meet.xml.XmlPromotionCalcParam;
import com.belmerel.meet.xml.XmlPromotionGetOk;
import com.belmerel.meet.xml.XmlPromotionGetParam;
import com.belmerel.meet.xml.XmlPromotionSendParam;
import com.belmerel.meet.xml.XmlPurchase;
import com.belmerel.meet.xml.XmlPurchaseNewParam;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.simpleframework.xml.core.Persister;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTest {
	private static final double DAY = 24 * 3600;

	@Before
	public void emptyStoreCache() {
		CStore.getInstance().clearSkuDetailsDic();
	}

	@After
	public void unpaidStore() {
		BillingService.setStore(null);
	}

	/** Opens the Premium tab, waits for the prices and taps its button; returns the upgrade screen. */
	private static CUpgradeActivity openUpgrade(CMainActivity main) {
		tap(main.findViewById(R.id.premiumtab_viewgroup));
		waitFor(() -> main.findViewById(R.id.bottomloading_viewgroup) != null
				&& main.findViewById(R.id.bottomloading_viewgroup).getVisibility() == View.GONE);
		tap(main.findViewById(R.id.bottombutton_textview));
		return nextActivity(main, CUpgradeActivity.class);
	}

	/** Waits until some shown dialog has the text (another screen's dialog may be the latest). */
	private static void shown(String text) {
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), text) != null));
	}

	private static DbSetting setting() {
		return CData.getInstance().getSetting();
	}

	private static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What CClient.callAPI sends, posted as the user whose id and token are given; returns the answer. */
	private static String api(long userId, String token, String name, XmlApiParam p) throws Exception {
		return post(name, p, userId, token);
	}

	/** Signs out as log out does after user/logout, and forgets the terms answer, so the next login() makes a new account. */
	private static void signOut() {
		CClient.getInstance().didLogout();
		CData.getInstance().didLogout();
		CPrefs.remove("confirmedTerms");
		// screens the first session started and nobody opened
		for (android.content.Intent i; (i = shadowOf(CApp.getInstance()).getNextStartedActivity()) != null; ) {
		}
	}

	private static long myId() {
		return CClient.getInstance().getMyUserId();
	}

	private static String myToken() {
		return CPrefs.get("token", (String) null);
	}

	private static XmlPurchaseNewParam order(String productId, String orderId) {
		XmlPurchaseNewParam p = new XmlPurchaseNewParam();
		p.purchase = new XmlPurchase();
		p.purchase.androidProductId = productId;
		p.purchase.androidOrderId = orderId;
		p.purchase.androidOrderDate = CUtil.getXmlDateTimeFromDate(new java.util.Date());
		return p;
	}

	@Test
	public void premiumTabListsTheProPricesAndOpensTheUpgradeScreen() {
		CUpgradeActivity upgrade = openUpgrade(login(true, 1990));
		assertTrue(CStore.getInstance().containsSkuDetailsForSkus(java.util.Arrays.asList(CConfig.PRODUCT_ID_PRO_1MO,
				CConfig.PRODUCT_ID_PRO_3MO, CConfig.PRODUCT_ID_PRO_6MO, CConfig.PRODUCT_ID_PRO_1YR)));
		assertEquals(String.format(str(R.string.price_per_month), "$4.99"), text(upgrade, R.id.pro1mopricepermonth_textview));
		assertEquals(String.format(str(R.string.save_n_percent), "20"), text(upgrade, R.id.pro3motag_textview));
		assertEquals(View.GONE, upgrade.findViewById(R.id.remaining_viewgroup).getVisibility());
	}

	@Test
	public void paidPurchaseExtendsProTimeOnTheServerAndRestoreReadsItBack() {
		CUpgradeActivity upgrade = openUpgrade(login(true, 1990));
		BillingService.setStore(sku -> true);
		tap(upgrade.findViewById(R.id.pro3mo_viewgroup));
		shown(str(R.string.purchase_success_title) + "\n\n" + str(R.string.purchase_success_desc));
		Double exp = setting().proExpTime;
		assertTrue(exp > now() + 88 * DAY && exp < now() + 93 * DAY);
		assertFalse(CData.getInstance().needToPurchase());
		assertEquals(View.VISIBLE, upgrade.findViewById(R.id.remaining_viewgroup).getVisibility());

		setting().proExpTime = null;
		setting().save();
		tap(upgrade.findViewById(R.id.restore_textview));
		shown(str(R.string.restore_success_title) + "\n\n" + str(R.string.restore_success_desc));
		assertEquals(exp, setting().proExpTime);
	}

	@Test
	public void unpaidStoreGrantsNoProTimeAndPremiumStaysGated() {
		CUpgradeActivity upgrade = openUpgrade(login(false, 1992));
		tap(upgrade.findViewById(R.id.pro1yr_viewgroup));
		tap(upgrade.findViewById(R.id.restore_textview));
		shown(str(R.string.restore_success_title) + "\n\n" + str(R.string.restore_success_desc));
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			assertNull(find(d.getWindow().getDecorView(), str(R.string.purchase_success_title)));
		}
		assertNull(setting().proExpTime);
		assertTrue(CData.getInstance().needToPurchase());
		assertEquals(View.GONE, upgrade.findViewById(R.id.remaining_viewgroup).getVisibility());
		assertFalse(CClient.getInstance().hasIncompletePurchase());
	}

	@Test
	public void purchaseThatFailsToReachTheServerIsRetriedWhenMainOpens() {
		CUpgradeActivity upgrade = openUpgrade(login(true, 1990));
		BillingService.setStore(sku -> true);
		String serverUrl = CConfig.WEB_API_BASE_URL;
		CConfig.WEB_API_BASE_URL = "127.0.0.1:1";
		try {
			tap(upgrade.findViewById(R.id.pro1mo_viewgroup));
			waitFor(() -> CClient.getInstance().hasIncompletePurchase());
		} finally {
			CConfig.WEB_API_BASE_URL = serverUrl;
		}
		assertNull(setting().proExpTime);
		Robolectric.buildActivity(CMainActivity.class).setup();
		waitFor(() -> !CClient.getInstance().hasIncompletePurchase());
		assertTrue(setting().proExpTime > now() + 27 * DAY);
	}

	@Test
	public void serverCreditsAnOrderOnceAndOnlyToItsBuyer() throws Exception {
		login(false, 1991);
		long otherId = myId();
		String otherToken = myToken();
		signOut();
		login(true, 1990);
		String orderId = "GPA.test-" + System.nanoTime();
		String first = api(myId(), myToken(), "purchase/new", order(CConfig.PRODUCT_ID_PRO_1MO, orderId));
		assertTrue(first, first.contains("proExpTime"));
		assertEquals(first, api(myId(), myToken(), "purchase/new", order(CConfig.PRODUCT_ID_PRO_1MO, orderId)));
		String stolen = api(otherId, otherToken, "purchase/new", order(CConfig.PRODUCT_ID_PRO_1MO, orderId));
		assertTrue(stolen, stolen.contains("errorReason"));
		String unknown = api(myId(), myToken(), "purchase/new", order(CConfig.PRODUCT_ID_PROMOTION_SCALE1, orderId + "x"));
		assertTrue(unknown, unknown.contains("errorReason"));
	}

	@Test
	public void selfPromotionCountsItsAudiencePreviewsAndSendsAfterPayment() throws Exception {
		login(false, 1995);
		signOut();
		login(false, 1960);
		signOut();
		login(true, 1990);
		CPromotionActivity promo = Robolectric.buildActivity(CPromotionActivity.class).setup().get();
		waitFor(() -> text(promo, R.id.size_textview).startsWith("Audience: "));
		String shown = text(promo, R.id.size_textview);
		assertEquals(str(R.string.send_self_promotion_msg), text(promo, R.id.send_textview));

		tap(promo.findViewById(R.id.preview_viewgroup));
		waitFor(() -> "(10)".equals(text(promo, R.id.preview_textview)));

		((TextView) promo.findViewById(R.id.msg_edittext)).setText("Coffee this weekend?");
		BillingService.setStore(sku -> true);
		tap(promo.findViewById(R.id.send_viewgroup));
		tapInDialog(String.format(str(R.string.send_self_promotion_msg_with_limit), "20", "$0.99"));
		waitFor(() -> "Coffee this weekend?".equals(CData.getInstance().getSetting().promotionMessage));
		assertNotNull(setting().promotionAgeMin);
		assertFalse(CClient.getInstance().hasIncompletePurchase());
		// The age slider at its top, "50+", is sent as 0; the count shown before included the member over 50 as well.
		DbSetting s = setting();
		XmlPromotionCalcParam sent = new XmlPromotionCalcParam();
		sent.allowMale = s.promotionAllowMale;
		sent.allowFemale = s.promotionAllowFemale;
		sent.newUsersOnly = s.promotionNewUsersOnly;
		sent.ageMin = s.promotionAgeMin;
		sent.ageMax = s.promotionAgeMax;
		sent.distanceMax = s.promotionDistanceMax;
		assertEquals(Integer.valueOf(0), sent.ageMax);
		XmlPromotionCalcOk reached = new Persister().read(XmlPromotionCalcOk.class, api(myId(), myToken(), "promotion/calc", sent), false);
		assertEquals(String.format(str(R.string.audience_size_is_n), reached.audienceSize), shown);
	}

	@Test
	public void incompletePromotionIsResentAndItsFilterKeptApartFromTheSearchFilter() {
		login(true, 1990);
		Integer searchAgeMin = setting().ageMin;
		Integer searchAgeMax = setting().ageMax;
		// what CPromotionActivity records when promotion/send fails after payment
		CClient.getInstance().setIncompletePurchase(CConfig.PRODUCT_ID_PROMOTION_SCALE1, null, null);
		CPrefs.put("incompletePurchaseAllowMale", false);
		CPrefs.put("incompletePurchaseAllowFemale", true);
		CPrefs.put("incompletePurchaseNewUsersOnly", false);
		CPrefs.put("incompletePurchaseAgeMin", 30);
		CPrefs.put("incompletePurchaseAgeMax", 40);
		CPrefs.put("incompletePurchaseDistanceMax", 100);
		CPrefs.put("incompletePurchaseMessage", "Dinner?");
		CPrefs.put("incompletePurchaseAudienceSize", 3);

		Robolectric.buildActivity(CMainActivity.class).setup();
		shown(String.format(str(R.string.sent_self_promotion_msg), "3"));
		assertFalse(CClient.getInstance().hasIncompletePurchase());
		assertEquals(Integer.valueOf(30), setting().promotionAgeMin);
		assertEquals(Integer.valueOf(40), setting().promotionAgeMax);
		assertEquals(searchAgeMin, setting().ageMin);
		assertEquals(searchAgeMax, setting().ageMax);

		CPromotionActivity promo = Robolectric.buildActivity(CPromotionActivity.class).setup().get();
		assertEquals("30-40", text(promo, R.id.agevalue_textview));
		assertEquals("Dinner?", text(promo, R.id.msg_edittext));
	}

	@Test
	public void receivedPromotionIsListedAndTappingItClearsTheHighlightAndOpensTheProfile() throws Exception {
		login(true, 1990);
		long senderId = myId();
		String senderToken = myToken();
		signOut();
		login(false, 1995);
		XmlPromotionSendParam send = new XmlPromotionSendParam();
		send.allowFemale = true;
		send.allowMale = false;
		send.ageMin = 18;
		send.ageMax = 0;
		send.distanceMax = 0;
		send.newUsersOnly = false;
		send.message = "Hello from " + senderId;
		send.androidProductId = CConfig.PRODUCT_ID_PROMOTION_SCALE5;
		api(senderId, senderToken, "promotion/send", send);

		CPromotionsActivity list = Robolectric.buildActivity(CPromotionsActivity.class).setup().get();
		waitFor(() -> find(list.getWindow().getDecorView(), send.message) != null);
		RecyclerView rv = list.findViewById(R.id.list_recyclerview);
		CRcvdPromotionCell cell = (CRcvdPromotionCell) rv.findContainingViewHolder(find(list.getWindow().getDecorView(), send.message));
		assertTrue(cell.getDbPromotion().highlight);
		tap(cell.main_viewgroup);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(CProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		DbPromotion stored = new Select().from(DbPromotion.class).where("promotionRxId = ?", cell.getDbPromotion().promotionRxId).executeSingle();
		assertFalse(stored.highlight);
		waitFor(() -> !receivedHighlightOnServer());
	}

	private static boolean receivedHighlightOnServer() {
		try {
			return new Persister().read(XmlPromotionGetOk.class, api(myId(), myToken(), "promotion/get", new XmlPromotionGetParam()))
					.promotions.get(0).highlight;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
