/*
 * Keeps the current fill as type, colour and gradient fields, and every path ends in refresh(),
 * which pushes them onto the swatches. The colour swatch runs colorPickerDialog and switches the
 * type to colour; the gradient swatch runs openGradientEditor, whose OK switches it to gradient;
 * both paths then call notifyChange, while the constructor and setParamsQuietly only refresh.
 * Without gradientAllowed gradientChoice stays null, and each use of it checks for that.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.colorPickerDialog;

/**
 * Fill choice of either a solid colour or a gradient: one swatch per kind, the one in use marked.
 * The colour swatch opens colorPickerDialog; the gradient swatch opens a small gradient editor
 * (kind of gradient, start and end colour). The listener hears only choices made by the user.
 */
public class unifiedColor_selector extends LinearLayout {

    public static final int TYPE_COLOR = 1;
    public static final int TYPE_GRADIENT = 2;

    /**
     * Order of the type swatches in the gradient editor; typeButtons uses the same indices.
     */
    private static final int[] GRADIENT_TYPES = new int[]{GradientMaker.GradientFill.TYPE_VERTICAL,
            GradientMaker.GradientFill.TYPE_HORIZONTAL, GradientMaker.GradientFill.TYPE_DIAGONAL_DOWN,
            GradientMaker.GradientFill.TYPE_DIAGONAL_UP, GradientMaker.GradientFill.TYPE_RADIAL};

    public interface onColorChangeListener {
        void colorChanged(int type, int color, GradientMaker.GradientFill fill);
    }

    private int currType;
    private int currColor;
    private GradientMaker.GradientFill currGradient;
    private onColorChangeListener listener;
    private colorButton colorChoice, gradientChoice;

    /**
     * @param gradientAllowed whether the gradient swatch is offered at all
     */
    public unifiedColor_selector(Context context, boolean gradientAllowed, int type, int color,
                                 GradientMaker.GradientFill gradient) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        currType = type;
        currColor = color;
        // A null gradient is replaced by a default one, so the editor can read currGradient
        // without a check.
        currGradient = gradient != null ? gradient : new GradientMaker.GradientFill();

        int size = commonFuncs.dpToPxInt(44);
        int margin = commonFuncs.dpToPxInt(4);
        LayoutParams params = new LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);

        // Created without a gradient; this swatch only ever shows currColor.
        colorChoice = new colorButton(context, TYPE_COLOR, currColor, null, false);
        colorChoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new colorPickerDialog(getContext(), currColor, new colorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // Picking a colour switches the type to colour even if a gradient was in
                        // use.
                        currType = TYPE_COLOR;
                        currColor = color;
                        refresh();
                        notifyChange();
                    }
                }).show();
            }
        });
        addView(colorChoice, params);

        if (gradientAllowed) {
            gradientChoice = new colorButton(context, TYPE_GRADIENT, currColor, currGradient, false);
            gradientChoice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGradientEditor();
                }
            });
            // Copying params gives each swatch its own LayoutParams object.
            addView(gradientChoice, new LayoutParams(params));
        }
        refresh();
    }

    public void setOnColorChangeListener(onColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given state without telling the listener. A null gradient keeps the current one.
     */
    public void setParamsQuietly(int type, int color, GradientMaker.GradientFill gradient) {
        currType = type;
        currColor = color;
        if (gradient != null)
            currGradient = gradient;
        refresh();
    }

    private void refresh() {
        // colorButton's own listener is unset here, so setDisplayColor tells no one.
        colorChoice.setDisplayColor(currColor);
        // The selected state draws colorButton's blue outline around the fill in use.
        colorChoice.setSelected(currType == TYPE_COLOR);
        if (gradientChoice != null) {
            gradientChoice.setDisplayGradient(currGradient);
            gradientChoice.setSelected(currType == TYPE_GRADIENT);
        }
    }

    private void notifyChange() {
        if (listener != null)
            listener.colorChanged(currType, currColor, currGradient);
    }

    /**
     * Edits a two-colour gradient: a large preview, one swatch per gradient type and the start (1)
     * and end (2) colours. OK without any change keeps the gradient as it was, stops included.
     */
    private void openGradientEditor() {
        final Context ctx = getContext();
        // Slots: [0] gradient type, [1] start colour, [2] end colour. Arrays let the anonymous
        // listeners write them; edited records whether any control was used.
        final int[] state = new int[]{currGradient.getType(), currGradient.getStartColor(),
                currGradient.getEndColor()};
        final boolean[] edited = new boolean[]{false};

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(VERTICAL);
        int pad = commonFuncs.dpToPxInt(16);
        layout.setPadding(pad, pad, pad, pad);

        // Replaced by update.run before the dialog opens.
        final colorButton preview = new colorButton(ctx, TYPE_GRADIENT, currColor, currGradient.copy(), false);
        layout.addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, commonFuncs.dpToPxInt(120)));

        int size = commonFuncs.dpToPxInt(44);
        int margin = commonFuncs.dpToPxInt(4);
        final LinearLayout typesRow = new LinearLayout(ctx);
        typesRow.setOrientation(HORIZONTAL);
        typesRow.setGravity(Gravity.CENTER);
        final colorButton[] typeButtons = new colorButton[GRADIENT_TYPES.length];

        final LinearLayout colorsRow = new LinearLayout(ctx);
        colorsRow.setOrientation(HORIZONTAL);
        colorsRow.setGravity(Gravity.CENTER);
        final colorButton startButton = new colorButton(ctx, TYPE_COLOR, state[1], null, true);
        final colorButton endButton = new colorButton(ctx, TYPE_COLOR, state[2], null, true);
        startButton.setNumberToView(1);
        endButton.setNumberToView(2);

        // Rebuilds every swatch from state: the preview, each type swatch with the same two
        // colours in its own type, the selection mark on the current type, and the two end
        // swatches, whose notify listeners are unset so nothing else is told.
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                preview.setDisplayGradient(new GradientMaker.GradientFill(state[0], state[1], state[2]));
                for (int i = 0; i < typeButtons.length; i++) {
                    typeButtons[i].setDisplayGradient(
                            new GradientMaker.GradientFill(GRADIENT_TYPES[i], state[1], state[2]));
                    typeButtons[i].setSelected(GRADIENT_TYPES[i] == state[0]);
                }
                startButton.setDisplayColor(state[1]);
                endButton.setDisplayColor(state[2]);
            }
        };

        for (int i = 0; i < GRADIENT_TYPES.length; i++) {
            final int type = GRADIENT_TYPES[i];
            // Created without a gradient; update.run gives each one its gradient before the dialog
            // shows.
            typeButtons[i] = new colorButton(ctx, TYPE_GRADIENT, currColor, null, false);
            typeButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    state[0] = type;
                    edited[0] = true;
                    update.run();
                }
            });
            LayoutParams p = new LayoutParams(size, size);
            p.setMargins(margin, commonFuncs.dpToPxInt(12), margin, margin);
            typesRow.addView(typeButtons[i], p);
        }
        layout.addView(typesRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final colorButton[] ends = new colorButton[]{startButton, endButton};
        for (int i = 0; i < ends.length; i++) {
            // Maps the start swatch to state[1] and the end swatch to state[2].
            final int index = i + 1;
            ends[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new colorPickerDialog(ctx, state[index], new colorPickerDialog.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            state[index] = color;
                            edited[0] = true;
                            update.run();
                        }
                    }).show();
                }
            });
            LayoutParams p = new LayoutParams(size, size);
            p.setMargins(margin * 2, margin, margin * 2, margin);
            colorsRow.addView(ends[i], p);
        }
        layout.addView(colorsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Fills every swatch once before the dialog appears.
        update.run();

        // Cancel just dismisses: state is dropped and neither the fields nor the listener are
        // touched.
        new AlertDialog.Builder(ctx)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK selects the gradient type even if nothing was edited.
                        currType = TYPE_GRADIENT;
                        // After any edit the gradient is built from only the type and two colours
                        // held in state; otherwise a copy of the current one is kept.
                        currGradient = edited[0]
                                ? new GradientMaker.GradientFill(state[0], state[1], state[2])
                                : currGradient.copy();
                        refresh();
                        notifyChange();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

}
