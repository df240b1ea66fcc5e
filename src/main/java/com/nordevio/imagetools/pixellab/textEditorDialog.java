/*
 * A text-editing dialog. The constructor inflates the layout, fills the field with the incoming
 * text, wires OK, Cancel, Clear and a case toggle, and then asks for the soft keyboard. OK hands
 * non-empty text to the onTextChangedListener and closes; Cancel closes without calling it.
 * onCreate keeps the keyboard visible and makes the window fullscreen.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class textEditorDialog extends AlertDialog {
    EditText editArea;
    private final onTextChangedListener onTextChangedL;
    boolean upperCase=false;

    public textEditorDialog(Context context, String inText, onTextChangedListener onTextChangedL) {
        super(context);
        this.onTextChangedL = onTextChangedL;
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.text_editor_dialog,null);
        setView(view);
        editArea = (EditText) view.findViewById(R.id.text_editor_dialog);
        // Padding is in raw pixels, so its visible size depends on screen density.
        editArea.setPadding( 15, 15, 15, 15);
        // append leaves the cursor after the incoming text, ready for typing at the end.
        editArea.append(inText);
        // Forces the keyboard to stay shown whenever the field gains focus, in addition to the
        // direct request at the end of the constructor.
        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    );
            }
        });

        Button okButton = view.findViewById(R.id.Edit_text_Ok);
        Button cancelButton = view.findViewById(R.id.Edit_text_Cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is never delivered, but the dialog still closes.
                if(!editArea.getText().toString().isEmpty())
                    onTextChangedL.onTextDone(editArea.getText().toString());
                dismiss();
            }
        });
        ImageButton clearButton = view.findViewById(R.id.Edit_text_Clear);
        ImageButton caseButton = view.findViewById(R.id.Edit_text_switch);
        caseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upperCase records the last conversion this button applied, not the text's actual
                // case, so each tap alternates lower and upper.
                if(upperCase) {
                    // setText replaces both the text and its selection, so the caret is saved
                    // first and restored afterwards.
                    int caret = editArea.getSelectionStart();
                    editArea.setText(editArea.getText().toString().toLowerCase());
                    editArea.setSelection(caret);
                    upperCase=false;
                }
                else{
                    int caret = editArea.getSelectionStart();
                    editArea.setText(editArea.getText().toString().toUpperCase());
                    editArea.setSelection(caret);
                    upperCase=true;
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editArea.getText().clear();
                // Resets the toggle so the next case tap uppercases.
                upperCase=false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        editArea.setFocusable(true);
        editArea.requestFocus();
        // A failure to show the keyboard is ignored; the window soft-input modes still request it.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
        }
        catch(Exception ignored){
        }
    }

    /**
     * Converts dp to pixels for this display; 16 dp at density 2.0 gives 32, and fractional
     * results truncate.
     */
    int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_STATE_VISIBLE shows the keyboard when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Called only from OK, and only with non-empty text.
     */
    public interface onTextChangedListener {
        void onTextDone(String newText);
    }
}
