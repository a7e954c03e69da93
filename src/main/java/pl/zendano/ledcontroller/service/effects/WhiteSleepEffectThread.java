/*
 * Runs the sleep fade on a white-only output. Each brightness step of the parent schedule becomes
 * a one-value setColor at the maximum level scaled by that brightness, held for CHECK_INTERVAL.
 */
package pl.zendano.ledcontroller.service.effects;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class WhiteSleepEffectThread extends SleepEffectThread {

	public WhiteSleepEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	/**
	 * The parent calls this from its constructor, so the whole white ramp exists before
	 * startEffect runs.
	 */
	@NonNull
	@Override
	protected LEDControllerCommand getCommandForBrightness(LEDControllerCommandsProtocol protocol, EffectExecutionModel model, int currentBrightness) {
		// Full level scaled by the step's brightness, falling to zero over the fade.
		int whiteLevel = ColorModel.scaleColorValueWithBrightness(ColorModel.MAX_COLOR_VALUE, currentBrightness);
		return new LEDControllerCommand(protocol.setColor(whiteLevel), CHECK_INTERVAL);
	}

}
