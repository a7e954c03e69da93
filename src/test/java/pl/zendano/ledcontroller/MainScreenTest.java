/*
 * Checks how the main screen starts and how it moves between pages. Covered are which page opens,
 * how the three page buttons switch pages and dim the others, and that turning warm/cold on still
 * clears the RGB button after the activity is recreated. A missing Bluetooth adapter must bring up
 * an error dialog, and a drag across the pager must leave page 0 showing while a tap passed
 * through the pager still reaches the on/off ring. assertPage is the shared check for the current
 * page and the buttons' alpha.
 */
package pl.zendano.ledcontroller;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import pl.zendano.ledcontroller.dao.DatabaseDao;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.service.LEDControllerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zendano.ledcontroller.Harness.app;
import static pl.zendano.ledcontroller.Harness.idle;
import static pl.zendano.ledcontroller.Harness.tap;
import static pl.zendano.ledcontroller.Harness.touch;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The selected page's button must have alpha 1 and the other two 0.5, with zero tolerance; for
     * position 2 that is 0.5, 0.5, 1.
     */
    private static void assertPage(MainTabbedActivity activity, int position) {
        assertEquals(position, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        int[] buttons = {R.id.rgbPageButton, R.id.warmWhiteColdWhitePageButton, R.id.whitePageButton};
        for (int n = 0; n < buttons.length; n++) {
            assertEquals(n == position ? 1f : 0.5f, activity.findViewById(buttons[n]).getAlpha(), 0f);
        }
    }

    @Test
    public void startsOnTheRgbPageAndThePageButtonsChangeIt() {
        MainTabbedActivity activity = Harness.launch().get();
        assertEquals("LED Controller", activity.getSupportActionBar().getTitle());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Bluetooth is not enabled in this test, and the devices state must be Disconnected at
        // start.
        assertEquals(LEDControllerState.Disconnected, app().getDevicesState());
        assertPage(activity, 0);

        activity.findViewById(R.id.whitePageButton).performClick();
        assertPage(activity, 2);
        activity.findViewById(R.id.warmWhiteColdWhitePageButton).performClick();
        assertPage(activity, 1);
    }

    @Test
    public void startsOnThePageWhoseLightIsOn() {
        // A white model saved as on before launch must make the screen open on page 2.
        ColorModel white = new ColorModel(LightType.White);
        white.setLightsOn(true);
        new DatabaseDao(app()).saveColorModel(white);
        assertPage(Harness.launch().get(), 2);
    }

    @Test
    public void afterARotationSwitchingOneGroupOnClearsTheOtherOnButton() {
        Harness.enableBluetooth();
        ActivityController<MainTabbedActivity> controller = Harness.launch();
        // After recreate, the on buttons are looked up by fragment type through the new activity's
        // fragment manager rather than through the adapter.
        controller.recreate();
        idle();
        View rgb = null;
        View wwCw = null;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RGBFragment) {
                rgb = fragment.getView().findViewById(R.id.buttonImage);
            } else if (fragment instanceof WarmWhiteColdWhiteFragment) {
                wwCw = fragment.getView().findViewById(R.id.buttonImage);
            }
        }
        tap(rgb);
        assertNotNull(((ImageView) rgb).getColorFilter());
        // Switching the warm/cold group on must clear the RGB button's colour filter even though
        // both fragments belong to the recreated activity.
        tap(wwCw);
        assertTrue(app().isLightsOn(LightType.WarmWhiteColdWhite));
        assertNull(((ImageView) rgb).getColorFilter());
    }

    @Test
    public void withoutBluetoothTheStartShowsTheError() {
        // With no adapter reported, launch must show a dialog with the error title and the
        // bluetooth_unavailable message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainTabbedActivity activity = Harness.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.bluetooth_unavailable), shadowOf(dialog).getMessage());
    }

    @Test
    public void aSwipeLeavesThePageWhileThePageStillGetsItsTouches() {
        Harness.enableBluetooth();
        MainTabbedActivity activity = Harness.launch().get();
        View pager = activity.findViewById(R.id.container);
        float y = pager.getHeight() / 2f;
        // The drag runs from 5 px inside the right edge to 5 px from the left in 20 px moves;
        // afterwards the pager must still be on page 0.
        touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() - 5, y);
        for (int x = pager.getWidth() - 25; x > 5; x -= 20) {
            touch(pager, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(pager, MotionEvent.ACTION_UP, 5, y);
        idle();
        assertPage(activity, 0);

        // the on/off ring of the RGB page, touched through the pager
        View ring = ((MainTabbedActivity.SectionsPagerAdapter) ((ViewPager) pager).getAdapter()).getFragments()[0]
                .getView().findViewById(R.id.buttonImage);
        // The ring's centre is turned into pager coordinates by subtracting the two window
        // positions, since the events are sent to the pager and not to the ring.
        int[] ringAt = new int[2];
        int[] pagerAt = new int[2];
        ring.getLocationInWindow(ringAt);
        pager.getLocationInWindow(pagerAt);
        float x = ringAt[0] - pagerAt[0] + ring.getWidth() / 2f;
        y = ringAt[1] - pagerAt[1] + ring.getHeight() / 2f;
        touch(pager, MotionEvent.ACTION_DOWN, x, y);
        touch(pager, MotionEvent.ACTION_UP, x, y);
        idle();
        assertTrue(app().isLightsOn(LightType.RGB));
    }
}
