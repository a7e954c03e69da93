/*
 * Alternates between the model's adjusted color and black, each held for an interval set by speed.
 * A fade time is set at start and reset to 0 at stop.
 */
package pl.zendano.ledcontroller.service.effects;

import android.graphics.Color;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class StrobeEffectThread extends EffectThread {

	public static final int MIN_STROBE_INTERVAL = 200;
	private boolean black = false;

	private LEDControllerCommand colorCommands;
	private LEDControllerCommand blackCommands;
	private final int timeInterval;

	public StrobeEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue);
		// Speed 100 gives 200 ms, 50 gives 1600 ms and 0 gives 3000 ms.
		timeInterval = MIN_STROBE_INTERVAL + (3000 - MIN_STROBE_INTERVAL) * (100 - model.getCurrentSpeed()) / 100;
		int colorWithBrightness = model.getAdjustedColor(true);
		colorCommands = new LEDControllerCommand(protocol.setColor(Color.red(colorWithBrightness), Color.green(colorWithBrightness), Color.blue(colorWithBrightness)), timeInterval);
		blackCommands = new LEDControllerCommand(protocol.setColor(0, 0, 0), timeInterval);
	}

	@Override
	protected void singleEffect() {
		putCommandsToQueue(black ? blackCommands : colorCommands);
		// The flag flips after each queued command, so the color is sent first.
		black = !black;
	}

	@Override
	protected void startEffect() {
		// Fade time is the interval divided by 100, with a minimum of 1; 1600 ms gives 16.
		putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(timeInterval < 100 ? 1 : timeInterval / 100), 0));
	}

	@Override
	protected void stopEffect() {
		putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
	}
}
