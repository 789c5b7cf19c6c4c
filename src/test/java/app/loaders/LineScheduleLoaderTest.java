/*
 * Tests LineScheduleLoader against a local HTTP server that EstimatesServer.start opens on port
 * 8377 with the src/main/assets directory. The first test calls loadInBackground directly on the
 * test thread with sort modes 1 and 2, then again after stopping the server. The second test opens
 * the estimates screen with the server already down and waits for the network_problems text.
 * stopServer stops the server only if the test has not already done so.
 */
package app.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.Waits;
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
import org.robolectric.RuntimeEnvironment;

import server.EstimatesServer;

@RunWith(RobolectricTestRunner.class)
public class LineScheduleLoaderTest {

    /** Plaza del Mercado: routes of lines 01, 02, 03 and N1 stop there. */
    private static final int STOP = 2101;

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = EstimatesServer.start(8377, new File("src/main/assets"));
    }

    @After
    public void stopServer() {
        // A test that stops the server sets the field to null, so it is not stopped twice.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void sortsByLineOrByFirstBusAndGivesNullWhenTheServerIsDown() {
        // Called directly, the load runs synchronously; mode 1 must return the routes sorted by
        // line string.
        List<RouteTimes> byLine = new LineScheduleLoader(context, STOP, 1).loadInBackground();
        assertTrue(byLine.size() >= 2);
        for (int i = 1; i < byLine.size(); i++) {
            // String order, so for example "01" sorts before "02" and "03" before "N1".
            assertTrue(byLine.get(i - 1).getLineNumber().compareTo(byLine.get(i).getLineNumber()) <= 0);
        }

        // Mode 2 must return the same routes sorted by their first bus's seconds, in ascending
        // order.
        List<RouteTimes> byTime = new LineScheduleLoader(context, STOP, 2).loadInBackground();
        assertEquals(byLine.size(), byTime.size());
        // The first route must have a real first bus; an Estimate without one reports -1.
        assertTrue(byTime.get(0).getFirstEstimate().getSeconds() >= 0);
        for (int i = 1; i < byTime.size(); i++) {
            assertTrue(byTime.get(i - 1).getFirstEstimate().getSeconds()
                    <= byTime.get(i).getFirstEstimate().getSeconds());
        }

        server.stop(0);
        // Cleared so that stopServer skips the second stop.
        server = null;
        // With nothing listening on the port, the loader returns null.
        assertNull(new LineScheduleLoader(context, STOP, 1).loadInBackground());
    }

    @Test
    public void estimatesScreenShowsNetworkProblemsWhenTheServerIsDown() {
        server.stop(0);
        server = null;
        // The extras use the same key prefix that the list screens put on their intents.
        Intent intent = new Intent(context, BusLinesEstimatedTimeActivity.class)
                .putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", STOP)
                .putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", "Plaza del Mercado");
        BusLinesEstimatedTimeActivity activity =
                Robolectric.buildActivity(BusLinesEstimatedTimeActivity.class, intent).setup().get();
        TextView empty = activity.findViewById(R.id.empty_view);
        String expected = context.getString(R.string.network_problems);
        Waits.until(() -> empty.getVisibility() == View.VISIBLE && expected.contentEquals(empty.getText()));
    }
}
