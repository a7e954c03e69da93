/*
 * Runs the lighting features end to end against two fake controllers: each test works the widgets
 * on a main-screen page, then waits until both controllers have received the expected command
 * strings. Before each test, Bluetooth is enabled, two devices are saved as connected and the main
 * activity is launched. Only then are both controllers connected. The helpers fetch a page's
 * fragment view, wait on or clear both controllers' logs, and turn bitmap coordinates into
 * touches. Command constants such as ON, OFF, FADE_0 and the colours come from Harness.
 */
package pl.zendano.ledcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocolImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zendano.ledcontroller.Harness.BLUE;
import static pl.zendano.ledcontroller.Harness.FADE_0;
import static pl.zendano.ledcontroller.Harness.GREEN;
import static pl.zendano.ledcontroller.Harness.OFF;
import static pl.zendano.ledcontroller.Harness.ON;
import static pl.zendano.ledcontroller.Harness.RED;
import static pl.zendano.ledcontroller.Harness.YELLOW;
import static pl.zendano.ledcontroller.Harness.app;
import static pl.zendano.ledcontroller.Harness.idle;
import static pl.zendano.ledcontroller.Harness.tap;
import static pl.zendano.ledcontroller.Harness.touch;

/**
 * The light jobs, from the main screen through ApplicationController and LEDControllerService to
 * what two controllers receive.
 */
@RunWith(RobolectricTestRunner.class)
public class LightJobsTest {

    /**
     * Two controllers with different addresses, so every expected write is checked on both
     * devices, not just on one.
     */
    private final Harness.Controller first = new Harness.Controller("00:11:22:33:44:01");
    private final Harness.Controller second = new Harness.Controller("00:11:22:33:44:02");
    private MainTabbedActivity activity;

    /**
     * The devices are saved before launch so the app finds them at start, and the controllers
     * connect only after the activity exists.
     */
    @Before
    public void startWithTwoControllers() {
        Harness.enableBluetooth();
        Harness.saveDevices(new DeviceInfoModel("LED 1", first.address, true), new DeviceInfoModel("LED 2", second.address, true));
        activity = Harness.launch().get();
        first.connect();
        second.connect();
    }

    /**
     * Selects the page, lets the switch settle, then returns the root view of the fragment at that
     * position from the adapter's array. Positions 0, 1 and 2 are the RGB, warm/cold and white
     * pages, in the order of the page buttons.
     */
    private View page(int position) {
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(position);
        idle();
        return ((MainTabbedActivity.SectionsPagerAdapter) pager.getAdapter()).getFragments()[position].getView();
    }

    /**
     * The first controller is waited on before the second, each with a limit of 1000, so the
     * second wait starts only after the first has finished.
     */
    private void awaitBoth(String... expected) throws InterruptedException {
        first.awaitWritten(1000, expected);
        second.awaitWritten(1000, expected);
    }

    /**
     * Empties both logs so the next awaitBoth sees only what later actions send.
     */
    private void clearBoth() {
        first.clear();
        second.clear();
    }

    /**
     * The on look is read from the button image: a colour filter means it is shown as on, and null
     * means off.
     */
    private static boolean isOnShown(View page) {
        return ((ImageView) page.findViewById(R.id.buttonImage)).getColorFilter() != null;
    }

    /**
     * Touches the bitmap point (x, y) of an image view, mapped through its image matrix.
     */
    private static void touchImage(ImageView view, float x, float y) {
        // The image matrix maps bitmap pixels to view coordinates, so a point chosen on the bitmap
        // is touched where it is drawn whatever the scaling. The matching DOWN and UP make it a
        // complete tap.
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        touch(view, MotionEvent.ACTION_DOWN, point[0], point[1]);
        touch(view, MotionEvent.ACTION_UP, point[0], point[1]);
        idle();
    }

    @Test
    public void onOffButtonsSwitchOneGroupAtATime() throws Exception {
        View rgb = page(0);
        tap(rgb.findViewById(R.id.buttonImage));
        // The first switch-on expects both ON strings, then FADE_0, then YELLOW, in that order.
        awaitBoth(ON, ON, FADE_0, YELLOW);
        assertTrue(app().isLightsOn(LightType.RGB));

        View wwCw = page(1);
        // Turning the warm/cold group on switches RGB off without any OFF string: only FADE_0 and
        // the new group's value follow, and the RGB button loses its on look.
        tap(wwCw.findViewById(R.id.buttonImage));
        awaitBoth(FADE_0, "AT+PWMV<FFFFFF00>");
        assertFalse(app().isLightsOn(LightType.RGB));
        assertTrue(app().isLightsOn(LightType.WarmWhiteColdWhite));
        assertFalse(isOnShown(rgb));
        assertTrue(isOnShown(wwCw));

        clearBoth();
        // Switching off the last group that is on sends OFF twice and leaves no group on.
        tap(wwCw.findViewById(R.id.buttonImage));
        awaitBoth(OFF, OFF);
        assertFalse(app().isAnyLightOn());
        assertFalse(isOnShown(wwCw));
    }

    @Test
    public void onOffButtonIgnoresTouchesOutsideItsRing() throws Exception {
        ImageView button = page(0).findViewById(R.id.buttonImage);
        // Both bitmap points must count as outside the ring, since no light may turn on after
        // either touch.
        touchImage(button, 2, 2);
        touchImage(button, 100, 20);
        assertFalse(app().isAnyLightOn());
    }

    @Test
    public void slidersAndWheelsSendTheChangedColourAtOnce() throws Exception {
        View rgb = page(0);
        tap(rgb.findViewById(R.id.buttonImage));
        awaitBoth(YELLOW);

        // a new colour goes out at once, not after the 3 s refresh of the old one
        ((SeekBar) rgb.findViewById(R.id.brightnessSeekBar)).setProgress(50);
        awaitBoth(FADE_0, "AT+PWMV<BFBFFFFF>");

        ImageView wheel = rgb.findViewById(R.id.colorWheel);
        Bitmap bitmap = ((BitmapDrawable) wheel.getDrawable()).getBitmap();
        // The colour under bitmap pixel (190, 100) is read first, so the model can be compared
        // with exactly what the wheel shows there.
        int pixel = bitmap.getPixel(190, 100);
        touchImage(wheel, 190, 100);
        ColorModel model = app().getRgbModel();
        assertEquals(pixel, model.getCurrentColor());
        // That point must also store 25 as the colour percentage, beside the colour itself.
        assertEquals(25, model.getCurrentColorPercentage());
        // The expected string is built with the app's own brightness helper and protocol class,
        // using brightness 50 from the slider above, so the exact command text is not written into
        // the test.
        int sent = ColorModel.getColorWithBrightness(pixel, 50, true);
        awaitBoth(new LEDControllerCommandsProtocolImpl().setColor(Color.red(sent),
                Color.green(sent), Color.blue(sent)).get(0));

        // touches on the transparent corners change nothing
        touchImage(wheel, 1, 1);
        assertEquals(pixel, app().getRgbModel().getCurrentColor());

        clearBoth();
        SeekBar speed = rgb.findViewById(R.id.speedSeekBar);
        // Dragging from 2 px inside the right end to the middle of the speed bar must lower the
        // speed below 100 and send FADE_0 again.
        touch(speed, MotionEvent.ACTION_DOWN, speed.getWidth() - 2, speed.getHeight() / 2f);
        touch(speed, MotionEvent.ACTION_MOVE, speed.getWidth() / 2f, speed.getHeight() / 2f);
        touch(speed, MotionEvent.ACTION_UP, speed.getWidth() / 2f, speed.getHeight() / 2f);
        idle();
        assertTrue(app().getRgbModel().getCurrentSpeed() < 100);
        awaitBoth(FADE_0);

        View wwCw = page(1);
        tap(wwCw.findViewById(R.id.buttonImage));
        // On the warm/cold wheel, bitmap point (100, 190) must raise a "50%" toast and send one
        // value string after FADE_0.
        touchImage((ImageView) wwCw.findViewById(R.id.colorWheel), 100, 190);
        assertEquals("50%", ShadowToast.getTextOfLatestToast());
        awaitBoth(FADE_0, "AT+PWMV<80FFFF7F>");
    }

    @Test
    public void functionButtonsStartTheirEffectsAndToggleBack() throws Exception {
        View rgb = page(0);
        tap(rgb.findViewById(R.id.buttonImage));
        awaitBoth(YELLOW);

        rgb.findViewById(R.id.jump3RGBButton).performClick();
        idle();
        assertEquals(LightFunction.Jump3, app().getCurrentFunction(LightType.RGB));
        // Jump3 must go out as RED, GREEN, BLUE and then RED again.
        awaitBoth(RED, GREEN, BLUE, RED);
        // speed 100 holds each colour 100 ms
        List<String> written = first.written();
        // Finds where RED is followed by GREEN in the first controller's log. writeTimes is
        // indexed like written, so the two entries give the hold time; it must be at least 90,
        // which allows 10 below the 100 stated above.
        int red = Harness.Controller.indexOfSequence(written, RED, GREEN);
        assertTrue(first.writeTimes.get(red + 1) - first.writeTimes.get(red) >= 90);

        clearBoth();
        // A second click on the same button ends the effect: the function returns to Color, and
        // FADE_0 and YELLOW are sent.
        rgb.findViewById(R.id.jump3RGBButton).performClick();
        idle();
        assertEquals(LightFunction.Color, app().getCurrentFunction(LightType.RGB));
        awaitBoth(FADE_0, YELLOW);

        View white = page(2);
        tap(white.findViewById(R.id.buttonImage));
        white.findViewById(R.id.flashWhiteButton).performClick();
        idle();
        // full white, then dark, on the white channel
        awaitBoth("AT+PWMV<FFFFFF00>", "AT+PWMV<FFFFFFFF>", "AT+PWMV<FFFFFF00>");
    }

    @Test
    public void sleepShowsItsTimeAndDims() throws Exception {
        View rgb = page(0);
        ((SeekBar) rgb.findViewById(R.id.speedSeekBar)).setProgress(0);
        // The speed bar is set to 0 before the light is switched on and sleep is started.
        tap(rgb.findViewById(R.id.buttonImage));
        rgb.findViewById(R.id.sleepRGBButton).performClick();
        idle();
        assertEquals("5 min.", ShadowToast.getTextOfLatestToast());
        // 5 minutes in 600 steps of 500 ms, one brightness point less every 6 steps
        awaitBoth(YELLOW, YELLOW);
        List<Long> times = first.writeTimes;
        int last = times.size() - 1;
        // The last two writes are the repeated YELLOW, and their gap must be at least 450, which
        // allows 50 below the 500 ms step.
        assertTrue(times.get(last) - times.get(last - 1) >= 450);
        // One brightness point takes 6 × 500 = 3000 ms by the rule above, so the 4000 limit leaves
        // room for the first dimming step to arrive.
        first.awaitWritten(4000, "AT+PWMV<8080FFFF>");
    }

    @Test
    public void anEffectStartsAtOnceAfterTheOnCommands() throws Exception {
        View rgb = page(0);
        // The effect is picked while the light is off. Switching on must send the on sequence and
        // then start Jump7 straight away, before YELLOW.
        rgb.findViewById(R.id.jump7RGBButton).performClick();
        tap(rgb.findViewById(R.id.buttonImage));
        awaitBoth(ON, ON, FADE_0, RED, GREEN, BLUE, YELLOW);

        // the jumps' queued colours are dropped: strobe's fade time comes first
        clearBoth();
        rgb.findViewById(R.id.strobeRGBButton).performClick();
        awaitBoth("AT+PWMCTV<2>", YELLOW, "AT+PWMV<FFFFFFFF>");
        // The fade-time string must be one of the first two writes after the clear, so queued jump
        // colours cannot have gone out ahead of it.
        assertTrue(first.written().indexOf("AT+PWMCTV<2>") <= 1);
    }

    @Test
    public void aLongPressOnTheBulbPicksAColour() throws Exception {
        View rgb = page(0);
        tap(rgb.findViewById(R.id.buttonImage));
        // Percentage 30 is set so the test can see the picker's choice reset it to 0.
        app().getRgbModel().setCurrentColorPercentage(30);
        ImageView bulb = rgb.findViewById(R.id.bulbImage);
        bulb.performLongClick();
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        // The picker opens on the current colour, so its green bar must start at 255.
        assertEquals(255, ((SeekBar) picker.findViewById(com.pes.androidmaterialcolorpickerdialog.R.id.greenSeekBar)).getProgress());
        ((SeekBar) picker.findViewById(com.pes.androidmaterialcolorpickerdialog.R.id.greenSeekBar)).setProgress(0);
        ((SeekBar) picker.findViewById(com.pes.androidmaterialcolorpickerdialog.R.id.blueSeekBar)).setProgress(255);

        // With red left as it opened, green 0 and blue 255 must give Color.MAGENTA once OK is
        // clicked. The model, the bulb's multiply filter and the sent string must all follow, and
        // the dialog must close.
        picker.findViewById(R.id.okColorButton).performClick();
        idle();
        assertEquals(Color.MAGENTA, app().getRgbModel().getCurrentColor());
        assertEquals(0, app().getRgbModel().getCurrentColorPercentage());
        assertEquals(Color.MAGENTA, ((LightingColorFilter) bulb.getColorFilter()).getColorMultiply());
        assertFalse(picker.isShowing());
        awaitBoth(FADE_0, "AT+PWMV<7FFF7FFF>");
    }

    @Test
    public void aPressWithBluetoothOffRunsOnceItIsEnabled() throws Exception {
        // With the adapter disabled, the tap must switch nothing on and must instead start the
        // enable-Bluetooth request for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(page(0).findViewById(R.id.buttonImage));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(app().isAnyLightOn());

        Harness.enableBluetooth();
        // Returning RESULT_OK for that same request must carry out the pending press: RGB ends up
        // on and both controllers get ON twice.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertTrue(app().isLightsOn(LightType.RGB));
        awaitBoth(ON, ON);
    }
}
