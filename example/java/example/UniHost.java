/*
 * Drives uni-app modules under Robolectric the way the runtime would. start() creates each
 * declared service once, opens the entry activity and instantiates every module listed in the
 * plugins JSON. line() parses one command and call() invokes a module's JS method on the thread
 * its annotation asks for. pump() advances time, feeds queued service starts through the same
 * service controllers, and reports device state through show(). Every printed line goes both to
 * stdout and into out, so a test can read it back. start() must run before line() or call(), since
 * both read app, activity and modules.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.device.ShadowVpnServiceBuilder;

/**
 * The example host: does only the hosts' part, the uni-app runtime's and Android's. It runs the app
 * hook, opens PandoraEntry, makes the modules that dcloud_uniplugins.json names, then reads JS
 * calls from the file named by -Dcalls, one a line:
 * {@code <module> <method> <JSON array of arguments>} (a string "@path" is that file's text;
 * callback parameters get a callback that prints), {@code activityResult <code> <result>},
 * {@code permissionsResult <code> <granted|denied...>} and {@code wait <ms>}. After each line it
 * prints what came back and what the device shows. Tests drive the jobs through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost {
    /** Everything printed, one entry a line. */
    public final List<String> out = new ArrayList<>();
    /**
     * Kept in insertion order, so activity and permission results reach modules in the order the
     * plugins file lists them.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * One controller per component: service() fills it and pump() reuses it, so repeated starts
     * reach the same service instance.
     */
    public final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    public Application app;
    public Activity activity;

    /**
     * A single thread, so non-UI JS methods run one after another and off the main thread.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    /**
     * Counts start commands across all services, so the first start delivered gets 1.
     */
    private int startId;
    /**
     * Toasts already reported; show() prints only when ShadowToast's count moves past this.
     */
    private int toasts;
    /**
     * The last request printed, and also the source of the permission names a permissionsResult
     * line answers when its code matches.
     */
    private ShadowActivity.PermissionsRequest permissionsRequest;
    private AlertDialog dialog;
    /**
     * Starts equal to show()'s text for no notification, so nothing is printed until one appears.
     */
    private String notification = "none";
    private ShadowVpnServiceBuilder.Vpn vpn;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped.
            if (!line.isBlank() && !line.startsWith("#")) {
                line(line);
            }
        }
    }

    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** The uni-app runtime's start: the hook, the page's activity and the modules. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both are static and outlive a test in the same JVM, so they are reset before this run
        // reads them.
        HostContextImpl.started.clear();
        ShadowVpnServiceBuilder.established = null;
        JSONObject plugins;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Android creates a service when the app first binds it; the system alone binds tiles.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            // Services guarded by the tile-binding permission are left alone. Every other declared
            // service is created, and its binder registered, before the activity starts, so an
            // early bind finds it.
            if (!"android.permission.BIND_QUICK_SETTINGS_TILE".equals(info.permission)) {
                service(new ComponentName(info.packageName, info.name));
            }
        }
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // For each native plugin, its hooks class gets onCreate on the application before that
        // plugin's modules are made.
        for (Object entry : plugins.getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) entry;
            ((AppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance())
                    .onCreate(app);
            for (Object item : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) item;
                UniModule instance = (UniModule) Class.forName(module.getString("class"))
                        .getDeclaredConstructor().newInstance();
                // Each module gets its own SDK instance over the entry activity, and global events
                // it fires are printed as event lines.
                instance.mUniSDKInstance = new AbsSDKInstance(activity) {
                    @Override
                    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                        print("  event " + eventName + " " + JSON.toJSONString(params));
                    }
                };
                modules.put(module.getString("name"), instance);
            }
        }
        // Lets work posted during setup run before the first command is read.
        pump(100);
    }

    /** The service as Android runs it: created once, its binder given to every bind. */
    public Service service(ComponentName component) throws Exception {
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            Intent intent = new Intent().setComponent(component);
            controller = Robolectric.buildService(Class.forName(component.getClassName())
                    .asSubclass(Service.class), intent).create();
            // onBind runs once here; the shadow application hands this same binder to every later
            // bindService for the component.
            IBinder binder = controller.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            services.put(component, controller);
        }
        return controller.get();
    }

    /** One line of the calls file. */
    public void line(String line) throws Exception {
        print("> " + line);
        // Splits into at most three parts, so a JSON argument array with spaces stays whole. For
        // example, "permissionsResult 5 granted denied" gives ["permissionsResult", "5", "granted
        // denied"].
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                pump(Long.parseLong(words[1]));
                return;
            case "activityResult": {
                int code = Integer.parseInt(words[1]);
                int result = Integer.parseInt(words[2]);
                // On request code 822 with RESULT_OK, the shadow's prepare result is cleared, so
                // VpnService.prepare returns null afterwards.
                if (code == 822 && result == Activity.RESULT_OK) {
                    ShadowVpnService.setPrepareResult(null);
                }
                // Every module sees the result, always with null data.
                for (UniModule module : modules.values()) {
                    module.onActivityResult(code, result, null);
                }
                break;
            }
            case "permissionsResult": {
                int code = Integer.parseInt(words[1]);
                // Answers match the last printed request's permissions by position, and only when
                // its code matches; otherwise modules get empty arrays. Example: a request for
                // [CAMERA, POST_NOTIFICATIONS] answered "granted" grants CAMERA and denies
                // POST_NOTIFICATIONS, since a missing answer counts as denied.
                String[] answers = words.length > 2 ? words[2].split("\\s+") : new String[0];
                String[] permissions = permissionsRequest != null && permissionsRequest.requestCode == code
                        ? permissionsRequest.requestedPermissions : new String[0];
                int[] grants = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    boolean granted = i < answers.length && answers[i].equals("granted");
                    grants[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    if (granted) {
                        shadowOf(app).grantPermissions(permissions[i]);
                        // Granting POST_NOTIFICATIONS also turns notifications on in the shadow
                        // NotificationManager.
                        if (permissions[i].equals("android.permission.POST_NOTIFICATIONS")) {
                            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
                        }
                    } else {
                        shadowOf(app).denyPermissions(permissions[i]);
                    }
                }
                for (UniModule module : modules.values()) {
                    module.onRequestPermissionsResult(code, permissions, grants);
                }
                break;
            }
            default:
                // With no third word the method is called with no arguments.
                JSONArray args = words.length > 2 ? JSON.parseArray(words[2]) : new JSONArray();
                Object result = call(words[0], words[1], args.toArray());
                print("  return " + JSON.toJSONString(result));
                // Returns without the final pump, because call() has already pumped.
                return;
        }
        pump(100);
    }

    /**
     * Calls a module's JS method as the runtime does: a uiThread method on the main thread, any
     * other on the JS thread while the main thread keeps running; callback parameters get a
     * callback that prints.
     */
    public Object call(String moduleName, String methodName, Object... args) throws Exception {
        UniModule module = modules.get(moduleName);
        Method method = null;
        // Only public methods carrying either JS annotation are considered.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName)
                    && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        // Parameters are filled in order. A callback-typed parameter gets a printing callback and
        // consumes no argument; any other takes the next argument, or null when none is left.
        // Example: (String, UniJSCallback, int) with ["a", 3] gets "a", a callback, then 3.
        for (int i = 0; i < types.length; i++) {
            if (types[i].isAssignableFrom(UniJSCallback.class)) {
                values[i] = callback(methodName);
            } else {
                Object arg = next < args.length ? args[next++] : null;
                if (arg instanceof String && ((String) arg).startsWith("@")) {
                    arg = new String(Files.readAllBytes(Paths.get(((String) arg).substring(1))), StandardCharsets.UTF_8);
                }
                // Converts a JSON value to the parameter's type; for example, a JSONObject can
                // become a Map or a bean.
                values[i] = TypeUtils.cast(arg, types[i], null);
            }
        }
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        JSMethod weex = method.getAnnotation(JSMethod.class);
        // UniJSMethod's flag wins when a method carries both annotations.
        boolean uiThread = uni != null ? uni.uiThread() : weex.uiThread();
        // method is assigned inside a loop, so the lambda needs this effectively final copy.
        Method target = method;
        if (uiThread) {
            Object result = target.invoke(module, values);
            pump(100);
            return result;
        }
        // While the JS thread runs the method, the main looper is pumped in 20 ms steps, so the
        // method can wait on main-thread work without blocking forever.
        Future<Object> result = jsThread.submit(() -> target.invoke(module, values));
        while (!result.isDone()) {
            pump(20);
        }
        pump(100);
        // An exception thrown by the method comes back wrapped in an ExecutionException.
        return result.get();
    }

    /**
     * name is the JS method's name, so callback lines can be told apart.
     */
    public UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print("  callback " + name + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print("  callback " + name + " (kept) " + JSON.toJSONString(data));
            }
        };
    }

    /**
     * Lets ms pass on both clocks, running the main thread, starting the services that the app
     * started, and printing what the device shows.
     */
    public void pump(long ms) throws Exception {
        // Each pass moves the main looper's clock by 10 ms and sleeps 10 ms of real time, so both
        // clocks advance together; the body runs at least once, even for 0.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started;
            // Each queued start creates the service if needed, then delivers onStartCommand with
            // that intent and the next startId.
            while ((started = HostContextImpl.started.poll()) != null) {
                service(started.getComponent());
                services.get(started.getComponent()).withIntent(started).startCommand(0, ++startId);
                print("  service started " + started.getComponent().getShortClassName());
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        show();
    }

    private void show() {
        Intent intent;
        // Drains every activity started since the last call.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            print("  activity " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                    + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : ""));
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity, so each request is printed once.
        if (request != null && request != permissionsRequest) {
            permissionsRequest = request;
            print("  permission request " + request.requestCode + " " + String.join(" ", request.requestedPermissions));
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            print("  toast " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            print("  dialog " + shadowOf(latest).getTitle() + (latest.isShowing() ? " (showing)" : ""));
        }
        // Only the notification with id 1 is watched; a change in its title or text prints a line.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        String text = shown == null ? "none" : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!text.equals(notification)) {
            notification = text;
            print("  notification " + text);
        }
        // Compared by reference: a newly established VPN prints even when it looks the same.
        if (ShadowVpnServiceBuilder.established != vpn) {
            vpn = ShadowVpnServiceBuilder.established;
            print("  vpn established " + vpn);
        }
    }
}
