package com.brinorio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for the parts of Android that run an app, on Robolectric: it starts the activities,
 * services and broadcasts the app asks for, hands activity results back, fires alarms as time
 * passes, and lets a user (or a test) look at the screen and tap, type, go back and choose menu
 * items. Intents for other programs (a browser, the barcode scanner, the camera...) are kept in
 * {@link #outside}; {@link #answer} gives the app such a program's result.
 */
public class Device {
    private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA };

    /** An activity on the back stack, with who started it for which result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode = -1;
    }

    /** An intent for another program, and who waits for its result. */
    public static class Outside {
        public final Intent intent;
        final Activity caller;
        final int requestCode;

        Outside(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        @Override
        public String toString() {
            return describe(intent) + (requestCode >= 0 ? " (for a result)" : "");
        }

        /** The intent with its extras, and those of an intent it carries (a chooser's). */
        private static String describe(Intent intent) {
            StringBuilder text = new StringBuilder(intent.toString());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    text.append("\n    ").append(key).append(": ").append(value instanceof Intent ? describe((Intent) value)
                            : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
                }
            }
            return text.toString();
        }
    }

    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Map<Class<?>, Integer> startIds = new HashMap<Class<?>, Integer>();
    public final List<Outside> outside = new ArrayList<Outside>();
    private final PrintStream out;
    private int toastsSeen;
    private String lastScreen = "";
    private List<String> shownNotifications = new ArrayList<String>();

    /** out gets every new screen and each intent for another program; null prints nothing. */
    public Device(PrintStream out) {
        this.out = out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        storage(2L << 30);
        newProcess();
        installOtherPrograms();
        if (Boolean.getBoolean("host.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.err;
        }
    }

    /** The other programs a phone has: a browser, a barcode scanner, a camera, a gallery, mail, settings. */
    private static void installOtherPrograms() {
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] programs = { { "browser", Intent.ACTION_VIEW, "http", "https", "market" },
                { "scanner", "com.google.zxing.client.android.SCAN" },
                { "camera", android.provider.MediaStore.ACTION_IMAGE_CAPTURE }, { "gallery", Intent.ACTION_PICK },
                { "mail", Intent.ACTION_SEND }, { "settings", android.provider.Settings.ACTION_WIRELESS_SETTINGS,
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS } };
        for (String[] program : programs) {
            ComponentName component = new ComponentName("device." + program[0], "device." + program[0] + ".Main");
            packages.addActivityIfNotPresent(component);
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (int i = 1; i < program.length; i++) {
                if (program[0].equals("browser") && i > 1) {
                    filter.addDataScheme(program[i]);
                } else {
                    filter.addAction(program[i]);
                }
            }
            try {
                if (!program[0].equals("browser")) {
                    filter.addDataType("*/*");
                }
            } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            packages.addIntentFilterForActivity(component, filter);
            if (!program[0].equals("browser")) {
                android.content.IntentFilter plain = new android.content.IntentFilter(filter.getAction(0));
                plain.addCategory(Intent.CATEGORY_DEFAULT);
                for (int i = 1; i < filter.countActions(); i++) {
                    plain.addAction(filter.getAction(i));
                }
                packages.addIntentFilterForActivity(component, plain);
            }
        }
    }

    /**
     * The app starts in a new process, as on a device: the process-wide state that an earlier
     * run on this JVM left in the app's classes is dropped.
     */
    private static void newProcess() {
        try {
            for (String field : new String[] { "data.DatabaseHelper.instance", "android.JourneyDatabaseContext.instance",
                    "android.ui.NotificationManager.instance", "android.Env.adapter", "android.Env.currentTag",
                    "android.impl.AndroidSyncImplementation.checkedGcm", "android.impl.AndroidSyncImplementation.currentSyncState",
                    "android.Env.applications", "android.diagnostics.Diagnostic.progress",
                    "android.diagnostics.Diagnostic.results", "android.diagnostics.Diagnostic.resultTimes",
                    "android.diagnostics.Diagnostic.started" }) {
                int dot = field.lastIndexOf('.');
                Field f = Class.forName("com.brinorio." + field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
                f.setAccessible(true);
                if (f.getType() == boolean.class) {
                    f.set(null, false);
                } else if (f.getName().equals("currentSyncState")) {
                    java.lang.reflect.Constructor<?> fresh = f.getType().getDeclaredConstructor();
                    fresh.setAccessible(true);
                    f.set(null, fresh.newInstance());
                } else if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    Object collection = f.get(null);
                    collection.getClass().getMethod("clear").invoke(collection);
                } else {
                    f.set(null, null);
                }
            }
            com.brinorio.remote.SyncImplementation.clearTemporaryData();
            com.brinorio.rhino.DevLog.getInstance().clear();
            com.brinorio.android.ViewCloser.resetState(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher or another program would. */
    public Activity launch(Intent intent) {
        deliver(intent, null, -1);
        settle();
        return top();
    }

    /** The launcher's intent for this app. */
    public Intent launcherIntent() {
        return getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("Expected " + type.getSimpleName() + " on top, not " + top + "\n" + screen());
        }
        return (T) top;
    }

    // ---- running the app ----

    private void deliver(Intent intent, Entry caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = getContext().getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && getContext().getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Class<? extends Activity> type = component == null ? null : activityClass(component.getClassName());
        if (type == null) {
            outside.add(new Outside(intent, caller == null ? null : caller.controller.get(), requestCode));
            print("-> for another program: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == type) {
                    while (stack.size() > i) {
                        Entry gone = stack.remove(stack.size() - 1);
                        gone.controller.get().finish();
                        destroy(gone);
                    }
                    break;
                }
            }
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.controller.get().isFinishing()) {
            previous.controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(type, intent);
        stack.add(entry);
        for (Entry below : stack) {
            if (below != entry && !below.controller.get().isFinishing()) {
                // started over a running activity of the app, it is not its task's root
                shadowOf(entry.controller.get()).setIsTaskRoot(false);
            }
        }
        entry.controller.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            Class<?> type = Class.forName(name);
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void destroy(Entry entry) {
        try {
            entry.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already paused or stopped: finish the lifecycle from where it is
            try {
                entry.controller.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** One pass over what the app asked for; true when something happened. */
    private boolean step() {
        boolean progressed = false;
        shadowOf(Looper.getMainLooper()).idle();
        // activities started by the app; one started for a result is the top activity's request
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            Entry caller = request.requestCode >= 0 && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            deliver(request.intent, caller, request.requestCode);
            progressed = true;
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent started;
        // finished activities, results back to their callers
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                ShadowActivity shadow = shadowOf(activity);
                if (!activity.isDestroyed()) {
                    destroy(entry);
                }
                if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
                    boolean callerOnTop = wasTop && stack.get(stack.size() - 1) == entry.caller;
                    if (callerOnTop) {
                        entry.caller.controller.restart();
                    }
                    shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                    if (callerOnTop) {
                        entry.caller.controller.resume();
                    }
                } else if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).controller.restart().resume();
                }
                progressed = true;
                break;
            }
        }
        // services
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(started);
            progressed = true;
        }
        Intent stopped;
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopService(serviceClass(stopped));
            progressed = true;
        }
        for (Class<?> type : new ArrayList<Class<?>>(services.keySet())) {
            Service service = services.get(type);
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == startIds.get(type)) {
                stopService(type);
                progressed = true;
            }
        }
        // alarms that are due
        ShadowAlarmManager alarms = shadowOf((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.getTriggerAtMs() <= now(alarm.getType())) {
            alarms.fireAlarm(alarm);
            progressed = true;
        }
        return progressed;
    }

    private static long now(int alarmType) {
        return alarmType == AlarmManager.ELAPSED_REALTIME || alarmType == AlarmManager.ELAPSED_REALTIME_WAKEUP
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    private Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start " + intent, e);
        }
    }

    private void startService(Intent intent) {
        Class<?> type = serviceClass(intent);
        Service service = services.get(type);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceType = (Class<? extends Service>) type;
            service = Robolectric.buildService(serviceType, intent).create().get();
            services.put(type, service);
            startIds.put(type, 0);
        }
        int startId = startIds.get(type) + 1;
        startIds.put(type, startId);
        service.onStartCommand(intent, 0, startId);
    }

    private void stopService(Class<?> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    private static boolean idle(ThreadPoolExecutor pool) {
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** A thread of the shared background pool is running, rather than waiting (for the user, say). */
    private static boolean backgroundRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The image loader's dispatcher, or null before the app first loads an image. */
    private static Object imageDispatcher() {
        Object images = ReflectionHelpers.getStaticField(com.squareup.picasso.Picasso.class, "singleton");
        return images == null ? null : ReflectionHelpers.getField(images, "dispatcher");
    }

    /** Images that have arrived and wait for the image loader's next batch, a short delay of device time away. */
    private static boolean imagesBatched() {
        Object dispatcher = imageDispatcher();
        return dispatcher != null && !((List<?>) ReflectionHelpers.getField(dispatcher, "batch")).isEmpty();
    }

    /** No task is at work on the shared background threads, nor an image on its way in the image loader. */
    private static boolean backgroundIdle() {
        Object dispatcher = imageDispatcher();
        if (dispatcher == null) {
            return idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        }
        android.os.Handler handler = ReflectionHelpers.getField(dispatcher, "handler");
        return idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)
                && idle((ThreadPoolExecutor) ReflectionHelpers.getField(dispatcher, "service"))
                && ((java.util.Map<?, ?>) ReflectionHelpers.getField(dispatcher, "hunterMap")).isEmpty()
                && !imagesBatched()
                && shadowOf(handler.getLooper()).isIdle();
    }

    /**
     * Runs the app until it is quiet: nothing left to start, finish or deliver, and no service or
     * background task at work (a background task that waits, for the user say, as a script's
     * dialog does, counts as quiet after a while).
     */
    public void settle() {
        long start = System.currentTimeMillis();
        long quietSince = start;
        long waited = 0;
        while (true) {
            boolean progressed = step();
            showScreen();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long now = System.currentTimeMillis();
            if (progressed || !services.isEmpty() || !main.isIdle()) {
                quietSince = now;
                waited = 0;
            } else if (waited < 1000 || imagesBatched()) {
                // let a second of device time pass, for what the app does after a short delay, and
                // as long as images wait for their batch
                main.idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                waited += 100;
                quietSince = now;
            } else if (now - quietSince >= (backgroundIdle() ? 100 : 2000) && !backgroundRunning()) {
                break;
            }
            if (now - start > 120000) {
                print("!! still busy after two minutes");
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        showScreen();
    }

    /** Lets time pass on the device (alarms fire when they are due), then settles. */
    public void waitFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE));
        while (true) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            long next = alarm == null ? Long.MAX_VALUE : alarm.getTriggerAtMs() - now(alarm.getType()) + SystemClock.uptimeMillis();
            long step = Math.min(next, end) - SystemClock.uptimeMillis();
            if (step > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            settle();
            if (next > end) {
                break;
            }
        }
    }

    // ---- what the user sees ----

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The screen as text: the top activity, its title and views, then any dialogs on it. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "== (no activity) ==\n";
        }
        text.append("== ").append(top.getClass().getSimpleName());
        if (top.getTitle() != null) {
            text.append(": ").append(top.getTitle());
        }
        text.append(" ==\n");
        describe(top.getWindow().getDecorView(), 1, text);
        for (Dialog dialog : dialogs()) {
            text.append("  -- dialog --\n");
            describe(dialog.getWindow().getDecorView(), 2, text);
        }
        PopupMenu popup = popup();
        if (popup != null) {
            text.append("  -- menu --\n");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                text.append("    (").append(popup.getMenu().getItem(i).getTitle()).append(")\n");
            }
        }
        return text.toString();
    }

    private void showScreen() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View view = toasts.get(toastsSeen).getView();
            print("-- toast: " + (view instanceof TextView ? ((TextView) view).getText() : ShadowToast.getTextOfLatestToast()));
        }
        List<String> posted = new ArrayList<String>();
        for (android.app.Notification notification : notifications()) {
            posted.add(describe(notification));
            if (!shownNotifications.contains(posted.get(posted.size() - 1))) {
                print("-- notification " + posted.size() + ": " + posted.get(posted.size() - 1));
            }
        }
        shownNotifications = posted;
        String screen = screen();
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            print(screen);
        }
    }

    private static String id(View view) {
        int table = view.getId() >>> 24;
        if (table == 0 || table > 0x7f) {
            return null; // no id, or one the app made at run time
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** " name" of the drawable resource an image shows (a tick, a cross...), or "". */
    private static String drawable(ImageView view) {
        int res = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        try {
            return res <= 0 ? "" : " " + view.getResources().getResourceEntryName(res);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Lays a list out at full length, so each of its rows is on the screen as if scrolled to. */
    private static void unroll(View view) {
        if (view instanceof android.widget.AbsListView && !(view instanceof Spinner)) {
            android.widget.Adapter rows = ((android.widget.AbsListView) view).getAdapter();
            if (rows != null && ((ViewGroup) view).getChildCount() < rows.getCount()) {
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getTop() + 100000);
            }
        }
    }

    private static void describe(View view, int depth, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = id(view);
        String line = null;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            line = "[" + (id == null ? "" : id + ": ") + field.getText()
                    + (field.length() == 0 && field.getHint() != null ? "(" + field.getHint() + ")" : "")
                    + (field.getError() != null ? " ! " + field.getError() : "") + "]";
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            line = (button.isChecked() ? "(x) " : "( ) ") + button.getText() + (id == null ? "" : " #" + id);
        } else if (view instanceof android.widget.Button) {
            line = "(" + ((TextView) view).getText() + ")" + (id == null ? "" : " #" + id)
                    + (view.isEnabled() ? "" : " disabled");
        } else if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                line = "\"" + value + "\"" + (id == null ? "" : " #" + id)
                        + (((TextView) view).getError() != null ? " ! " + ((TextView) view).getError() : "");
            }
        } else if (view instanceof Spinner) {
            View selected = ((Spinner) view).getSelectedView();
            line = "<" + (id == null ? "" : id + ": ")
                    + (selected instanceof TextView ? ((TextView) selected).getText() : "") + ">";
        } else if (view instanceof com.mapbox.mapboxsdk.views.MapView) {
            com.mapbox.mapboxsdk.views.MapView map = (com.mapbox.mapboxsdk.views.MapView) view;
            line = String.format(java.util.Locale.ROOT, "[map%s zoom %s at %.3f, %.3f]", id == null ? "" : " #" + id, map.getZoomLevel(),
                    map.getCenter().getLatitude(), map.getCenter().getLongitude());
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            line = bar.isIndeterminate() ? "~ busy" : "~ " + bar.getProgress() + "/" + bar.getMax();
        } else if (view instanceof ImageView && (view.isClickable() || id != null)) {
            line = "[image" + (id == null ? "" : " #" + id) + drawable((ImageView) view) + "]";
        } else if (id != null && view.isClickable() && !(view instanceof ViewGroup)) {
            line = "(#" + id + ")";
        }
        if (line != null) {
            for (int i = 0; i < depth; i++) {
                text.append("  ");
            }
            text.append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            unroll(view);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + (line == null ? 0 : 1), text);
            }
        }
    }

    private void print(String text) {
        if (out != null) {
            out.println(text);
            out.flush();
        }
    }

    // ---- what the user does ----

    /** Finds a visible view by its id's name or its text, in the top dialog first. */
    public View find(String idOrText) {
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            View found = find(showing.get(i).getWindow().getDecorView(), idOrText);
            if (found != null) {
                return found;
            }
        }
        View found = top() == null ? null : find(top().getWindow().getDecorView(), idOrText);
        if (found == null) {
            throw new AssertionError("No view \"" + idOrText + "\" on the screen\n" + screen());
        }
        return found;
    }

    private static View find(View view, String idOrText) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (idOrText.equals(id(view)) || (view instanceof TextView
                && idOrText.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            unroll(view);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static PopupMenu popup() {
        PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    /** Taps a view (a button, a row of a list, a radio button, an item of a popup menu...) by id name or text. */
    public void tap(String idOrText) {
        PopupMenu popup = popup();
        if (popup != null) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (idOrText.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    settle();
                    return;
                }
            }
        }
        View view = find(idOrText);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() && v.isEnabled()) {
                v.performClick(); // a clickable row (a button in a list) takes the tap itself
                break;
            }
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /** The view of this type found by id, or the first one after the label with this text. */
    @SuppressWarnings("unchecked")
    private <T extends View> T field(String idOrLabel, Class<T> type) {
        View view = find(idOrLabel);
        if (type.isInstance(view)) {
            return (T) view;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            View found = first(parent.getChildAt(i), type);
            if (found != null) {
                return (T) found;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " for \"" + idOrLabel + "\"\n" + screen());
    }

    private static View first(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types text into a field (found by id or by its label), replacing what it holds. */
    public void type(String idOrLabel, String text) {
        EditText field = field(idOrLabel, EditText.class);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** Chooses the entry that shows this text in a drop-down list (found by id or by its label). */
    public void choose(String idOrLabel, String entry) {
        Spinner spinner = field(idOrLabel, Spinner.class);
        for (int i = 0; i < spinner.getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            String text = row instanceof TextView ? ((TextView) row).getText().toString()
                    : String.valueOf(spinner.getItemAtPosition(i));
            if (text.trim().equalsIgnoreCase(entry)) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("No entry \"" + entry + "\" in " + idOrLabel);
    }

    /** Sets the date, or the time, that the showing picker offers (then tap its OK). */
    public void pick(String value) {
        List<Dialog> showing = dialogs();
        Dialog dialog = showing.isEmpty() ? null : showing.get(showing.size() - 1);
        String[] parts = value.split("[-:]");
        if (dialog instanceof android.app.DatePickerDialog && parts.length == 3) {
            ((android.app.DatePickerDialog) dialog).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]));
        } else if (dialog instanceof android.app.TimePickerDialog && parts.length == 2) {
            ((android.app.TimePickerDialog) dialog).updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } else {
            throw new AssertionError("No date (yyyy-mm-dd) or time (hh:mm) picker for " + value);
        }
        settle();
    }

    /** The back button: closes the top dialog, else goes back from the top activity. */
    public void back() {
        List<Dialog> showing = dialogs();
        if (!showing.isEmpty()) {
            showing.get(showing.size() - 1).onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle();
    }

    /** The top activity's options menu, as the app prepares it. */
    public Menu menu() {
        Activity top = top();
        Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
        top.onCreateOptionsMenu(menu);
        top.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an options-menu item by title or id name. */
    public void menu(String titleOrId) {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String id = item.getItemId() <= 0 ? null : getContext().getResources().getResourceEntryName(item.getItemId());
            if (item.isVisible() && (titleOrId.equalsIgnoreCase(String.valueOf(item.getTitle())) || titleOrId.equals(id))) {
                top().onOptionsItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item \"" + titleOrId + "\"");
    }

    /** The newest intent for another program whose action is this one, or null. */
    public Outside outside(String action) {
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (action.equals(outside.get(i).intent.getAction())) {
                return outside.get(i);
            }
        }
        return null;
    }

    /** Gives the app another program's answer to one of its requests. */
    public void answer(Outside request, int resultCode, Intent data) {
        outside.remove(request);
        for (Entry entry : stack) {
            if (entry.controller.get() == request.caller) {
                shadowOf(request.caller).callOnActivityResult(request.requestCode, resultCode, data);
                break;
            }
        }
        settle();
    }

    /**
     * The camera or the gallery, whichever the app asked last, answers with this JPEG: the camera
     * writes it to the EXTRA_OUTPUT URI it was given, the gallery answers with a content URI of it.
     */
    public void photo(final byte[] jpeg) throws java.io.IOException {
        Outside request = null;
        for (Outside o : outside) {
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(o.intent.getAction()) || Intent.ACTION_PICK.equals(o.intent.getAction())) {
                request = o;
            }
        }
        if (request == null) {
            throw new AssertionError("Neither the camera nor the gallery was asked for a picture");
        }
        if (Intent.ACTION_PICK.equals(request.intent.getAction())) {
            android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/" + SystemClock.uptimeMillis());
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(jpeg));
            answer(request, Activity.RESULT_OK, new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return;
        }
        android.net.Uri output = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = getContext().getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        answer(request, Activity.RESULT_OK, null);
    }

    /** A JPEG of a plain picture of this size, as a camera takes one. */
    public static byte[] picture(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3f7fbf);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The app's notifications in the status bar, oldest first. */
    public List<android.app.Notification> notifications() {
        return shadowOf((android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** A notification as the user reads it: title, text, count, and the lines and summary of a merged one. */
    public static String describe(android.app.Notification notification) {
        android.os.Bundle extras = notification.extras;
        CharSequence[] lines = extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
        return extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                + (notification.number > 0 ? " (" + notification.number + ")" : "")
                + (lines == null ? "" : " " + java.util.Arrays.toString(lines))
                + (extras.getCharSequence(android.app.Notification.EXTRA_SUMMARY_TEXT) == null ? ""
                        : " " + extras.getCharSequence(android.app.Notification.EXTRA_SUMMARY_TEXT));
    }

    /** Taps the n-th notification (from 1): its content intent is sent. */
    public void tapNotification(int n) throws android.app.PendingIntent.CanceledException {
        notifications().get(n - 1).contentIntent.send();
        settle();
    }

    /** The device's free storage, internal and on its SD card (a new device has 2 GB free). */
    public void storage(long freeBytes) {
        int free = (int) (freeBytes / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", Math.max(free, 1 << 20), free, free);
    }

    /** Turns the device's GPS on or off (it is on at first). */
    public void gps(boolean on) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        settle();
    }

    /** The device's GPS reports a fix taken ageSeconds ago. */
    public void location(double latitude, double longitude, float accuracy, double ageSeconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - (long) (ageSeconds * 1000));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        settle();
    }
}
