/*
 * Feedback dialog that collects a category from a spinner and free text, then hands them to an
 * email app as a mailto intent. The constructor inflates the layout, wires the OK and cancel
 * buttons, fills the spinner and tries to raise the keyboard. OK proceeds only when the text is
 * long enough; sendMessage then calls composeEmail, which builds the body from getType, getMessage
 * and the device info given at construction. Any failure to send ends in a toast rather than an
 * exception.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ContactDialog extends AlertDialog {
    Spinner type;
    View v;
    private EditText editArea;
    /**
     * Device info from the caller, appended to the email body; empty until the constructor assigns
     * it.
     */
    String info = "";

    protected ContactDialog(Context context, String deviceInfo) {
        super(context);
        info = deviceInfo;
        View view = getLayoutInflater().inflate(R.layout.contact_dialog, null);
        setView(view);
        view.findViewById(R.id.contact_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strictly more than 15 characters: a 15-character message gets the toast and the
                // dialog stays open, while a valid one dismisses the dialog right after the intent
                // is launched.
                if (getMessage().length() > 15) {
                    sendMessage();
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "Message below required length !", Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.contact_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        type = (Spinner) view.findViewById(R.id.contact_dialog_type);

        // Order matters: getType maps positions 0, 1 and 2 to these three labels, so reordering
        // here changes the category named in the email.
        String[] items = {view.getContext().getString(R.string.feedback_bug),
                view.getContext().getString(R.string.feedback_idea),
                view.getContext().getString(R.string.feedback_question)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, items);

        type.setAdapter(adapter);

        editArea = (EditText) view.findViewById(R.id.contact_dialog_content);
        editArea.setPadding(15 ,15 ,15 ,15);

        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The window is switched to always show the soft keyboard only when focus is
                // gained; losing focus leaves the mode as it was.
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        editArea.setFocusable(true);
        editArea.requestFocus();
        // Any failure while asking for the keyboard is swallowed, so the dialog still opens
        // without it.
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs when the dialog is created and sets a visible-keyboard mode and fullscreen; the
        // focus listener can later replace this mode with always-visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    private String getMessage() {
        return editArea.getText() != null ? editArea.getText().toString() : "";
    }

    @SuppressWarnings("all")
    String getType() {
        // Position -1 (nothing selected) or any position past 2 falls through to the generic
        // "message" label.
        switch (type.getSelectedItemPosition()) {
            case 0:
                return "bug";
            case 1:
                return "idea";
            case 2:
                return "question";
        }
        return "message";
    }

    private void sendMessage() {
        // Any Throwable raised while building or launching the intent becomes an error toast
        // instead of a crash.
        try {
            composeEmail(new String[]{"support@app-feedback.example"}, "Feedback For PixelLab 1.9");
        } catch (Throwable e) {
            Toast.makeText(getContext(), getContext().getString(R.string.email_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Body layout: the category in parentheses, the message on its own dash-prefixed line,
        // then the device info after several blank lines.
        intent.putExtra(Intent.EXTRA_TEXT, "Feedback (" + getType() + ") : " + "\n-" + getMessage() + "\n\n\n\nDevice info (don't remove) : " + info);
        // resolveActivity returns null when no installed app handles the mailto intent; a toast is
        // shown then, and startActivity is never called.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
        }
    }
}
