package com.melnovex.meteormayhem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app here, where Robolectric is its host:
 * {@code mvn -q test -Dtest=Play -Dsteps="tap:new_game_button wait:3000"}. It does the device's
 * part and no more: it launches the launcher activity, brings each started activity to the front
 * and drops a finished one, plays the GL thread for the front screen's GL views with the StubGL
 * stand-in (a frame every ~16 ms while a step waits), and turns each step into a tap, a menu
 * choice, a key or a touch. After the launch and each step it prints what the screen shows.
 * Steps: tap:NAME (a view's id name, or the text it shows, with _ for a space), menu:NAME,
 * down:NAME and up:NAME (a KeyEvent name less KEYCODE_, or an on-screen button's id name),
 * wait:MS, back. With no steps it shows the menu and runs the demo for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final Map<GLSurfaceView.Renderer, StubGL> surfaces = new HashMap<>();

    @Test
    public void play() throws Exception {
        launch();
        print("launch");
        for (String step : System.getProperty("steps", "wait:2000").trim().split("\\s+")) {
            step(step);
            print(step);
        }
    }

    void launch() throws Exception {
        screens.add(Robolectric.buildActivity(MeteorMayhem.class).setup());
        frame();
    }

    Activity front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    void step(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String name = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": tap(name); break;
            case "menu": shadowOf(front()).clickMenuItem(id(name)); break;
            case "down": press(name, true); break;
            case "up": press(name, false); break;
            case "wait": run(Long.parseLong(name)); break;
            case "back":
                if (dialog() != null) {
                    dialog().cancel();
                } else {
                    front().onBackPressed();
                }
                break;
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
        frame();
    }

    /** Frames every ~16 ms of real time for the given time. */
    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            frame();
            Thread.sleep(16);
        }
    }

    /** One frame of each GL view of the front screen, its surface made on first use. */
    void frame() throws Exception {
        if (screens.isEmpty()) {
            return;
        }
        for (View view : views(front().getWindow().getDecorView())) {
            GLSurfaceView.Renderer renderer = renderer(view);
            if (renderer == null) {
                continue;
            }
            StubGL stub = surfaces.get(renderer);
            if (stub == null) {
                stub = new StubGL();
                surfaces.put(renderer, stub);
                renderer.onSurfaceCreated(stub.gl, null);
                renderer.onSurfaceChanged(stub.gl, 1280, 720);
            }
            stub.draws = 0;
            renderer.onDrawFrame(stub.gl);
        }
        settle();
    }

    /** Runs the main looper and moves between screens as Android would. */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        Activity front = front();
        Intent started = shadowOf(front).getNextStartedActivity();
        if (started != null) {
            screens.get(screens.size() - 1).pause();
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, started).setup());
            frame();
        } else if (front.isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.get(screens.size() - 1).resume();
                frame();
            }
        }
    }

    static GLSurfaceView.Renderer renderer(View view) {
        if (view instanceof GLView) {
            return ((GLView) view).renderer;
        }
        return view instanceof GLViewDemo ? ((GLViewDemo) view).renderer : null;
    }

    private void tap(String name) {
        View view = find(name);
        if (view == null) {
            throw new IllegalArgumentException("Nothing to tap: " + name);
        }
        for (View v = view; ; v = (View) v.getParent()) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() || !(parent instanceof View)) {
                v.performClick();
                return;
            }
        }
    }

    private void press(String name, boolean down) {
        Activity front = front();
        int id = front.getResources().getIdentifier(name, "id", front.getPackageName());
        View button = id == 0 ? null : front.findViewById(id);
        if (button != null) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
            return;
        }
        int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("No such key or button: " + name);
        }
        front.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
    }

    private int id(String name) {
        Activity front = front();
        int id = front.getResources().getIdentifier(name, "id", front.getPackageName());
        return id != 0 ? id : front.getResources().getIdentifier(name, "id", "android");
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown view with that id name or text, in an open dialog first. */
    View find(String name) {
        List<View> candidates = new ArrayList<>();
        if (dialog() != null) {
            candidates.addAll(views(dialog().getWindow().getDecorView()));
        }
        candidates.addAll(views(front().getWindow().getDecorView()));
        for (View view : candidates) {
            if (view.isShown() && (name.equals(idName(view))
                    || view instanceof TextView && ((TextView) view).getText().toString().equals(name.replace('_', ' ')))) {
                return view;
            }
        }
        return null;
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print(String step) {
        System.out.println("== after " + step);
        Activity front = front();
        if (front == null) {
            System.out.println("the app has closed");
            return;
        }
        System.out.println("screen: " + front.getClass().getSimpleName());
        printViews("", front.getWindow().getDecorView());
        Menu menu = new RoboMenu(front);
        if (front.onCreateOptionsMenu(menu)) {
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("  menu item: " + menu.getItem(i).getTitle());
            }
        }
        if (dialog() != null) {
            printViews("dialog ", dialog().getWindow().getDecorView());
        }
    }

    private void printViews(String prefix, View root) {
        for (View view : views(root)) {
            if (!view.isShown()) {
                continue;
            }
            String name = idName(view);
            if (view instanceof CheckBox) {
                System.out.println("  " + prefix + "check box: " + (((CheckBox) view).isChecked() ? "on" : "off"));
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + prefix + (name == null ? "text" : name) + ": "
                        + ((TextView) view).getText().toString().replace("\n", " / "));
            } else if (renderer(view) != null && surfaces.containsKey(renderer(view))) {
                System.out.println("  " + name + ": " + surfaces.get(renderer(view)).draws + " shapes drawn in the last frame");
            }
        }
    }
}
