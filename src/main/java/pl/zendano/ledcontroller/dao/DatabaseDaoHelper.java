/*
 * Defines the schema of the database file used by DatabaseDao: two tables for devices and color
 * models. SQLiteOpenHelper runs onCreate for a new file and onUpgrade when the stored version is
 * lower than DB_VERSION.
 */
package pl.zendano.ledcontroller.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseDaoHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "furnikaled.db";
    private static final int DB_VERSION = 2;
    private static final String CREATE_DEVICE_INFO_MODEL = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INTEGER)",
            "DeviceInfoModel",
            "id",
            "deviceName",
            "address",
            "connect");

    /**
     * Eight columns, with id first and currentFunction last. DatabaseDao reads color rows by
     * column position.
     */
    private static final String CREATE_COLOR_MODEL = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT)",
            "ColorModel",
            "id",
            "colorModelType",
            "currentColor",
            "currentBrightness",
            "currentSpeed",
            "lightsOn",
            "currentColorPercentage",
            "currentFunction");

    private static final String DROP_TABLE_DEVICE_INFO_MODEL = String.format("DROP TABLE IF EXISTS %s", "DeviceInfoModel");

    private static final String DROP_TABLE_COLOR_MODEL = String.format("DROP TABLE IF EXISTS %s", "ColorModel");


    public DatabaseDaoHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_DEVICE_INFO_MODEL);
        sqLiteDatabase.execSQL(CREATE_COLOR_MODEL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Going to version 2 drops both tables and recreates them, so saved colors and devices are
        // lost. Any other target version runs nothing.
        if (newVersion == 2) {
            sqLiteDatabase.execSQL(DROP_TABLE_DEVICE_INFO_MODEL);
			sqLiteDatabase.execSQL(DROP_TABLE_COLOR_MODEL);
			onCreate(sqLiteDatabase);
        }
    }
}
