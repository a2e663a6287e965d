/*
 * Runs the app headless through JUnit under Robolectric. main passes the optional book argument on
 * as a system property, runs the nested Run test, prints any failure traces and exits with 0 or 1.
 * Run builds one activity and lets the main looper drain for about eight seconds. It then prints
 * every visible text of each open window and draws all windows into one bitmap, which it saves as
 * a PNG.
 */
package com.evrelio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does, under Robolectric, against the stand-in servers: the Application,
 * then the launcher BaseActivity (created, started, resumed), or, given a book's folder URL,
 * FlipbookActivity with the intent that the app sends. Prints the texts on screen and saves a PNG.
 */
public class StartApp {

    /**
     * args[0], when given, is the book's folder URL. With no argument an empty string is passed,
     * and Run takes that to mean the launcher activity.
     */
    public static void main(String[] args) {
        // Robolectric loads Run in a class loader of its own: the book goes over as a property
        System.setProperty("start.book", args.length > 0 ? args[0] : "");
        // runClasses blocks until the test ends. Exceptions thrown by start() come back as
        // failures in the Result rather than being thrown here.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed. System.exit also ends the JVM even if
        // the app left threads running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw() put real pixels into the Bitmap, so the saved PNG shows
     * the rendered screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            // Started before any activity is built, because setup() already runs onCreate, onStart
            // and onResume.
            StandInServer.start();
            String book = System.getProperty("start.book", "");
            Activity activity;
            if (book.isEmpty()) {
                activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
            } else {
                // The folder URL travels in the "flipbook" extra. setup() then drives this
                // activity through the same lifecycle as the launcher branch.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlipbookActivity.class);
                intent.putExtra("flipbook", book);
                activity = Robolectric.buildActivity(FlipbookActivity.class, intent).setup().get();
            }
            // the app works on background threads and answers on the main looper
            for (int i = 0; i < 80; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // A last pass runs anything posted during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // Math.max keeps the bitmap at least 1x1, since createBitmap throws on a zero width or
            // height, as a decor view never laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // WindowManagerGlobal holds every root view added through the window manager, so
            // dialogs shown by the app are printed and drawn too, not only the activity's decor
            // view.
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                System.out.println("== " + name);
                printTexts(root);
                // each window drawn over the ones before it, centred as a dialog is
                canvas.save();
                // Example: a 1080x1920 bitmap and a 900x600 dialog give an offset of (90, 660).
                // The activity's own window, the same size as the bitmap, gets (0, 0).
                canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
            // The target directory must already exist, because FileOutputStream does not create it
            // and throws otherwise.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/start.png");
        }

        /**
         * Walks the tree depth first in child order. Each TextView prints its text, or its hint in
         * brackets when the text is empty.
         */
        private static void printTexts(View view) {
            // A view that is INVISIBLE or GONE is skipped together with its whole subtree, even if
            // its children are marked visible.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // EditText and Button extend TextView, so their contents print here as well.
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text != null && text.length() > 0) {
                    System.out.println(text);
                } else if (hint != null && hint.length() > 0) {
                    System.out.println("[" + hint + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
