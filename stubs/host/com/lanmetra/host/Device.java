/*
 * Host stand-in: the phone the app runs on. Under Robolectric (PAUSED looper) it does what Android does for the app:
 * launches the manifest's launcher activity with the launcher intent; builds and resumes each activity the app starts
 * for one of its own components (a back stack: CLEAR_TASK, CLEAR_TOP and SINGLE_TOP kept, a finishing activity
 * paused, stopped and destroyed and the one below resumed, results delivered); creates the app's services (bindable
 * ones at start, so bindService connects) and drives onStartCommand; mounts external storage, gives MediaPlayer media
 * info and fires SurfaceView holder callbacks; and lets another app (a stand-in browser, dialer, mail and share
 * target) take the implicit intents meant for one. It runs the main looper and waits for background work until the
 * screen settles, then prints what a user sees: the screen's visible texts in order (ActionBar title and tabs
 * included, a WebView's page text from WebEngine, whose links it taps), dialogs and popups, toasts, new notifications
 * and the intents handed to another app.
 * As the push service it hands the app a message (through GCM's stand-in); as the shade it sends a tapped notification's intent.
 * It presents one cast receiver on the network (through the Cast framework's stand-in).
 * Steps: a case each in step().
 * It can be a phone with Google Play services, an Amazon device or neither, with a GPS fix it reports while the app listens.
 */
package com.lanmetra.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public class Device
{
	public static final String OTHER_APP = "com.example.otherapp";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<String, ServiceController<? extends Service>>();
	private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	private final Map<Notification, String> notified = new IdentityHashMap<Notification, String>();
	private final StringBuilder events = new StringBuilder();
	private final List<Notification> shade = new ArrayList<Notification>();
	private final boolean echo;
	private boolean background;
	private Activity any;
	private int startId;
	private final String maker = Build.MANUFACTURER;
	private android.location.Location fix;
	private final Set<ShadowMediaPlayer> players = Collections.newSetFromMap(new java.util.WeakHashMap<ShadowMediaPlayer, Boolean>());
	private final Map<View, Object> surfaces = new java.util.WeakHashMap<View, Object>(); // each SurfaceView's attachment whose surface is created

	/** An activity of the app on the back stack, or (controller null) another app in front of it. */
	private static class Entry
	{
		ActivityController<? extends Activity> controller;
		Intent intent;
		boolean resumed;
		boolean stopped = true;
		Entry caller;

		Activity activity()
		{
			return controller.get();
		}
	}

	/** A healthy server, mounted storage, the other app and the app's bindable services; echo prints each report. */
	public Device(boolean echo)
	{
		this.echo = echo;
		server("start");
		server("setDown", false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// background work ends before device time moves on, however it moves: a step's idling, or a frame that the app
		// schedules while it works (Robolectric moves the clock on for each); so how fast this machine is changes nothing
		Class<?> clockListener = ReflectionHelpers.loadClass(ShadowPausedSystemClock.class.getClassLoader(), ShadowPausedSystemClock.class.getName() + "$Listener");
		Object waiter = java.lang.reflect.Proxy.newProxyInstance(clockListener.getClassLoader(), new Class<?>[] {clockListener}, new java.lang.reflect.InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws ReflectiveOperationException
			{
				if (method.getDeclaringClass() == Object.class)
					return method.invoke(this, args);
				if (Looper.getMainLooper().isCurrentThread())
					waitForBackground();
				return null;
			}
		});
		ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "addListener", ReflectionHelpers.ClassParameter.from(clockListener, waiter));
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return media((String) ReflectionHelpers.getField(source, "dataSource"));
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.add(shadow);
			}
		});
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName other = new ComponentName(OTHER_APP, OTHER_APP + ".Main");
		pm.addActivityIfNotPresent(other);
		pm.addIntentFilterForActivity(other, filter(null, new String[] {Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL, Intent.ACTION_SENDTO},
				"http", "https", "tel", "mailto", "sms", "smsto", "geo", "market", "rtsp"));
		pm.addIntentFilterForActivity(other, filter("*/*", new String[] {Intent.ACTION_VIEW}, "http", "https", "rtsp", "file", "content"));
		pm.addIntentFilterForActivity(other, filter("*/*", new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}));
		pm.addIntentFilterForActivity(other, filter(null, new String[] {Intent.ACTION_DIAL}));
		pm.addIntentFilterForActivity(other, filter(null, new String[] {Intent.ACTION_INSERT}, "content")); // a calendar
		pm.addIntentFilterForActivity(other, filter(null, new String[] {Intent.ACTION_CHOOSER})); // the system's chooser
		try
		{
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
			{
				ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class));
				// Unlike Android, which creates a service before binding it and only when the app
				// binds, each service here is asked for its binder before create() runs. One that
				// returns a binder is then created at once, whether or not the app ever binds it.
				IBinder binder = service.get().onBind(new Intent().setClassName(app, info.name));
				if (binder != null)
				{
					services.put(info.name, service.create());
					shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), binder);
				}
			}
		}
		catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Calls the server stand-in started outside the Robolectric sandbox (one server per JVM), e.g. "requests". */
	public static Object server(String method, Object... args)
	{
		try
		{
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("com.lanmetra.host.PlatformServer");
			for (java.lang.reflect.Method m : server.getMethods())
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
					return m.invoke(null, args);
			throw new IllegalArgumentException(method);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** What the phone's media engine finds at a source: a file that plays to its end (an MP4's movie header gives its
	 * duration), a stream with no duration that plays on (live), or nothing to prepare when it can't be had (follow()
	 * reports the error). Its first frame shows as it starts playing. */
	private static ShadowMediaPlayer.MediaInfo media(String source)
	{
		int duration = -1;
		try (java.io.InputStream in = new java.net.URL(source).openStream())
		{
			byte[] media = in.readAllBytes();
			int at = new String(media, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4; // version, flags, times, timescale, duration
			java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(media);
			if (at >= 4) // version 1 has 64-bit times and duration
				duration = (int) (media[at] == 1 ? header.getLong(at + 24) * 1000 / header.getInt(at + 20) : (header.getInt(at + 16) & 0xffffffffL) * 1000 / header.getInt(at + 12));
		}
		catch (IOException e)
		{
			return new ShadowMediaPlayer.MediaInfo(0, -1);
		}
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration < 0 ? Integer.MAX_VALUE : duration, 0);
		info.duration = duration;
		info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		return info;
	}

	/** The kind of phone: google (Google Play services installed), amazon (an Amazon device, Amazon maps), nomaps (neither). */
	private void device(String kind)
	{
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.removePackage("com.google.android.gms");
		if (kind.equals("google"))
		{
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			gms.applicationInfo = new android.content.pm.ApplicationInfo();
			gms.applicationInfo.packageName = gms.packageName;
			pm.installPackage(gms);
		}
		ShadowBuild.setManufacturer(kind.equals("amazon") ? "Amazon" : maker);
	}

	/** The phone knows where it is: a GPS fix at lat,lng, which the app is allowed to read. */
	private void locate(String latLng)
	{
		// Both location permissions are granted without the app asking or the user seeing a
		// prompt, unlike Android 6 and later, where these dangerous permissions need a runtime
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(latLng.split(",")[0]));
		fix.setLongitude(Double.parseDouble(latLng.split(",")[1]));
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	/** Leading server: steps first, then the launch, then each step: the reports, as printed. */
	public String run(List<String> steps)
	{
		StringBuilder all = new StringBuilder();
		int i = 0;
		while (i < steps.size() && steps.get(i).startsWith("server:"))
			step(steps.get(i++));
		all.append(launch());
		for (; i < steps.size(); i++)
			all.append(step(steps.get(i)));
		return all.toString();
	}

	/** The user taps the app's icon: the manifest's launcher activity with the launcher intent. */
	public String launch()
	{
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		return report("launch");
	}

	public String step(String step)
	{
		int colon = step.indexOf(':');
		String kind = colon < 0 ? step : step.substring(0, colon);
		String arg = colon < 0 ? "" : step.substring(colon + 1);
		switch (kind)
		{
			case "tap":
				tap(arg, 0);
				break;
			case "taps": // taps in quick succession, e.g. on an overlay that shows its buttons only for a while
				for (String target : arg.split("\\|"))
				{
					tap(target, 0);
					idle(300);
				}
				break;
			case "hold":
				int last = arg.lastIndexOf(':');
				tap(arg.substring(0, last), (long) (Double.parseDouble(arg.substring(last + 1)) * 1000));
				break;
			case "swipe":
				swipe(arg);
				break;
			case "type":
				TextView field = (TextView) find(arg.substring(0, arg.indexOf('=')));
				field.requestFocus();
				field.setText(arg.substring(arg.indexOf('=') + 1));
				break;
			case "install":
				ComponentName installed = new ComponentName(OTHER_APP, OTHER_APP + "." + arg);
				shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed);
				shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed, filter("*/*", new String[] {Intent.ACTION_SEND}));
				break;
			case "back":
				back();
				break;
			case "menu":
				menu(arg);
				break;
			case "wait":
				for (long left = (long) (Double.parseDouble(arg) * 1000), due; left > 0; left -= due)
				{
					// up to the next task due, so that background work started by it is waited for
					waitForBackground();
					follow();
					Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
					due = next.isZero() ? left : Math.max(1, Math.min(left, next.toMillis() - SystemClock.uptimeMillis()));
					idle(due);
				}
				break;
			case "key":
				// a media key: Android hands it to the app's media button receiver, down then up
				Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
				key.setComponent(new ComponentName(app, app.getPackageManager().queryBroadcastReceivers(key, 0).get(0).activityInfo.name));
				for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
					app.sendBroadcast(new Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + arg.toUpperCase()))));
				break;
			case "noisy":
				// the headphones are pulled out
				app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
				break;
			case "notification":
				// a tap on a button of the latest notification's own layout, by its text, description or #id
				List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
				View layout = all.get(all.size() - 1).contentView.apply(app, null);
				for (View view : views(layout))
					if (arg.startsWith("#") ? view.getId() > 0 && arg.substring(1).equals(name(view.getId())) : matches(view, arg, true))
						view.performClick();
				break;
			case "open":
				open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
				break;
			case "background":
				if (top() != null && top().controller != null)
					stop(top());
				background = true;
				break;
			case "foreground":
				background = false;
				resume(top());
				break;
			case "shot":
				events.append("shot: ").append(shot(arg)).append('\n');
				break;
			case "device":
				device(arg);
				break;
			case "location":
				locate(arg);
				break;
			case "server":
				server("setDown", arg.equals("down"));
				break;
			case "push":
				Bundle data = new Bundle();
				for (Map.Entry<String, JsonElement> extra : new JsonParser().parse(arg).getAsJsonObject().entrySet())
					data.putString(extra.getKey(), extra.getValue().isJsonPrimitive() ? extra.getValue().getAsString() : extra.getValue().toString());
				GoogleCloudMessaging.deliver(app, data);
				break;
			case "tap-notification":
				tapNotification(Integer.parseInt(arg));
				break;
			case "cast":
				cast(arg);
				break;
			default:
				throw new IllegalArgumentException("no such step: " + step);
		}
		return report(step);
	}

	// ---- following the app

	/** Runs the main looper and the background work until the screen settles: nothing changes for 3 s of device time. */
	private void settle()
	{
		String last = null;
		int quiet = 0;
		long deadline = System.currentTimeMillis() + 60000;
		while (quiet < 30 && System.currentTimeMillis() < deadline)
		{
			sleep(10);
			waitForBackground();
			idle(100);
			boolean acted = follow();
			String now = screen().replaceAll("\\d", "0"); // a clock ticking on the screen is no change
			boolean busy = acted || !now.equals(last) || busy();
			quiet = busy ? 0 : quiet + 1;
			last = now;
		}
	}

	/** Lets device time pass: the main looper runs what falls due and the views compute their scroll as a frame would;
	 * the frame's pre-draw pass runs too (Robolectric's windows are not shown, so a change draws no frame). */
	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (View root : windows())
		{
			frame(root);
			root.getViewTreeObserver().dispatchOnPreDraw();
		}
	}

	private void frame(View view)
	{
		view.computeScroll();
		Object attached = view instanceof SurfaceView ? ReflectionHelpers.getField(view, "mWindowAttachCount") : null; // attached again: a new surface
		if (attached != null && !attached.equals(surfaces.put(view, attached)))
		{
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
			{
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
			}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				frame(((ViewGroup) view).getChildAt(i));
	}

	private static boolean busy()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || loading();
	}

	/** Whether the media player stand-in is opening media on its loader thread. */
	private static boolean loading()
	{
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
			if (threads[i].getName().equals("ExoPlayer loader"))
				return true;
		return false;
	}

	/** Background work (a download, a player's loader) runs to its end before device time moves on, so that how far the
	 * clock runs does not depend on how fast this machine is. */
	private static void waitForBackground()
	{
		for (long end = System.currentTimeMillis() + 10000; busy() && System.currentTimeMillis() < end;)
			sleep(5);
	}

	/** Does the system's part after the app ran: activities finished and started, services, toasts, notifications. */
	private boolean follow()
	{
		boolean acted = false;
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			Entry entry = stack.get(i);
			if (entry.controller != null && entry.activity().isFinishing())
			{
				finish(entry);
				acted = true;
			}
		}
		Entry top = top();
		if (top != null && !background)
			resume(top);
		for (List<ShadowActivity.IntentForResult> started = started(); !started.isEmpty(); started = started())
			for (ShadowActivity.IntentForResult intent : started)
			{
				open(intent.intent, intent.requestCode);
				acted = true;
			}
		int binds = 0; // Robolectric lists each bindService as a started service too; Android starts none for a binding
		for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
			binds += seen.add(connection) ? 1 : 0;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			if (binds-- > 0)
				continue;
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName()))
				service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			acted = true;
		}
		for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService())
		{
			ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		for (ServiceController<? extends Service> service : services.values())
			if (service.get() instanceof IntentService) // its worker thread done with what it was handed
				shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		for (ShadowMediaPlayer player : new ArrayList<ShadowMediaPlayer>(players))
			if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getMediaInfo().getPreparationDelay() < 0)
			{
				player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO); // its source can't be opened
				acted = true;
			}
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		if (fix != null && !shadowOf(gps).getLocationUpdateListeners().isEmpty())
		{
			// A real receiver reports fresh fixes at its own interval. Here the same fix, with the
			// time set in locate(), is pushed again on every pass while any listener is
			// registered.
			shadowOf(gps).simulateLocation(fix); // the GPS reports while an app listens
			acted = true;
		}
		for (Toast toast : shadowOf(app).getShownToasts())
			if (seen.add(toast))
				events.append("toast: ").append(oneLine(ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toast), "text"))).append('\n');
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : posted)
		{
			String text = notification(n);
			if (!text.equals(notified.put(n, text)))
				events.append("notification: ").append(text).append('\n');
		}
		for (java.util.Iterator<Notification> gone = notified.keySet().iterator(); gone.hasNext();)
		{
			Notification n = gone.next();
			if (!posted.contains(n))
			{
				events.append("notification gone: ").append(notified.get(n)).append('\n');
				gone.remove();
			}
		}
		for (Notification n : posted)
			if (!shade.contains(n))
				shade.add(n);
		return acted;
	}

	/** What a notification shows: its title and text, or the texts and buttons of its own layout (RemoteViews). */
	private String notification(Notification n)
	{
		if (n.contentView == null || n.extras.getCharSequence(Notification.EXTRA_TITLE) != null)
			return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
		StringBuilder s = new StringBuilder();
		for (View view : views(n.contentView.apply(app, null)))
		{
			CharSequence text = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText()
					: view.getContentDescription() != null ? "[" + view.getContentDescription() + "]" : null;
			if (text != null && view.getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? " | " : "").append(text);
		}
		return s.toString();
	}

	private static List<View> views(View view)
	{
		List<View> views = new ArrayList<View>(Collections.singletonList(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			views.addAll(views(((ViewGroup) view).getChildAt(i)));
		return views;
	}

	/** The activities the app started since, in the order it started them. */
	private List<ShadowActivity.IntentForResult> started()
	{
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		for (ShadowActivity.IntentForResult intent = any == null ? null : shadowOf(any).getNextStartedActivityForResult(); intent != null;
				intent = shadowOf(any).getNextStartedActivityForResult())
		{
			shadowOf(app).getNextStartedActivity();
			started.add(0, intent);
		}
		return started;
	}

	/** Starts an intent as Android would: one of the app's activities, or another app, or nothing takes it. */
	private void open(Intent intent, int requestCode)
	{
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		String target = info != null ? info.activityInfo.packageName : null;
		if (intent.getComponent() == null && app.getPackageName().equals(target))
			intent.setComponent(new ComponentName(target, info.activityInfo.name));
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName()))
		{
			String description = describe(intent);
			// An intent that nothing resolves is only recorded here. The app's startActivity has
			// already returned, so the app never sees the ActivityNotFoundException that Android
			// throws for such an intent.
			events.append("intent: ").append(oneLine(description)).append(target == null && !Intent.ACTION_CHOOSER.equals(intent.getAction()) ? " (no app takes it)" : "").append('\n');
			if (target != null || Intent.ACTION_CHOOSER.equals(intent.getAction()))
			{
				Entry top = top();
				if (top != null && top.controller != null)
					stop(top);
				Entry entry = new Entry();
				entry.intent = intent;
				entry.caller = requestCode >= 0 ? top : null;
				stack.add(entry);
			}
			return;
		}
		String name = intent.getComponent().getClassName();
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
		{
			while (!stack.isEmpty())
				finish(stack.get(stack.size() - 1));
		}
		else if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0)
		{
			int found = -1;
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).controller != null && stack.get(i).activity().getClass().getName().equals(name))
					found = i;
			if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && found != stack.size() - 1)
				found = -1;
			while (found >= 0 && stack.size() > found + 1)
				finish(stack.get(stack.size() - 1));
			if (found >= 0 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
			{
				Entry entry = stack.get(found);
				pause(entry);
				entry.controller.newIntent(intent);
				resume(entry);
				return;
			}
			if (found >= 0)
				finish(stack.get(found));
		}
		Entry below = top();
		if (below != null && below.controller != null)
			pause(below);
		Entry entry = new Entry();
		entry.intent = intent;
		entry.caller = requestCode >= 0 ? below : null;
		try
		{
			entry.controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		stack.add(entry);
		background = false;
		any = entry.controller.get();
		events.append("opened: ").append(any.getClass().getSimpleName()).append('\n');
		shadowOf(entry.activity()).setIsTaskRoot(below == null || below.controller == null);
		entry.controller.create();
		if (entry.activity().isFinishing())
			return; // finished in onCreate: Android destroys it without starting it
		entry.controller.start().postCreate(null);
		entry.stopped = false;
		resume(entry);
		entry.controller.visible();
		if (below != null && below.controller != null && !entry.activity().isFinishing())
			stop(below);
	}

	private void pause(Entry entry)
	{
		if (entry.resumed)
			entry.controller.pause();
		entry.resumed = false;
	}

	private void stop(Entry entry)
	{
		pause(entry);
		if (!entry.stopped)
			entry.controller.saveInstanceState(new Bundle()).stop();
		entry.stopped = true;
	}

	private void resume(Entry entry)
	{
		if (entry == null || entry.controller == null || entry.resumed)
			return;
		if (entry.stopped)
			entry.controller.restart();
		entry.stopped = false;
		entry.resumed = true;
		entry.controller.resume();
	}

	/** An activity finishes (or another app closes): its result goes to its caller, the one below comes back. */
	private void finish(Entry entry)
	{
		stack.remove(entry);
		boolean toCaller = entry.caller != null && stack.contains(entry.caller);
		if (entry.controller == null)
		{
			if (toCaller)
				shadowOf(entry.caller.activity()).receiveResult(entry.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		ReflectionHelpers.setField(Activity.class, entry.activity(), "mFinished", true); // the system's finish, not the app's finish()
		pause(entry);
		if (toCaller)
			shadowOf(entry.caller.activity()).receiveResult(entry.intent, shadowOf(entry.activity()).getResultCode(), shadowOf(entry.activity()).getResultIntent());
		stop(entry);
		entry.controller.destroy();
	}

	private ServiceController<? extends Service> service(String name)
	{
		ServiceController<? extends Service> service = services.get(name);
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), new Intent().setClassName(app, name)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		return service;
	}

	private Entry top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** A link with that text on a page a WebView shows: the user taps it. */
	private boolean link(String text)
	{
		for (View root : windows())
			for (View view : shown(root))
				if (view instanceof WebView && WebEngine.tapLink(view, text))
					return true;
		return false;
	}

	// ---- the user's hands

	/** A touch on what shows the text (or #id): down, held for holdMs, up; a list row is a row click. */
	private void tap(String target, long holdMs)
	{
		View view = find(target);
		// Unlike a touch on a real screen, a target that no shown view matches is tried first as a
		// WebView link, then as a view scrolled into sight, and last as an options menu item,
		// which throws if nothing has that title.
		if (view == null && link(target))
			return;
		if (view == null)
			view = reveal(target);
		if (view == null)
		{
			menu(target);
			return;
		}
		// A held touch or a clickable view goes through real touch events. Otherwise a view inside
		// an AdapterView row gets its row click straight from performItemClick, skipping the touch
		// handling Android would run.
		for (View row = view; row.getParent() instanceof View && !row.isClickable() && holdMs == 0; row = (View) row.getParent())
		{
			if (row.getParent() instanceof AdapterView)
			{
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(holdMs, 50)));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
	}

	/** The n-th notification in the shade (1: the one that came first) tapped: its content intent sent, an auto-cancel one taken away. */
	private void tapNotification(int n)
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<StatusBarNotification> shown = new ArrayList<StatusBarNotification>(Arrays.asList(manager.getActiveNotifications()));
		Collections.sort(shown, new java.util.Comparator<StatusBarNotification>()
		{
			@Override
			public int compare(StatusBarNotification a, StatusBarNotification b)
			{
				return shade.indexOf(a.getNotification()) - shade.indexOf(b.getNotification());
			}
		});
		Notification tapped = shown.get(n - 1).getNotification();
		if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			manager.cancel(shown.get(n - 1).getTag(), shown.get(n - 1).getId());
		try
		{
			tapped.contentIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The cast receiver (through the Cast framework's stand-in): it appears on the network (device), the user picks it
	 * (on) or picks it and it never answers (fail), the user stops casting (off), the cast notification is tapped. */
	private void cast(String what)
	{
		CastContext cast = CastContext.getSharedInstance(app);
		if (what.equals("notification"))
			open(new Intent().setClassName(app, cast.getNotificationActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
		else if (what.equals("off"))
			cast.b().end();
		else
		{
			if (cast.getDevice() == null)
				cast.setDevice(new CastDevice("Living Room TV", CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT));
			if (!what.equals("device"))
				cast.b().start(cast.getDevice(), what.equals("on"));
		}
	}

	/** A finger drawn across the screen from one edge, e.g. right: from the left edge (which opens a drawer). */
	private void swipe(String direction)
	{
		View root = windows().get(0);
		int at = direction.indexOf(':'); // swipe:left:<text or #id> draws the finger across that view
		if (at > 0)
		{
			root = find(direction.substring(at + 1));
			direction = direction.substring(0, at);
		}
		float w = root.getWidth() - 1, h = root.getHeight() - 1;
		int dx = direction.equals("right") ? 1 : direction.equals("left") ? -1 : 0, dy = direction.equals("down") ? 1 : direction.equals("up") ? -1 : 0;
		float x = dx > 0 ? 1 : dx < 0 ? w : w / 2, y = dy > 0 ? 1 : dy < 0 ? h : h / 2;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * w * 0.08f * i, y + dy * h * 0.08f * i, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * w * 0.8f, y + dy * h * 0.8f, 0));
	}

	/** The back key, to the front dialog or activity; another app in front closes. */
	private void back()
	{
		Entry top = top();
		if (top == null || top.controller == null)
		{
			if (top != null)
				finish(top);
			return;
		}
		Dialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing())
				dialog = shown;
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
		{
			KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog != null)
				dialog.dispatchKeyEvent(key);
			else
				top.activity().dispatchKeyEvent(key);
		}
	}

	/** Opens the options menu and picks the item with that title. */
	private void menu(String title)
	{
		if (top() == null || top().controller == null || background)
			throw new IllegalArgumentException("no screen of the app shows " + title);
		Activity activity = top().activity();
		// Android creates the options menu once and only prepares it again each time it opens.
		// Here a new menu is built and onCreatePanelMenu runs on every menu step, and
		// onPreparePanel is given no view.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = item(menu, title);
		if (item == null)
			throw new IllegalArgumentException("nothing on the screen or in the menu shows " + title);
		if (!item.hasSubMenu() && ((android.support.v7.view.menu.MenuItemImpl) item).invoke())
			return; // the item's own listener took it (a share target, Copy Link)
		if (!item.hasSubMenu())
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static MenuItem item(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.equals(String.valueOf(item.getTitle())))
				return item;
			android.support.v4.view.ActionProvider provider = android.support.v4.view.MenuItemCompat.getActionProvider(item);
			if (provider != null && provider.hasSubMenu())
				((MenuBuilder) menu).performItemAction(item, 0); // the provider fills the submenu its tap opens
			MenuItem sub = item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** The view the user sees, front window first, whose text (or description, or #id name) is the target, else contains it. */
	public View find(String target)
	{
		for (boolean exact : new boolean[] {true, false})
			for (View root : windows())
				for (View view : shown(root))
				{
					if (target.startsWith("#") ? view.getId() > 0 && target.substring(1).equals(name(view.getId())) : matches(view, target, exact))
						return view;
				}
		return null;
	}

	/** A view showing the text off screen in a scrolling strip (such as the ActionBar's tabs), scrolled into view. */
	private View reveal(String target)
	{
		for (View root : windows())
			if (reveal(root, target))
			{
				idle(100);
				return find(target);
			}
		return null;
	}

	private static boolean reveal(View view, String target)
	{
		if (view.isShown() && matches(view, target, true))
			return view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		if (view instanceof ViewGroup && view.isShown())
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (reveal(((ViewGroup) view).getChildAt(i), target))
					return true;
		return false;
	}

	private static boolean matches(View view, String target, boolean exact)
	{
		for (CharSequence text : new CharSequence[] {view instanceof TextView ? ((TextView) view).getText() : null, view.getContentDescription()})
		{
			String shown = text == null ? "" : text.toString().replaceAll("\\s+", " ").trim();
			if (shown.length() > 0 && (exact ? shown.equals(target) : shown.contains(target)))
				return true;
		}
		return false;
	}

	private String name(int id)
	{
		try
		{
			return app.getResources().getResourceEntryName(id);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** The screen's windows, front first: a popup, the dialogs, the activity. */
	private List<View> windows()
	{
		List<View> windows = new ArrayList<View>();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null)
			windows.add(popup.getContentView().getRootView());
		List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		Collections.reverse(dialogs);
		for (Dialog dialog : dialogs)
			if (dialog.isShowing())
				windows.add(dialog.getWindow().getDecorView());
		Entry top = top();
		if (top != null && top.controller != null && !background)
			windows.add(top.activity().getWindow().getDecorView());
		return windows;
	}

	// ---- what the user sees

	private String report(String step)
	{
		settle();
		String report = "> " + step + "\n" + screen() + events;
		events.setLength(0);
		if (echo)
			System.out.print(report);
		return report;
	}

	private String screen()
	{
		Entry top = top();
		if (background || top == null)
			return "screen: the phone's home screen\n";
		if (top.controller == null)
			return "screen: another app, for " + top.intent.getAction() + (top.intent.getData() != null ? " " + top.intent.getData() : "") + "\n";
		StringBuilder screen = new StringBuilder("screen: ").append(top.activity().getClass().getSimpleName()).append('\n');
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--)
		{
			if (i < windows.size() - 1)
				screen.append(dialog(windows.get(i)) ? "dialog:\n" : "popup:\n");
			texts(windows.get(i), screen);
		}
		return screen.toString();
	}

	private static boolean dialog(View window)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.getWindow().getDecorView() == window)
				return true;
		return false;
	}

	/** The visible texts of a window as a user reads them: top to bottom, left to right (a hint for an empty field). */
	private static void texts(View window, StringBuilder screen)
	{
		List<View> texts = new ArrayList<View>();
		for (View view : shown(window))
			if (view instanceof TextView && (((TextView) view).getText().length() > 0 || !android.text.TextUtils.isEmpty(((TextView) view).getHint())))
				texts.add(view);
			else if (view instanceof WebView)
				texts.add(view);
		Collections.sort(texts, new java.util.Comparator<View>()
		{
			@Override
			public int compare(View a, View b)
			{
				Rect ra = rect(a), rb = rect(b);
				return ra.top != rb.top ? ra.top - rb.top : ra.left - rb.left;
			}
		});
		for (View view : texts)
		{
			if (view instanceof WebView)
			{
				screen.append(WebEngine.text(view));
				continue;
			}
			TextView text = (TextView) view;
			String shown = (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()).toString();
			screen.append("  ").append(shown.replaceAll("\\s+", " ").trim()).append('\n');
		}
	}

	/** The views of a window the user sees, in drawing order: shown, on screen, and not drawn over by a later view
	 * with a background. */
	private static List<View> shown(View window)
	{
		List<View> shown = new ArrayList<View>();
		shown(window, shown);
		return shown;
	}

	private static void shown(View view, List<View> shown)
	{
		Rect r = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(r))
			return;
		if (view.getBackground() != null && view.getBackground().getOpacity() != android.graphics.PixelFormat.TRANSPARENT)
			for (java.util.Iterator<View> below = shown.iterator(); below.hasNext();)
			{
				View under = below.next();
				Rect u = rect(under);
				if (r.contains(u.centerX(), u.centerY()) && !(under instanceof ViewGroup && ancestor((ViewGroup) under, view)))
					below.remove();
			}
		shown.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown(((ViewGroup) view).getChildAt(i), shown);
	}

	private static boolean ancestor(ViewGroup group, View view)
	{
		for (android.view.ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
			if (parent == group)
				return true;
		return false;
	}

	private static Rect rect(View view)
	{
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		return r;
	}

	/** An intent as a user's other app receives it: action, data, type, extras (a chooser with its choices). */
	public static String describe(Intent intent)
	{
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			s.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			s.append(" type=").append(intent.getType());
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			s.append(" extras={");
			String comma = "";
			for (String key : new TreeSet<String>(extras.keySet()))
			{
				Object value = extras.get(key);
				if (value instanceof Intent)
					value = "[" + describe((Intent) value) + "]";
				else if (value instanceof Parcelable[])
				{
					List<String> items = new ArrayList<String>();
					for (Parcelable item : (Parcelable[]) value)
						items.add(item instanceof Intent ? "[" + describe((Intent) item) + "]" : String.valueOf(item));
					value = items;
				}
				else if (value instanceof Object[])
					value = Arrays.asList((Object[]) value);
				s.append(comma).append(key).append('=').append(value);
				comma = ", ";
			}
			s.append('}');
		}
		return s.toString();
	}

	/** A PNG of the screen (the activity, then its dialogs over it) in target/screens/. */
	private String shot(String name)
	{
		View screen = top().activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--)
		{
			View window = windows.get(i);
			canvas.save();
			// Every window is drawn centred on the activity's screen, popups included, rather than
			// where Android places it; a popup, for example, would sit at its anchor or offset.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, window == screen ? 0 : (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return file.getPath();
	}

	private static IntentFilter filter(String type, String[] actions, String... schemes)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		for (String scheme : schemes)
			filter.addDataScheme(scheme);
		try
		{
			if (type != null)
				filter.addDataType(type);
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			throw new IllegalArgumentException(e);
		}
		return filter;
	}

	private static String oneLine(Object text)
	{
		return String.valueOf(text).replace("\n", "\\n");
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
