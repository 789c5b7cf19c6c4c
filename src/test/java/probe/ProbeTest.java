package probe;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.alnoria.android.busalicante.ui.activities.BusAlicanteMain;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void starts() {
        BusAlicanteMain a = Robolectric.buildActivity(BusAlicanteMain.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a);
    }
}
