/*
 * Supplies a ColorEffectThread with the model's adjusted warm-white and cold-white levels as a
 * two-value setColor command, held for INTERVAL_BETWEEN_COLOR_REFRESH. Brightness is not applied
 * again here, because those levels are read through the adjusted getters.
 */
package pl.zendano.ledcontroller.service.effects;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class WarmWhiteColdWhiteColorEffectThread extends ColorEffectThread {

	public WarmWhiteColdWhiteColorEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	@Override
	protected LEDControllerCommand getColor(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
		// The adjusted levels already include brightness.
		return new LEDControllerCommand(protocol.setColor(model.getAdjustedWarmWhiteLevel(), model.getAdjustedColdWhiteLevel()), INTERVAL_BETWEEN_COLOR_REFRESH);
	}
}
