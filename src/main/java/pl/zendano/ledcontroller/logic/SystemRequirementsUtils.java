/*
 * Static helpers that activities call to check the coarse location permission, location services
 * and Bluetooth. On API 23 and later, a dialog explains each location problem before the
 * permission request or the settings screen. Results come back to the calling activity with the
 * request codes defined here. The activity should forward permission results to
 * onRequestPermissionsResult.
 */
package pl.zendano.ledcontroller.logic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import pl.zendano.ledcontroller.R;

public class SystemRequirementsUtils {

    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 120;
    public static final int BLUETOOTH_ENABLE_REQUEST = 100;

    /**
     * Below API 23 nothing is checked. With the permission missing and location off, both dialogs
     * can be shown at once.
     */
    public static void checkSystemRequirements(final Activity activity, boolean locationTurnedOnRequired) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.location_access_header);
                builder.setMessage(R.string.location_access_info);
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission is requested only when the dialog is dismissed, whether by OK or
                // by back, so the explanation comes first.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }

                });
                builder.show();
            }

            // Location services are checked only when the caller asks for it.
            if (locationTurnedOnRequired && !isLocationEnabled(activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.location_disabled_header);
                builder.setMessage(R.string.location_disabled_info);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * True only if an adapter exists and is on. With no adapter it returns false without
     * prompting. When Bluetooth is off, the enable prompt's result arrives in onActivityResult
     * with BLUETOOTH_ENABLE_REQUEST.
     */
    public static boolean checkForBluetooth(Activity activity) {
        boolean bluetoothStarted = false;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                bluetoothStarted = true;
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, BLUETOOTH_ENABLE_REQUEST);
            }
        }
        return bluetoothStarted;
    }

    /**
     * Only the location request code is handled. A denial shows an explanatory dialog and does not
     * request the permission again.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode,
                                                  String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // an interrupted request delivers empty result arrays
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.location_access_dismissed_header);
                    builder.setMessage(R.string.location_access_dismissed_info);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                break;
            }
        }
    }

    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean returnValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // A missing setting is logged and counted as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                returnValue = false;
            }

            // LOCATION_MODE 0 means location is off.
            if(locationMode == 0){
                returnValue = false;
            }

        } else {
            //noinspection deprecation
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, an empty or null list of allowed providers means location is off.
            if(TextUtils.isEmpty(locationProviders)){
                returnValue = false;
            }
        }
        return returnValue;
    }
}
