/*
 * Wraps a switch and a text label inflated from one layout, exposing the switch's checked state
 * and change listener through small methods. The constructor sets the initial state before
 * attaching the listener, so the listener is not called for that first value.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.nordevio.imagetools.pixellab.R;

public class option_toggle extends LinearLayout{
    SwitchCompat handle;
    TextView toggleLabel;
    public option_toggle(Context ctx, boolean isOn, CompoundButton.OnCheckedChangeListener listener){
        super(ctx);
        inflate(getContext(), R.layout.option_toggle,this);
        handle = findViewById(R.id.toggle_handle);
        toggleLabel = findViewById(R.id.toggle_action_label);
        handle.setChecked(isOn);
        if(listener!=null)
            handle.setOnCheckedChangeListener(listener);
    }
    public void setOnCheckedChange(CompoundButton.OnCheckedChangeListener listener){
        // Replaces any listener passed to the constructor; null removes it.
        handle.setOnCheckedChangeListener(listener);
    }
    public void toggle(boolean state){
        // The attached listener runs only when this actually changes the checked state.
        handle.setChecked(state);
    }
    public boolean getState(){
        return handle.isChecked();
    }
    public void setToggleLabel(String txt){
        toggleLabel.setText(txt);
    }
}
