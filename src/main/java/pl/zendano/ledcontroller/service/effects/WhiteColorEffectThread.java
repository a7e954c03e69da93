/*
 * Gives a ColorEffectThread a one-value white command: the maximum level scaled by the model's
 * current brightness, held for INTERVAL_BETWEEN_COLOR_REFRESH.
 */
package pl.zendano.ledcontroller.service.effects;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class WhiteColorEffectThread extends ColorEffectThread {

	public WhiteColorEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	/**
	 * Brightness is read each time this is called; the one-value setColor form here is the same
	 * one used by the white flash and white sleep effects.
	 */
	@Override
	protected LEDControllerCommand getColor(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
		// Full level scaled by current brightness.
		return new LEDControllerCommand(protocol.setColor(ColorModel.scaleColorValueWithBrightness(ColorModel.MAX_COLOR_VALUE, model.getCurrentBrightness())), INTERVAL_BETWEEN_COLOR_REFRESH);
	}
}
