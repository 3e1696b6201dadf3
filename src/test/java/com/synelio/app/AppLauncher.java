/*
 * Drives the app from stdin: a daemon thread queues input lines, and the test thread loops between
 * idling the main looper, launching what the app asked Android to start, and running one queued
 * command. Activities sit on a stack whose top is the screen in front, and services are kept by
 * class name so that a later start reaches the same instance. Screen commands look up views by
 * resource id in the front activity, or in a dialog it owns, after a forced layout. Any other
 * command becomes a reflective @ReactMethod call whose outcome a printing promise writes to
 * stdout.
 */
package com.synelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Starts the app under Robolectric and plays Android's part (the launcher activity, the main
 * looper, the activities and services the app starts) and React Native's part (each stdin line
 * "method args..." calls that @ReactMethod of PendarKooshkModule). "screen", "type ID TEXT" and
 * "click ID [N]" act on the screen in front; "quit" or the end of input stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Top first. An activity is pushed when it starts and popped when it is finishing, so only the
     * top one is resumed.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Keyed by class name, so a second start of the same service delivers a new command to the
     * existing instance instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    /**
     * The last toast already printed. It is compared by identity, so each new toast object is
     * printed once.
     */
    private Toast lastToast;

    /**
     * Runs the one test through JUnit so the launcher can start from a plain main. The exit status
     * is 0 only when the test passed.
     */
    public static void main(String[] args) {
        boolean ok = JUnitCore.runClasses(AppLauncher.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Installed before the app is launched, so that keystore lookups by the name
        // AndroidKeyStore, as CryptoUtils makes them, resolve under the JVM.
        AndroidKeyStoreProvider.install();
        // The Application built for this test. Its shadow records the services and activities the
        // app asks to start, which runAndroid drains.
        app = RuntimeEnvironment.getApplication();
        // One module serves every command for the whole session, so any state it holds carries
        // over from line to line.
        PendarKooshkModule module = new PendarKooshkModule(new ReactApplicationContext(app));
        // Opens the launcher activity as a device would at app start. It becomes the bottom of the
        // activity stack.
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // Hands lines from the reader thread to the test thread, which is the only thread that
        // touches Android objects.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading stdin blocks, so it runs on its own thread while the loop below keeps idling the
        // looper.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception ignored) {
            }
            // End of input, or a failed read, is turned into a quit command so that the loop ends.
            lines.add("quit");
        });
        // A daemon thread, so a reader still blocked on stdin does not keep the JVM alive after
        // the loop ends.
        reader.setDaemon(true);
        reader.start();
        // Tells the driving process that commands are now accepted.
        System.out.println("ready");
        while (true) {
            runAndroid();
            // Waiting at most 50 ms keeps the looper running between commands. A null from the
            // timeout just starts another pass.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank())
                continue;
            // For example, "click row 2" gives the command click and the words [row, 2].
            List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            String command = words.remove(0);
            try {
                // For type, the text comes from the raw line split into at most three parts, so
                // "type note hello world" sets the EditText to "hello world" with the inner space
                // kept. A command matched by none of these branches is tried as a React method
                // name.
                if (command.equals("quit"))
                    break;
                else if (command.equals("screen"))
                    printScreen();
                else if (command.equals("type"))
                    ((EditText) findView(words.get(0), 0)).setText(line.trim().split("\\s+", 3)[2]);
                else if (command.equals("click"))
                    click(findView(words.get(0), words.size() > 1 ? Integer.parseInt(words.get(1)) : 0));
                else
                    callReactMethod(module, command, words);
            } catch (Exception e) {
                // A failing command prints its error and the loop goes on, so one bad line does
                // not end the session.
                System.out.println("error: " + e);
            }
        }
        // Started services are destroyed once the loop ends. Activities are left as they are.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    /** Runs the main looper for a moment and starts what the app asked Android to start. */
    private void runAndroid() {
        // Runs main-thread work that falls due within the next 50 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Services are drained first, then activities, each until the shadow has no more pending
        // intents.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            startService(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            startActivity(intent);
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Only the top is checked on each pass. An activity further down that is finishing is
        // handled only once it reaches the top.
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && top.get().isFinishing()) {
            // Takes the finishing activity down to destroy. The activity beneath it is then
            // restarted and resumed as the new front screen.
            activities.pop().pause().stop().destroy();
            System.out.println("finished " + top.get().getClass().getName());
            if (!activities.isEmpty())
                activities.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // An intent with no component, such as the overlay-permission settings screen that
        // PermissionsUtil opens, gives a null name. Class.forName then throws, and the intent is
        // reported as opened outside the app.
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (Exception notOurs) {
            System.out.println("opened outside the app: " + intent);
            return;
        }
        // The current front activity is only paused and stopped, not destroyed, so it can be
        // resumed when the new one finishes.
        if (!activities.isEmpty())
            activities.peek().pause().stop();
        // setup() runs create, start, postCreate, resume and visible, so the new activity is in
        // front at once.
        activities.push(Robolectric.buildActivity(type, intent).setup());
        System.out.println("started activity " + name);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            // Create runs only on the first start. Every start, the first included, then delivers
            // onStartCommand with the new intent, flags 0 and start id 1.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                System.out.println("started service " + name);
            }
            service.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // An unknown class is reported instead of thrown, so the loop goes on.
            System.out.println("no such service: " + name);
        }
    }

    private void callReactMethod(PendarKooshkModule module, String name, List<String> args) throws Exception {
        // Takes the first public method that has the name, carries @ReactMethod and has one
        // parameter per word plus the promise. Overloads with other counts are skipped. Words are
        // passed as Strings, so a method whose other parameters are not Strings fails in invoke,
        // and the loop prints that error.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.size() + 1) {
                List<Object> values = new ArrayList<>(args);
                // The promise always goes last, matching the module's method shape.
                values.add(new PrintingPromise());
                method.invoke(module, values.toArray());
                return;
            }
        }
        System.out.println("unknown: " + name + " with " + args.size() + " argument(s)");
    }

    /** The dialog showing over the activity in front, if any. */
    private Dialog dialog() {
        // Only the most recently shown dialog is considered. It counts only while it is still
        // showing and is owned by the front activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || activities.isEmpty())
            return null;
        Context owner = dialog.getContext();
        // A dialog's context can be a wrapper around its activity, so base contexts are unwrapped
        // until an Activity or a non-wrapper is reached.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        return owner == activities.peek().get() ? dialog : null;
    }

    private View root() {
        // A dialog over the front activity takes precedence, so commands act on the dialog.
        if (dialog() != null)
            return dialog().getWindow().getDecorView();
        return activities.isEmpty() ? null : activities.peek().get().getWindow().getDecorView();
    }

    /** The screen in front, laid out so that list rows exist. */
    private View laidOutRoot() {
        View root = root();
        // Views here are not laid out on their own. Measuring at a fixed 1080x1920 and then laying
        // out makes adapter-backed lists create their rows, which findView and print then see.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private View findView(String idName, int index) {
        // Ids are looked up in the app package first, then among the platform's android ids. A
        // name found in neither gives 0, so normally no view matches and the lookup fails below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0)
            id = app.getResources().getIdentifier(idName, "id", "android");
        List<View> found = new ArrayList<>();
        collect(laidOutRoot(), id, found);
        // The index counts visible matches in depth-first order: "click row 2" picks the third
        // visible view with the id row.
        if (index >= found.size())
            throw new IllegalArgumentException("no view " + idName + (index > 0 ? " #" + index : ""));
        return found.get(index);
    }

    private static void collect(View view, int id, List<View> found) {
        // An invisible or gone view is not collected itself, but its children are still searched.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE)
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** Clicks the view, or the row around it when the view itself takes no clicks. */
    private static void click(View view) {
        View target = view;
        // Walks up the parents until one is clickable, so clicking a label inside a list row
        // clicks the row. If none is clickable, performClick runs on the topmost View reached.
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        target.performClick();
    }

    private void printScreen() {
        if (activities.isEmpty()) {
            System.out.println("no screen");
            return;
        }
        System.out.println("screen: " + (dialog() != null ? "dialog over " : "")
                + activities.peek().get().getClass().getName());
        print(laidOutRoot());
    }

    private void print(View view) {
        // Here a hidden view hides its whole subtree, unlike in collect.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only TextViews with an id, EditTexts included, are printed, each as "name: text (hint)".
        if (view.getId() > 0 && view instanceof TextView) {
            String name = app.getResources().getResourceEntryName(view.getId());
            String hint = view instanceof EditText && ((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : "";
            System.out.println("  " + name + ": " + ((TextView) view).getText() + hint);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Writes every settlement to stdout so the driving process sees the result of each React
     * method.
     */
    private static final class PrintingPromise implements Promise {
        @Override
        public void resolve(Object value) {
            System.out.println("resolve: " + value);
        }

        @Override
        public void reject(String message) {
            System.out.println("reject: " + message);
        }

        @Override
        public void reject(Throwable throwable) {
            System.out.println("reject: " + throwable);
        }
    }
}
