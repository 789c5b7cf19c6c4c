package com.alnoria.android.busalicante;

import android.os.Looper;

import com.nispok.snackbar.SnackbarManager;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loaders and AsyncTasks work on background threads under Robolectric: this runs the main looper
 * until a condition holds (at most 15 s).
 */
public final class Waits {

    private Waits() {
    }

    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Presses the action (Undo) of the snackbar on screen.
     */
    public static void undo() {
        until(() -> SnackbarManager.getCurrentSnackbar() != null
                && SnackbarManager.getCurrentSnackbar().isShowing());
        SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
