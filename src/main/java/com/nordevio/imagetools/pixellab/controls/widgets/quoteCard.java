/*
 * Shows one quote inside the quote_card layout and sends taps and long presses on the whole card
 * to the listeners the caller passes in.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.R;

public class quoteCard extends RelativeLayout {
    TextView quoteHolder;
    public quoteCard(Context context,String quote,OnClickListener clicked,OnLongClickListener longClicked) {
        super(context);
        inflate(getContext(), R.layout.quote_card, this);
        quoteHolder =findViewById(R.id.quoteText);
        quoteHolder.setText(quote);
        setOnClickListener(clicked);
        setOnLongClickListener(longClicked);
    }

    /**
     * Changes only the text; the click listeners set in the constructor stay as they were.
     */
    public void setQuote(String quote) {
        quoteHolder.setText(quote);
    }
}
