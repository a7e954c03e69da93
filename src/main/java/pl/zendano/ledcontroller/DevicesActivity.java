/*
 * Lists LED controller devices: it shows the known devices, runs a ten second Bluetooth LE scan on
 * each refresh, and lets the user switch each listed device's connection on or off. A refresh from
 * the toolbar or a swipe goes through rescanDevices to scanDevicesRunnable, which trims the list
 * to connected devices and restarts the scan with a timed stop. Each scan hit is recorded in
 * mDiscoveredDevices and announced with a ZENDANO_DEVICE_FOUND broadcast. The receiver registered
 * in onCreate and unregistered in onDestroy then adds one row per address. Toggling a row's switch
 * broadcasts a connect or disconnect request carrying the device address.
 */
package pl.zendano.ledcontroller;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.zendano.ledcontroller.logic.SystemRequirementsUtils;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.service.LEDControllerService;

public class DevicesActivity extends BaseActivity {
    public static final String ZENDANO_DEVICE_FOUND = "ZENDANO_DEVICE_FOUND";
    /**
     * Scan length in milliseconds (10000 ms = 10 s), after which mAutoStopScanning hides the
     * spinner and stops the scan.
     */
    private static final long SCAN_PERIOD = 10000;

    private DeviceArrayAdapter mAdapter;
    private List<DeviceInfoModel> mDeviceInfoModels = new ArrayList<>();
    private LEDControllerService mLedControllerService;
    /**
     * Addresses already shown in the list; the receiver checks this before adding a row, so
     * repeated found broadcasts for one address add it once.
     */
    private final Map<String, Boolean> mDeviceAvailablityMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Devices seen in the current scan, keyed by address; the receiver ignores any address missing
     * here, so broadcasts for devices cleared by a rescan add nothing.
     */
    private final Map<String, BluetoothDevice> mDiscoveredDevices = Collections.synchronizedMap(new LinkedHashMap<String, BluetoothDevice>());
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler = new Handler();
    private SwipeRefreshLayout mSwipeLayout;
    private List<BluetoothGatt> mConnectedGatts = new ArrayList<>();
    private List<BluetoothGatt> mTouchedGatts = Collections.synchronizedList(new ArrayList<BluetoothGatt>());
    /**
     * Pending stop for the running scan; each rescan removes it before posting a new one, so an
     * old timer cannot end the new scan early.
     */
    private Runnable mAutoStopScanning = null;
    // Kept so that a rescan stops the scan started before it
    private ScanCallback mScanCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_devices);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (item.getItemId() == R.id.action_refresh_devices) {
                    rescanDevices();
                    result = true;
                } else if (item.getItemId() == R.id.action_showHelpView) {
                    Intent intent = new Intent(DevicesActivity.this, InstructionsActivity.class);
                    startActivity(intent);
                }

                return result;
            }
        });
        mSwipeLayout = findViewById(R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                rescanDevices();
            }
        });

        ListView listView = findViewById(R.id.listView);
        // The adapter is built on the known-device list, so devices already known appear before
        // any scan runs.
        mDeviceInfoModels = mApplicationController.getKnownDevices();
        mAdapter = new DeviceArrayAdapter(this, mDeviceInfoModels);
        listView.setAdapter(mAdapter);

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(ZENDANO_DEVICE_FOUND);
        // Registered here and unregistered in onDestroy; scan hits only reach the list through
        // this broadcast.
        registerReceiver(mBroadcastZendanoDevicesReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timer and runs it at once, so the scan stops now rather than ten
        // seconds after the activity is gone.
        if (mAutoStopScanning != null) {
            mHandler.removeCallbacks(mAutoStopScanning);
            mAutoStopScanning.run();
        }
        unregisterReceiver(mBroadcastZendanoDevicesReceiver);
        if (mConnectedGatts.size() > 0) {
            for (BluetoothGatt gatt : mConnectedGatts) {
                gatt.disconnect();
            }

            mConnectedGatts.clear();
        }
    }

    private void rescanDevices() {
        // Scans only when the Bluetooth check passes; otherwise the list stays as it is.
        if (SystemRequirementsUtils.checkForBluetooth(this) == true) {
            scanDevicesRunnable.run();
        }
    }

    /**
     * Empties the list except connected devices, which stay and are marked available so a new scan
     * does not list them twice.
     */
    private void clearDevices() {
        mDeviceAvailablityMap.clear();
        int count = mAdapter.getCount();
        // Each pass takes the current first item, so the loop visits every original item exactly
        // once. Example: [A connected, B, C] gives [B, C, A], then [C, A], then [A].
        for (int n = 0; n < count; n++) {
            DeviceInfoModel device = mAdapter.getItem(0);
            mAdapter.remove(device);
            if (device.isConnect()) {
                mAdapter.add(device);
                mDeviceAvailablityMap.put(device.getAddress(), true);
            }
        }

        mDiscoveredDevices.clear();
    }

    private Runnable scanDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Passing true lets the requirements check prompt the user; an enable-Bluetooth prompt
            // leads back here through onActivityResult.
            SystemRequirementsUtils.checkSystemRequirements(DevicesActivity.this, true);

            if (mAutoStopScanning != null) {
                mHandler.removeCallbacks(mAutoStopScanning);
            }

            // Clearing before the scan starts means any found broadcast from the previous scan is
            // dropped by the receiver's mDiscoveredDevices lookup.
            clearDevices();

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Stops any scan still running with the same callback, so a quick second refresh
                // does not leave two scans registered.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                mAutoStopScanning = new Runnable() {
                    @Override
                    public void run() {
                        mSwipeLayout.setRefreshing(false);
                        if (mBluetoothAdapter.isEnabled() == true) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    }
                };
                mHandler.postDelayed(mAutoStopScanning, SCAN_PERIOD);

                mSwipeLayout.setRefreshing(true);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Bluetooth is off, e.g. the user declined to enable it: there is nothing to scan with.
                if (scanner == null) {
                    mSwipeLayout.setRefreshing(false);
                    return;
                }
                if (mScanCallback == null) {
                    mScanCallback = getScanCallbackForLollipopAndHigher();
                }
                // The same stored callback instance is used for both stop calls and the start,
                // because the scanner matches a scan to its callback by instance.
                final ScanCallback scanCallback = mScanCallback;
                // Ends the scan started by the previous rescan, if one is still active.
                scanner.stopScan(scanCallback);

                mAutoStopScanning = new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        mSwipeLayout.setRefreshing(false);
                        // Stopping is skipped when Bluetooth has been switched off meanwhile; the
                        // spinner is hidden in either case.
                        if (scanner != null && mBluetoothAdapter.isEnabled() == true) {
                            scanner.stopScan(scanCallback);
                        }
                    }
                };
                mHandler.postDelayed(mAutoStopScanning, SCAN_PERIOD);

                mSwipeLayout.setRefreshing(true);
                scanner.startScan(scanCallback);
            }
        }
    };

    /**
     * Builds one row per device, showing its name and address with a switch that mirrors the
     * model's connect flag.
     */
    public class DeviceArrayAdapter extends ArrayAdapter<DeviceInfoModel> {

        public DeviceArrayAdapter(Context context, List<DeviceInfoModel> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DeviceInfoModel item = getItem(position);
            ViewHolder viewHolder;
            // New row views are inflated and their child views cached in a ViewHolder; recycled
            // rows reuse the cached views.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_device, parent, false);
                viewHolder.deviceName = convertView.findViewById(R.id.deviceName);
                viewHolder.deviceAddress = convertView.findViewById(R.id.deviceAddress);
                viewHolder.connect = convertView.findViewById(R.id.connnect);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

        // The listener is replaced before setChecked below, so a recycled switch cannot change the
        // item it showed earlier. setChecked sets the switch to item.isConnect(), so if it fires
        // the listener, wasConnected equals the new state and nothing is broadcast.
        viewHolder.connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
               boolean wasConnected = item.isConnect();
               item.setConnect(isChecked);
               // Only a real change of state sends a request: on to off sends
               // "DisconnectDeviceReauest" and off to on sends "ConnectDeviceRequest", each with
               // the device address.
               if (wasConnected && !item.isConnect()) {
                   Intent intent = new Intent("DisconnectDeviceReauest");
                   intent.putExtra("address", item.getAddress());
                   sendBroadcast(intent);
               } else if (!wasConnected && item.isConnect()) {
                   Intent intent = new Intent("ConnectDeviceRequest");
                   intent.putExtra("address", item.getAddress());
                   sendBroadcast(intent);
               }
           }
        });

        viewHolder.deviceName.setText(item.getDeviceName());
        viewHolder.deviceAddress.setText(item.getAddress());
        viewHolder.connect.setChecked(item.isConnect());

            return convertView;
        }
    }

    /**
     * Caches the row's views to avoid repeated findViewById calls when rows are recycled.
     */
    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        public Switch connect;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reruns the scan after the enable-Bluetooth prompt whatever the result code. If the
            // user declined, the scanner is null and the spinner is hidden.
            case SystemRequirementsUtils.BLUETOOTH_ENABLE_REQUEST:
                scanDevicesRunnable.run();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // The location permission asked for by the scan is answered here.
        SystemRequirementsUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Turns found broadcasts into list rows, at most one per address for as long as that address
     * stays in mDeviceAvailablityMap.
     */
    BroadcastReceiver mBroadcastZendanoDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ZENDANO_DEVICE_FOUND)) {
                String address = intent.getStringExtra("address");
                final BluetoothDevice device = mDiscoveredDevices.get(address);
                if (device == null) {
                    return;
                }
                // The address is marked before the row is posted, so a second broadcast arriving
                // first still cannot add a duplicate.
                if (mDeviceAvailablityMap.containsKey(address) == false) {
                    mDeviceAvailablityMap.put(address, true);
                    DevicesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // New rows start with connect false; the user turns them on through
                            // the switch.
                            DeviceInfoModel newDevice = new DeviceInfoModel(device.getName(), device.getAddress(), false);
                            mAdapter.add(newDevice);
                        }
                    });
                }
            }
        }
    };

    /**
     * Used before Lollipop; it hands each result with its raw advertising record to
     * handleDeviceScanned.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    handleDeviceScanned(device, scanRecord);
                }
    };

    /**
     * Once a GATT connection succeeds it starts service discovery, and it closes the GATT when the
     * device disconnects.
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS)
            {
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // A device counts as an LED controller only if it exposes
            // LEDControllerService.GATT_LED_SERVICE; only then is the found broadcast sent.
            BluetoothGattService service = gatt.getService(LEDControllerService.GATT_LED_SERVICE);
            if (service != null) {
                Intent intent = new Intent(ZENDANO_DEVICE_FOUND);
                intent.putExtra("address", gatt.getDevice().getAddress());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Used from Lollipop on; each single scan result goes to handleDeviceScanned with the record
     * bytes, or with null when the result has no scan record.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallbackForLollipopAndHigher() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handleDeviceScanned(result.getDevice(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }
        };
    }

    /**
     * Records each supported address once per scan and broadcasts it; later sightings of the same
     * address do nothing until clearDevices empties the map.
     */
    private void handleDeviceScanned(final BluetoothDevice device, byte[] scanRecord) {
        if (isSupportedDevice(scanRecord) == true
                && mDiscoveredDevices.containsKey(device.getAddress()) == false) {
            mDiscoveredDevices.put(device.getAddress(), device);
            Intent intent = new Intent(ZENDANO_DEVICE_FOUND);
            intent.putExtra("address", device.getAddress());
            sendBroadcast(intent);
        }
    }

    /**
     * Receives the raw advertising bytes, or null for a Lollipop result without a scan record.
     */
    private boolean isSupportedDevice(byte[] scanRecord) {
        return true;
    }
}
