/*
 * Drives the warm-white/cold-white light group. It binds the bulb, seek bars, on/off button, color
 * wheel and one sleep button, and repaints from the controller's WwCw model. Brightness and speed
 * changes are stored in the model and then rendered by updateColorOnView, which also stores a
 * non-null percentage and shows it as a toast.
 */
package pl.zendano.ledcontroller;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;

/**
 * WarmWhiteColdWhite light fragment
 */
public class WarmWhiteColdWhiteFragment extends BaseLightFragment {

    /**
     * newInstance adds no arguments, so this constructor's LightType.WarmWhiteColdWhite is all the
     * base class receives.
     */
    public WarmWhiteColdWhiteFragment() {
        super(LightType.WarmWhiteColdWhite);
    }

    public static Fragment newInstance() {
        return new WarmWhiteColdWhiteFragment();
    }

    @Override
    protected void configureFunctionButtons(View rootView) {
        // Sleep is the only function wired up here, which matches updateFunctionButtonsOnView.
        mSleepButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Sleep, LightType.WarmWhiteColdWhite));
    }

    @Override
    protected void initComponentFields(View rootView) {
        mSleepButton = rootView.findViewById(R.id.sleepWWCWButton);
        mColorWheel = rootView.findViewById(R.id.colorWheel);
        mOnOffButton = rootView.findViewById(R.id.buttonImage);
        mBrightness = rootView.findViewById(R.id.brightnessSeekBar);
        mSpeed = rootView.findViewById(R.id.speedSeekBar);
        mBulb = rootView.findViewById(R.id.bulbImage);
        mToast = Toast.makeText(getContext(), "0%", Toast.LENGTH_SHORT);
    }

    @Override
    protected View getViewRoot(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_white_cold_white_warm, container, false);
    }

    @Override
    protected void updateProgress(int progress) {
        applicationController.getWwCwModel().setCurrentBrightness(progress);
        updateColorOnView(null, null);
    }

    @Override
    protected void updateSpeed(int progress) {
        applicationController.getWwCwModel().setCurrentSpeed(progress);
        updateColorOnView(null, null);
    }

    @Override
    protected void updateColorOnView(Integer pixel, Integer percentage) {
        // Null arguments keep the stored values, so seek-bar callers repaint without touching the
        // color or percentage.
        if (pixel != null) {
            applicationController.getWwCwModel().setCurrentColor(pixel);
        }
        if (percentage != null) {
            applicationController.getWwCwModel().setCurrentColorPercentage(percentage);
            // The toast appears only when a percentage is passed, so refreshes from updateProgress
            // and updateSpeed stay silent, while a value of 45 shows "45%".
            applicationController.showToast(percentage + "%");
        }

        int color = applicationController.getWwCwModel().getAdjustedColor();

        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);

        // Rebuilding without alpha makes the filter multiply each bulb pixel by the adjusted
        // color.
        mBulb.setColorFilter(new LightingColorFilter(Color.rgb(redValue, greenValue, blueValue), 1));
        // A bar is set only when it differs from the model, so a refresh caused by that bar leaves
        // it as it is.
        if (mBrightness.getProgress() != applicationController.getWwCwModel().getCurrentBrightness()) {
            mBrightness.setProgress(applicationController.getWwCwModel().getCurrentBrightness());
        }
        if (mSpeed.getProgress() != applicationController.getWwCwModel().getCurrentSpeed()) {
            mSpeed.setProgress(applicationController.getWwCwModel().getCurrentSpeed());
        }
    }

    @Override
    protected void updateFunctionButtonsOnView() {
        LightFunction currentFunction = applicationController.getCurrentFunction(LightType.WarmWhiteColdWhite);

        switchFunctionButton(mSleepButton, currentFunction == LightFunction.Sleep);
    }
}
