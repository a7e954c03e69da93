/*
 * Formats AT-style text commands for the controller. Color commands pass four channel values
 * through getColorString. It first shrinks them proportionally so they total about 255, then
 * inverts each as 255 minus the value and writes it as two uppercase hex digits. On and off each
 * return the same command twice, and the fade time is inserted as given.
 */
package pl.zendano.ledcontroller.protocol;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class LEDControllerCommandsProtocolImpl implements LEDControllerCommandsProtocol {
    public static final String SET_FADE_TIME_CENTISEC = "AT+PWMCTV<%s>";
    public static final String SET_LED_OFF = "AT+PWMV<FFFFFFFF>";
    /**
     * Four two-digit hex fields, in red, green, blue, white order.
     */
    private final String COLOR_STRING = "%s%s%s%s";
    private final String SET_COLOR_COMMAND = "AT+PWMV<%s>";
    private final String SET_WORKING_MODE = "AT+WM<%s>";

    @Override
    public List<String> setColor(int red, int green, int blue) {
        String colorString = getColorString(red, green, blue, 0);
        return Arrays.asList(String.format(SET_COLOR_COMMAND, colorString));
    }

    @Override
    public List<String> setColor(int warmWhite, int coldWhite) {
        // Warm white goes in the first (red) slot and cold white in the fourth (white) slot.
        String colorString = getColorString(warmWhite, 0, 0, coldWhite);
        return Arrays.asList(String.format(SET_COLOR_COMMAND, colorString));
    }

    @Override
    public List<String> setColor(int white) {
        String colorString = getColorString(0, 0, 0, white);
        return Arrays.asList(String.format(SET_COLOR_COMMAND, colorString));
    }

    @Override
    public List<String> setOff() {
        // Because channels are inverted, setColor(0, 0, 0) yields "AT+PWMV<FFFFFFFF>", the same
        // string as SET_LED_OFF.
        return Arrays.asList(SET_LED_OFF, SET_LED_OFF);
    }

    @Override
    public List<String> setOn() {
        return Arrays.asList(String.format(SET_WORKING_MODE, "0"), String.format(SET_WORKING_MODE, "0"));
    }

    @Override
    public List<String> setFadeTime(int time) {
        return Arrays.asList(String.format(SET_FADE_TIME_CENTISEC, time));
    }

    /**
     * Clamps to 0–255 and pads to two digits: 10 becomes "a", then " a", then "0a".
     */
    private static String getNumberAsHex(int number) {
        if (number < 0) {
            number = 0;
        }
        else if (number > 255) {
            number = 255;
        }
        return String.format("%2s", Integer.toHexString(number)).replace(" ", "0");
    }

    @NonNull
    private String getColorString(int red, int green, int blue, int white) {
        int sum = red + green + blue + white;

        int redScale = scale(red, sum);
        int greenScale = scale(green, sum);
        int blueScale = scale(blue, sum);
        int whiteScale = scale(white, sum);

        // Example: (255, 0, 0, 0) sums to 255, so nothing is scaled, and inverting gives
        // "00FFFFFF".
        return String.format(COLOR_STRING, getNumberAsHex(255 - redScale), getNumberAsHex(255 - greenScale),
                getNumberAsHex(255 - blueScale), getNumberAsHex(255 - whiteScale)).toUpperCase();
    }

    /**
     * Only sums of 255 or more are reduced, with each component losing its share of the excess:
     * 200 in a sum of 400 loses 145*200/400 = 72 and becomes 128. ColorModel uses this too.
     */
    public static int scale(int component, int sum) {
        if (sum >= 255) {
            int scaleDifference = sum - 255;
            component -= scaleDifference * component / sum;
        }
        return component;
    }
}
