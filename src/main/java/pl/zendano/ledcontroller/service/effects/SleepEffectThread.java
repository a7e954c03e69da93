/*
 * Builds, when constructed, a list of commands that dims the model's color from its current
 * brightness toward zero, one command per CHECK_INTERVAL, over a total time of 5 to 30 minutes
 * chosen by speed. startEffect records the start time and sets fade time 0. Each singleEffect call
 * then queues a copy of the next step, stamped with the time it is due counted from that start.
 * After the last step it queues a black command and stops the thread. Subclasses change only how a
 * brightness becomes a command, through getCommandForBrightness.
 */
package pl.zendano.ledcontroller.service.effects;

import android.graphics.Color;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public class SleepEffectThread extends EffectThread {

	public static final int CHECK_INTERVAL = 500;
	public static final int MILLIS_IN_MINUTE = 60000;
	private static final int MIN_SLEEP_TIME = 5 * MILLIS_IN_MINUTE;
	private static final int MAX_SLEEP_TIME = 30 * MILLIS_IN_MINUTE;

	private boolean timeElapsed = false;
	private int currentIndex = 0;
	private List<LEDControllerCommand> colorCommands;
	private LEDControllerCommand blackCommands;

	public SleepEffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, EffectExecutionModel model) {
		super(protocol, commandsQueue);
		// Speed 50 gives 1,050,000 ms, so 2100 iterations; with brightness 100, each level lasts
		// 21 commands and drops by 1.
		int totalTime = timeInMillis(model.getCurrentSpeed());
		int iterations = totalTime / CHECK_INTERVAL;
		// One command per CHECK_INTERVAL; brightness drops every iterationStep commands by brightnessStep
		int iterationStep = model.getCurrentBrightness() > 0 ? iterations / model.getCurrentBrightness() : 1;
		// A step falls below 1 only when brightness exceeds the iteration count; then every
		// command lowers brightness by brightness / iterations instead.
		int brightnessStep = iterationStep < 1 ? model.getCurrentBrightness() / iterations : 1;
		if (iterationStep < 1) iterationStep = 1;
		colorCommands = new ArrayList<LEDControllerCommand>();

		LEDControllerCommand currentCommand = null;
		int currentBrightness = model.getCurrentBrightness();
		for (int n = 0; n < iterations; n++) {
			if (n % iterationStep == 0) {
				currentCommand = getCommandForBrightness(protocol, model, currentBrightness);
				currentBrightness = currentBrightness - brightnessStep;
				// Clamped so the integer steps never go below zero.
				if (currentBrightness < 0) currentBrightness = 0;
			}
			colorCommands.add(currentCommand);
		}
		blackCommands = new LEDControllerCommand(protocol.setColor(0, 0, 0), 0);
	}

	public static int timeInMillis(int speedPercentage) {
		// Speed 0 gives 5 minutes and 100 gives 30; the product stays well inside int range.
		return MIN_SLEEP_TIME + (MAX_SLEEP_TIME - MIN_SLEEP_TIME) * speedPercentage / 100;
	}

	public static int timeInMinutes(int speedPercentage) {
		// Integer division truncates, so speed 50 (17.5 minutes) reports 17.
		return timeInMillis(speedPercentage) / MILLIS_IN_MINUTE;
	}

	@NonNull
	protected LEDControllerCommand getCommandForBrightness(LEDControllerCommandsProtocol protocol, EffectExecutionModel model, int currentBrightness) {
		int colorWithBrightness = ColorModel.getColorWithBrightness(model.getCurrentColor(), currentBrightness, true);
		return new LEDControllerCommand(protocol.setColor(Color.red(colorWithBrightness), Color.green(colorWithBrightness), Color.blue(colorWithBrightness)), CHECK_INTERVAL);
	}

	@Override
	protected void singleEffect() {
		// start is set only in startEffect, so that must run first.
		long expectedTimeForCurrentStep = start.getTime() + currentIndex * CHECK_INTERVAL;
		// Steps share command objects, so each queued step gets a copy to carry its own time.
		LEDControllerCommand step = colorCommands.get(currentIndex);
		LEDControllerCommand currentCommand = new LEDControllerCommand(step.getCommandsList(), step.getInterval());
		currentCommand.setExpectedTime(expectedTimeForCurrentStep);
		putCommandsToQueue(currentCommand);
		currentIndex += 1;
		if (currentIndex >= colorCommands.size()) {
			putCommandsToQueue(blackCommands);
			stopEffectThread();
		}
	}

	private Date start;
	private Date stop;

	@Override
	protected void startEffect() {
		start = new Date();
		putCommandsToQueue(new LEDControllerCommand(protocol.setFadeTime(0), 0));
	}

	@Override
	protected void stopEffect() {
		stop = new Date();
	}
}
