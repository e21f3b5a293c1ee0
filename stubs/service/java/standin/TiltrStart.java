/*
 * The start: Robolectric is the host. It starts the service stand-in with its seed data, points the
 * app's address settings at it, gives the device the seed Google account, launches the launcher
 * activity that the manifest declares, and saves a PNG of the screen (-Dtiltr.screenshot, default
 * target/tiltr-start.png). Run: mvn -B test -Dtest=TiltrStart
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltrStart {

	@Test
	public void start() throws Exception {
		TiltrService service = TiltrService.start(Integer.getInteger("tiltr.port", 0));
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences", 0).edit()
				.putString("service_url", service.url()).putString("google_url", service.googleUrl()).commit();
		String account = service.table("Tiltr_users").get(0).getAsJsonObject().get("email_address").getAsString();
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		String path = System.getProperty("tiltr.screenshot", "target/tiltr-start.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + " against " + service.url() + "; screen saved to " + path);
		service.stop();
	}
}
