/*
 * Abstract fragment behind the light screens. Subclasses supply the layout, widget fields,
 * function buttons and view refreshes, and onCreateView calls those hooks in a fixed order before
 * wiring listeners. Touches on the on/off button, the color wheel and the brightness and speed
 * bars reach ApplicationController through fireRunnableWhenBluetoothEnabled. That method runs an
 * action at once, or parks it in lastRunnable until the Bluetooth enable result comes back. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, redraws the bulb icon
 * whenever the device connection state changes.
 */
package pl.zendano.ledcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import pl.zendano.ledcontroller.logic.ApplicationController;
import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;
import pl.zendano.ledcontroller.service.LEDControllerState;
import pl.zendano.ledcontroller.service.effects.SleepEffectThread;

public abstract class BaseLightFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int BLUETOOTH_ENABLE_REQUEST = 100;
    /**
     * Multiplying by 0xFF000000 zeroes the red, green and blue channels, and the added 1 only
     * nudges blue, so an icon with this filter draws almost black.
     */
    public static final LightingColorFilter BLACK_BUTTON_FILTER = new LightingColorFilter(0xFF000000, 1);

    protected ApplicationController applicationController;
    /**
     * Holds at most one pending action; a later request while Bluetooth is still off replaces it.
     */
    protected Runnable lastRunnable = null;
    protected Toast mToast;
    protected ImageView mOnOffButton;
    protected ImageView mBulb;
    protected ImageView mColorWheel;
    protected SeekBar mBrightness;
    protected ImageButton mFlashButton;
    protected ImageButton mSleepButton;
    protected SeekBar mSpeed;
    protected LightType lightType;
    private Animation mBlinkAnimation;

    /**
     * Set by the owner of the fragment; updateConnectionStatus shows a static dashed bulb whenever
     * this is false.
     */
    private boolean selected;

    /**
     * Turns each received action name back into a LEDControllerState and redraws the bulb for it.
     */
    private BroadcastReceiver mDevicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update bulb light accordingly
            updateConnectionStatus(LEDControllerState.fromIntentActionName(intent.getAction()));
        }
    };

    protected BaseLightFragment(LightType lightType) {
        this.lightType = lightType;
    }

    protected abstract View getViewRoot(LayoutInflater inflater, ViewGroup container);

    protected abstract void initComponentFields(View rootView);

    protected abstract void configureFunctionButtons(View rootView);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once and reused, so the bulb can check whether its blink is already running.
        mBlinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        IntentFilter intentFilter = new IntentFilter();
        // Only these three actions reach the receiver, and each is passed to fromIntentActionName.
        intentFilter.addAction("ConnectingToDevicesStarted");
        intentFilter.addAction("LEDDevicesReady");
        intentFilter.addAction("DevicesDisconnected");
        // Registered against the context here and unregistered in onDestroy, so the pair spans the
        // fragment's whole life, not just its view.
        getContext().registerReceiver(mDevicesBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(mDevicesBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = getViewRoot(inflater, container);
        // The controller must be set before the hooks and refresh calls below, which all read it.
        applicationController = (ApplicationController) getActivity().getApplicationContext();

        // initComponentFields must run first, because configureFunctionButtons, the refreshes and
        // setupListeners dereference the widget fields it assigns.
        initComponentFields(rootView);
        configureFunctionButtons(rootView);

        // Null color and percentage ask the subclass to draw from the stored model rather than
        // from a wheel touch.
        updateColorOnView(null, null);
        updateOnOffButtonOnView();
        updateFunctionButtonsOnView();
        setupListeners();

        updateConnectionStatus();

        return rootView;
    }

    private void updateConnectionStatus() {
        updateConnectionStatus(applicationController.getDevicesState());
    }

    /**
     * Ready with lights on shows a solid bulb; Connecting with lights on shows a blinking dashed
     * bulb. Disconnected, or any state while not selected, shows a static dashed bulb. Ready or
     * Connecting with lights off while selected leaves the image as it was.
     */
    private void updateConnectionStatus(LEDControllerState state) {
        // A broadcast can arrive before onCreateView has assigned the bulb, or a subclass may have
        // none.
        if (mBulb != null) {
            if (state == LEDControllerState.Ready && applicationController.isLightsOn(lightType)) {
                mBulb.setImageResource(R.drawable.light_bulb_white);
                mBulb.clearAnimation();
                mBulb.invalidate();
            } else if (state == LEDControllerState.Connecting && applicationController.isLightsOn(lightType)) {
                mBulb.setImageResource(R.drawable.dashed_bulb_white);
                // Starting the blink only when no animation is attached keeps repeated Connecting
                // broadcasts from restarting it.
                if (mBulb.getAnimation() == null) {
                    mBulb.startAnimation(mBlinkAnimation);
                }
                mBulb.invalidate();
            } else if (state == LEDControllerState.Disconnected || (state != LEDControllerState.Disconnected && !isSelected())) {
                mBulb.setImageResource(R.drawable.dashed_bulb_white);
                mBulb.clearAnimation();
                mBulb.invalidate();
            }
        }
    }

    /**
     * Green tint when the lights are on, no filter when off; the bulb is refreshed too, since its
     * image also depends on the lights-on flag.
     */
    protected void updateOnOffButtonOnView() {
        if (applicationController != null) {
            boolean lightsOn = applicationController.isLightsOn(lightType);
            if (lightsOn) {
                // Multiplying by 0xFF00FF00 keeps only the green channel of the icon.
                mOnOffButton.setColorFilter(new LightingColorFilter(0xFF00FF00, 1));
            } else {
                mOnOffButton.setColorFilter(null);
            }
            updateConnectionStatus();
            mOnOffButton.invalidate();
        }
    }

    protected abstract void updateFunctionButtonsOnView();

    protected abstract void updateProgress(int value);

    protected abstract void updateSpeed(int value);

    protected void setupListeners() {
        mOnOffButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean eventHandled = true;
                // Returning false on ACTION_DOWN outside the round face declines the gesture. A
                // press inside dims the button until ACTION_UP.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isTouchOutsideButton(motionEvent, view)) {
                        eventHandled = false;
                    } else {
                        view.setAlpha(0.8f);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Release inside toggles the lights through the Bluetooth gate; release
                    // outside just redraws the button state.
                    if (!isTouchOutsideButton(motionEvent, view)) {
                        fireRunnableWhenBluetoothEnabled(new Runnable() {
                            @Override
                            public void run() {
                                applicationController.toggleOnOff(lightType);
                                updateOnOffButtonOnView();
                            }
                        });
                    } else {
                        updateOnOffButtonOnView();
                    }
                    view.setAlpha(1f);
                }
                return eventHandled;
            }

            // A touch counts as inside only if it lands within the bitmap, on a non-transparent
            // pixel, and within 70% of half the bitmap width from the center. For a 200 px bitmap
            // the center is (100,100) and the radius 70, so (150,150), at about 70.7, is outside.
            private boolean isTouchOutsideButton(MotionEvent motionEvent, View view) {
                boolean result = true;
                Bitmap originalBitmap = ((BitmapDrawable) mOnOffButton.getDrawable()).getBitmap();
                float points[] = getXY((ImageView) view, motionEvent);
                int x = (int) points[0];
                int y = (int) points[1];
                if (originalBitmap.getWidth() > x && originalBitmap.getHeight() > y && x >= 0 && y >= 0) {
                    int pixel = originalBitmap.getPixel(x, y);
                    int alpha = Color.alpha(pixel);

                    int cX = originalBitmap.getWidth() / 2;
                    int cY = originalBitmap.getWidth() / 2;
                    double dist = Math.abs(Math.sqrt(Math.pow(cX - x, 2) + Math.pow(cY - y, 2)));
                    double availableTouchRadius = cX * 0.7d;
                    if (!(alpha == 0 || dist > availableTouchRadius)) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
                return result;
            }
        });

        if (mColorWheel != null) {
            mColorWheel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A pixel with any non-zero red, green or blue counts as part of the wheel, so
                    // black or transparent areas are ignored.
                    Bitmap colorWheel = ((BitmapDrawable) mColorWheel.getDrawable()).getBitmap();
                    float points[] = getXY((ImageView) view, motionEvent);
                    int x = (int) points[0];
                    int y = (int) points[1];
                    if (colorWheel.getWidth() > x && colorWheel.getHeight() > y && x >= 0 && y >= 0) {
                        int pixel = colorWheel.getPixel(x, y);
                        int redValue = Color.red(pixel);
                        int blueValue = Color.blue(pixel);
                        int greenValue = Color.green(pixel);
                        if (redValue > 0 || blueValue > 0 || greenValue > 0) {
                            int percentage = calculatePercentage(x, y, colorWheel);
                            updateColorOnView(pixel, percentage);
                            // The preview updates on every touch event, but the model is pushed to
                            // the lights only on ACTION_UP.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                fireModelChanged();
                            }
                        }
                    }
                    return false;
                }

            });
        }


        // fromUser is ignored, so programmatic progress changes also push the model to the lights.
        mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateProgress(progress);
                fireModelChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Speed is stored on every change but pushed only when the drag stops. While Sleep is
        // active, each change toasts the resulting minutes.
        mSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSpeed(progress);
                if (applicationController.getCurrentFunction(lightType) == LightFunction.Sleep) {
                    applicationController.showToast(SleepEffectThread.timeInMinutes(applicationController.getModel(lightType).getCurrentSpeed()) + " min.");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fireModelChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK runs the pending action; on any other result it stays in lastRunnable
        // until replaced.
        if (requestCode == BLUETOOTH_ENABLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (lastRunnable != null) {
                    lastRunnable.run();
                    lastRunnable = null;
                }
            }
        }
    }


    /**
     * atan2 with screen y pointing down measures clockwise from 3 o'clock, and adding 90 moves
     * zero to 12 o'clock, wrapping negatives below -90 by 360. The cast truncates before integer
     * math. Right of center: 0+90 gives 25; below: 180 gives 50; left: 270 gives 75; straight
     * above: -90 becomes 360, giving 100.
     */
    private static int calculatePercentage(int x, int y, Bitmap bitmap) {
        int cX = bitmap.getWidth() / 2;
        int cY = bitmap.getWidth() / 2;
        int dX = x - cX;
        int dY = y - cY;
        double angle = Math.atan2(dY, dX);
        double angleInDegrees = Math.toDegrees(angle);
        if (angleInDegrees < 0) {
            if (angleInDegrees > -90) {
                angleInDegrees += 90d;
            } else {
                angleInDegrees = 360d + angleInDegrees + 90d;
            }
        } else {
            angleInDegrees += 90d;
        }
        return (int) angleInDegrees * 100 / 360;
    }

    /**
     * Inverting the image matrix maps view coordinates back to bitmap pixels, undoing the scaling
     * and offset the ImageView applies when drawing.
     */
    private float[] getXY(ImageView imageView, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float[] pts = {x, y};
        Matrix inverseMatrix = new Matrix();
        imageView.getImageMatrix().invert(inverseMatrix);
        inverseMatrix.mapPoints(pts);
        return pts;
    }

    /**
     * Toggles one function through the Bluetooth gate and then refreshes the buttons; its own
     * fields shadow the fragment's controller and light type.
     */
    protected class FunctionButtonListener implements View.OnClickListener {

        private ApplicationController applicationController;

        private LightFunction function;

        private LightType lightType;

        public FunctionButtonListener(ApplicationController applicationController, LightFunction function, LightType lightType) {
            this.applicationController = applicationController;
            this.function = function;
            this.lightType = lightType;
        }

        @Override
        public void onClick(View v) {
            Runnable functionToggleRunnable = new Runnable() {
                @Override
                public void run() {
                    applicationController.toggleFunction(lightType, function);
                    updateFunctionButtonsOnView();
                }
            };
            fireRunnableWhenBluetoothEnabled(functionToggleRunnable);
        }
    }

    /**
     * On is shown as a desaturated icon on the dark primary background, off as a near-black icon
     * on the primary background.
     */
    protected void switchFunctionButton(ImageView button, boolean switchOn) {
        if (switchOn) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            button.setColorFilter(filter);
            button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            button.setColorFilter(BLACK_BUTTON_FILTER);
            button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    protected abstract void updateColorOnView(Integer color, Integer percentage);

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    protected void fireModelChanged() {
        // Toasts the sleep duration derived from the current speed while Sleep is active and the
        // lights are on.
        if (applicationController.getCurrentFunction(lightType) == LightFunction.Sleep && applicationController.isLightsOn(lightType)) {
            applicationController.showToast(SleepEffectThread.timeInMinutes(applicationController.getModel(lightType).getCurrentSpeed()) + " min.");
        }
        // The model is pushed when the lights are on, or when the current function is On, even
        // with the lights off.
        if (applicationController.isLightsOn(lightType) || applicationController.getCurrentFunction(lightType) == LightFunction.On) {
            Runnable functionRunnable = new Runnable() {
                @Override
                public void run() {
                    applicationController.fireFunction();
                }
            };
            fireRunnableWhenBluetoothEnabled(functionRunnable);
        }
    }

    private void fireRunnableWhenBluetoothEnabled(Runnable r) {
        // With no Bluetooth adapter on the device, the action is not run and nothing is stored.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
            if (!enabled) {
                // run after the user enables Bluetooth, see onActivityResult
                lastRunnable = r;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back through onActivityResult with
                // BLUETOOTH_ENABLE_REQUEST.
                startActivityForResult(enableBtIntent, BLUETOOTH_ENABLE_REQUEST);
            } else {
                r.run();
            }
        }
    }
}
