/*
 * A panel that shows whether a texture is chosen, hands its select and delete buttons to
 * caller-supplied listeners, and offers a keep-aspect toggle and a scale slider. Slider positions
 * 1 to 17 map to a scale percentage through uniformScale, with separate shape and non-shape
 * curves, and the constructor applies the inverse to place the slider at the stored scale. The
 * scale is kept in tenths of the shown percentage: a stored 10 shows as 100%, and a slider value
 * giving 105 reports 10 because of integer division. Toggle and slider changes reach the caller
 * through textureSelectorInterface.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.functions.uniformScale;

public class textureSelector extends LinearLayout {
    textureSelectorInterface selectorInterface = null;
    TextView textureName;
    LinearLayout addHere;
    ImageButton textureSelect;
    ImageButton textureDelete;

    public interface textureSelectorInterface {
        void scaleChanged(int val);
        void maintainChanged(boolean val);
    }

    public void setNewTextureOnClick(View.OnClickListener listener){
        textureSelect.setOnClickListener(listener);
    }

    public void setDeleteTextureOnClick(View.OnClickListener listener){
        textureDelete.setOnClickListener(listener);
    }
    public void toggleDeleteButton(boolean to){
        // Shows or hides the delete button, its separator and the whole appearance section
        // together, so the scale and aspect options appear only while a texture is set.
        findViewById(R.id.textureDeleteSeparator).setVisibility(to?VISIBLE:GONE);
        textureDelete.setVisibility(to?VISIBLE:GONE);
        addHere.setVisibility(to?VISIBLE:GONE);
    }

    public void setImagePath(ImageSource path){
        // checkValid decides both the label text and whether the delete button and options are
        // visible.
        if(path.checkValid())
            textureName.setText(getContext().getString(R.string.texture_selected));
        else
            textureName.setText(getContext().getString(R.string.texture_no_texture));
        toggleDeleteButton(path.checkValid());
    }
    public textureSelector(Context context, final boolean forShape, ImageSource oldImageSrc, boolean oldMaintainAspect, int oldScale, final textureSelectorInterface selectorInterface){
        super(context);
        inflate(getContext(), R.layout.texture_selector,this);
        int scaleAsInt = oldScale*10;
        int oldScaleInverse = forShape?uniformScale.textureSizeShapeInverse(scaleAsInt):uniformScale.textureSizeInverse(scaleAsInt);
        // Must be created, and the buttons found, before setImagePath runs below, because
        // toggleDeleteButton touches all of them.
        addHere = new LinearLayout(getContext());
        addHere.setOrientation(VERTICAL);


        textureName =  findViewById(R.id.textureName);
        textureSelect = findViewById(R.id.textureSelect);
        textureDelete = findViewById(R.id.textureDelete);
        this.selectorInterface = selectorInterface;
        textureName.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping the name acts as tapping the select button, running whatever listener
                // setNewTextureOnClick installed.
                textureSelect.performClick();
            }
        });
        setImagePath(oldImageSrc);


        final section_title appearanceTitle = new section_title(getContext(), getContext().getString(R.string.option_title_appearance));


        final option_label maintainLabel = new option_label(getContext(), getContext().getString(R.string.option_label_maintain_ratio), false, 0, option_label.SUFFIX_TYPE_NOTHING);
        final option_toggle onOffMaintain = new option_toggle(getContext(), oldMaintainAspect, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(selectorInterface!=null)
                    selectorInterface.maintainChanged(isChecked);
            }
        });

        final option_label scaleLabel = new option_label(getContext(),getContext().getString(R.string.action_resize),true,oldScale*10,option_label.SUFFIX_TYPE_PERCENTAGE);
        slider_ui scaleSlider = new slider_ui(getContext(),1,17,oldScaleInverse);
        scaleSlider.toggleBubble(false);

        addHere.addView(appearanceTitle);
        addHere.addView(maintainLabel);
        addHere.addView(onOffMaintain);
        addHere.addView(scaleLabel);
        addHere.addView(scaleSlider);

        LinearLayout contentGoesHere = findViewById(R.id.contentGoesHere);
        contentGoesHere.addView(addHere);

        scaleSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                int scale = forShape?uniformScale.textureSizeShape(value):uniformScale.textureSize(value);
                scaleLabel.setValue(scale);
                // The callback gets the percentage divided by 10, matching the stored unit that
                // the constructor multiplied by 10.
                selectorInterface.scaleChanged(scale/10);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

    }
}
