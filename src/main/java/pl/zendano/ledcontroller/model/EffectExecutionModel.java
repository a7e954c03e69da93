/*
 * Snapshot of a ColorModel given to effect threads, adding a check for whether its function needs
 * the effect queue cleared.
 */
package pl.zendano.ledcontroller.model;

import java.util.Arrays;
import java.util.List;

import pl.zendano.ledcontroller.logic.LightFunction;

public class EffectExecutionModel extends ColorModel {
    private static List<LightFunction> resetQueueFunctions = Arrays.asList(
            LightFunction.Fade,
            LightFunction.Flash,
            LightFunction.Strobe,
            LightFunction.Jump3,
            LightFunction.Jump7,
            LightFunction.Smooth,
            LightFunction.Sleep
    );

    /**
     * Copies type, white percentage, color, function, brightness, speed and on flag; the id is not
     * copied and stays null. Speed goes through the clamping setter.
     */
    public EffectExecutionModel(ColorModel colorModel) {
        super(colorModel.getColorModelType());
        setCurrentColorPercentage(colorModel.getCurrentColorPercentage());
        setCurrentColor(colorModel.getCurrentColor());
        setCurrentFunction(colorModel.getCurrentFunction());
        setCurrentBrightness(colorModel.getCurrentBrightness());
        setCurrentSpeed(colorModel.getCurrentSpeed());
        setLightsOn(colorModel.isLightsOn());
    }

    /**
     * Returns false when no function is set, since the list holds no null.
     */
    public boolean isClearEffectQueue() {
        return resetQueueFunctions.contains(getCurrentFunction());
    }
}
