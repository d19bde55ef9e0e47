/*
 * Starts each of the two launcher activities under Robolectric on a fresh install. It checks that
 * setup leaves each one resumed with its key views inflated: the pager and tab strip for the
 * places list, and the guidance button and map-type switch for the map.
 */
package su.selralia.forestplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.ui.PlacesActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both launches begin from the state freshInstall leaves.
        TestProcess.freshInstall();
    }

    @Test
    public void placesActivityStartsWithItsTabs() {
        // setup() drives the activity through create, start, resume and visible, so an exception
        // in any of those callbacks fails the test on this line.
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        assertNotNull(controller.get().findViewById(R.id.viewpager));
        assertNotNull(controller.get().findViewById(R.id.sliding_tabs));
    }

    @Test
    public void mapActivityStartsWithItsControls() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        assertNotNull(controller.get().findViewById(R.id.fab_guidance));
        assertNotNull(controller.get().findViewById(R.id.btn_switch_map_type));
    }
}
