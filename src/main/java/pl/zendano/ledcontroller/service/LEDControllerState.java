/*
 * Three connection states with fixed int codes 0–2; fromIntentActionName maps action names onto
 * them.
 */
package pl.zendano.ledcontroller.service;

public enum LEDControllerState {
    Disconnected(0),
    Connecting(1),
    Ready(2);

    private int state;

    private LEDControllerState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Unmatched names return null; a null action throws NullPointerException, as any switch on a
     * null String does.
     */
    public static LEDControllerState fromIntentActionName(String action) {
        LEDControllerState result = null;
        switch (action) {
            case "DevicesDisconnected":
                result = Disconnected;
                break;
            case "ConnectingToDevicesStarted":
                result = Connecting;
                break;
            case "LEDDevicesReady":
                result = Ready;
                break;
        }

        return result;
    }
}
