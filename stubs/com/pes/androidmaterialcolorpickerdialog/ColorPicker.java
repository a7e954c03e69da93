/*
 * Stand-in for the ColorPicker dialog of com.pes.androidmaterialcolorpickerdialog, a library that no
 * registry serves. It holds only what RGBFragment calls: red, green and blue bars set to the colour
 * it is given, a swatch of the colour they make, the okColorButton and getColor().
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private final int initialRed;
    private final int initialGreen;
    private final int initialBlue;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private View colorView;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        initialRed = red;
        initialGreen = green;
        initialBlue = blue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker);
        colorView = findViewById(R.id.colorView);
        redSeekBar = setUpSeekBar(R.id.redSeekBar, initialRed);
        greenSeekBar = setUpSeekBar(R.id.greenSeekBar, initialGreen);
        blueSeekBar = setUpSeekBar(R.id.blueSeekBar, initialBlue);
        colorView.setBackgroundColor(getColor());
    }

    private SeekBar setUpSeekBar(int id, int value) {
        SeekBar seekBar = findViewById(id);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    /**
     * The colour the three bars make now.
     */
    public int getColor() {
        return Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        colorView.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
