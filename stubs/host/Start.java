// Host stand-in for the start: plays Android's part (launching the manifest's launcher in CApp)
// under Robolectric, after starting the server replacement as its own process on 127.0.0.1.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerel.meet.CApp;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.activity.CGateActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final int PORT = Integer.getInteger("meet.server.port", 8765);

	public static void main(String[] args) throws Exception {
		StringBuilder classPath = new StringBuilder();
		for (URL url : ((URLClassLoader) Start.class.getClassLoader()).getURLs()) {
			classPath.append(new File(url.toURI()).getPath()).append(File.pathSeparator);
		}
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dmeet.server.port=" + PORT, "-cp", classPath.toString(), "meetserver.MeetServer")
				.inheritIO().start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.destroy();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		CConfig.WEB_API_PROTOCOL = "http";
		CConfig.WEB_API_BASE_URL = "127.0.0.1:" + PORT;
		CConfig.S3_ENDPOINT = "http://127.0.0.1:" + PORT;
		CConfig.COGNITO_ENDPOINT = CConfig.S3_ENDPOINT;
		CConfig.CF_URI_PREFIX = CConfig.S3_ENDPOINT + "/cf/%s";
		CS3Mgr.getInstance().setup(CApp.getInstance());
		Activity gate = Robolectric.buildActivity(CGateActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View root = gate.getWindow().getDecorView();
		System.out.println("Screen: " + gate.getClass().getSimpleName());
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/gate.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
