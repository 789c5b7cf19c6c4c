/*
 * Launches BusAlicanteMain with nothing stored, so the first screen runs the real data load. The
 * test polls the main looper until Continue is enabled, saves a screenshot, taps Continue, lets
 * the main screen settle and saves a second screenshot, then prints the drawer's texts. show draws
 * the window's decor view into a bitmap, writes it as a PNG and prints the visible texts.
 * printTexts walks the view tree depth first.
 */
package com.alnoria.android.busalicante;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoria.android.busalicante.ui.activities.BusAlicanteMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the host here, launches the app as a user would. The first run shows
 * the database loading screen; once the load ends it taps Continue and shows the main screen.
 * Each screen is saved as a PNG under target/ and its texts are printed.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BusAlicanteMain activity = Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
        View continueButton = activity.findViewById(R.id.btn_continuar);
        // At most 300 rounds of 100 ms, about 30 s; the loop does not fail, so the screenshot is
        // taken even if the load has not finished.
        for (int i = 0; i < 300 && !continueButton.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        show(activity, "target/start-1-loading.png");

        continueButton.performClick();
        // Gives the fragment change one second of looper time, then five more seconds of real
        // polling for background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(activity, "target/start-2-main.png");
        System.out.println("  navigation drawer (closed):");
        printTexts(activity.findViewById(R.id.container_drawer_items), true);
    }

    private static void show(BusAlicanteMain activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is the size of the decor view; the configured screen is 360 dp at xhdpi (2x),
        // i.e. 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png);
        printTexts(root, false);
    }

    private static void printTexts(View view, boolean hidden) {
        // With hidden false, a view that is not visible is skipped together with its whole
        // subtree; the drawer is printed with true so its items appear while it is closed.
        if (!hidden && view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), hidden);
            }
        }
    }
}
