package de.lorbevex.ekz.onleihe.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The start command (not a test: surefire's default includes do not name it). Starts the app as
 * Android does, from its manifest under Robolectric: the Application, then the LAUNCHER activity or
 * the one named, runs the main looper until idle, prints the screen (activity, windows, visible
 * views with id, class and text), writes it as a PNG, then carries out the steps, printing the
 * screen after each. Activities the app starts are followed, results go back to their callers.
 *
 * <pre>
 * mvn -q -o test -Dtest=StartApp [-Dstart.activity=.activity.DrawerActivity]
 *     [-Dstart.extras="name=text;name:int=1;name:long=2;name:bool=true"]
 *     [-Dstart.qualifiers=w1280dp-h800dp-xlarge-land]
 *     [-Dstart.steps="wait:1500;tap:#view_id;tap:Text;type:#view_id=text;enter:#view_id;menu:#item_id;menu:Title;drawer;drawer:Text;back"]
 *     [-Dstart.png=target/start] [-Dstart.backend=false]
 * </pre>
 * Steps, separated by ';': {@code tap:#id} or {@code tap:Text} (a touch at the centre of the view's shown
 * part; like {@code type}, {@code enter}, {@code menu} and {@code drawer:} it reaches only
 * a view that a user can: shown, with a size, inside its window, enabled, not under an open drawer, and refuses others, saying why), {@code type:#id=text}, {@code menu:#id} or {@code menu:Title} (options menu of
 * the toolbar), {@code drawer} (opens it) or {@code drawer:Text} (opens it and taps the item),
 * {@code back} (the BACK key to the topmost window), {@code wait:ms} (runs the clock), {@code enter:#id} (the field's editor action: search,
 * done, ...), {@code touch:x,y}, {@code longpress:x,y} and {@code swipe:x1,y1,x2,y2} on the topmost
 * window (positions as fractions of its size, 0 to 1). Services the app starts or binds run for real;
 * a permission request is answered "allow", as a user would. The screens also go to target/start/screens.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.StartedServices.class, com.branovex.testutil.ShadowWidevineMediaCrypto.class})
public class StartApp {

    /**
     * The app's services as Android runs them: one instance each, created when first started or
     * bound; a binding gets its binder; started ones are noted here (Robolectric's own list also
     * holds the bound ones) and run by the steps.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class StartedServices extends ShadowContextImpl {
        static final List<Intent> started = new ArrayList<>();
        static final Map<String, Service> running = new java.util.HashMap<>();

        static Service service(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
                return null;
            }
            Service service = running.get(info.serviceInfo.name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(info.serviceInfo.name, service);
            }
            return service;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, android.content.ServiceConnection connection, int flags) {
            Service bound = service(service);
            if (bound != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        service, new ComponentName(bound, bound.getClass()), bound.onBind(service));
            }
            return super.bindService(service, connection, flags);
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            started.add(service);
            return super.startService(service);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            started.add(service);
            return super.startForegroundService(service);
        }
    }

    private final List<Running> stack = new ArrayList<>();
    private PrintStream out;
    private File pngDir;
    private int screenNo;
    private String lastToast;
    private Activity anyActivity;

    /** One activity of the task, with the request code its caller waits on (-1: none). */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Running(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void start() throws Exception {
        String png = System.getProperty("start.png", "target/start");
        File outDir = new File("none".equals(png) ? "target/start" : png);
        outDir.mkdirs();
        out = new PrintStream(new TeeStream(System.out, new FileOutputStream(new File(outDir, "screens.txt"))), true);
        pngDir = "none".equals(png) ? null : outDir;
        if (!"false".equals(System.getProperty("start.backend"))) {
            startBackend();
        }
        // the player SDK's registration (licence) server's stand-in on this machine, which refuses
        com.branovex.android.PlayerSDK.registrationUrl = com.branovex.stub.RegistrationServer.start(0).url();
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // the device's stand-ins: a disk with room for downloads, mounted external storage, an audio device on which every source plays 3 s
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        out.println("== Application: " + app.getClass().getName()
                + (qualifiers.isEmpty() ? "" : "  qualifiers: " + RuntimeEnvironment.getQualifiers()));

        // each activity gets a context of its own, as on a device (its receivers go with it)
        System.setProperty("robolectric.createActivityContexts", "true");
        Intent intent = startIntent(app);
        launch(intent, -1);
        settle(500);
        printScreen("start");

        String steps = System.getProperty("start.steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            try {
                doStep(step);
            } catch (RuntimeException e) {
                out.println("!! step failed: " + step + ": " + e);
            }
            settle(500);
            printScreen(step);
        }
        out.flush();
    }

    // ---- start ----

    private void startBackend() {
        try {
            Class.forName("backend.BackendServer").getMethod("start", int.class).invoke(null, 8089);
            out.println("== backend replacement on 127.0.0.1:8089");
        } catch (ClassNotFoundException e) {
            out.println("== no backend replacement in the build");
        } catch (Exception e) {
            out.println("== backend replacement not started here (" + e.getCause() + "); using one already running");
        }
    }

    private Intent startIntent(Application app) throws Exception {
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("the manifest names no LAUNCHER activity");
            }
            intent.setClassName(app, found.get(0).activityInfo.name);
        } else {
            if (name.startsWith(".")) {
                name = app.getPackageName() + name;
            }
            intent = new Intent().setClassName(app, name);
        }
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = extra.substring(0, eq).trim();
            String value = extra.substring(eq + 1);
            String type = "";
            int colon = key.indexOf(':');
            if (colon > 0) {
                type = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(value)); break;
                case "long": intent.putExtra(key, Long.parseLong(value)); break;
                case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: intent.putExtra(key, value);
            }
        }
        return intent;
    }

    // ---- activities ----

    private Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        String className;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                allowPermissions(intent, requestCode);
                return;
            }
            if (info == null || info.activityInfo == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
                out.println("-> intent leaves the app (not followed): " + intent);
                return;
            }
            className = info.activityInfo.name;
        }
        Activity previous = current();
        if (previous != null) {
            stack.get(stack.size() - 1).controller.pause();
        }
        out.println("-> starting " + className + (requestCode >= 0 ? " for result " + requestCode : ""));
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Running(controller, requestCode, intent));
        anyActivity = controller.get();
        if (previous != null) {
            stack.get(stack.size() - 2).controller.windowFocusChanged(false);
        }
        controller.setup();
        // its window has the focus, as the topmost window on a device
        controller.windowFocusChanged(true);
        if (previous != null && !controller.get().getWindow().isFloating()) {
            stack.get(stack.size() - 2).controller.stop();
        }
        // an activity declared noHistory leaves the task once another is started above it
        if (previous != null && (previous.getPackageManager().getActivityInfo(previous.getComponentName(), 0).flags
                & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0) {
            previous.finish();
        }
    }

    /** Runs the main looper (and the clock) while other threads answer; follows started and finished activities. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = followActivities();
            if (!changed) {
                Thread.sleep(20);
                runClock(20);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        followActivities();
    }

    private Bitmap frame;

    /**
     * Runs the clock as a device does: about every 16 ms a frame, in which each window that changed since
     * it was last drawn is drawn (into a bitmap no one sees), so that what moves as it is drawn
     * (computeScroll(): a drawer the app closes, a fling) goes on to its end.
     */
    private void runClock(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
            for (View root : windowRoots()) {
                if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                    if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                        frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    root.draw(new Canvas(frame));
                }
            }
        }
    }

    private boolean followActivities() throws Exception {
        boolean changed = false;
        // finished activities: results back to the caller
        for (int i = stack.size() - 1; i >= 0; i--) {
            Running running = stack.get(i);
            if (running.activity().isFinishing()) {
                ShadowActivity shadow = shadowOf(running.activity());
                boolean top = i == stack.size() - 1;
                if (top) {
                    running.controller.pause();
                }
                running.controller.stop().destroy();
                dropReceivers(running.activity());
                stack.remove(i);
                out.println("<- finished " + running.activity().getClass().getName());
                changed = true;
                if (top && !stack.isEmpty()) {
                    Running below = stack.get(stack.size() - 1);
                    if (running.requestCode >= 0) {
                        shadowOf(below.activity()).receiveResult(running.intent, shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (below.controller.get().isFinishing()) {
                        continue;
                    }
                    Activity belowActivity = below.activity();
                    if (!isResumed(belowActivity)) {
                        if (isStopped(belowActivity)) {
                            below.controller.restart();
                        }
                        below.controller.resume().postResume().windowFocusChanged(true);
                    }
                }
            }
        }
        // started activities, in the order they were started
        // (each start is logged twice, with and without its request code: both logs are drained)
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        if (anyActivity != null) {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
                started.add(next);
            }
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // drained: the same starts as above
            }
        } else {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(new ShadowActivity.IntentForResult(next, -1, null));
            }
        }
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult s : started) {
            launch(s.intent, s.requestCode);
            changed = true;
        }
        while (!StartedServices.started.isEmpty()) {
            startService(StartedServices.started.remove(0));
            changed = true;
        }
        return changed;
    }

    /** As Android does when an activity is destroyed: the receivers registered with it are dropped (logged as leaked). */
    private void dropReceivers(Activity activity) {
        android.content.Context base = activity;
        while (base instanceof android.content.ContextWrapper) {
            base = ((android.content.ContextWrapper) base).getBaseContext();
        }
        java.util.Set<android.content.BroadcastReceiver> leaked = new java.util.LinkedHashSet<>();
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.getContext() == base) {
                leaked.add(registered.getBroadcastReceiver());
            }
        }
        for (android.content.BroadcastReceiver receiver : leaked) {
            out.println("   " + activity.getClass().getName() + " has leaked IntentReceiver " + receiver + " (unregistered)");
            RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        }
    }

    /**
     * The permissions asked for are granted and the result handed to the asking activity; its window loses the
     * focus to the permission dialog and gets it back when the dialog closes, as on a device.
     */
    private void allowPermissions(Intent intent, int requestCode) throws Exception {
        ActivityController<? extends Activity> asking = stack.get(stack.size() - 1).controller;
        asking.windowFocusChanged(false);
        String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        out.println("-> permissions allowed: " + String.join(", ", names));
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(current(), requestCode, answer);
        asking.windowFocusChanged(true);
    }

    private int startId;

    /** Runs a started service of the app (the one instance that its bindings also reach). */
    private void startService(Intent intent) {
        Service running = StartedServices.service(intent);
        if (running == null) {
            out.println("-> service outside the app (not run): " + intent);
            return;
        }
        out.println("-> running service " + running.getClass().getName());
        running.onStartCommand(intent, 0, ++startId);
    }

    private static boolean isResumed(Activity activity) {
        try {
            Field f = Activity.class.getDeclaredField("mResumed");
            f.setAccessible(true);
            return f.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static boolean isStopped(Activity activity) {
        try {
            Field f = Activity.class.getDeclaredField("mStopped");
            f.setAccessible(true);
            return f.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ---- steps ----

    private void doStep(String step) throws Exception {
        out.println();
        out.println(">> " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap":
                tap(find(arg));
                break;
            case "type": {
                int eq = arg.indexOf('=');
                View view = find(arg.substring(0, eq));
                if (!(view instanceof TextView)) {
                    throw new IllegalArgumentException("not a text field: " + describe(view));
                }
                view.requestFocus();
                ((TextView) view).setText(arg.substring(eq + 1));
                break;
            }
            case "enter": {
                TextView field = (TextView) find(arg);
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "touch":
            case "longpress":
            case "swipe":
                gesture(verb, arg);
                break;
            case "menu":
                menu(arg);
                break;
            case "drawer": {
                DrawerLayout drawer = findOfType(DrawerLayout.class);
                if (drawer == null || unreachable(drawer) != null) {
                    throw new IllegalStateException("no drawer that a user can reach on this screen");
                }
                drawer.openDrawer(Gravity.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                if (!arg.isEmpty()) {
                    tap(find(arg));
                }
                break;
            }
            case "back":
                back();
                break;
            case "wait": {
                long ms = Long.parseLong(arg);
                for (long t = 0; t < ms; t += 100) {
                    Thread.sleep(100);
                    runClock(100);
                    followActivities();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** A finger on the topmost window: down and up, held down for a long press, or moved across. */
    private void gesture(String verb, String arg) {
        List<View> roots = windowRoots();
        View root = roots.get(roots.size() - 1);
        String[] at = arg.split(",");
        float[] xy = new float[at.length];
        for (int i = 0; i < at.length; i++) {
            xy[i] = Float.parseFloat(at[i].trim()) * (i % 2 == 0 ? root.getWidth() : root.getHeight());
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        float x = xy[0];
        float y = xy[1];
        if (verb.equals("longpress")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        } else if (verb.equals("swipe")) {
            for (int step = 1; step <= 10; step++) {
                x = xy[0] + (xy[2] - xy[0]) * step / 10;
                y = xy[1] + (xy[3] - xy[1]) * step / 10;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The BACK key to the topmost window that takes keys; onBackPressed() only where nothing took it. */
    private void back() {
        List<View> roots = windowRoots();
        View root = roots.get(roots.size() - 1);
        for (int i = roots.size() - 1; i >= 0; i--) {
            android.view.WindowManager.LayoutParams params = windowParams(roots.get(i));
            if (params == null || (params.flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root = roots.get(i);
                break;
            }
        }
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        if (!root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0)) && current() != null) {
            current().onBackPressed();
        }
    }

    private void menu(String arg) {
        Activity activity = current();
        Toolbar toolbar = findOfType(Toolbar.class);
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (arg.startsWith("#") ? item.getItemId() == idOf(arg) : arg.contentEquals(String.valueOf(item.getTitle()))) {
                    String why = !item.isVisible() ? "(not shown)" : unreachable(toolbar);
                    if (why != null) {
                        throw new IllegalArgumentException("a user can't reach menu item " + arg + " " + why);
                    }
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        // the activity's options menu: a user reaches it only while its window takes the touches (not under a dialog)
        if (!reachableRoots().contains(activity.getWindow().getDecorView())) {
            throw new IllegalArgumentException("a user can't reach menu item " + arg + " (in a window under another that takes the touches)");
        }
        if (arg.startsWith("#")) {
            MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(idOf(arg));
            if (item == null || !item.isVisible()) {
                throw new IllegalArgumentException("a user can't reach menu item " + arg + " (not shown)");
            }
            shadowOf(activity).clickMenuItem(idOf(arg));
            return;
        }
        throw new IllegalArgumentException("no menu item " + arg);
    }

    private int idOf(String arg) {
        String name = arg.substring(1);
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /**
     * The view by "#id" or by its text, topmost window first, that a user can reach: shown, with a
     * size, inside its window. A step on a view that none of the matches is refuses, saying why.
     */
    private View find(String arg) {
        List<View> roots = windowRoots();
        int reachable = roots.size() - reachableRoots().size();
        String refused = null;
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            collect(roots.get(i), arg.startsWith("#") ? idOf(arg) : View.NO_ID, arg, found);
            for (View view : found) {
                String why = i < reachable ? "(in a window under another that takes the touches)" : unreachable(view);
                if (why == null) {
                    return view;
                }
                if (refused == null) {
                    refused = describe(view) + " " + why;
                }
            }
        }
        throw new IllegalArgumentException(refused == null ? "no view " + arg : "a user can't reach " + refused);
    }

    /** Why a user can't reach the view, or null where it is shown, has a size and lies in its window. */
    private static String unreachable(View view) {
        if (!view.isShown()) {
            return "(not shown)";
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return "(" + view.getWidth() + "x" + view.getHeight() + " px)";
        }
        if (!view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return "(outside its window)";
        }
        // disabled: the view, or a parent that takes the touch before any enabled clickable view does
        boolean taken = false;
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (!taken && !v.isEnabled()) {
                return v == view ? "(disabled)" : "(in a disabled " + describe(v) + ")";
            }
            taken |= v.isClickable();
            if (v.getParent() instanceof DrawerLayout && underOpenDrawer((DrawerLayout) v.getParent(), v)) {
                return "(under the open drawer)";
            }
        }
        return null;
    }

    /** Whether the child is the drawer layout's content while one of its drawers shows. */
    private static boolean underOpenDrawer(DrawerLayout layout, View child) {
        if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
            return false;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View drawer = layout.getChildAt(i);
            if (((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity != Gravity.NO_GRAVITY && layout.isDrawerVisible(drawer)) {
                return true;
            }
        }
        return false;
    }

    /** Each view under this one with the id, or else with the text. */
    private static void collect(View view, int id, String text, List<View> found) {
        if (id != View.NO_ID ? view.getId() == id
                : view instanceof TextView && text.contentEquals(String.valueOf(((TextView) view).getText()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, text, found);
            }
        }
    }

    /**
     * The windows that take a user's touches, topmost first: down to the first one that is touch-modal
     * (an activity, a dialog), as Android hands touches outside a window only to one that is not.
     */
    private List<View> reachableRoots() {
        List<View> roots = windowRoots();
        List<View> reachable = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            reachable.add(0, roots.get(i));
            ViewGroup.LayoutParams params = roots.get(i).getLayoutParams();
            if (!(params instanceof android.view.WindowManager.LayoutParams) || (((android.view.WindowManager.LayoutParams) params).flags
                    & (android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) {
                break;
            }
        }
        return reachable;
    }

    private <T extends View> T findOfType(Class<T> type) {
        List<View> roots = reachableRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            T found = findOfType(roots.get(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T findOfType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up at the centre of the view's part that shows: what it reaches takes the tap. */
    private void tap(View view) {
        out.println("   tapping " + describe(view));
        android.graphics.Rect shown = new android.graphics.Rect();
        view.getGlobalVisibleRect(shown);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
    }

    // ---- the screen ----

    private static android.view.WindowManager.LayoutParams windowParams(View root) {
        return root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                ? (android.view.WindowManager.LayoutParams) root.getLayoutParams() : null;
    }

    @SuppressWarnings("unchecked")
    private List<View> windowRoots() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View view : (List<View>) views.get(instance)) {
                if (view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE) {
                    roots.add(view);
                }
            }
        } catch (ReflectiveOperationException e) {
            // fall back to the activity's window below
        }
        // Android stacks an activity's own window under the windows on its token (its dialogs),
        // whichever was added first.
        for (int i = 0; i < roots.size(); i++) {
            android.view.WindowManager.LayoutParams base = windowParams(roots.get(i));
            for (int j = 0; base != null && base.type == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION && j < i; j++) {
                android.view.WindowManager.LayoutParams other = windowParams(roots.get(j));
                if (other != null && other.token == base.token && other.type != base.type) {
                    roots.add(j, roots.remove(i));
                    break;
                }
            }
        }
        Activity activity = current();
        if (roots.isEmpty() && activity != null) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
    }

    private void printScreen(String after) {
        Activity activity = current();
        out.println();
        out.println("==== screen after: " + after);
        out.println("activity: " + (activity == null ? "(none)" : activity.getClass().getName()
                + "  title: " + activity.getTitle()));
        for (Running running : stack) {
            out.println("  task: " + running.activity().getClass().getName());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.println("toast: " + toast);
            lastToast = toast;
        }
        List<View> roots = windowRoots();
        for (View root : roots) {
            out.println("window: " + root.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight());
            printView(root, "  ");
        }
        if (pngDir != null && !roots.isEmpty()) {
            writePng(roots, activity);
        }
    }

    private void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.println(indent + describe(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String describe(View view) {
        StringBuilder sb = new StringBuilder(view.getClass().getName().startsWith("android.")
                ? view.getClass().getSimpleName() : view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                sb.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (view instanceof EditText) {
                CharSequence hint = ((TextView) view).getHint();
                if (hint != null) {
                    sb.append(" hint=\"").append(hint).append('"');
                }
            }
        }
        if (view instanceof Checkable) {
            sb.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!view.isEnabled()) {
            sb.append(" [disabled]");
        }
        if (view.getContentDescription() != null && !(view instanceof TextView)) {
            sb.append(" desc=\"").append(view.getContentDescription()).append('"');
        }
        return sb.toString();
    }

    private void writePng(List<View> roots, Activity activity) {
        try {
            View base = activity != null ? activity.getWindow().getDecorView() : roots.get(0);
            int width = Math.max(1, base.getWidth());
            int height = Math.max(1, base.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (View root : roots) {
                if (root.getWidth() == 0 || root.getHeight() == 0) {
                    continue;
                }
                int save = canvas.save();
                if (root != base) {
                    canvas.drawColor(0x80000000);
                    canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
                }
                root.draw(canvas);
                canvas.restoreToCount(save);
            }
            File file = new File(pngDir, String.format("screen-%02d.png", screenNo++));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.println("png: " + file.getPath());
        } catch (Exception | LinkageError e) {
            out.println("png: not drawn (" + e + ")");
        }
    }

    /** Writes to the console and to the screens file. */
    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws java.io.IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }

        @Override
        public void flush() throws java.io.IOException {
            a.flush();
            b.flush();
        }
    }
}
