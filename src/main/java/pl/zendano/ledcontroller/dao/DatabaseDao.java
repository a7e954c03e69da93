/*
 * Stores ColorModel and DeviceInfoModel objects in two SQLite tables whose schema
 * DatabaseDaoHelper creates. Every method goes through getDatabase, which opens one writable
 * connection on first use and keeps it until close. A later call after close opens a new
 * connection. Color models are looked up by light type and saved by id, inserting a new row or
 * updating an existing one. The device list is read back newest id first and is always saved by
 * replacing the whole table.
 */
package pl.zendano.ledcontroller.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;

public class DatabaseDao {

    /**
     * Only the column name is formatted in and the value is bound as a query argument, e.g.
     * String.format(EQ, "id") gives "id = ?".
     */
    public static final String EQ = "%s = ?";
    private DatabaseDaoHelper dbHelper;

    public DatabaseDao(Context context) {
        dbHelper = new DatabaseDaoHelper(context);
    }

    /**
     * Cached connection: null until getDatabase first runs and again after close.
     */
    private SQLiteDatabase database;

    @Nullable
    public ColorModel getColorModel(LightType type) {
        ColorModel returnValue = null;
        SQLiteDatabase db = getDatabase();
        // Matches on the enum name of the type. Only the first matching row is read, and no match
        // returns null.
        Cursor cursor = db.query("ColorModel", ColorModel.ALL_COLUMNS, String.format(EQ, "colorModelType"), new String[]{type.toString()}, null, null, null, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                returnValue = new ColorModel(type);
                // Columns are read by position, so these indexes must follow the order of
                // ColorModel.ALL_COLUMNS.
                returnValue.setId((long) cursor.getInt(0));
                returnValue.setCurrentColor(cursor.getInt(1));
                returnValue.setCurrentBrightness(cursor.getInt(2));
                returnValue.setCurrentSpeed(cursor.getInt(3));
                // saveColorModel writes 1 or 0, and any value other than 1 reads as off.
                returnValue.setLightsOn(cursor.getInt(4) == 1);
                returnValue.setCurrentColorPercentage(cursor.getInt(6));
                String currentFunction = cursor.getString(7);
                LightFunction function = null;
                // A null, empty or unknown stored name gives a null function instead of an
                // exception.
                if(currentFunction != null && currentFunction.length()>0){
                    try {
                        function = LightFunction.valueOf(currentFunction);
                    } catch (IllegalArgumentException e) {
                    }
                }
                returnValue.setCurrentFunction(function);
            }
            cursor.close();
        }
        return returnValue;
    }

    public void saveColorModel(ColorModel model) {
        ContentValues values = new ContentValues();
        values.put("colorModelType", model.getColorModelType().toString());
        values.put("currentColor", model.getCurrentColor());
        values.put("currentBrightness", model.getCurrentBrightness());
        values.put("currentSpeed", model.getCurrentSpeed());
        values.put("lightsOn", model.isLightsOn() ? 1 : 0);
        values.put("currentColorPercentage", model.getCurrentColorPercentage());
        // A null function is stored as SQL NULL and comes back as null from getColorModel.
        values.put("currentFunction", model.getCurrentFunction() != null ? model.getCurrentFunction().toString() : null);
        SQLiteDatabase db = getDatabase();
        // A null id means a new row, whose id the model keeps; otherwise that row is overwritten.
        if (model.getId() == null) {
            model.setId(db.insert("ColorModel", null, values));
        } else {
            db.update("ColorModel", values, String.format(EQ, "id"), new String[]{model.getId().toString()});
        }
    }

    public List<DeviceInfoModel> getDevicesInfo() {
        List<DeviceInfoModel> returnValue = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        // Newest id first. After saveDevicesInfo inserts [A, B, C] into an emptied table as ids 1,
        // 2, 3, this returns [C, B, A].
        Cursor cursor = db.query("DeviceInfoModel", DeviceInfoModel.ALL_COLUMNS, null, null, null, null, "id DESC", null);
        if (cursor != null) {
            // Visits every row. An empty table gives an empty list, never null.
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                DeviceInfoModel device = new DeviceInfoModel();
                device.setId((long) cursor.getInt(0));
                device.setDeviceName(cursor.getString(1));
                device.setAddress(cursor.getString(2));
                device.setConnect(cursor.getInt(3) == 1);
                returnValue.add(device);
            }
            cursor.close();
        }
        return returnValue;
    }

    /**
     * Replaces the table contents with the list. A null list leaves the table untouched.
     */
    public void saveDevicesInfo(List<DeviceInfoModel> list) {
        if (list != null) {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                // Delete and inserts share one transaction, so if any insert throws,
                // endTransaction rolls back and the old rows remain.
                db.delete("DeviceInfoModel", null, null);
                for (DeviceInfoModel device : list) {
                    // Clearing the id makes each device an insert. The caller's objects keep a
                    // null id afterwards, because the new row id is not stored back.
                    device.setId(null);
                    saveSingleDevice(db, device);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private void saveSingleDevice(SQLiteDatabase db, DeviceInfoModel device) {
        ContentValues values = new ContentValues();
        values.put("address", device.getAddress());
        values.put("connect", device.isConnect() ? 1 : 0);
        values.put("deviceName", device.getDeviceName());
        // A null id inserts a new row, and any other id updates the row with that id.
        if (device.getId() == null) {
            db.insert("DeviceInfoModel", null, values);
        } else {
            db.update("DeviceInfoModel", values, String.format(EQ, "id"), new String[]{device.getId().toString()});
        }
    }

    /**
     * The first call may create or upgrade the file through the helper's onCreate or onUpgrade.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
