/*
 * Alternates the model's color, shown for 200 ms, with black, whose interval grows as speed falls.
 * Both commands are built once in the constructor, and singleEffect flips between them.
 */
package pl.zendano.ledcontroller.service.effects;

import android.graphics.Color;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class FlashEffectThread extends EffectThread {
    public static final int MIN_FLASH_INTERVAL = 500;
    public static final int COLOR_TIME = 200;
    private boolean black = false;
    private LEDControllerCommand colorCommands;
    private LEDControllerCommand blackCommands;
    private final int blackColorTime;

    protected LEDControllerCommand getBlackCommands(LEDControllerCommandsProtocol protocol, int blackColorTime) {
        return new LEDControllerCommand(protocol.setColor(0, 0, 0), blackColorTime);
    }

    public FlashEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
        super(protocol, commandsQueue);
        // Speed 100 gives 500 ms, speed 0 gives 3000 ms, and speed 50 gives 50*2500/100+500 = 1750
        // ms.
        blackColorTime = (100 - model.getCurrentSpeed()) * 2500/100 + MIN_FLASH_INTERVAL;
        colorCommands = getColorCommands(protocol, model);
        blackCommands = getBlackCommands(protocol, blackColorTime);
    }

    @Override
    protected void singleEffect() {
        // black starts false, so the queued commands go color, black, color, and so on.
        putCommandsToQueue(black ? blackCommands : colorCommands);
        black = !black;
    }

    /**
     * Queues a zero fade time before the first flash.
     */
    protected void startEffect() {
        putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
    }

    /**
     * Uses the proportional channel scaling plus brightness, like the other effects.
     */
    protected LEDControllerCommand getColorCommands(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
        int colorWithBrightness = model.getAdjustedColor(true);
        return new LEDControllerCommand(
                protocol.setColor(
                        Color.red(colorWithBrightness),
                        Color.green(colorWithBrightness),
                        Color.blue(colorWithBrightness)
                ),
                COLOR_TIME
        );

    }
}
