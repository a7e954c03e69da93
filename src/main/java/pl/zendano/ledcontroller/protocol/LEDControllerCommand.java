/*
 * Carries one batch of protocol command strings plus an interval in milliseconds and an optional
 * expected time. The shared RESET_COMMAND instance is built through the private constructor and is
 * marked by isResetCommand rather than by holding strings.
 */
package pl.zendano.ledcontroller.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LEDControllerCommand {
    /**
     * Has no list and an interval of 0; getCommandsList gives it an empty ArrayList on the first
     * call.
     */
    public static final LEDControllerCommand RESET_COMMAND = new LEDControllerCommand(true);
    List<String> commandsList;
    private int interval;
    private boolean resetCommand = false;
    private Long expectedTime = null;

    public LEDControllerCommand(List<String> commandsList, int interval) {
        this.commandsList = commandsList;
        this.interval = interval;
    }

    private LEDControllerCommand(boolean resetCommand) {
        this.resetCommand = resetCommand;
    }

    public List<String> getCommandsList() {
        if(commandsList == null) {
            commandsList = new ArrayList<>();
        }
        return commandsList;
    }

    public void setCommandsList(List<String> commandsList) {
        this.commandsList = commandsList;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        // Prints "EMPTY" only while the list is still null, so after getCommandsList has been
        // called it prints "[]".
        return (commandsList != null ? Arrays.deepToString(commandsList.toArray()) : "EMPTY") + ", Interval: "
                + interval + "ms";
    }

    public boolean isResetCommand() {
        return resetCommand;
    }

    public Long getExpectedTime() {
        return expectedTime;
    }

    public void setExpectedTime(Long expectedTime) {
        this.expectedTime = expectedTime;
    }
}
