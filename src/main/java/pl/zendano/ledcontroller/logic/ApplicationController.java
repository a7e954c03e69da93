/*
 * Holds app-wide light state: one ColorModel per LightType plus the known-devices list, loaded and
 * saved through DatabaseDao. It also starts and binds LEDControllerService when the app is
 * created. The models are null until readFromPreferenes runs, so that call must come before the
 * toggle and getter methods. toggleOnOff keeps at most one light type on. fireFunction sends the
 * device list and the lit model to the service, but only once the service is bound and at least
 * one device is known.
 */
package pl.zendano.ledcontroller.logic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.Toast;

import java.util.List;

import pl.zendano.ledcontroller.dao.DatabaseDao;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.service.LEDControllerService;
import pl.zendano.ledcontroller.service.LEDControllerState;
import pl.zendano.ledcontroller.service.effects.SleepEffectThread;

public class ApplicationController extends Application {

    public static final String PREFERENCES_NAME = "ZendanoLEDPreferences";
    public static final String LIGHTS_ON = "lightTypeOn";
    /**
     * Broadcast action sent whenever toggleOnOff changes which light type is on.
     */
    public static final String LIGHT_TYPE_SWITCHED_ON_CHANGED = "LightTypeSwitchedOnChanged";
    public static final String CURRENT_COLOR_RGB = "currentColorRGB";
    public static final String CURRENT_BRIGHTNESS_RGB = "currentBrightnessRGB";
    private static final String CURRENT_COLOR_WHITE = "currentColorWhite";
    private static final String CURRENT_BRIGHTNESS_WHITE = "currentBrightnessWhite";
    private static final String CURRENT_COLOR_WWCW = "currentColorWWCW";
    private static final String CURRENT_BRIGHTNESS_WWCW = "currentBrightnessWWCW";

    private ColorModel rgbModel;
    private ColorModel wwCwModel;
    private ColorModel whiteModel;
    private List<DeviceInfoModel> knownDevices;
    private DatabaseDao database;
    private boolean newToast;
    private Toast mToast;

    public ColorModel getRgbModel() {
        return rgbModel;
    }

    public void setRgbModel(ColorModel model) {
        this.rgbModel = model;
    }

    public ColorModel getWwCwModel() {
        return wwCwModel;
    }

    public void setWwCwModel(ColorModel model) {
        this.wwCwModel = model;
    }

    public ColorModel getWhiteModel() {
        return whiteModel;
    }

    public void setWhiteModel(ColorModel model) {
        this.whiteModel = model;
    }

    /**
     * The model that was lit is compared with the one lit afterwards to choose which commands to
     * send.
     */
    public void toggleOnOff(LightType lightType) {
        ColorModel initialModel = getModelForSwitchedOnLightType();
        // The chosen type flips, and the other two are forced off.
        getRgbModel().setLightsOn(lightType == LightType.RGB ? !getRgbModel().isLightsOn() : false);
        getWwCwModel().setLightsOn(lightType == LightType.WarmWhiteColdWhite ? !getWwCwModel().isLightsOn() : false);
        getWhiteModel().setLightsOn(lightType == LightType.White ? !getWhiteModel().isLightsOn() : false);
        sendBroadcast(new Intent(LIGHT_TYPE_SWITCHED_ON_CHANGED));

        ColorModel resultModel = getModelForSwitchedOnLightType();
        // From all off: On is sent first, then the model's saved function, which the model keeps.
        if (resultModel != null && initialModel == null) {
            LightFunction initialFunction = resultModel.getCurrentFunction();
            resultModel.setCurrentFunction(LightFunction.On);
            fireFunction();
            resultModel.setCurrentFunction(initialFunction);
            fireFunction();
        } else if (initialModel != null && resultModel == null) {
            // This model is briefly relit so fireFunction picks it to carry Off. Its function and
            // off state are then restored, so the next switch-on replays the saved function.
            initialModel.setLightsOn(true);
            LightFunction initialFunction = initialModel.getCurrentFunction();
            initialModel.setCurrentFunction(LightFunction.Off);
            fireFunction();
            initialModel.setCurrentFunction(initialFunction);
            initialModel.setLightsOn(false);
        } else {
            // E.g. RGB on and White toggled: White is now the only lit model and its function is
            // sent directly.
            fireFunction();
        }
    }

    /**
     * Does nothing until the service is bound and a device is known. When all lights are off, a
     * null model is still passed on.
     */
    public void fireFunction() {
        if (knownDevices != null && knownDevices.size() > 0 && mLedController != null) {
            ColorModel model = getModelForSwitchedOnLightType();
            if (model != null) {
                if (model.getCurrentFunction() == LightFunction.Sleep) {
                    // For Sleep, the current speed is turned into a duration in minutes and shown
                    // to the user.
                    String message = SleepEffectThread.timeInMinutes(model.getCurrentSpeed()) + " min.";
                    showToast(message);
                }
            }
            // The device list is set on every call, so the service works with the current list.
            mLedController.setAllDevices(knownDevices);
            mLedController.fireFunction(model);
        }
    }

    public boolean readFromPreferenes() {
        // True only on the first call, before any DatabaseDao exists.
        boolean justStarted = database == null;
        initDatabase();
        rgbModel = database.getColorModel(LightType.RGB);
        // With no saved row, defaults are used: brightness and speed 100, lights off, Color
        // function. RGB starts yellow, and the other two start white.
        if (rgbModel == null) {
            rgbModel = new ColorModel(LightType.RGB);
            rgbModel.setCurrentColor(Color.YELLOW);
            rgbModel.setCurrentBrightness(100);
            rgbModel.setCurrentSpeed(100);
            rgbModel.setLightsOn(false);
            rgbModel.setCurrentColorPercentage(0);
            rgbModel.setCurrentFunction(LightFunction.Color);
        }

        wwCwModel = database.getColorModel(LightType.WarmWhiteColdWhite);
        if (wwCwModel == null) {
            wwCwModel = new ColorModel(LightType.WarmWhiteColdWhite);
            wwCwModel.setCurrentColor(Color.WHITE);
            wwCwModel.setCurrentBrightness(100);
            wwCwModel.setCurrentSpeed(100);
            wwCwModel.setLightsOn(false);
            wwCwModel.setCurrentColorPercentage(0);
            wwCwModel.setCurrentFunction(LightFunction.Color);
        }

        whiteModel = database.getColorModel(LightType.White);
        if (whiteModel == null) {
            whiteModel = new ColorModel(LightType.White);
            whiteModel.setCurrentColor(Color.WHITE);
            whiteModel.setCurrentBrightness(100);
            whiteModel.setCurrentSpeed(100);
            whiteModel.setLightsOn(false);
            whiteModel.setCurrentColorPercentage(0);
            whiteModel.setCurrentFunction(LightFunction.Color);
        }

        // The same list instance is refilled, so lists already handed out by getKnownDevices see
        // the reloaded devices.
        if (knownDevices != null) {
            knownDevices.clear();
            knownDevices.addAll(database.getDevicesInfo());
        } else {
            knownDevices = database.getDevicesInfo();
        }
        return justStarted;
    }

    private ColorModel getModelForSwitchedOnLightType() {
        ColorModel model = null;
        // Priority order RGB, then WarmWhiteColdWhite, then White. Returns null when none is on.
        if (getRgbModel().isLightsOn()) {
            model = getRgbModel();
        } else if (getWwCwModel().isLightsOn()) {
            model = getWwCwModel();
        } else if (getWhiteModel().isLightsOn()) {
            model = getWhiteModel();
        }
        return model;
    }

    public ColorModel getModel(LightType type) {
        // Any type other than RGB or WarmWhiteColdWhite, null included, gives the white model.
        return type == LightType.RGB ? getRgbModel() :
                (type == LightType.WarmWhiteColdWhite ? getWwCwModel() : getWhiteModel());
    }

    private void initDatabase() {
        if (database == null) {
            database = new DatabaseDao(getApplicationContext());
        }
    }

    /**
     * The first save inserts each model and stores its new id. Later saves update those rows. The
     * device table is fully rewritten.
     */
    public void saveToPreferences() {
        initDatabase();
        database.saveColorModel(rgbModel);
        database.saveColorModel(wwCwModel);
        database.saveColorModel(whiteModel);
        database.saveDevicesInfo(knownDevices);
    }

    public void toggleFunction(LightType type, LightFunction function) {
        LightFunction current = getModel(type).getCurrentFunction();
        // Picking the current function again falls back to Color, e.g. Strobe then Strobe gives
        // Color.
        getModel(type).setCurrentFunction(current == function ? LightFunction.Color : function);
        // The change is sent to the devices only when this type is the one currently lit.
        if (getModelForSwitchedOnLightType() == getModel(type)) {
            fireFunction();
        }
    }

    public LightFunction getCurrentFunction(LightType lightType) {
        return getModel(lightType).getCurrentFunction();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startLedControllerService();
    }

    /**
     * Null until binding completes and again after a disconnect. Every caller checks it before
     * use.
     */
    private LEDControllerService mLedController;
    private ServiceConnection mLedControllerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mLedController = ((LEDControllerService.LEDControllerBinder) service).getService();
            // The binding completes after the first activity's create, whose fireFunction found
            // no service yet: the saved function is sent now.
            fireFunction();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mLedController = null;
        }
    };

    private void startLedControllerService() {
        Intent intent = new Intent(this, LEDControllerService.class);
        // Started as well as bound, so the service keeps running independently of this binding.
        startService(intent);
        bindService(intent, mLedControllerConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isLightsOn(LightType lightType) {
        return (lightType == LightType.RGB && getRgbModel().isLightsOn()) ||
                (lightType == LightType.WarmWhiteColdWhite && getWwCwModel().isLightsOn()) ||
                (lightType == LightType.White && getWhiteModel().isLightsOn());
    }

    public List<DeviceInfoModel> getKnownDevices() {
        return knownDevices;
    }

    public boolean isAnyLightOn() {
        return getModelForSwitchedOnLightType() != null;
    }

    /**
     * Disconnected until the service is connected, as no device can be connected before that.
     */
    public LEDControllerState getDevicesState() {
        return mLedController != null ? mLedController.getCurrentState() : LEDControllerState.Disconnected;
    }

    public void showToast(String message) {
        // One Toast is reused, so a new message replaces the shown text instead of queueing
        // another toast.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }
}
