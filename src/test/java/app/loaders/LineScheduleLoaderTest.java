package app.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.ui.activities.BusLinesEstimatedTimeActivity;
import com.sun.net.httpserver.HttpServer;

import app.model.RouteTimes;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.EstimatesServer;

@RunWith(RobolectricTestRunner.class)
public class LineScheduleLoaderTest {

    /** Plaza del Mercado: every route of the bundled network stops there. */
    private static final int STOP = 2101;

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = EstimatesServer.start(8377, new File("src/main/assets"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void sortsByLineThenByFirstBus() {
        List<RouteTimes> byLine = new LineScheduleLoader(context, STOP, 1).loadInBackground();
        assertTrue(byLine.size() >= 2);
        for (int i = 1; i < byLine.size(); i++) {
            assertTrue(byLine.get(i - 1).getLineNumber().compareTo(byLine.get(i).getLineNumber()) <= 0);
        }

        List<RouteTimes> byTime = new LineScheduleLoader(context, STOP, 2).loadInBackground();
        assertEquals(byLine.size(), byTime.size());
        for (int i = 1; i < byTime.size(); i++) {
            assertTrue(byTime.get(i - 1).getFirstEstimate().getSeconds()
                    <= byTime.get(i).getFirstEstimate().getSeconds());
        }
        assertTrue(byTime.get(0).getFirstEstimate().getSeconds() >= 0);
    }

    @Test
    public void failedRequestGivesNull() {
        server.stop(0);
        server = null;
        assertNull(new LineScheduleLoader(context, STOP, 1).loadInBackground());
    }

    @Test
    public void estimatesScreenShowsNetworkProblemsWhenServerIsDown() throws Exception {
        server.stop(0);
        server = null;
        Intent intent = new Intent(context, BusLinesEstimatedTimeActivity.class)
                .putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", STOP)
                .putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", "Plaza del Mercado");
        ActivityController<BusLinesEstimatedTimeActivity> controller =
                Robolectric.buildActivity(BusLinesEstimatedTimeActivity.class, intent).setup();
        TextView empty = controller.get().findViewById(R.id.empty_view);
        String expected = context.getString(R.string.network_problems);
        // The loader fails on a worker thread; its result reaches the main looper shortly after.
        long deadline = System.currentTimeMillis() + 10000;
        while (!expected.contentEquals(empty.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, empty.getText().toString());
    }
}
