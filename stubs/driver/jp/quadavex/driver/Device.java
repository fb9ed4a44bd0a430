/*
 * Stand-in for the phone: runs the app under Robolectric and does the device's part, nothing more.
 * It reads one command a line from standard input (see README), carries it out through
 * Robolectric's API, lets the app run, and prints what the screen shows. Activities that the app
 * starts are brought up, and finished ones taken down, in the order Android would.
 */
package jp.quadavex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.media.MediaPlayer;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.quadavex.stub.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Device {
    static final String PKG = "jp.quadavex.dlsite";
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;
    /** The game's server stand-in, when the run serves the test titles (-Ddevice.games=folder). */
    GameServer server;
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The device's part for sound: every data source plays for two seconds. */
    void mediaInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The intents that the app started for other apps (an installer, a browser), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    public Device() {
        mediaInfo();
        // A phone's runtime always has a last-resort handler for uncaught exceptions; the app
        // hands on to it. Here it reports the crash.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("!! crash in thread " + t.getName() + ": " + e));
        }
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("device.games") != null) {
            server = new GameServer(new File(System.getProperty("device.games")));
            server.verbose = Boolean.getBoolean("device.serverlog");
            server.start(0);
            for (String path : server.paths()) System.out.println("[server] " + server.link(path));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                exec(line);
                settle(300);
            } catch (Throwable t) {
                System.out.println("!! " + t);
            }
            System.out.print(screen());
        }
        System.out.flush();
    }

    // ---------------------------------------------------------------- commands

    /** Carries out one command and lets the app run a moment, as the driver does for each line. */
    public void run(String line) throws Exception {
        exec(line);
        settle(300);
    }

    /** Lets the app run until the screen shows the text, for at most ms; the screen then. */
    public String waitFor(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        String now = screen();
        while (!now.contains(text) && System.currentTimeMillis() < end) {
            settle(200);
            now = screen();
        }
        return now;
    }

    /** Serves the test titles of a folder, as run.sh does. */
    public GameServer serve(File games) throws Exception {
        server = new GameServer(games);
        server.start(0);
        if (reports == null) {
            // The bug-report URL's host is this machine (stubs/hosts); its port is 80.
            try {
                GameServer r = new GameServer(games);
                r.start(80);
                reports = r;
            } catch (java.io.IOException e) {
                System.out.println("!! no bug-report server on port 80: " + e);
            }
        }
        return server;
    }

    /** The stand-in that the app's bug reports reach, once per run. */
    public static GameServer reports;

    void exec(String line) throws Exception {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        switch (cmd) {
            case "icon":
                start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(PKG, PKG + ".MagLauncher")));
                break;
            case "open":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)
                        .setComponent(new ComponentName(PKG, PKG + ".MagLauncher")));
                break;
            case "link":
                start(linkIntent(server, arg.isEmpty() ? server.paths().get(0) : arg));
                break;
            case "other":
                start(otherAppIntent(server, arg.isEmpty() ? server.paths().get(0) : arg));
                break;
            case "grant":
            case "deny":
                answerPermission(cmd.equals("grant"));
                break;
            case "tap":
                tap(find(arg), false);
                break;
            case "longtap":
                tap(find(arg), true);
                break;
            case "back":
                key(KeyEvent.KEYCODE_BACK);
                break;
            case "menu":
                top().openOptionsMenu();
                if (!arg.isEmpty()) {
                    settle(100);
                    tap(find(arg), false);
                }
                break;
            case "fling":
                fling(arg);
                break;
            case "slide":
                slide(arg.substring(0, arg.lastIndexOf(' ')), Integer.parseInt(arg.substring(arg.lastIndexOf(' ') + 1)));
                break;
            case "touch":
                touchAt(Float.parseFloat(arg.split(" ")[0]), Float.parseFloat(arg.split(" ")[1]));
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "shot":
                shot(arg);
                break;
            default:
                System.out.println("?? unknown command: " + cmd);
        }
    }

    /** A browser opening the title's link. */
    public static Intent linkIntent(GameServer server, String path) throws Exception {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.link(path))).addCategory(Intent.CATEGORY_BROWSABLE)
                .setComponent(new ComponentName(PKG, PKG + ".MagLauncher"));
    }

    /** Another app starting the title, its arguments as String extras. */
    public static Intent otherAppIntent(GameServer server, String path) throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory("jp.quadavex.FROM_OTHER_APP")
                .setComponent(new ComponentName(PKG, PKG + ".MagLauncher"));
        for (java.util.Map.Entry<String, String> e : server.args(path).entrySet()) i.putExtra(e.getKey(), e.getValue());
        return i;
    }

    private void answerPermission(boolean grant) {
        Activity a = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) {
            // The app explains first: go on through its dialog to the system's question.
            View ok = find("button1");
            ok.performClick();
            settle(100);
            req = shadowOf(a).getLastRequestedPermission();
        }
        if (req == null) throw new IllegalStateException("no permission was requested");
        // Every permission in the request gets the same answer, whereas a phone lets the user
        // grant some and deny others.
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app()).grantPermissions(req.requestedPermissions);
        else shadowOf(app()).denyPermissions(req.requestedPermissions);
        shadowOf(a).clearNextStartedActivities();
        // The result goes straight to the activity, which stays resumed the whole time. On a
        // phone, the system's permission dialog pauses the activity before the answer arrives.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    private void tap(View v, boolean longTap) {
        // A row of a list: the list's own item listeners.
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            if (row.hasOnClickListeners() || (longTap && row.isLongClickable())) break;
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof android.widget.Spinner && !longTap) {
            // A spinner opens its choices.
            ((View) row.getParent()).performClick();
            return;
        }
        if (row.getParent() instanceof AdapterView && !row.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            long id = list.getItemIdAtPosition(pos);
            if (!longTap) {
                // The list's item-click listener is called directly, with no touch events. The row
                // therefore never shows a pressed state, unlike a finger tap on a phone.
                list.performItemClick(row, pos, id);
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
            }
            return;
        }
        View target = v;
        while (!(longTap ? target.isLongClickable() : target.hasOnClickListeners() || target instanceof CompoundButton)
                && target.getParent() instanceof View && !hasTouchListener(target)) {
            target = (View) target.getParent();
        }
        if (longTap && target.isLongClickable()) {
            // As on a phone, a long press that its listener does not consume clicks on release.
            if (!target.performLongClick() && target.hasOnClickListeners()) target.performClick();
        } else if (!longTap && (target.hasOnClickListeners() || target instanceof CompoundButton)) {
            // performClick runs the click listener without the down and up touch events a phone
            // delivers. Any touch listener on this same view is therefore not called.
            target.performClick();
        } else {
            touch(target, longTap);
        }
    }

    private static boolean hasTouchListener(View v) {
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        return info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null;
    }

    /** A finger down and up on the middle of the view, held for a long tap. */
    private void touch(View v, boolean longTap) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f, y = loc[1] + v.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        dispatch(v, MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(longTap ? 1000 : 50);
        dispatch(v, MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void dispatch(View v, MotionEvent e) {
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    private void fling(String dir) {
        View root = top().getWindow().getDecorView();
        float w = root.getWidth(), h = root.getHeight();
        float x0 = w / 2, y0 = h / 2, dx = 0, dy = 0;
        switch (dir) {
            case "left": dx = -w * 0.4f; break;
            case "right": dx = w * 0.4f; break;
            case "up": dy = -h * 0.4f; break;
            case "down": dy = h * 0.4f; break;
            default: throw new IllegalArgumentException("fling up|down|left|right");
        }
        long t0 = SystemClock.uptimeMillis();
        dispatch(root, MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            dispatch(root, MotionEvent.obtain(t0, t0 + i * 15, MotionEvent.ACTION_MOVE, x0 + dx * i / 5, y0 + dy * i / 5, 0));
        }
        dispatch(root, MotionEvent.obtain(t0, t0 + 75, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
    }

    /** A finger drags the seek bar in the row of the label X to the value N. */
    private void slide(String label, int value) {
        View row = find(label);
        android.widget.SeekBar bar = null;
        while (bar == null && row.getParent() instanceof ViewGroup) {
            row = (View) row.getParent();
            bar = seekBar(row);
        }
        if (bar == null) throw new IllegalArgumentException("no seek bar beside '" + label + "'");
        float x0 = bar.getPaddingLeft(), w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = x0 + w * value / bar.getMax(), y = bar.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static android.widget.SeekBar seekBar(View v) {
        if (v instanceof android.widget.SeekBar) return (android.widget.SeekBar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.SeekBar b = seekBar(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /** A tap on the screen at a point given as fractions of its width and height. */
    private void touchAt(float fx, float fy) {
        View root = top().getWindow().getDecorView();
        float x = root.getWidth() * fx, y = root.getHeight() * fy;
        long t0 = SystemClock.uptimeMillis();
        dispatch(root, MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        dispatch(root, MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void key(int code) {
        View front = windows().isEmpty() ? null : windows().get(windows().size() - 1);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (front != null && front != top().getWindow().getDecorView()) {
            front.dispatchKeyEvent(down);
            front.dispatchKeyEvent(up);
        } else {
            // The key goes straight to dispatchKeyEvent of the front window or activity. No input
            // method or system key handling sees it first, as on a phone.
            top().dispatchKeyEvent(down);
            top().dispatchKeyEvent(up);
        }
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.BLACK);
        for (View w : windows()) {
            int save = c.save();
            // Every window is centred on the activity's window. The window manager instead places
            // each window by its gravity and offsets, so menus and popups can sit elsewhere in
            // this image than on a phone.
            c.translate((root.getWidth() - w.getWidth()) / 2f, (root.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
            surfaces(w, c);
            c.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }

    /** The frames of the window's surfaces, drawn where their views are. */
    private static void surfaces(View v, Canvas c) {
        if (!v.isShown()) return;
        // A GLSurfaceView adds nothing to the shot. Only other SurfaceViews whose shadow holds a
        // frame are painted in.
        if (v instanceof android.view.SurfaceView && !(v instanceof android.opengl.GLSurfaceView)) {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(v);
            Bitmap frame = shadow instanceof DeviceSurfaceView ? ((DeviceSurfaceView) shadow).frame() : null;
            if (frame != null) {
                int[] loc = new int[2];
                v.getLocationInWindow(loc);
                c.drawBitmap(frame, loc[0], loc[1], null);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i), c);
        }
    }

    // ---------------------------------------------------------------- activities

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity is in front (home screen)");
        return stack.get(stack.size() - 1).get();
    }

    /** Starts an activity as Android would for the intent's flags. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(PKG)) {
            System.out.println("[outside the app] " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            outside.add(intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        // Only the CLEAR_TOP and SINGLE_TOP flags are acted on, and all activities share one
        // stack. Unlike Android, NEW_TASK, CLEAR_TASK, other flags, task affinity and the
        // manifest's launchMode change nothing here.
        int flags = intent.getFlags();
        int idx = -1;
        for (int i = stack.size() - 1; i >= 0 && idx < 0; i--) if (stack.get(i).get().getClass() == cls) idx = i;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && idx >= 0) {
            // The activities above are finished without coming to the front again.
            while (stack.size() - 1 > idx) remove(stack.size() - 1, false);
            ActivityController<? extends Activity> c = stack.get(idx);
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                boolean resumed = isResumed(c);
                if (resumed) c.pause();
                c.newIntent(intent);
                if (!resumed) c.restart().start();
                c.resume();
                return;
            }
            remove(idx, false);
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && idx == stack.size() - 1 && idx >= 0) {
            ActivityController<? extends Activity> c = stack.get(idx);
            c.pause().newIntent(intent).resume();
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && isResumed(below)) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        // Each new activity gets an empty Bundle as its saved state, so onCreate sees a non-null
        // savedInstanceState even on a fresh start. Android passes null there.
        c.create(new Bundle()).start().postCreate(null).resume().visible();
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    private static boolean isResumed(ActivityController<? extends Activity> c) {
        return (Boolean) ReflectionHelpers.getField(c.get(), "mResumed");
    }

    /** Takes down a finished activity; the one below comes to the front when resumeNext. */
    private void remove(int i, boolean resumeNext) {
        ActivityController<? extends Activity> c = stack.remove(i);
        boolean wasTop = i == stack.size();
        if (isResumed(c)) c.pause();
        if (resumeNext && wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> next = stack.get(stack.size() - 1);
            if (!isResumed(next)) next.restart().start().resume();
        }
        if (!c.get().isDestroyed()) c.stop().destroy();
    }

    /** Lets the app run for ms: the main looper, real background threads, started and finished activities. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass moves the main looper's clock, which the app reads through SystemClock, by
            // only 10 ms, however long the pass really takes. On a phone that clock keeps pace
            // with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                try {
                    start(next);
                } catch (Exception e) {
                    // A failure while starting an activity is printed and settle carries on. On a
                    // phone the same exception would crash the app's process.
                    Throwable root = e;
                    while (root.getCause() != null) root = root.getCause();
                    System.out.println("!! starting " + next + ": " + e + " / " + root);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                // A finished activity leaves the stack only at a pass of settle. Until then it
                // stays on the stack, and top() can still return it.
                if (i < stack.size() && stack.get(i).get().isFinishing()) remove(i, true);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    // ---------------------------------------------------------------- screen

    /** Every shown window of the activity in front, bottom first: the activity, its dialogs, menus. */
    List<View> windows() {
        List<View> out = new ArrayList<>();
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        Object front = stack.isEmpty() ? null : top().getWindow().getAttributes().token;
        Object frontWindow = stack.isEmpty() ? null : top().getWindow().getDecorView().getWindowToken();
        // Windows of stopped activities are hidden, as the window manager hides them. Dialogs
        // carry their activity's token, menus and popups the token of the window they belong to.
        java.util.Set<Object> ours = new java.util.HashSet<>(Arrays.asList(front, frontWindow));
        for (boolean grew = true; grew;) {
            grew = false;
            for (View v : all) if (ours.contains(token(v)) && v.getWindowToken() != null) grew |= ours.add(v.getWindowToken());
        }
        for (View v : all) {
            Object token = token(v);
            if (front != null && token != null && !ours.contains(token)) continue;
            if (v.isShown() && v.isAttachedToWindow()) out.add(v);
        }
        // Activities below their dialogs and menus, as the window manager stacks them.
        out.sort((a, b) -> Integer.compare(type(a), type(b)));
        return out;
    }

    private static Object token(View w) {
        return w.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                ? ((android.view.WindowManager.LayoutParams) w.getLayoutParams()).token : null;
    }

    private static int type(View w) {
        return w.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                ? ((android.view.WindowManager.LayoutParams) w.getLayoutParams()).type : 0;
    }

    private View find(String what) {
        List<View> ws = windows();
        for (int i = ws.size() - 1; i >= 0; i--) {
            View v = find(ws.get(i), what);
            if (v != null) return v;
            if (ws.get(i) != top().getWindow().getDecorView() && !ws.get(i).getClass().getName().contains("Toast")) {
                // A dialog in front takes the touches.
                if (isModal(ws.get(i))) break;
            }
        }
        throw new IllegalArgumentException("nothing on screen is called '" + what + "'");
    }

    private boolean isModal(View window) {
        return window.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).type
                        == android.view.WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    private static View find(View v, String what) {
        if (!v.isShown()) return null;
        if (what.equals(idName(v))) return v;
        if (v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** What the screen shows: the activity in front, its windows, the game's text and images, toasts, sound. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) {
            sb.append("== (home screen: no activity of the app)\n");
        } else {
            sb.append("== ").append(top().getClass().getName()).append('\n');
        }
        for (View w : windows()) {
            boolean isActivity = !stack.isEmpty() && w == top().getWindow().getDecorView();
            if (!isActivity && !stack.isEmpty() && isActivityWindow(w)) continue;
            sb.append(isActivity ? "  [screen]\n" : "  [window]\n");
            List<String> ids = new ArrayList<>();
            describe(w, sb, ids, "    ");
            if (!ids.isEmpty()) sb.append("    clickable: ").append(String.join(", ", ids)).append('\n');
        }
        if (!stack.isEmpty() && top().getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            sb.append("  [orientation] portrait\n");
        }
        if (!stack.isEmpty() && top() instanceof jp.quadavex.cmn.activity.GameMainActivity) game(sb);
        List<android.widget.Toast> toasts = shadowOf(app()).getShownToasts();
        // Each toast is listed only in the first screen after it was shown. On a phone it stays
        // visible for its whole duration.
        for (int i = toastsSeen; i < toasts.size(); i++) {
            sb.append("  [toast] ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text")).append('\n');
        }
        toastsSeen = toasts.size();
        sound(sb);
        return sb.toString();
    }

    /** The players that play: the engine's sound ports by the file they play, then any other. */
    private void sound(StringBuilder sb) {
        List<MediaPlayer> named = new ArrayList<>();
        jp.quadavex.cmn.sound.TheAudio[] ports = jp.quadavex.cmn.sound.SoundMgr.theAudio;
        for (int i = 0; ports != null && i < ports.length; i++) {
            if (ports[i] == null) continue;
            MediaPlayer mp = ReflectionHelpers.getField(ports[i], "mediaPlayer");
            named.add(mp);
            if (shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED) {
                sb.append("  [sound playing] port ").append(i).append(' ').append(ports[i].partFn)
                        .append(String.format(" volume %.2f", shadowOf(mp).getLeftVolume())).append('\n');
            }
        }
        for (MediaPlayer mp : players) {
            if (!named.contains(mp) && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED) {
                sb.append("  [sound playing] player\n");
            }
        }
    }

    /** What the game draws with OpenGL, which Robolectric does not draw: its text and images. */
    private static void game(StringBuilder sb) {
        Object texts = ReflectionHelpers.getStaticField(jp.quadavex.cmn.graphic.TextMgr.class, "me");
        if (texts != null && jp.quadavex.cmn.util.GS.bHideTextNow) {
            sb.append("  [game text hidden]\n");
        } else if (texts != null) {
            Object[] layers = ReflectionHelpers.getField(texts, "faceTexts");
            for (int i = 0; layers != null && i < layers.length; i++) {
                String[] lines = ReflectionHelpers.getField(layers[i], "line");
                boolean visible = ReflectionHelpers.getField(layers[i], "bVisible");
                StringBuilder t = new StringBuilder();
                for (int l = 0; lines != null && l < lines.length; l++) if (lines[l] != null && !lines[l].isEmpty()) t.append(t.length() > 0 ? " / " : "").append(lines[l]);
                if (visible && t.length() > 0) sb.append("  [game text ").append(i).append("] ").append(t).append('\n');
            }
        }
        Object g = ReflectionHelpers.getStaticField(jp.quadavex.cmn.graphic.Graphicer.class, "me");
        if (g != null) {
            List<String> names = new ArrayList<>();
            Object back = ReflectionHelpers.getField(g, "faceBackImage");
            if (back != null && ((jp.quadavex.cmn.graphic.MagImage) back).bVisible) names.add("base=" + ((jp.quadavex.cmn.graphic.MagImage) back).name);
            Object[] fores = ReflectionHelpers.getField(g, "faceForeImages");
            for (int i = 0; fores != null && i < fores.length; i++) {
                jp.quadavex.cmn.graphic.MagImage mi = (jp.quadavex.cmn.graphic.MagImage) fores[i];
                if (mi != null && mi.bVisible && !mi.name.isEmpty()) names.add(i + "=" + mi.name);
            }
            if (!names.isEmpty()) sb.append("  [game images] ").append(String.join(" ", names)).append('\n');
        }
    }

    private boolean isActivityWindow(View w) {
        for (ActivityController<? extends Activity> c : stack) if (c.get().getWindow().getDecorView() == w) return true;
        return false;
    }

    private static void describe(View v, StringBuilder sb, List<String> ids, String indent) {
        if (!v.isShown()) return;
        if (!v.isEnabled() && !indent.endsWith("(off) ")) indent += "(off) ";
        String id = idName(v);
        if (id != null && (v.hasOnClickListeners() || v.isLongClickable() || hasTouchListener(v) || v instanceof AdapterView)) {
            ids.add(id);
        }
        if (v instanceof CompoundButton) {
            sb.append(indent).append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof Button) {
            sb.append(indent).append("[").append(((TextView) v).getText()).append("]\n");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(indent).append(t.toString().replace("\n", "\n" + indent)).append('\n');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && id != null) {
            android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
            Bitmap b = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
            sb.append(indent).append("(image ").append(id).append(' ')
                    .append(b != null ? b.getWidth() + "x" + b.getHeight() : d.getClass().getSimpleName()).append(")\n");
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            ProgressBar p = (ProgressBar) v;
            sb.append(indent).append("(progress ").append(p.getProgress()).append('/').append(p.getMax()).append(")\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            String inner = v instanceof AdapterView ? indent + "  - " : indent;
            for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb, ids, inner);
        }
    }
}
