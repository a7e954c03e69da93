/*
 * Checks that the colour models and known devices reach the database when the main activity
 * pauses, and that ApplicationController reads them back. It also checks that a function saved as
 * running is sent to a controller again after launch. The first test changes the models between a
 * pause/resume pair and a second pause. It then swaps in a blank RGB model, so only the database
 * can bring the values back.
 */
package pl.zendano.ledcontroller;

import android.database.DatabaseUtils;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import pl.zendano.ledcontroller.dao.DatabaseDao;
import pl.zendano.ledcontroller.logic.ApplicationController;
import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.zendano.ledcontroller.Harness.BLUE;
import static pl.zendano.ledcontroller.Harness.GREEN;
import static pl.zendano.ledcontroller.Harness.RED;
import static pl.zendano.ledcontroller.Harness.app;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void thePausedStateIsReadBackFromTheDatabase() {
        ActivityController<MainTabbedActivity> main = Harness.launch();
        ApplicationController app = app();
        ColorModel rgb = app.getRgbModel();
        rgb.setCurrentColor(Color.RED);
        // A first pause stores red; the later pause must update that same record, as the count of
        // exactly one RGB row below checks.
        main.pause();
        main.resume();
        rgb.setCurrentColor(Color.BLUE);
        rgb.setCurrentBrightness(40);
        rgb.setCurrentSpeed(30);
        rgb.setCurrentColorPercentage(12);
        rgb.setLightsOn(true);
        rgb.setCurrentFunction(LightFunction.Fade);
        app.getWwCwModel().setCurrentColorPercentage(70);
        app.getWhiteModel().setCurrentFunction(LightFunction.Sleep);
        app.getKnownDevices().add(new DeviceInfoModel("LED 1", "00:11:22:33:44:01", true));
        app.getKnownDevices().add(new DeviceInfoModel("LED 2", "00:11:22:33:44:02", false));
        main.pause();
        // Counting rows whose colorModelType is "RGB" shows that two pauses wrote one RGB row, not
        // two.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DatabaseDao(app).getDatabase(), "ColorModel", "colorModelType = ?", new String[]{"RGB"}));

        // A fresh model replaces the RGB one, so every value asserted next must come from the
        // database; readFromPreferenes is required to return false here.
        app.setRgbModel(new ColorModel(LightType.RGB));
        assertFalse(app.readFromPreferenes());
        rgb = app.getRgbModel();
        assertEquals(Color.BLUE, rgb.getCurrentColor());
        assertEquals(40, rgb.getCurrentBrightness());
        assertEquals(30, rgb.getCurrentSpeed());
        assertEquals(12, rgb.getCurrentColorPercentage());
        assertTrue(rgb.isLightsOn());
        assertEquals(LightFunction.Fade, rgb.getCurrentFunction());
        assertEquals(70, app.getWwCwModel().getCurrentColorPercentage());
        // Only the percentage was changed on the warm/cold model, so it must come back still off.
        assertFalse(app.getWwCwModel().isLightsOn());
        assertEquals(LightFunction.Sleep, app.getWhiteModel().getCurrentFunction());

        // Devices are compared as a set of name, address and flag strings, so the order the
        // database returns them in does not matter.
        Set<String> devices = new HashSet<>();
        for (DeviceInfoModel device : new DatabaseDao(app).getDevicesInfo()) {
            devices.add(device.getDeviceName() + " " + device.getAddress() + " " + device.isConnect());
        }
        assertEquals(Set.of("LED 1 00:11:22:33:44:01 true", "LED 2 00:11:22:33:44:02 false"), devices);
        assertEquals(2, app.getKnownDevices().size());
    }

    @Test
    public void theSavedFunctionIsSentAgainAtStart() throws Exception {
        Harness.enableBluetooth();
        ColorModel rgb = new ColorModel(LightType.RGB);
        rgb.setCurrentColor(Color.YELLOW);
        rgb.setLightsOn(true);
        rgb.setCurrentFunction(LightFunction.Jump3);
        // The RGB model is saved as on with Jump3, and one connected device is saved, all before
        // launch. Once the controller connects, it must receive the jump colours without any
        // touch.
        new DatabaseDao(app()).saveColorModel(rgb);
        Harness.saveDevices(new DeviceInfoModel("LED 1", "00:11:22:33:44:01", true));
        Harness.launch();
        Harness.Controller controller = new Harness.Controller("00:11:22:33:44:01");
        controller.connect();
        controller.awaitWritten(1000, RED, GREEN, BLUE);
    }
}
