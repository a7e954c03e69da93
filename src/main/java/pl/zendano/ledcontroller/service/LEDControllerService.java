/*
 * Connects to the controllers marked connect and streams lighting commands to them from one sender
 * thread. Callers bind through LEDControllerBinder, then hand over the device list with
 * setAllDevices and the chosen light with fireFunction. The GATT callbacks mark devices ready once
 * the LED service is found, and updateState turns the open and ready sets into one state and
 * broadcasts each change. fireFunction stops the running effect and queues a RESET_COMMAND marker.
 * It then either queues On or Off or starts an effect thread that feeds commandsQueue, while
 * pendingResets lets the sender cut its waits short once a new function has been fired.
 */
package pl.zendano.ledcontroller.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.model.ColorModel;
import pl.zendano.ledcontroller.model.DeviceInfoModel;
import pl.zendano.ledcontroller.model.EffectExecutionModel;
import pl.zendano.ledcontroller.protocol.LEDControllerCommand;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocol;
import pl.zendano.ledcontroller.protocol.LEDControllerCommandsProtocolImpl;
import pl.zendano.ledcontroller.service.effects.ColorEffectThread;
import pl.zendano.ledcontroller.service.effects.EffectThread;
import pl.zendano.ledcontroller.service.effects.FadeEffectThread;
import pl.zendano.ledcontroller.service.effects.FlashEffectThread;
import pl.zendano.ledcontroller.service.effects.JumpEffectThread;
import pl.zendano.ledcontroller.service.effects.SleepEffectThread;
import pl.zendano.ledcontroller.service.effects.SmoothEffectThread;
import pl.zendano.ledcontroller.service.effects.StrobeEffectThread;
import pl.zendano.ledcontroller.service.effects.WarmWhiteColdWhiteColorEffectThread;
import pl.zendano.ledcontroller.service.effects.WarmWhiteColdWhiteSleepEffectThread;
import pl.zendano.ledcontroller.service.effects.WhiteColorEffectThread;
import pl.zendano.ledcontroller.service.effects.WhiteFlashEffectThread;
import pl.zendano.ledcontroller.service.effects.WhiteSleepEffectThread;

/**
 * Keeps the GATT connections to the LED controllers marked connect and sends them the commands of
 * the running effect. Effects put commands into one bounded queue; one sender thread writes each
 * command's strings to the command characteristic of every ready controller, one write at a
 * time, then waits the command's interval.
 */
public class LEDControllerService extends Service {

    /**
     * The controllers' serial-over-BLE service and the characteristic the AT commands go to.
     */
    public static final UUID GATT_LED_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID GATT_LED_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Broadcast actions indexed by LEDControllerState.getState().
     */
    private static final String[] STATE_ACTIONS = {"DevicesDisconnected", "ConnectingToDevicesStarted", "LEDDevicesReady"};
    /**
     * put blocks once ten commands wait, so an effect thread can run at most ten commands ahead of
     * the sender.
     */
    private static final int QUEUE_CAPACITY = 10;
    /**
     * Longest single sleep in waitUntil, so a newly queued marker ends a wait within about 10 ms.
     */
    private static final long WAIT_STEP = 10;
    /**
     * When no write confirmation arrives within 1000 ms, write gives up on that controller and
     * goes on to the next one.
     */
    private static final long WRITE_TIMEOUT = 1000;

    private final IBinder mBinder = new LEDControllerBinder();
    private final LEDControllerCommandsProtocol protocol = new LEDControllerCommandsProtocolImpl();
    private final BlockingQueue<LEDControllerCommand> commandsQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * RESET_COMMAND markers queued and not yet taken by the sender. While one is pending, the
     * commands ahead of it belong to a stopped function and are sent without their waits.
     */
    private final AtomicInteger pendingResets = new AtomicInteger();
    /**
     * Starts with no permits. onCharacteristicWrite releases a permit on a Bluetooth callback
     * thread, and write() waits for it on the sender thread.
     */
    private final Semaphore writeDone = new Semaphore(0);
    /**
     * One connection per address, so connect never opens a second one while the first is still
     * connecting. The map is concurrent because callbacks, the sender and the service's callers
     * all reach it from different threads.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    /**
     * Addresses whose GATT offered the LED service; write sends only to these.
     */
    private final Set<String> readyDevices = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so getCurrentState on any thread sees the value updateState last set.
     */
    private volatile LEDControllerState currentState = LEDControllerState.Disconnected;
    /**
     * The effect started by the last fireFunction, or null when none runs.
     */
    private EffectThread effectThread;
    private Thread senderThread;

    /**
     * Returned from onBind, so a client bound in the same process calls the service's public
     * methods directly.
     */
    public class LEDControllerBinder extends Binder {
        public LEDControllerService getService() {
            return LEDControllerService.this;
        }
    }

    private final BroadcastReceiver mDeviceRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra("address");
            // Any other action, which here is the second action registered in onCreate,
            // disconnects the address.
            if ("ConnectDeviceRequest".equals(intent.getAction())) {
                connect(address);
            } else {
                disconnect(address);
            }
        }
    };

    /**
     * These can run while the sender thread is working, which is why the shared collections are
     * concurrent.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected device is not ready yet; it becomes ready only once service
                // discovery finds the LED service.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                readyDevices.remove(address);
                // A link that dropped by itself is opened again by the next setAllDevices.
                if (gatts.remove(address, gatt)) {
                    gatt.close();
                }
                updateState();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A device without the LED service stays open but never becomes ready, which keeps the
            // state at Connecting.
            if (gatt.getService(GATT_LED_SERVICE) != null) {
                readyDevices.add(gatt.getDevice().getAddress());
                updateState();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Released whatever the status is, so a failed write also ends the wait in write().
            writeDone.release();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("ConnectDeviceRequest");
        filter.addAction("DisconnectDeviceReauest");
        registerReceiver(mDeviceRequestReceiver, filter);
        // The only consumer of commandsQueue; it runs for the life of the service.
        senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendCommands();
            }
        }, "LED commands sender");
        // A daemon thread does not keep the process's JVM from exiting.
        senderThread.setDaemon(true);
        senderThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDeviceRequestReceiver);
        // The effect is stopped first so it stops filling the queue. Interrupting the sender then
        // ends its loop through the InterruptedException thrown from take, sleep or tryAcquire.
        stopEffectThread();
        senderThread.interrupt();
        // Iterates a copy because disconnect removes entries from gatts.
        for (String address : new ArrayList<>(gatts.keySet())) {
            disconnect(address);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public LEDControllerState getCurrentState() {
        return currentState;
    }

    /**
     * Keeps the list and connects each device marked connect that has no connection yet; the
     * connections of devices no longer marked are closed.
     */
    public void setAllDevices(List<DeviceInfoModel> devices) {
        // Example: a list holding A (connect) and B (not marked) while gatts holds A and C. A is
        // kept, because connect does nothing for a known address, C is disconnected, and B is
        // never opened.
        Set<String> marked = new HashSet<>();
        for (DeviceInfoModel device : devices) {
            if (device.isConnect()) {
                marked.add(device.getAddress());
                connect(device.getAddress());
            }
        }
        for (String address : new ArrayList<>(gatts.keySet())) {
            if (!marked.contains(address)) {
                disconnect(address);
            }
        }
    }

    private void connect(String address) {
        // Unlike onServicesDiscovered, this adds an address that is not ready yet, so a state of
        // Disconnected or Ready becomes Connecting.
        if (!gatts.containsKey(address)) {
            gatts.put(address, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .connectGatt(this, false, mGattCallback));
            updateState();
        }
    }

    private void disconnect(String address) {
        // Removing before closing leaves onConnectionStateChange nothing to remove for this GATT.
        // An unknown address returns null and changes nothing.
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            readyDevices.remove(address);
            gatt.disconnect();
            gatt.close();
            updateState();
        }
    }

    /**
     * Synchronized so that calls from callback and caller threads each compute the state and
     * broadcast it in turn. Example: gatts {A, B} with ready {A} gives Connecting, and once B's
     * services are found it gives Ready. No entries gives Disconnected.
     */
    private synchronized void updateState() {
        LEDControllerState state = LEDControllerState.Connecting;
        if (gatts.isEmpty()) {
            state = LEDControllerState.Disconnected;
        } else if (readyDevices.containsAll(gatts.keySet())) {
            state = LEDControllerState.Ready;
        }
        // Broadcasts only transitions, so repeated calls with the same result send nothing.
        if (state != currentState) {
            currentState = state;
            sendBroadcast(new Intent(STATE_ACTIONS[state.getState()]));
        }
    }

    /**
     * Stops the running effect and starts the model's function; a null model (every light off)
     * only stops it. Functions that clear the effect queue drop what the stopped effect left
     * queued, so they start at once.
     */
    public void fireFunction(ColorModel model) {
        boolean effectStopped = stopEffectThread();
        if (model == null) {
            return;
        }
        EffectExecutionModel effectModel = new EffectExecutionModel(model);
        // Queued commands are dropped only when an effect was actually stopped and the new
        // function asks for it.
        if (effectStopped && effectModel.isClearEffectQueue()) {
            dropCommandsOfStoppedEffect();
        }
        // The marker goes before the new function's commands. Until the sender takes it, commands
        // left by earlier functions are sent without their waits.
        queueCommand(LEDControllerCommand.RESET_COMMAND);
        if (effectModel.getCurrentFunction() == LightFunction.On) {
            queueCommand(new LEDControllerCommand(protocol.setOn(), 0));
        } else if (effectModel.getCurrentFunction() == LightFunction.Off) {
            queueCommand(new LEDControllerCommand(protocol.setOff(), 0));
        } else if (effectModel.getCurrentFunction() != null) {
            // A null function, read from an unknown stored name, starts no effect.
            effectThread = createEffectThread(effectModel);
            if (effectThread != null) {
                effectThread.start();
            }
        }
    }

    private EffectThread createEffectThread(EffectExecutionModel model) {
        LightFunction function = model.getCurrentFunction();
        // Picks the thread by light type, then by function. Any pair not listed falls through to
        // the null at the end.
        switch (model.getColorModelType()) {
            case RGB:
                switch (function) {
                    case Color:
                        return new ColorEffectThread(protocol, commandsQueue, model);
                    case Flash:
                        return new FlashEffectThread(protocol, commandsQueue, model);
                    case Strobe:
                        return new StrobeEffectThread(protocol, commandsQueue, model);
                    case Fade:
                        return new FadeEffectThread(protocol, commandsQueue, model);
                    case Smooth:
                        return new SmoothEffectThread(protocol, commandsQueue, model);
                    case Sleep:
                        return new SleepEffectThread(protocol, commandsQueue, model);
                    case Jump3:
                        return new JumpEffectThread(protocol, commandsQueue, model, Color.RED, Color.GREEN, Color.BLUE);
                    case Jump7:
                        return new JumpEffectThread(protocol, commandsQueue, model, Color.RED, Color.GREEN, Color.BLUE,
                                Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE);
                }
                break;
            case WarmWhiteColdWhite:
                if (function == LightFunction.Color) {
                    return new WarmWhiteColdWhiteColorEffectThread(protocol, commandsQueue, model);
                } else if (function == LightFunction.Sleep) {
                    return new WarmWhiteColdWhiteSleepEffectThread(protocol, commandsQueue, model);
                }
                break;
            case White:
                if (function == LightFunction.Color) {
                    return new WhiteColorEffectThread(protocol, commandsQueue, model);
                } else if (function == LightFunction.Flash) {
                    return new WhiteFlashEffectThread(protocol, commandsQueue, model);
                } else if (function == LightFunction.Sleep) {
                    return new WhiteSleepEffectThread(protocol, commandsQueue, model);
                }
                break;
        }
        return null;
    }

    /**
     * Returns whether an effect was running. It is waited for, so nothing it queues comes after
     * the next function's commands.
     */
    private boolean stopEffectThread() {
        // The field is cleared first, so a later call finds no effect to stop.
        EffectThread stopped = effectThread;
        effectThread = null;
        if (stopped != null) {
            stopped.stopEffectThread();
            // join waits until the effect's run method has returned. If the caller is interrupted,
            // the flag is set again and the method returns without waiting.
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return stopped != null;
    }

    /**
     * The running effect was started by the last function fired, so its commands follow the last
     * RESET_COMMAND in the queue, or fill the queue when the sender has taken that marker. What
     * stands before the marker, such as the On commands, still goes out.
     */
    private void dropCommandsOfStoppedEffect() {
        List<LEDControllerCommand> queued = new ArrayList<>();
        // drainTo empties the queue in one step, so nothing taken here can also reach the sender.
        commandsQueue.drainTo(queued);
        // Example: a queue of [On, RESET, c1, c2] gives start 1, so only On is put back. The
        // marker is dropped and never taken, so its count is removed here. With no marker left,
        // everything drained belonged to the effect and nothing is put back.
        int start = queued.lastIndexOf(LEDControllerCommand.RESET_COMMAND);
        if (start >= 0) {
            pendingResets.decrementAndGet();
            commandsQueue.addAll(queued.subList(0, start));
        }
    }

    private void queueCommand(LEDControllerCommand command) {
        // Because the count is raised before put, a sender in the middle of a wait stops waiting,
        // takes commands and so makes room in a full queue.
        if (command.isResetCommand()) {
            // Counted first, so the sender stops waiting and makes room in a full queue.
            pendingResets.incrementAndGet();
        }
        try {
            commandsQueue.put(command);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void sendCommands() {
        try {
            while (true) {
                // Blocks while the queue is empty.
                LEDControllerCommand command = commandsQueue.take();
                if (command.isResetCommand()) {
                    pendingResets.decrementAndGet();
                    continue;
                }
                // The expected time is a wall-clock timestamp in milliseconds, compared against
                // System.currentTimeMillis.
                if (command.getExpectedTime() != null) {
                    waitUntil(command.getExpectedTime());
                }
                for (String text : command.getCommandsList()) {
                    write(text);
                }
                // The interval counts from the end of the writes, so slow writes add to the time
                // between commands.
                waitUntil(System.currentTimeMillis() + command.getInterval());
            }
        } catch (InterruptedException e) {
            // the service is destroyed
        }
    }

    private void waitUntil(long time) throws InterruptedException {
        long now;
        // Returns at once while any marker is pending. Otherwise it sleeps in steps, for example
        // 10, 10, then 5 ms for a target 25 ms ahead.
        while (pendingResets.get() == 0 && (now = System.currentTimeMillis()) < time) {
            Thread.sleep(Math.min(WAIT_STEP, time - now));
        }
    }

    /**
     * Writes the text to every ready controller, each write waiting for the one before it.
     */
    private void write(String text) throws InterruptedException {
        // Iteration over a ConcurrentHashMap is weakly consistent, so a device added during the
        // loop may or may not get this text.
        for (Map.Entry<String, BluetoothGatt> entry : gatts.entrySet()) {
            if (readyDevices.contains(entry.getKey())) {
                BluetoothGatt gatt = entry.getValue();
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(GATT_LED_SERVICE).getCharacteristic(GATT_LED_CHARACTERISTIC);
                characteristic.setValue(text.getBytes(StandardCharsets.US_ASCII));
                // Throws away a late confirmation from an earlier write that timed out, so it
                // cannot end this write's wait early.
                writeDone.drainPermits();
                // A write the stack refuses is not waited for. After a timeout the loop just moves
                // on to the next controller.
                if (gatt.writeCharacteristic(characteristic)) {
                    writeDone.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
