/*
 * Cycles through a caller-given list of colors. Each color becomes a brightness-adjusted,
 * proportionally scaled command, and all share the same speed-based interval. The commands are
 * built in the constructor, and singleEffect queues them in order, wrapping to the first after the
 * last.
 */
package pl.zendano.ledcontroller.service.effects;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class JumpEffectThread extends EffectThread {
    private List<LEDControllerCommand> colorCommands;
    private int currentIndex;
    private static final int MIN_INTERVAL = 100;

    public JumpEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model, int... colors) {
        super(protocol, commandsQueue);
        colorCommands = new ArrayList<>();
        currentIndex = 0;
        // Speed 100 gives 100 ms, speed 0 gives 3000 ms, and speed 50 gives 50*2900/100+100 = 1550
        // ms.
        int timeInterval = (100-model.getCurrentSpeed())*(3000-MIN_INTERVAL)/100+MIN_INTERVAL;
        // A null or empty colors argument adds no commands.
        if(colors != null && colors.length > 0) {
            for(int color : colors) {
                int colorWithBrightness = ColorModel.getColorWithBrightness(color, model.getCurrentBrightness(), true);
                List<String> commands = protocol.setColor(
                        Color.red(colorWithBrightness),
                        Color.green(colorWithBrightness),
                        Color.blue(colorWithBrightness)
                );
                colorCommands.add(new LEDControllerCommand(commands, timeInterval));
            }
        }
    }

    @Override
    protected void singleEffect() {
        LEDControllerCommand currentCommands = colorCommands.get(currentIndex);
        // With three colors the index runs 0, 1, 2, 0, and so on.
        currentIndex = currentIndex + 1 >= colorCommands.size() ? 0 : currentIndex + 1;
        putCommandsToQueue(currentCommands);
    }

    /**
     * Queues a zero fade time before the first color.
     */
    protected void startEffect() {
        putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
    }
}
