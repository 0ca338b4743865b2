package com.calvetix.kaishutraditional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;
import backend.SmsGateway;

import com.calvetix.kaishutraditional.download.DownloadManager;
import com.calvetix.kaishutraditional.download.DownloadService;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.play.PlayerService;
import com.calvetix.kaishutraditional.player.PlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What every test needs: the backend stand-in, a fresh process (the app's singletons cleared),
 * and the host's part of Android: handing out service binders and idling the main looper while
 * answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String STORY_LIST = "[\"100016100001\",\"100016100002\",\"100016100003\",\"100016100004\",\"100016100005\",\"100016100006\",\"100016100007\",\"100016100008\",\"100016100009\"]";
	protected MyApplication app;
	protected ActivityController<PlayerActivity> playerController;
	protected PlayerService playerService;
	protected DownloadService downloadService;
	/** What MediaPlayer was asked to play, in order. */
	protected final List<DataSource> dataSources = new ArrayList<DataSource>();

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
		dataSources.clear();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			dataSources.add(dataSource);
			return new MediaInfo(90000, 0);
		});
		// A call that a device's player refuses in its state fails the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
	}

	/** The player screen on a story list, its services bound, once its first page is shown. */
	protected PlayerActivity openPlayer(String title, String params) throws Exception {
		final PlayerActivity player = openPlayerBound(title, params);
		waitFor(() -> rows(player) > 0);
		return player;
	}

	/** The player screen on a story list, once its services are bound. */
	protected PlayerActivity openPlayerBound(String title, String params) throws Exception {
		playerService = bindable(PlayerService.class);
		downloadService = bindable(DownloadService.class);
		playerController = Robolectric.buildActivity(PlayerActivity.class, playerIntent(title, params)).setup();
		final PlayerActivity player = playerController.get();
		waitFor(() -> player.getBinder() != null);
		return player;
	}

	protected Intent playerIntent(String title, String params) {
		Intent intent = new Intent(app, PlayerActivity.class);
		intent.putExtra("openTitle", title);
		intent.putExtra("openUrl", "/res/show_category/media/list");
		intent.putExtra("openParams", params);
		return intent;
	}

	/** Logs in as the owner of that phone, through the login screen and the code the SMS brought. */
	protected void logIn(String mobile) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.phone_edittext)).setText(mobile);
		login.findViewById(R.id.captcha_btn).performClick();
		waitFor(() -> SmsGateway.messages(mobile).size() > 0);
		((EditText) login.findViewById(R.id.captcha_edittext)).setText(SmsGateway.messages(mobile).get(0));
		login.findViewById(R.id.login_btn).performClick();
		waitFor(() -> app.isLogin());
		nextStarted();
	}

	/** Story row i as the list shows it. */
	protected static View row(Activity activity, int i) {
		return row(storyListView(activity), i);
	}

	/** Row i of a pull-to-refresh list, its own header left out. */
	protected static View row(PullToRefreshListView view, int i) {
		ListView list = view.getRefreshableView();
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** The user's pull from that end of a list, as the list reports it to its listener. */
	@SuppressWarnings("unchecked")
	protected static void pull(PullToRefreshListView view, PullToRefreshBase.Mode end) throws Exception {
		Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode");
		mode.setAccessible(true);
		mode.set(view, end);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
	}

	protected static PullToRefreshListView storyListView(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.playlist);
	}

	/** The story rows shown. */
	protected static int rows(Activity activity) {
		return rows(storyListView(activity));
	}

	/** The rows of a pull-to-refresh list, its own header and footer left out. */
	protected static int rows(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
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
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
		return service;
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}
}
