/*
 * Drives the single-color light group. It binds the bulb, brightness and speed bars, on/off
 * button, and flash and sleep buttons from fragment_white, then repaints from the controller's
 * white model. Brightness and speed changes are stored there and rendered by updateColorOnView,
 * which reads the color only from the model.
 */
package pl.zendano.ledcontroller;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;

/**
 * Single color light group fragment
 */
public class WhiteFragment extends BaseLightFragment {

    public WhiteFragment() {
        super(LightType.White);
    }

    public static WhiteFragment newInstance() {
        return new WhiteFragment();
    }

    @Override
    protected void configureFunctionButtons(View rootView) {
        mOnOffButton = rootView.findViewById(R.id.buttonImage);

        // This relies on initComponentFields having already bound the flash and sleep buttons, and
        // each listener carries a fixed function together with LightType.White.
        mFlashButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Flash, LightType.White));
        mSleepButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Sleep, LightType.White));
    }

    @Override
    protected void setupListeners() {
        // Adds nothing to the base listeners, so unlike the RGB group the bulb has no long-press
        // picker here.
        super.setupListeners();
    }

    @Override
    protected void initComponentFields(View rootView) {
        mBulb = rootView.findViewById(R.id.bulbImage);
        mFlashButton = rootView.findViewById(R.id.flashWhiteButton);
        mSleepButton = rootView.findViewById(R.id.sleepWhiteButton);
        mBrightness = rootView.findViewById(R.id.brightnessSeekBar);
        mOnOffButton = rootView.findViewById(R.id.buttonImage);
        mSpeed = rootView.findViewById(R.id.speedSeekBar);
    }

    @Override
    protected View getViewRoot(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_white, container, false);
    }

    @Override
    protected void updateProgress(int progress) {
        applicationController.getWhiteModel().setCurrentBrightness(progress);
        updateColorOnView(null, null);
    }

    @Override
    protected void updateSpeed(int progress) {
        applicationController.getWhiteModel().setCurrentSpeed(progress);
        updateColorOnView(null, null);
    }

    @Override
    protected void updateColorOnView(Integer pixel, Integer percentage) {
        // Both arguments are ignored, so the white model is the only color source.
        int color = applicationController.getWhiteModel().getAdjustedColor();

        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);

        // With alpha dropped, the filter scales each bulb pixel, so 0x808080 roughly halves every
        // channel.
        mBulb.setColorFilter(new LightingColorFilter(Color.rgb(redValue, greenValue, blueValue), 1));
        if (mBrightness.getProgress() != applicationController.getWhiteModel().getCurrentBrightness()) {
            mBrightness.setProgress(applicationController.getWhiteModel().getCurrentBrightness());
        }

        if (mSpeed.getProgress() != applicationController.getWhiteModel().getCurrentSpeed()) {
            mSpeed.setProgress(applicationController.getWhiteModel().getCurrentSpeed());
        }
    }

    @Override
    protected void updateFunctionButtonsOnView() {
        // Each button gets true only when the current function is its own, so at most one of the
        // two is on.
        LightFunction currentFunction = applicationController.getCurrentFunction(LightType.White);

        switchFunctionButton(mSleepButton, currentFunction == LightFunction.Sleep);
        switchFunctionButton(mFlashButton, currentFunction == LightFunction.Flash);
    }
}
