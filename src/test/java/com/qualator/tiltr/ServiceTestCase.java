package com.qualator.tiltr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;
import com.qualator.tiltr.util.TiltrMemoryCache;
import com.qualator.tiltr.util.TiltrPlayer;
import com.qualator.tiltr.util.Utilities;
import com.qualator.tiltr.util.VerticalPagingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.TiltrService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the service stand-in for each test, points the app at it and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {

	protected TiltrService service;
	protected Application app;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startService() throws Exception {
		service = TiltrService.start(0);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("preferences", 0).edit().putString("service_url", service.url())
				.putString("google_url", service.googleUrl()).commit();
		Utilities.createFolders();
		MainFeed.client = new MobileServiceClient(service.url(), null, app);
		MainFeed.currentUser = null;
		MainFeed.videos.clear();
		MainFeed.visibleRow = 0;
		MainFeed.shouldCacheSingle = false;
		MainFeed.toShareVideo = null;
		MainFeed.fragment = null;
		TiltrPlayer.shouldUseGyro = true;
		VerticalPagingFragment.views.clear();
		WatchSequence.videoForLaterShouldBeRemoved = false;
		TiltrMemoryCache.getSharedManager().clearAllBitmaps(0);
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	protected ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	/** Three gravity events of a phone tilted so that the players pick frame k of n. */
	protected void tiltTo(int k, int n) {
		double roll = (k + 0.5) / n - 0.5;
		Sensor gravity = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GRAVITY);
		float[] values = { (float) (-SensorManager.GRAVITY_EARTH * Math.sin(roll)), 0f, (float) (SensorManager.GRAVITY_EARTH * Math.cos(roll)) };
		for (int i = 0; i < 3; i++) {
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, values).build(), gravity);
		}
	}

	/** True when the bitmap's centre is frame k of n of a seed sequence, JPEG losses aside. */
	protected static boolean showsFrame(Bitmap frame, int k, int n) {
		if (frame == null || frame.isRecycled()) {
			return false;
		}
		int shown = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		int expected = TiltrService.frameColor(k, n);
		return Math.abs(Color.red(shown) - ((expected >> 16) & 0xff)) < 24 && Math.abs(Color.green(shown) - ((expected >> 8) & 0xff)) < 24
				&& Math.abs(Color.blue(shown) - (expected & 0xff)) < 24;
	}

	/** Creates, starts, resumes and shows an activity; it is closed when the test ends. */
	protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		started.add(0, controller);
		return controller.setup();
	}

	/** Opens a screen over another in the system's order: the one below pauses, the new one comes up, the one below stops. */
	protected <T extends Activity> ActivityController<T> startOver(ActivityController<?> below, Class<T> type, Intent intent) {
		below.pause();
		ActivityController<T> top = start(type, intent);
		below.stop();
		return top;
	}

	/** Back from the top screen to the one below it, in the system's order. */
	protected static void back(ActivityController<?> top, ActivityController<?> below) {
		top.pause();
		below.restart().resume();
		top.stop().destroy();
	}

	/**
	 * Ends what the test started: its activities are closed, newest first, so that their windows
	 * are drawn no more, and the background tasks and service calls run out before the service
	 * stops, so that none of them reaches the next test.
	 */
	@After
	public void stopService() throws InterruptedException {
		for (ActivityController<?> controller : started) {
			controller.close();
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor calls = ReflectionHelpers.getStaticField(MobileServiceClient.class, "EXECUTOR");
		long deadline = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while ((tasks.getActiveCount() > 0 || calls.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle())
				&& System.currentTimeMillis() < deadline);
		service.stop();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Signs a seed user in as the app does: in the local store and in MainFeed.currentUser. */
	protected User signIn(String userId) {
		JsonObject row = null;
		for (int i = 0; i < service.table("Tiltr_users").size(); i++) {
			JsonObject candidate = service.table("Tiltr_users").get(i).getAsJsonObject();
			if (candidate.get("id").getAsString().equals(userId)) {
				row = candidate;
			}
		}
		User user = new User(userId, row.get("email_address").getAsString(), row.get("tiltr_username").getAsString(),
				row.get("profile_picture_url").getAsString(), "", "");
		TiltrCoreDataService store = new TiltrCoreDataService(app);
		store.open();
		store.setCurrentUser(user);
		Utilities.setConnectedWithGoogle(app);
		MainFeed.currentUser = user;
		return user;
	}
}
