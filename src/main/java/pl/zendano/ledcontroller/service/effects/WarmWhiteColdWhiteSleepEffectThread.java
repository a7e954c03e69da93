/*
 * Runs the sleep fade on warm-white and cold-white outputs. For each brightness step, both stored
 * levels are scaled by that brightness and sent together as one two-value setColor, held for
 * CHECK_INTERVAL like the parent's color steps.
 */
package pl.zendano.ledcontroller.service.effects;

import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class WarmWhiteColdWhiteSleepEffectThread extends SleepEffectThread{

	public WarmWhiteColdWhiteSleepEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	@NonNull
	@Override
	protected LEDControllerCommand getCommandForBrightness(LEDControllerCommandsProtocol protocol, EffectExecutionModel model, int currentBrightness) {
		// The parent constructor calls this once per brightness level while it builds its list, so
		// every level is fixed before the effect starts.
		int warmWhiteLevel = ColorModel.scaleColorValueWithBrightness(model.getWarmWhiteLevel(), currentBrightness);
		int coldWhiteLevel = ColorModel.scaleColorValueWithBrightness(model.getColdWhiteLevel(), currentBrightness);
		return new LEDControllerCommand(protocol.setColor(warmWhiteLevel, coldWhiteLevel), CHECK_INTERVAL);
	}

}
