/*
 * Base for effect producers that push LEDControllerCommand objects into a shared BlockingQueue.
 * run calls the startEffect hook once and repeats singleEffect until stopEffectThread sets the
 * volatile flag. It then calls the stopEffect hook and marks effectStopped, which isEffectStopped
 * reports. Subclasses only build commands and hand them to putCommandsToQueue.
 */
package pl.zendano.ledcontroller.service.effects;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;

public abstract class EffectThread extends Thread {
    protected LEDControllerCommandsProtocol protocol;
    protected BlockingQueue<LEDControllerCommand> commandsQueue;
    private volatile boolean effectStopped = false;
    /**
     * Shared by all subclasses and only ever incremented, so names carry a running count such as
     * "Effect thread-FlashEffectThread-3".
     */
    private static int threadNumber = 0;
    private volatile boolean stopEffect;

    public EffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue) {
        this.protocol = protocol;
        this.commandsQueue = commandsQueue;
        setName("Effect thread-"+getClass().getSimpleName()+"-" + threadNumber);
        threadNumber++;
        stopEffect = false;
    }

    public EffectThread(LEDControllerCommandsProtocol protocol, BlockingQueue<LEDControllerCommand> commandsQueue, int timeBetweenIterations) {
        this(protocol, commandsQueue);
    }

    @Override
    public void run() {
        startEffect();
        while(!stopEffect) {
            singleEffect();
        }
        stopEffect();
        effectStopped = true;
    }

    protected void startEffect() {
    }

    protected void stopEffect() {
    }

    abstract protected void singleEffect();

    /**
     * Each offer waits at most 10 ms, so a full queue holds the thread in this loop until space
     * frees up or stopEffectThread is called. An interrupt drops the command silently.
     */
    protected void putCommandsToQueue(LEDControllerCommand command) {
        try {
            boolean commandsPutToQueue;
            // keep offering until the command is queued or the effect is stopped
            do {
                commandsPutToQueue = commandsQueue.offer(command, 10, TimeUnit.MILLISECONDS);
            } while (!stopEffect && !commandsPutToQueue);
        } catch (InterruptedException ignored) {
        }
    }

    public void stopEffectThread() {
        stopEffect = true;
    }

    public boolean isEffectStopped() {
        return effectStopped;
    }
}
