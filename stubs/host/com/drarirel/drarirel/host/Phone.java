/*
 * Stand-in for the phone that hosts the app: under Robolectric (the Android host here) it does what the
 * system and a person do on a device, and no more. It starts activities and services that the app asks
 * for, finishes them, types into and clicks views, presses back, waits for the app's background work,
 * and reads the screen (its texts and a PNG of the window).
 */
package com.drarirel.drarirel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The services started in the app's process; they go with it. */
    private static final List<Service> services = new ArrayList<>();
    private String lastToast;

    public Phone() {
        // Robolectric's clock starts near 1970: the phone shows the real date, as the server has it.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        retrofitOnMainThread();
        newProcess();
        // Every phone has its own id, which apps read as ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f0c41a9e7b386");
    }

    /**
     * On a device Retrofit sees the Dalvik VM and hands every callback to the main thread; here the
     * VM has another name, so it is shown Dalvik's while its Platform class starts (once per sandbox).
     */
    private void retrofitOnMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Each test's phone is a new start of the app's process: the app's singletons left by an earlier test in
     * this class loader go, with their timers and threads, and so do the support library's process-wide caches.
     */
    public static void newProcess() {
        try {
            for (String name : APP_SINGLETONS) {
                Class<?> cls = Class.forName("com.drarirel.drarirel." + name, false, Phone.class.getClassLoader());
                Field field = cls.getDeclaredField("instance");
                field.setAccessible(true);
                Object instance = field.get(null);
                for (Field f : cls.getDeclaredFields()) {
                    f.setAccessible(true);
                    if (instance == null || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType() == Timer.class && f.get(instance) != null) ((Timer) f.get(instance)).cancel();
                    if (f.getType() == HandlerThread.class && f.get(instance) != null) ((HandlerThread) f.get(instance)).quit();
                    if (SQLiteOpenHelper.class.isAssignableFrom(f.getType()) && f.get(instance) != null) ((SQLiteOpenHelper) f.get(instance)).close();
                }
                field.set(null, null);
            }
            // So do its services' timers (java.util.Timer counts wall time: one due later would fire in another test).
            for (Service service : services) {
                for (Field f : service.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    if (f.getType() == Timer.class && f.get(service) != null) ((Timer) f.get(service)).cancel();
                }
            }
            services.clear();
            // Firebase's backend is fresh for each test, as the account server is.
            for (Class<?> backend : new Class<?>[] {FirebaseDatabase.class, FirebaseStorage.class}) {
                Field field = backend.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String[] APP_SINGLETONS = {"AppData", "db.DrarirelDb", "api.DrarirelApiWrapper",
            "shared.services.bt.base.DrarirelBtManagerObject", "shared.services.bt.base.DrarirelBtSharedData",
            "shared.services.userdata.UserSyncManager", "shared.services.alerts.AlertsSyncManager",
            "shared.services.time.DrarirelTimeKeeper", "shared.services.logger.DrarirelLogger",
            "shared.services.ServiceSettings", "shared.services.simulators.NowDataSimulator",
            "shared.services.DrarirelMasterService", "shared.services.location.DrarirelLocationService"};

    /** Starts the app from its launcher activity, as the home screen does. */
    public void launch() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        settle();
    }

    /**
     * What the system does as it comes up: posts the battery state (a sticky broadcast), sends
     * BOOT_COMPLETED to the app's receivers and runs the jobs they schedule.
     */
    public void boot() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle();
        runJobs();
    }

    /**
     * The phone shuts down and the app's process ends with it, its parts not told: its screens and services
     * are gone, and so are the receivers it registered at run time (the manifest's stay) and its Bluetooth
     * scans. The next start is a new process (newProcess).
     */
    public void shutDown() {
        stack.clear();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            if (!receiver.getClass().getName().startsWith(app.getPackageName() + ".")) continue;
            try {
                app.getPackageManager().getReceiverInfo(new ComponentName(app, receiver.getClass()), 0);
            } catch (PackageManager.NameNotFoundException e) {
                app.unregisterReceiver(receiver);
            }
        }
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) scanner.stopScan(scan);
        }
        newProcess();
    }

    /**
     * Runs the jobs pending in the JobScheduler as the system does for a JobIntentService: it
     * creates the service, hands it the work and destroys it when the work is done. Robolectric's
     * JobScheduler keeps no work items, so each job gets one empty work intent.
     */
    public void runJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            try {
                Class<?> cls = Class.forName(job.getService().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(cls.asSubclass(Service.class)).create();
                settle();
                Method work = findMethod(cls, "onHandleWork");
                work.setAccessible(true);
                work.invoke(service.get(), new Intent());
                service.destroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            settle();
        }
    }

    private static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Switches Bluetooth on or off as the quick settings do: the phone has Bluetooth LE, the adapter
     * takes the state and the system broadcasts the change.
     */
    public void bluetooth(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        settle();
    }

    /** Switches the screen to a tablet's size; the app picks its tablet resources on the next start. */
    public void tablet() {
        RuntimeEnvironment.setQualifiers("sw768dp-w1024dp-h768dp-land");
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void type(String idName, String text) {
        View view = find(idName);
        if (!(view instanceof EditText)) throw new IllegalArgumentException("no text field " + idName);
        ((EditText) view).setText(text);
        settle();
    }

    public void click(String idOrText) {
        View view = find(idOrText);
        if (view == null) throw new IllegalArgumentException("nothing to click: " + idOrText);
        // A spinner's shown item opens the spinner's list, as a finger on it does.
        if (view.getParent() instanceof Spinner) view = (View) view.getParent();
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView) && !(row instanceof Spinner)
                && !row.hasOnClickListeners() && !(row instanceof Checkable)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView && !row.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        settle();
    }

    /** Presses Home: the app's screen is paused and stopped, as the person leaves the app. */
    public void home() {
        stack.peek().pause().stop();
        settle();
    }

    /** Comes back to the app (from recent apps) after home(): the same screen starts again. */
    public void reopen() {
        stack.peek().restart().resume().visible();
        settle();
    }

    /**
     * The phone finds itself at that place, with location on: GPS and the network (Wi-Fi and cell towers) each give
     * the apps listening there a fix, 20 m accurate, as of now.
     */
    public void location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(20f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        settle();
    }

    /** Touches a view with a finger at a point given as fractions of its width and height. */
    public void touch(String idName, float xFraction, float yFraction) {
        View view = find(idName);
        if (view == null) throw new IllegalArgumentException("nothing to touch: " + idName);
        float x = view.getWidth() * xFraction;
        float y = view.getHeight() * yFraction;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** Pulls a list down to refresh it. Robolectric does not run the spinner's animation, at whose end the
     *  list would ask its listener for new data, so the host asks the listener itself. */
    public void pull(String idName) {
        View view = find(idName);
        if (view == null) throw new IllegalArgumentException("nothing to pull: " + idName);
        try {
            Field listener = view.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            Object onRefresh = listener.get(view);
            listener.getType().getMethod("onRefresh").invoke(onRefresh);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no pull-to-refresh list: " + idName, e);
        }
        settle();
    }

    /** Drags a finger sideways across the view by dx pixels and lifts it, then lets the view settle. */
    public void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    public void back() {
        List<View> windows = windows();
        View front = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        Activity top = top();
        if (front != null && top != null && front != top.getWindow().getDecorView()) {
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (top != null) {
            top.onBackPressed();
        }
        settle();
    }

    /**
     * Lets the app's background work (network calls, tasks, timers) run for the given time; the
     * main thread's clock moves on at least as fast, so its delayed work comes due as on a device.
     */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Logs in through the app's login form as a person does: types both fields, taps the button and waits
     * (ten seconds at most) until the app has left the form or the form's message no longer says it is signing in.
     */
    public void logIn(String user, String password) {
        type("username", user);
        type("password", password);
        click("btnLogin");
        Activity form = top();
        String signingIn = app.getString(app.getResources().getIdentifier("login_signing_in", "string", app.getPackageName()));
        for (int i = 0; i < 100 && top() == form; i++) {
            // Once the login is through, the form may be off the screen before the next one is on top.
            TextView message = (TextView) find("tvLoginMessage");
            if (message != null && !signingIn.contentEquals(message.getText())) break;
            waitFor(100);
        }
    }

    /** Starts an app screen by an explicit intent from outside the app (a shortcut, adb), as the system does. */
    public void open(Intent intent) {
        start(intent);
        settle();
    }

    /** Taps the app's notification with that id in the notification shade. */
    public void tapNotification(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        if (notification == null) throw new IllegalArgumentException("no notification " + id);
        open(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** The Bluetooth adapter tells the apps its state, as the system does once a change asked for is done. */
    public void reportBluetoothState() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.getDefaultAdapter().getState()));
        settle();
    }

    /** The web view shown in the front window, or null. */
    public WebView webView() {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = findWebView(windows.get(i));
            if (found != null) return (WebView) found;
        }
        return null;
    }

    private static View findWebView(View view) {
        if (view instanceof WebView) return view.isShown() ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fills in (name, value, name, value ...) and sends the form of the page the front web view loaded,
     * as a person does there; the web view (which loads nothing under Robolectric) then loads the
     * answer and what it embeds, and its WebViewClient hears each (onLoadResource). Returns the answer.
     */
    public String submitForm(String... fields) throws IOException {
        WebView web = webView();
        if (web == null) throw new IllegalStateException("no web view shown");
        String url = shadowOf(web).getLastLoadedUrl();
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(http(url, null));
        if (!form.find()) throw new IllegalStateException("no form on " + url);
        String action = URI.create(url).resolve(form.group(1)).toString();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        String answer = http(action, body.toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onLoadResource(web, action);
        Matcher src = Pattern.compile("src=\"([^\"]*)\"").matcher(answer);
        while (src.find()) client.onLoadResource(web, URI.create(action).resolve(src.group(1).replace("&amp;", "&")).toString());
        settle();
        return answer;
    }

    private static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Runs what is due on the main thread and starts or finishes what the app asked for. */
    public void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume().visible();
                continue;
            }
            break;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
                if (found.isEmpty() && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    allowPermissions(intent);
                    return;
                }
                if (found.isEmpty()) {
                    // The system's other screens (a browser) are not part of the app.
                    System.out.println("system screen not shown: " + intent.getAction());
                    return;
                }
                name = found.get(0).activityInfo.name;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> previous = stack.peek();
            if (previous != null) previous.pause();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().stop().destroy();
                previous = null;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                    stack.remove(previous);
                }
            }
            stack.push(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system's permission dialog, which the person answers with Allow: the app gets what it asked for,
     * and the activity that asked hears the answer.
     */
    private void allowPermissions(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(names);
        Activity asking = top();
        if (asking == null || shadowOf(asking).getLastRequestedPermission() == null) return;
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, names, results);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top activity's window and the windows (dialogs) over it, bottom first. */
    public List<View> windows() {
        List<View> result = new ArrayList<>();
        Activity top = top();
        if (top == null) return result;
        View decor = top.getWindow().getDecorView();
        result.add(decor);
        for (View root : allRoots()) {
            if (root != decor && activityOf(root.getContext()) == top && root.getVisibility() == View.VISIBLE) {
                result.add(root);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<View> allRoots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A shown view by its id name, or else by its text; the front window first. */
    public View find(String idOrText) {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = id != 0 ? findShown(windows.get(i), id, null) : null;
            if (found == null) found = findShown(windows.get(i), 0, idOrText);
            if (found != null) return found;
        }
        return null;
    }

    private static View findShown(View view, int id, String text) {
        if (!view.isShown()) return null;
        if (id != 0 && view.getId() == id) return view;
        if (text != null && view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts on the screen, one line each, with the view's id name where it has one. */
    public List<String> texts() {
        List<String> lines = new ArrayList<>();
        Activity top = top();
        lines.add("screen: " + (top == null ? "(none)" : top.getClass().getSimpleName()));
        for (View window : windows()) collectTexts(window, lines);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) lines.add("toast: " + toast);
        lastToast = toast;
        return lines;
    }

    private void collectTexts(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString().trim().replace('\n', ' ');
            if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) text = "(" + textView.getHint() + ")";
            if (!text.isEmpty()) lines.add("  " + idName(view) + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), lines);
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return "[" + app.getResources().getResourceEntryName(view.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Writes a PNG of the window: the top activity and the dialogs over it. */
    public void screenshot(File file) throws IOException {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows()) {
            if (window.getWidth() == 0 || window.isLayoutRequested()) {
                window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
