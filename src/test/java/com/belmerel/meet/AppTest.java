package com.belmerel.meet;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerel.meet.activity.CGateActivity;
import com.belmerel.meet.activity.CMainActivity;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CLoginButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import meetserver.MeetServer;

import com.belmerel.meet.xml.XmlApiParam;

import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the server replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static MeetServer server;
	static int accounts;
	static final List<ActivityController<?>> screens = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new MeetServer(0).start();
		}
	}

	@Before
	public void pointAtServer() {
		CConfig.WEB_API_PROTOCOL = "http";
		CConfig.WEB_API_BASE_URL = "127.0.0.1:" + server.getPort();
		CConfig.S3_ENDPOINT = "http://127.0.0.1:" + server.getPort();
		CConfig.COGNITO_ENDPOINT = CConfig.S3_ENDPOINT;
		CConfig.CF_URI_PREFIX = CConfig.S3_ENDPOINT + "/cf/%s";
		CS3Mgr.getInstance().setup(CApp.getInstance());
		System.setProperty("standin.gcm.pollMillis", "0");
		// A new process has no alert up; the static one would outlive the last test's app.
		CUtil.setCurrentAlertView(null);
	}

	/** Closes the screens opened through open(), as the end of the process or a logout would. */
	@After
	public void endProcess() {
		closeScreens();
	}

	static void closeScreens() {
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.get().finish();
				screen.pause().stop().destroy();
			}
		}
		screens.clear();
	}

	/** Runs the main looper until the condition holds; answers arrive from Volley's threads. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Plays Android's part: runs the services the app started. */
	static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(CApp.getInstance()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void tap(View view) {
		// CSingleClickListener drops taps closer than 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(view.performClick());
	}

	static View find(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the shown dialog that has the given text, and returns it. */
	static Dialog dialogWith(String text) {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
		return ShadowDialog.getLatestDialog();
	}

	static void tapInDialog(String text) {
		tap(find(dialogWith(text).getWindow().getDecorView(), text));
	}

	static String str(int id) {
		return CApp.getInstance().getString(id);
	}

	/** A new Facebook account each call, so tests don't share server users. */
	static String newAccount() {
		String account = "fbuser" + (++accounts) + "x" + System.nanoTime();
		System.setProperty("standin.facebook.account", account);
		return account;
	}

	/** Signs a new user in on the gate with Facebook, answering the gender and birth year questions. */
	static CMainActivity login(boolean male, int birthYear) {
		newAccount();
		// A later login in the same test is a new user, not the auto-login of the last one, and
		// the last one's screens close as on logout.
		CPrefs.remove("autoLoginWithFacebook");
		boolean termsConfirmed = CPrefs.get("confirmedTerms", false);
		closeScreens();
		CGateActivity gate = open(Robolectric.buildActivity(CGateActivity.class));
		ViewGroup pager = gate.findViewById(R.id.login_viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof CLoginButton && ((CLoginButton) pager.getChildAt(i)).getLoginKind() == 0) {
				tap(((CLoginButton) pager.getChildAt(i)).bgr_imageview);
			}
		}
		if (!termsConfirmed) {
			tapInDialog(str(R.string.agree));
		}
		tapInDialog(str(male ? R.string.male : R.string.female));
		tapInDialog(str(R.string.yes));
		((CAlertView) dialogWith(str(R.string.input_birthyear))).getEditText().setText(String.valueOf(birthYear));
		tapInDialog(str(R.string.done));
		return nextActivity(gate, CMainActivity.class);
	}

	static <T extends Activity> T nextActivity(Activity from, Class<T> type) {
		waitFor(() -> {
			// Drops started intents that name no activity, such as a permission request.
			while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
				shadowOf(from).getNextStartedActivity();
			}
			return shadowOf(from).peekNextStartedActivity() != null
				&& type.getName().equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
		});
		return open(Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()));
	}

	static <T extends Activity> T open(ActivityController<T> screen) {
		screens.add(screen);
		return screen.setup().get();
	}

	/** Posts the param as another member would, signed by CClient.callAPI's rule (no user: no token, no id); returns the answer. */
	static String post(String name, XmlApiParam param, Long userId, String token) throws Exception {
		param.accessKey = "YOUR_ACCESS_KEY";
		param.clientApiVersion = 1.1;
		param.myUserId = userId;
		param.secureKey = CUtil.getMD5((userId != null && token != null ? token : "") + "api/" + name + (userId != null ? userId : "") + param.accessKey);
		StringWriter xml = new StringWriter();
		new Persister().write(param, xml);
		HttpURLConnection http = (HttpURLConnection) new URL(CUtil.getServerUrl("api/" + name)).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(("apiParam=" + URLEncoder.encode(xml.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
