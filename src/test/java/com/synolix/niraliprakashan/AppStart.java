/*
 * Opens one screen of the app under Robolectric, waits for it to finish loading, then prints the
 * visible text and saves a PNG of it. The start.args system property picks the mode. In library
 * mode, a JSON file is read and handed to LibraryActivity as the "books" extra. In store mode, a
 * customer id is stored and StoreActivity is opened, with its permission request granted or left
 * unanswered. After that, both modes share the same steps: run the looper until loaded, check the
 * activity is still alive, print the text, draw the view tree into a bitmap and save it.
 */
package com.synolix.niraliprakashan;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolix.niraliprakashan.activity.LibraryActivity;
import com.synolix.niraliprakashan.activity.StoreActivity;
import com.synolix.niraliprakashan.util.AppConstants;
import com.synolix.niraliprakashan.util.PreferenceManager;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (start.sh, not part of mvn test): does the host's part of Android. It creates the app
 * from its manifest, then opens StoreActivity for a customer ("store ID [--deny]") or
 * LibraryActivity with the books of a JSON file ("library FILE [grid]"), runs the main looper
 * until the screen has loaded, prints its texts and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Both modes need args[1], so a bare "library" or "store" throws
        // ArrayIndexOutOfBoundsException. For example, "library books.json grid" splits into
        // [library, books.json, grid].
        String[] args = System.getProperty("start.args", "store 1").trim().split("\\s+");
        SynolixApplication app = (SynolixApplication) RuntimeEnvironment.getApplication();
        Activity activity;
        if (args[0].equals("library")) {
            // The whole file goes to the activity as one UTF-8 string, not as a path.
            Intent intent = new Intent(app, LibraryActivity.class).putExtra("books", new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
            // Only an exact third word "grid" selects GridView; any other word, or none, gives
            // ListView.
            intent.putExtra("viewMode", args.length > 2 && args[2].equals("grid") ? "GridView" : "ListView");
            // setup() runs create, start and resume, so the screen is laid out before the wait
            // loop below.
            activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        } else {
            // Where the app's sign-in would store the customer
            PreferenceManager.getInstance(app).putString("CUSTOMER_ID", args[1]);
            // Every first word other than "library" lands here. The customer id must be stored
            // before the activity is built.
            activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
            // With --deny, or when the activity never asked, nothing is granted and the request
            // stays unanswered.
            if (!(args.length > 2 && args[2].equals("--deny")) && shadowOf(activity).getLastRequestedPermission() != null) {
                // The user taps Allow
                shadowOf(app).grantPermissions(AppConstants.STORE_PERMISSIONS);
            }
        }
        View root = activity.getWindow().getDecorView();
        // In library mode the layout may have no such bar, so progress can be null; the loop
        // condition checks for that.
        View progress = root.findViewById(R.id.store_progressBar);
        // Runs at least 20 and at most 100 rounds of 100 ms, so 2 to 10 seconds. After the first 2
        // seconds it keeps going only while the progress bar is still shown.
        for (int i = 0; i < 100 && (i < 20 || progress != null && progress.isShown()); i++) {
            // idleFor moves the paused main looper's clock ahead and runs the tasks that fall due.
            // The real sleep gives background threads wall time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Stops the run before any output if the activity has called finish.
        assertFalse(activity.isFinishing());
        print(root);
        // The qualifiers give a 400dp by 760dp screen at xhdpi, which is two pixels per dp, so a
        // full-screen decor view is 800 by 1520 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw() produce real pixels rather than an empty bitmap.
        root.draw(new Canvas(bitmap));
        // The file is named after the mode word, e.g. target/store.png, and the target directory
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + args[0] + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + args[0] + ".png");
    }

    /**
     * Walks the tree depth-first, parents before children. It prints every shown TextView with
     * text, which includes subclasses such as buttons and edit fields.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The instanceof test sits in the loop condition, so a leaf view simply runs no rounds.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
