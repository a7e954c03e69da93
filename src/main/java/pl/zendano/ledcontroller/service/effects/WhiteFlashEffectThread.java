/*
 * Gives FlashEffectThread its two commands for a white-only output. The on command is a one-value
 * setColor at the model's adjusted white-only level, held for COLOR_TIME. The off command is level
 * zero, held for whatever black time the parent passes in.
 */
package pl.zendano.ledcontroller.service.effects;

import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class WhiteFlashEffectThread extends FlashEffectThread {

	public WhiteFlashEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue, model);
	}

	/**
	 * The length of the off period comes from the caller, so it is decided in FlashEffectThread
	 * rather than here.
	 */
	@Override
	protected LEDControllerCommand getBlackCommands(LEDControllerCommandsProtocol protocol, int blackColorTime) {
		return new LEDControllerCommand(protocol.setColor(0), blackColorTime);
	}

	@Override
	protected LEDControllerCommand getColorCommands(LEDControllerCommandsProtocol protocol, EffectExecutionModel model) {
		// Each flash stays on for COLOR_TIME before the black command follows.
		return new LEDControllerCommand(protocol.setColor(model.getAdjustedWhiteOnlyLevel()), COLOR_TIME);
	}
}
