/*
 * Precomputes a 768-step color wheel as ready commands, running blue to red to green and back to
 * blue, then plays every fifteenth entry in a loop. Every entry gets the same speed-based interval
 * and the model's brightness.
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

public class FadeEffectThread extends EffectThread{
    private List<LEDControllerCommand> colorCommands;
    private int red = 0;
    private int green = 0;
    private int blue = 255;
    private int currentIndex;
    private static final int STEP = 15;
    private static final int MIN_INTERVAL = 10;
    private static final int MAX_INTERVAL = 500;

    public FadeEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
        super(protocol, commandsQueue);
        colorCommands = new ArrayList<>();
        currentIndex = 0;
        // Speed 100 gives 10 ms, speed 0 gives 500 ms, and speed 50 gives 50*490/100+10 = 255 ms.
        int timeInterval = (100-model.getCurrentSpeed())*(MAX_INTERVAL-MIN_INTERVAL)/100+MIN_INTERVAL;
        while(currentIndex < 3*256) {
            int colorWithBrightness = ColorModel.getColorWithBrightness(Color.rgb(red, green, blue), model.getCurrentBrightness(), true);
            List<String> commands = protocol.setColor(
                    Color.red(colorWithBrightness),
                    Color.green(colorWithBrightness),
                    Color.blue(colorWithBrightness)
            );
            colorCommands.add(new LEDControllerCommand(commands, timeInterval));
            // Entry i is (i, 0, 255-i) for i below 256, then (255-k, k, 0) and (0, 255-k, k) with
            // k = i-256 and k = i-512. The clamps hold the 256th step of each phase at 0 or 255.
            if(currentIndex < 256) {
                red ++;
                blue --;
            }
            else if(currentIndex < 2*256 ) {
                red --;
                green ++;
            }
            else if(currentIndex < 3*256) {
                green --;
                blue ++;
            }
            red = (red < 0 ? 0 : (red > 255 ? 255 : red));
            green = (green < 0 ? 0 : (green > 255 ? 255 : green));
            blue = (blue < 0 ? 0 : (blue > 255 ? 255 : blue));
            currentIndex ++;
        }
        // Playback starts at pure red rather than at the first entry.
        currentIndex = 256;
    }

    @Override
    protected void singleEffect() {
        LEDControllerCommand currentCommands = colorCommands.get(currentIndex);
        // From 256 the index climbs 271, 286, ..., 766 and then resets to 0, so later rounds go 0,
        // 15, ..., 765.
        currentIndex = currentIndex + STEP >= colorCommands.size() ? 0 : currentIndex + STEP;
        putCommandsToQueue(currentCommands);
    }

    protected void startEffect() {
        putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
    }


}
