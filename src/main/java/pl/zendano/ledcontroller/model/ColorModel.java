/*
 * Holds one light's state (color, brightness 0–100 percent, speed, white mix, on flag, function)
 * and derives the output levels for it. Colors are packed Android ints. getColorWithBrightness can
 * first shrink the RGB channels so they sum to roughly 255, using the protocol's scale, and then
 * multiplies the HSV value by brightness/100. White levels come from currentColorPercentage as the
 * warm share of 255, with the rest going to cold, and each is then scaled by brightness. The
 * string constants name the stored columns, and ALL_COLUMNS lists the id first.
 */
package pl.zendano.ledcontroller.model;

import android.graphics.Color;

import java.io.Serializable;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocolImpl;

public class ColorModel implements Serializable, PrimaryKeyAware {
    public static final String TABLE_NAME = "ColorModel";
    public static final String LIGHTS_ON = "lightsOn";
    public static final String CURRENT_BRIGHTNESS = "currentBrightness";
    public static final String CURRENT_COLOR = "currentColor";
    public static final String CURRENT_SPEED = "currentSpeed";
    public static final String COLOR_MODEL_TYPE = "colorModelType";
    public static final String CURRENT_COLOR_PERCENTAGE = "currentColorPercentage";
    public static final String CURRENT_FUNCTION = "currentFunction";
    public static final String[] ALL_COLUMNS = {PrimaryKeyAware.ID, CURRENT_COLOR, CURRENT_BRIGHTNESS, CURRENT_SPEED, LIGHTS_ON, COLOR_MODEL_TYPE, CURRENT_COLOR_PERCENTAGE, CURRENT_FUNCTION};
    public static final int MAX_COLOR_VALUE = 255;
    private LightType colorModelType;
    private Long id;
    /**
     * Percent, 0 to 100; the scaling methods divide it by 100, so 100 leaves values unchanged.
     */
    private int currentBrightness = 100;
    private int currentColor;
    private int adjustedWhiteOnlyLevel;
    private boolean lightsOn = false;
    private int currentSpeed = 100;
    private int currentColorPercentage = 0;
    private LightFunction currentFunction = null;

    public ColorModel(LightType colorModelType) {
        this.colorModelType = colorModelType;
    }

    public boolean isLightsOn() {
        return lightsOn;
    }

    public void setLightsOn(boolean lightsOn) {
        this.lightsOn = lightsOn;
    }

    public int getCurrentBrightness() {
        return currentBrightness;
    }

    public void setCurrentBrightness(int currentBrightness) {
        this.currentBrightness = currentBrightness;
    }

    public int getAdjustedColor() {
        return getAdjustedColor(false);
    }

    /**
     * With scale true, the channels are first shrunk proportionally so their sum stays near 255,
     * and brightness is applied after that.
     */
    public int getAdjustedColor(boolean scale) {
        return getColorWithBrightness(currentColor, currentBrightness, scale);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    /**
     * Clamps to 0–100, so 150 is stored as 100 and -5 as 0; the other setters store their input
     * unchanged.
     */
    public void setCurrentSpeed(int currentSpeed) {
        if (currentSpeed < 0) {
            currentSpeed = 0;
        } else if (currentSpeed > 100) {
            currentSpeed = 100;
        }
        this.currentSpeed = currentSpeed;
    }

    /**
     * Example with scale: (200, 200, 0) sums to 400, so each channel loses 145*200/400 = 72 and
     * becomes 128; brightness 50 then halves the HSV value, giving about (64, 64, 0).
     */
    public static int getColorWithBrightness(int color, int brightness, boolean scale) {
        int scaledColor = color;
        if (scale) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            int sum = red + green + blue;
            scaledColor = Color.rgb(
                    LEDControllerCommandsProtocolImpl.scale(red, sum),
                    LEDControllerCommandsProtocolImpl.scale(green, sum),
                    LEDControllerCommandsProtocolImpl.scale(blue, sum)
            );
        }
        float[] hsv = new float[3];
        Color.colorToHSV(scaledColor, hsv);
        // Float division keeps fractional factors; integer division would turn any brightness
        // below 100 into zero.
        float brightnessValue = (float) brightness / 100;
        hsv[2] *= brightnessValue;
        return Color.HSVToColor(hsv);
    }

    /**
     * Integer arithmetic truncates: 255 at brightness 33 gives 8415/100 = 84.
     */
    public static int scaleColorValueWithBrightness(int value, int brightness) {
        return value * brightness / 100;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public int getCurrentColorPercentage() {
        return currentColorPercentage;
    }

    public void setCurrentColorPercentage(int currentColorPercentage) {
        this.currentColorPercentage = currentColorPercentage;
    }

    public LightFunction getCurrentFunction() {
        return currentFunction;
    }

    public void setCurrentFunction(LightFunction currentFunction) {
        this.currentFunction = currentFunction;
    }

    public LightType getColorModelType() {
        return colorModelType;
    }

    public int getAdjustedWarmWhiteLevel() {
        return scaleColorValueWithBrightness(getWarmWhiteLevel(), currentBrightness);
    }

    /**
     * Percentage 40 gives 255*40/100 = 102 warm, leaving 153 for cold; at brightness 50 the
     * adjusted levels are 51 and 76.
     */
    public int getWarmWhiteLevel() {
        return MAX_COLOR_VALUE * getCurrentColorPercentage() / 100;
    }

    public int getAdjustedColdWhiteLevel() {
        return scaleColorValueWithBrightness(getColdWhiteLevel(), currentBrightness);
    }

    public int getColdWhiteLevel() {
        return MAX_COLOR_VALUE - getWarmWhiteLevel();
    }

    /**
     * Ignores color and percentage: the full 255 is scaled by brightness, so brightness 80 gives
     * 204.
     */
    public int getAdjustedWhiteOnlyLevel() {
        return scaleColorValueWithBrightness(MAX_COLOR_VALUE, currentBrightness);
    }
}
