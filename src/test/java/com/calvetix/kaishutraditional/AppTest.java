package com.calvetix.kaishutraditional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import com.calvetix.kaishutraditional.download.DownloadManager;
import com.calvetix.kaishutraditional.play.PlayerManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What every test needs: the backend stand-in, a fresh process (the app's singletons cleared),
 * and the host's part of Android: handing out service binders and idling the main looper while
 * answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MyApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void newProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { PlayerManager.class, DownloadManager.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** As Android would: creates the real service and hands its binder to bindService. */
	protected <T extends Service> T bindable(Class<T> serviceClass) {
		T service = Robolectric.buildService(serviceClass).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
				service.onBind(new Intent(app, serviceClass)));
		return service;
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
