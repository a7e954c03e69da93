/*
 * Precomputes 768 commands that cycle a color wheel at the model's brightness, then queues every
 * tenth one in a loop. The wheel starts at yellow (255,255,0) and runs three 256-step phases:
 * green trades into blue, then red into green, then blue back into red, with each channel clamped
 * to 0–255. singleEffect reads the current index, advances it by STEP and wraps to 0 past the end,
 * so one lap is 77 commands.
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

public class SmoothEffectThread extends EffectThread {

	private static final int MIN_INTERVAL = 50;
	private static final int MAX_INTERVAL = 500;
	private static final int STEP = 10;

	private List<LEDControllerCommand> colorCommands = new ArrayList<LEDControllerCommand>();

	public SmoothEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue);
		// The interval falls linearly with speed: 0 gives 500 ms, 50 gives 275 ms and 100 gives 50
		// ms.
		int timeInterval = (MAX_INTERVAL - MIN_INTERVAL) * (100 - model.getCurrentSpeed()) / 100 + MIN_INTERVAL;
		int red = 255;
		int green = 255;
		int blue = 0;
		int index = 0;
		while (index < 256 * 3) {
			int colorWithBrightness = ColorModel.getColorWithBrightness(Color.rgb(red, green, blue), model.getCurrentBrightness(), true);
			List<String> commands = protocol.setColor(Color.red(colorWithBrightness), Color.green(colorWithBrightness), Color.blue(colorWithBrightness));
			colorCommands.add(new LEDControllerCommand(commands, timeInterval));

			if (index < 256) {
				blue += 1;
				green -= 1;
			} else if (index < 512) {
				red -= 1;
				green += 1;
			} else if (index < 768) {
				red += 1;
				blue -= 1;
			}
			red = red < 0 ? 0 : red > 255 ? 255 : red;
			green = green < 0 ? 0 : green > 255 ? 255 : green;
			blue = blue < 0 ? 0 : blue > 255 ? 255 : blue;
			index++;
		}
	}

	private int currentIndex = 0;

	@Override
	protected void singleEffect() {
		LEDControllerCommand currentCommands = colorCommands.get(currentIndex);
		currentIndex = currentIndex + STEP >= colorCommands.size() ? 0 : currentIndex + STEP;
		putCommandsToQueue(currentCommands);
	}

	@Override
	protected void startEffect() {
		putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
	}
}
