/*
 * Drives the RGB light group's screen. It binds the bulb, the brightness and speed bars, the
 * on/off button and seven function buttons from fragment_rgb, gives each button a
 * FunctionButtonListener for its LightFunction, and repaints from the controller's RGB model.
 * Seek-bar changes and the long-press color picker first write into that model and then call
 * updateColorOnView. That method tints the bulb with the adjusted color and moves a bar only when
 * the bar disagrees with the model.
 */
package pl.zendano.ledcontroller;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import pl.zendano.ledcontroller.logic.LightFunction;
import pl.zendano.ledcontroller.logic.LightType;

/**
 * RGB lights fragment
 */
public class RGBFragment extends BaseLightFragment {

    /**
     * fragment argument
     */
    private static final String ARG_SECTION_NUMBER = "section_number";



    //additional fields that will be used here only

    /**
     * button switching current light function to strobe
     */
    private ImageButton mStrobeButton;
    /**
     * button switching current light function to jump 3
     */
    private ImageButton mJump3Button;
    /**
     * button switching current light function to jump 7
     */
    private ImageButton mJump7Button;
    /**
     * button switching current light function to fade
     */
    private ImageButton mFadeButton;
    /**
     * button switching current light function to smooth
     */
    private ImageButton mSmoothButton;



    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RGBFragment newInstance(int sectionNumber) {
        // setArguments has to be called before the fragment is attached, so the section number is
        // stored here on the fresh instance under ARG_SECTION_NUMBER.
        RGBFragment fragment = new RGBFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The no-argument form lets the system recreate the fragment, and it tells the base class that
     * this fragment serves LightType.RGB.
     */
    public RGBFragment() {
        super(LightType.RGB);
    }

    @Override
    protected View getViewRoot(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_rgb, container, false);
    }

    @Override
    protected void initComponentFields(View rootView) {
        // Fills the base-class fields and the five RGB-only buttons, and it must run first,
        // because configureFunctionButtons and updateFunctionButtonsOnView dereference all of
        // them.
        mColorWheel = rootView.findViewById(R.id.colorWheel);
        mOnOffButton = rootView.findViewById(R.id.buttonImage);
        mBrightness = rootView.findViewById(R.id.brightnessSeekBar);
        mSpeed = rootView.findViewById(R.id.speedSeekBar);
        mBulb = rootView.findViewById(R.id.bulbImage);
        mFlashButton = rootView.findViewById(R.id.flashRGBButton);
        mStrobeButton = rootView.findViewById(R.id.strobeRGBButton);
        mJump3Button = rootView.findViewById(R.id.jump3RGBButton);
        mJump7Button = rootView.findViewById(R.id.jump7RGBButton);
        mSleepButton = rootView.findViewById(R.id.sleepRGBButton);
        mFadeButton = rootView.findViewById(R.id.fadeRGBButton);
        mSmoothButton = rootView.findViewById(R.id.smoothRGBButton);
    }

    @Override
    protected void configureFunctionButtons(View rootView) {
        mFlashButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Flash, LightType.RGB));
        mFadeButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Fade, LightType.RGB));
        mStrobeButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Strobe, LightType.RGB));
        mJump3Button.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Jump3, LightType.RGB));
        mJump7Button.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Jump7, LightType.RGB));
        mSleepButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Sleep, LightType.RGB));
        mSmoothButton.setOnClickListener(new FunctionButtonListener(applicationController, LightFunction.Smooth, LightType.RGB));
    }

    @Override
    protected void updateColorOnView(Integer pixel, Integer percentage) {
        // A null argument leaves that model value unchanged, so calling with null, null repaints
        // from the model alone, as updateSpeed and updateProgress do.
        if (pixel != null) {
            applicationController.getRgbModel().setCurrentColor(pixel);
        }
        if (percentage != null) {
            applicationController.getRgbModel().setCurrentColorPercentage(percentage);
        }

        int color = applicationController.getRgbModel().getAdjustedColor();

        int redValue = Color.red(color);
        int blueValue = Color.blue(color);
        int greenValue = Color.green(color);

        // Rebuilding the color through Color.rgb drops alpha, and the filter multiplies each bulb
        // pixel channel by the result. For example, a white pixel under 0x804020 becomes 128, 64,
        // 32, and the add value 1, read as a packed color, raises blue by 1.
        mBulb.setColorFilter(new LightingColorFilter(Color.rgb(redValue, greenValue, blueValue), 1));
        // A bar is written only when it differs from the model, so a refresh started by that bar
        // does not set its own value back.
        if (mBrightness.getProgress() != applicationController.getRgbModel().getCurrentBrightness()) {
            mBrightness.setProgress(applicationController.getRgbModel().getCurrentBrightness());
        }
        if (mSpeed.getProgress() != applicationController.getRgbModel().getCurrentSpeed()) {
            mSpeed.setProgress(applicationController.getRgbModel().getCurrentSpeed());
        }
    }

    @Override
    protected void updateFunctionButtonsOnView() {
        // Each button gets true only when the current function equals its constant, so at most one
        // of the seven is on, and if nothing matches, all of them get false.
        LightFunction currentFunction = applicationController.getCurrentFunction(LightType.RGB);

        switchFunctionButton(mFlashButton, currentFunction == LightFunction.Flash);
        switchFunctionButton(mFadeButton, currentFunction == LightFunction.Fade);
        switchFunctionButton(mStrobeButton, currentFunction == LightFunction.Strobe);
        switchFunctionButton(mJump3Button, currentFunction == LightFunction.Jump3);
        switchFunctionButton(mJump7Button, currentFunction == LightFunction.Jump7);
        switchFunctionButton(mSleepButton, currentFunction == LightFunction.Sleep);
        switchFunctionButton(mSmoothButton, currentFunction == LightFunction.Smooth);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        mBulb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int currentColor = applicationController.getRgbModel().getCurrentColor();
                // The picker is seeded with the stored color's channels, not the adjusted color
                // used for the bulb.
                final ColorPicker picker = new ColorPicker(getActivity(), Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));

                // show() must come first, because the dialog builds its layout on the first show,
                // and before that the OK button lookup can return null.
                picker.show();
                Button okColor = picker.findViewById(R.id.okColorButton);
                okColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The model is updated before fireModelChanged so that anything notified
                        // reads the new color, and the percentage is reset to 0 along with it.
                        updateColorOnView(picker.getColor(), 0);
                        fireModelChanged();
                        picker.dismiss();
                    }
                });

                picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        picker.dismiss();
                    }
                });

                // Returning true consumes the long press, so no regular click follows for the same
                // touch.
                return true;
            }
        });
    }

    @Override
    protected void updateSpeed(int progress) {
        // The model is written first, and the following repaint then finds the speed bar already
        // matching and leaves it alone.
        applicationController.getRgbModel().setCurrentSpeed(progress);
        updateColorOnView(null, null);
    }

    @Override
    protected void updateProgress(int progress) {
        applicationController.getRgbModel().setCurrentBrightness(progress);
        updateColorOnView(null, null);
    }
}
