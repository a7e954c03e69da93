/*
 * Test helpers that launch the app through its launcher intent, start the activities it opens,
 * send touches and let posted main-looper work run. Controller stands in for one BLE controller on
 * top of Robolectric's GATT shadow. connect() gives the app's GATT the LED service, wraps the
 * app's callback to record each written string with its time, and reports the connection. Because
 * the service writes from its own sender thread, tests call await or awaitWritten, which poll and
 * idle the main looper until the expected writes appear or the time runs out.
 */
package pl.zendano.ledcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.zendano.ledcontroller.dao.DatabaseDao;
import pl.zendano.ledcontroller.logic.ApplicationController;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.service.LEDControllerService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and plays the BLE LED controllers with Robolectric's Bluetooth
 * shadows: each controller's GATT shows the LED service and keeps every string written to it.
 */
class Harness {

    /**
     * The exact strings tests expect the app's protocol to write, compared against
     * Controller.written.
     */
    static final String ON = "AT+WM<0>";
    static final String OFF = "AT+PWMV<FFFFFFFF>";
    static final String FADE_0 = "AT+PWMCTV<0>";
    static final String YELLOW = "AT+PWMV<7F7FFFFF>";
    static final String RED = "AT+PWMV<00FFFFFF>";
    static final String GREEN = "AT+PWMV<FF00FFFF>";
    static final String BLUE = "AT+PWMV<FFFF00FF>";

    static ApplicationController app() {
        return (ApplicationController) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Known devices, saved as DevicesActivity leaves them, before the app reads them at start.
     */
    static void saveDevices(DeviceInfoModel... devices) {
        new DatabaseDao(app()).saveDevicesInfo(new ArrayList<>(Arrays.asList(devices)));
    }

    /**
     * The launcher's intent, resolved and started as Android starts it; the service binding is
     * delivered afterwards.
     */
    static ActivityController<MainTabbedActivity> launch() {
        // Resolving the launch intent through the package manager starts the activity the manifest
        // marks as the launcher. idle after setup runs the work posted so far, such as the service
        // binding.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainTabbedActivity> controller = Robolectric.buildActivity(MainTabbedActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Starts the activity that the given one started last.
     */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent. The test fails when nothing was
        // started or a different activity was.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to be started, was " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, which gives a single event at the given
        // point within the view.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        // Down then up at the view's centre; idle lets the click handlers that were posted run.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        idle();
    }

    /**
     * Waits, running the main looper, until the condition holds.
     */
    static void await(String what, long timeoutMillis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so one that holds just as time runs out
        // still passes. Each round sleeps 10 ms and idles the main looper so callbacks posted from
        // other threads run.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * One LED controller in range. connect() answers the app's GATT connection.
     */
    static class Controller {
        final String address;
        /**
         * Synchronized lists, because the write callback adds from the service's sender thread
         * while the test reads. Both lists grow and clear together under written's lock, so their
         * entries stay paired by index.
         */
        final List<String> written = Collections.synchronizedList(new ArrayList<String>());
        final List<Long> writeTimes = Collections.synchronizedList(new ArrayList<Long>());

        Controller(String address) {
            this.address = address;
        }

        BluetoothGatt gatt() {
            // The most recent GATT the app opened to this address, since a reconnect opens a new
            // one; null when none.
            List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
            return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
        }

        void connect() {
            BluetoothGatt gatt = gatt();
            if (gatt == null) {
                fail("the app opened no connection to " + address);
            }
            // Uses the UUIDs the service looks up, so discovery makes the device ready and writes
            // find the characteristic.
            BluetoothGattService service = new BluetoothGattService(LEDControllerService.GATT_LED_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(LEDControllerService.GATT_LED_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            // The app's callback is taken before the wrapper replaces it, and the wrapper forwards
            // every event to it.
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Recorded before forwarding, so by the time the sender's wait for the write
                    // ends, the string is already in the list.
                    synchronized (written) {
                        written.add(new String(characteristic.getValue()));
                        writeTimes.add(System.currentTimeMillis());
                    }
                    app.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
            // Reports the connection to the wrapped callback. Through the service's own callbacks
            // this leads to discovery of the added service, and the tests expect Ready right after
            // connect().
            shadowOf(gatt).notifyConnection(address);
            idle();
        }

        List<String> written() {
            synchronized (written) {
                // Returns a copy taken under the lock, so callers can iterate it while writes keep
                // arriving.
                return new ArrayList<>(written);
            }
        }

        void awaitWritten(long timeoutMillis, final String... expected) throws InterruptedException {
            // The message holds the list as it was when waiting began, because written is turned
            // into a string once, when await is called.
            await(Arrays.toString(expected) + " on " + address + ", written " + written, timeoutMillis, new Condition() {
                @Override
                public boolean holds() {
                    return indexOfSequence(written(), expected) >= 0;
                }
            });
        }

        /**
         * Where the strings stand in a row in what was written, or -1.
         */
        static int indexOfSequence(List<String> list, String... sequence) {
            // Example: [a, b, c, b, c] with the sequence [b, c] gives 1, the first place where the
            // sequence starts.
            return Collections.indexOfSubList(list, Arrays.asList(sequence));
        }

        void clear() {
            synchronized (written) {
                written.clear();
                writeTimes.clear();
            }
        }
    }
}
