/*
 * Declares each controller action as a method that returns its command strings: RGB, warm/cold
 * white, single white, on, off and fade time.
 */
package pl.zendano.ledcontroller.protocol;

import java.util.List;

public interface LEDControllerCommandsProtocol {
    List<String> setColor(int red, int green, int blue);

    List<String> setColor(int warmWhite, int coldWhite);

    List<String> setColor(int white);

    List<String> setOff();

    List<String> setOn();

    List<String> setFadeTime(int time);
}
