package pl.zendano.ledcontroller.service.effects;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

/**
 * Single-channel variant of ColorEffectThread that drives only the white output.
 */
public class WhiteColorEffectThread extends ColorEffectThread {

	public WhiteColorEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	@Override
	protected LEDControllerCommand getColor(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
		// Full level 255 scaled by current brightness. 3000 is the command delay argument.
		return new LEDControllerCommand(protocol.setColor(ColorModel.scaleColorValueWithBrightness(255, model.getCurrentBrightness())), 3000);
	}
}
