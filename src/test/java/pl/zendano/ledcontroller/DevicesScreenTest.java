/*
 * Drives the devices screen through Robolectric as a user would, checking the BLE scan list, the
 * Bluetooth and location prompts, and how a switched-on device connects. Helpers choose the
 * toolbar's refresh item, hand scan results straight to every callback registered with the shadow
 * LE scanner, and lay out the list so its rows exist. Harness supplies the app launch, the
 * controller that answers a GATT connection, and the main-looper idling each step needs before its
 * effects can be checked.
 */
package pl.zendano.ledcontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pl.zendano.ledcontroller.dao.DatabaseDao;
import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.service.LEDControllerState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zendano.ledcontroller.Harness.app;
import static pl.zendano.ledcontroller.Harness.idle;

@RunWith(RobolectricTestRunner.class)
public class DevicesScreenTest {

    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    /**
     * The button only starts DevicesActivity; startNext builds the activity from the intent it
     * recorded.
     */
    private static DevicesActivity openDevices(MainTabbedActivity main) {
        main.findViewById(R.id.devicesButton).performClick();
        return Harness.startNext(main, DevicesActivity.class).get();
    }

    private static void refresh(DevicesActivity devices) {
        ((Toolbar) devices.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh_devices, 0);
        idle();
    }

    private static void inRange(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Builds a scan result carrying the device, with its name set through the shadow, and a
        // parsed record.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, 0);
        // Delivers the result to every registered callback, as the scanner would for a device in
        // range.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    private static View row(DevicesActivity devices, int position) {
        ListView list = devices.findViewById(R.id.listView);
        // A ListView creates its child rows only after measure and layout, so it is laid out at a
        // fixed 480 by 800 first. position is then an index among the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void switchDevice(DevicesActivity devices, int position, boolean on) {
        ((Switch) row(devices, position).findViewById(R.id.connnect)).setChecked(on);
        idle();
    }

    @Test
    public void refreshListsTheDevicesInRangeAndKeepsTheSwitchedOnOnes() {
        Harness.enableBluetooth();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DevicesActivity devices = openDevices(Harness.launch().get());
        ListView list = devices.findViewById(R.id.listView);

        refresh(devices);
        assertTrue(((SwipeRefreshLayout) devices.findViewById(R.id.refresh_layout)).isRefreshing());
        inRange(FIRST, "LED 1");
        inRange(SECOND, "LED 2");
        // Reporting the first device a second time must not add a row, so the count stays at two.
        inRange(FIRST, "LED 1");
        assertEquals(2, list.getCount());
        View row = row(devices, 0);
        assertEquals("LED 1", text(row, R.id.deviceName));
        assertEquals(FIRST, text(row, R.id.deviceAddress));
        assertFalse(((Switch) row.findViewById(R.id.connnect)).isChecked());

        // The app opens a GATT for the device, but with no service discovered yet the state is
        // Connecting.
        switchDevice(devices, 1, true);
        assertNotNull(new Harness.Controller(SECOND).gatt());
        assertEquals(LEDControllerState.Connecting, app().getDevicesState());

        // A new scan clears the list except for the switched-on device, which stays as the only
        // row until the first device is reported again.
        refresh(devices);
        assertEquals(1, list.getCount());
        assertEquals(SECOND, text(row(devices, 0), R.id.deviceAddress));
        inRange(FIRST, "LED 1");
        assertEquals(2, list.getCount());

        // the scan ends after 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(((SwipeRefreshLayout) devices.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void refreshAsksForBluetoothAndLocationFirst() {
        DevicesActivity devices = openDevices(Harness.launch().get());
        refresh(devices);
        Intent request = shadowOf(devices).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        Harness.enableBluetooth();
        shadowOf(devices).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // without location access: its explanation, then Android's request, then why it matters
        AlertDialog access = null;
        // Finds the location explanation by its title among all the dialogs shown so far.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (devices.getString(R.string.location_access_header).equals(shadowOf((AlertDialog) dialog).getTitle())) {
                access = (AlertDialog) dialog;
            }
        }
        access.dismiss();
        idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(devices).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the permission request as denied, which must show the dialog with the
        // dismissed-access title.
        devices.onRequestPermissionsResult(shadowOf(devices).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(devices.getString(R.string.location_access_dismissed_header),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aDeclinedBluetoothRequestStartsNoScan() {
        // With Bluetooth off, refresh asks to enable it; cancelling that request must leave the
        // refresh indicator off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        DevicesActivity devices = openDevices(Harness.launch().get());
        refresh(devices);
        shadowOf(devices).receiveResult(shadowOf(devices).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(((SwipeRefreshLayout) devices.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void aDeviceSwitchedOnConnectsAndTheBulbShowsIt() {
        Harness.enableBluetooth();
        ColorModel rgb = new ColorModel(LightType.RGB);
        rgb.setLightsOn(true);
        rgb.setCurrentFunction(LightFunction.Color);
        new DatabaseDao(app()).saveColorModel(rgb);
        Harness.saveDevices(new DeviceInfoModel("LED 1", FIRST, false));
        MainTabbedActivity main = Harness.launch().get();
        ImageView bulb = ((MainTabbedActivity.SectionsPagerAdapter) ((android.support.v4.view.ViewPager)
                main.findViewById(R.id.container)).getAdapter()).getFragments()[0].getView().findViewById(R.id.bulbImage);
        DevicesActivity devices = openDevices(main);

        switchDevice(devices, 0, true);
        assertEquals(LEDControllerState.Connecting, app().getDevicesState());
        // While connecting, the bulb shows the dashed image and is animated.
        assertEquals(R.drawable.dashed_bulb_white, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        assertNotNull(bulb.getAnimation());

        // Once discovery finds the LED service the state becomes Ready, and the bulb shows the
        // solid image with no animation.
        new Harness.Controller(FIRST).connect();
        assertEquals(LEDControllerState.Ready, app().getDevicesState());
        assertEquals(R.drawable.light_bulb_white, shadowOf(bulb.getDrawable()).getCreatedFromResId());
        assertNull(bulb.getAnimation());

        // Switching the only device off closes its connection, which brings back Disconnected and
        // the dashed bulb.
        switchDevice(devices, 0, false);
        assertEquals(LEDControllerState.Disconnected, app().getDevicesState());
        assertEquals(R.drawable.dashed_bulb_white, shadowOf(bulb.getDrawable()).getCreatedFromResId());
    }
}
