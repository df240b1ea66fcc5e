/*
 * Shows an export dialog where the user picks an image format and an output size, with a banner ad
 * that stays hidden until it loads. Size presets from the quality spinner are fitted to the
 * caller's aspect ratio by applyRes and written into the width and height fields, while the custom
 * option shows those fields for direct editing. The caller wires the save, share and social
 * buttons through the setOn... methods and reads the result from widthVal, heightVal and
 * getSelectedFormat.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class export_image_dialog extends AlertDialog {
    View dialogLayout;
    LinearLayout customDims;
    public EditText widthVal;
    public EditText heightVal;
    Spinner format ,quality;
    public Button gallerySaveButton,shareButton;

    public export_image_dialog(Context context, final int aspectX, final int aspectY,
                               boolean forcedCustomDims, int width, int height, boolean useTransparentAsDefaultFormat) {
        super(context);

        dialogLayout = getLayoutInflater().inflate(R.layout.save_dialog, null);
        setView(dialogLayout,0,0,0,0);

        final AdView mAdView = (AdView) dialogLayout.findViewById(R.id.admob_banner_save);
        // Hidden until onAdLoaded, so a failed load leaves no empty space.
        mAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dialogLayout.findViewById(R.id.admob_banner_save).setVisibility(View.VISIBLE);
            }
        });


        customDims = (LinearLayout)dialogLayout.findViewById(R.id.dimensions_panel);

        widthVal = (EditText) dialogLayout.findViewById(R.id.width_val);
        heightVal = (EditText) dialogLayout.findViewById(R.id.height_val);
        format = (Spinner) dialogLayout.findViewById(R.id.formatSpinner);

        // Position 1 is the entry that getSelectedFormat maps to PNG.
        if(useTransparentAsDefaultFormat)
            format.setSelection(1);

        quality = (Spinner) dialogLayout.findViewById(R.id.qualiySpinner);
        quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the custom-size entry: it only shows the fields and keeps whatever
                // width and height they hold. Every other position writes a preset size and hides
                // them, and positions 0 and 3 both apply the default preset.
                switch (position)
                {
                    case 0:
                        applyRes(appDefault.DIM_PRESET_DEFAULT , aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 1:
                        customDims.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        applyRes(appDefault.DIM_PRESET_LOW , aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 3:
                        applyRes(appDefault.DIM_PRESET_DEFAULT , aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 4:
                        applyRes(appDefault.DIM_PRESET_HIGH , aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 5:
                        applyRes(appDefault.DIM_PRESET_VERY_HIGH , aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                    case 6:
                        applyRes(appDefault.DIM_PRESET_ULTRA, aspectX,aspectY);
                        customDims.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Normally the default preset fills the fields. Forced custom sizes are written first and
        // position 1 is selected, so the listener only shows the panel and does not overwrite
        // them.
        if(!forcedCustomDims)
        {
            applyRes(appDefault.DIM_PRESET_DEFAULT,aspectX,aspectY);
        }
        else{
            setDims(width,height);
            customDims.setVisibility(View.VISIBLE);

            quality.setSelection(1);
        }
        gallerySaveButton = (Button)dialogLayout.findViewById(R.id.saveToGallery);
        shareButton = (Button)dialogLayout.findViewById(R.id.saveShare);
    }

    public void setOnGalleryButtonClicked(View.OnClickListener listener)
    {
        gallerySaveButton.setOnClickListener(listener);
    }
    public void setOnSocialMediaShare(View.OnClickListener clickEvent)
    {
        LinearLayout social = (LinearLayout)dialogLayout.findViewById(R.id.share_buttons_holder);
        // Only direct ImageButton children get the listener; getChildAt returns null past the last
        // child, which the instanceof check skips.
        for(int i=0;i<=social.getChildCount();i++)
        {
            View v = social.getChildAt(i);
            if(v instanceof ImageButton)
            {
                v.setOnClickListener(clickEvent);
            }
        }
    }
    public void setOnShareButtonClicked(View.OnClickListener listener)
    {
        shareButton.setOnClickListener(listener);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        if(getWindow()!=null) {
            // Applied in onStart, once the window exists: full width, with height fitted to the
            // content.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    private void setDims(int width,int height)
    {
        widthVal.setText(""+width);
        heightVal.setText(""+height);
    }
    private void applyRes(int presetSize,int aspectX,int aspectY)
    {
        int width=0,height=0;

        // The preset sets the longer side and the other side is scaled by the ratio: 1000 at 16:9
        // gives 1000×562 (9×62.5 truncated), and 1000 at 3:4 gives 750×1000.
        if(aspectX>=aspectY)
        {
            width = presetSize;
            float coeff = (float)width/aspectX;

            height = (int) (aspectY*coeff);
            widthVal.setText(""+width);
            heightVal.setText(""+height);
        }
        else
        {
            height = presetSize;
            float coeff = (float)height/aspectY;
            width = (int) (aspectX*coeff);
            widthVal.setText(""+width);
            heightVal.setText(""+height);
        }
    }
    public Bitmap.CompressFormat getSelectedFormat()
    {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        // Any position other than 1 yields JPEG.
        if(format.getSelectedItemPosition()==1){
            compressFormat = Bitmap.CompressFormat.PNG;
        }
        return compressFormat;
    }
}
