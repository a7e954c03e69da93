/*
 * Sends one steady color. The command is built once in the constructor from the model's scaled,
 * brightness-adjusted color. Each loop iteration queues that same command again with a 3000 ms
 * interval. Starting the effect queues a zero fade time with a 60 ms interval ahead of it.
 */
package pl.zendano.ledcontroller.service.effects;

import android.graphics.Color;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class ColorEffectThread extends EffectThread {
    public static final int INTERVAL_BETWEEN_COLOR_REFRESH = 3000;
    /**
     * 3000 / 50 = 60 ms.
     */
    private int INTERVAL_AFTER_FADE_TIME = INTERVAL_BETWEEN_COLOR_REFRESH / 50;
    private LEDControllerCommand colorCommand;

    public ColorEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
        super(protocol, commandsQueue);
        colorCommand = getColor(protocol, model);
    }

    protected LEDControllerCommand getColor(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
        int colorWithBrightness = model.getAdjustedColor(true);
        return new LEDControllerCommand(
                protocol.setColor(
                        Color.red(colorWithBrightness),
                        Color.green(colorWithBrightness),
                        Color.blue(colorWithBrightness)
                ),
                INTERVAL_BETWEEN_COLOR_REFRESH
        );
    }

    protected void singleEffect() {
        putCommandsToQueue(colorCommand);
    }

    /**
     * run calls singleEffect right after this, so the color command is queued twice in a row at
     * the start.
     */
    protected void startEffect() {
        putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), INTERVAL_AFTER_FADE_TIME));
        putCommandsToQueue(colorCommand);
    }
}
