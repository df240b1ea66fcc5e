/*
 * Lets the user browse quotes bundled in the app's assets and pick one to hand back to the caller.
 * Folders under "quotes" fill the language spinner, and files in the chosen language folder fill
 * the section spinner. The chosen file is read and parsed on a background thread, then shown as
 * shuffled cards added one at a time on the main thread. Picking a language reloads the sections,
 * and picking a section reloads the quotes. currJob is shared by both threads and names the file
 * in progress, so stale work stops. A tap returns the quote as the activity result, and a long
 * press opens a share chooser.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.ads.AdView;
import com.nordevio.imagetools.pixellab.controls.widgets.quoteCard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class quotes_browser extends AppCompatActivity {

    private static final String LANG_FR = "fr";
    private static final String LANG_ENG = "en";
    LinearLayout quotesHolder;
    ScrollView quotesHolderScroll;
    /**
     * One layout params object is shared by every quote card, giving each card a 10dp margin on
     * all sides.
     */
    LinearLayout.LayoutParams cardParams;
    Spinner quotesLang;
    Spinner quotesSection;
    /**
     * Asset folder name of the chosen language; it is the middle part of every quotes path built
     * in LoadQuotes.
     */
    String selectedLangDir = LANG_ENG;
    /**
     * Spinner position of selectedLangDir, kept in step with it by LoadLangs and by the language
     * listener.
     */
    int selectedLangId = 0;
    /**
     * Raw folder names under quotes, in spinner order; null until LoadLangs lists them.
     */
    ArrayList<String> langSpinnerArray = null;
    /**
     * File names in the chosen language folder, in the same order as the section spinner labels,
     * so a spinner position indexes straight into this list.
     */
    ArrayList<String> sectionSpinnerArray = null;
    /**
     * Extra key under which the picked quote text is returned.
     */
    public static final String QUOTE_EXPORTED = "quoteExported";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen window settings come before setContentView, because window
        // features cannot be requested once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotes_browser);

        // The ad area starts hidden and appears only after an ad has actually loaded, so a failed
        // or skipped request leaves no empty gap.
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
        adContainer.setVisibility(View.GONE);
        // Premium users get no ad request at all, so the container stays hidden.
        if (!appDefault.isPremium) {
            final AdView adView = (AdView) findViewById(R.id.adView);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
        }

        cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // For example, at a display density of 2.0 each 10dp margin becomes 20 pixels.
        cardParams.bottomMargin = dpToPixels(10);
        cardParams.topMargin = dpToPixels(10);
        cardParams.leftMargin = dpToPixels(10);
        cardParams.rightMargin = dpToPixels(10);

        quotesHolder = (LinearLayout) findViewById(R.id.quotesHolder);
        quotesHolderScroll = (ScrollView) findViewById(R.id.quotesScroll);
        quotesLang = (Spinner) findViewById(R.id.quote_lang);
        quotesSection = (Spinner) findViewById(R.id.quote_section);
        // LoadLangs fills both spinners and starts the first quote load before these listeners are
        // attached.
        LoadLangs();

        quotesLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Spinner positions match langSpinnerArray one to one, because the adapter labels
                // were built from it in the same order.
                selectedLangDir = langSpinnerArray.get(pos);
                selectedLangId = pos;
                LoadSections();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        quotesSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // When a spinner reports a selection that is already loaded, LoadQuotes finds the
                // same path in currJob and returns early, so repeated callbacks do not rebuild the
                // cards.
                LoadQuotes();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Ends the browser with the chosen quote; called from a card tap.
     */
    private void sendQuoteToMain(String str) {
        Intent intent = new Intent();
        intent.putExtra(QUOTE_EXPORTED, str);
        // The quote is returned with result code BROWSE_QUOTES under QUOTE_EXPORTED, and the caller
        // has to check for that same code.
        setResult(MainActivity.BROWSE_QUOTES, intent);
        finish();
    }

    /**
     * Converts density-independent pixels to device pixels using the current display density. The
     * cast drops the fraction, so 5dp at density 1.5 (7.5) gives 7.
     */
    int dpToPixels(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Asset path of the section most recently requested, or null before the first load. It is
     * written on the main thread and re-read by the background job and by each queued card to tell
     * whether their work is still wanted.
     */
    String currJob = null;

    private void LoadQuotes() {
        // For example, language folder "en" and section file "2.Love" give "quotes/en/2.Love". The
        // spinner's item id works as the list index because ArrayAdapter reports each item's
        // position as its id.
        final String job = "quotes/" + selectedLangDir + "/" + sectionSpinnerArray.get((int) quotesSection.getSelectedItemId());
        if (job.equals(currJob))
            return; // dont process job if its the same currently processing
        currJob = job;
        // Cards from the previous section are cleared before the new load starts, and the scroll
        // position goes back to the top.
        quotesHolder.removeAllViews();
        // The scroll reset is queued on the scroll view, so it runs on a later main-thread pass
        // after the holder has been emptied.
        quotesHolderScroll.post(new Runnable() {
            @Override
            public void run() {
                quotesHolderScroll.scrollTo(0, 0);
            }
        });
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Every step of the background work rechecks currJob. If another section is
                // chosen, this job stops at its next check instead of adding cards for the old
                // section.
                if (!currJob.equals(job) || getApplicationContext() == null) return;
                AssetManager assetManager = getAssets();
                try {
                    if (!currJob.equals(job) || getApplicationContext() == null) return;
                    // The whole asset is read into memory in 1024-char chunks before parsing; read
                    // returns -1 at the end of the stream, which ends the loop.
                    BufferedReader r = new BufferedReader(new InputStreamReader(assetManager.open(job)));
                    StringBuffer total = new StringBuffer();
                    char[] buffer = new char[1024];
                    int read;
                    while ((read = r.read(buffer)) > 0) {
                        total.append(buffer, 0, read);
                    }
                    r.close();
                    JSONArray quotesArr;
                    try {
                        if (!currJob.equals(job) || getApplicationContext() == null) return;
                        // The file must be a JSON object with a "quotes" array; malformed text or
                        // a missing key throws JSONException and ends in the load error toast.
                        quotesArr = new JSONObject(total.toString()).getJSONArray("quotes");
                        if (!currJob.equals(job) || getApplicationContext() == null) return;
                        // Shuffled so the quotes appear in a random order on each load.
                        commonFuncs.shuffleJsonArray(quotesArr);
                        for (int i = 0; i < quotesArr.length(); i++) {
                            if (!currJob.equals(job) || getApplicationContext() == null) return;
                            final String quoteText = quotesArr.getString(i);
                            // Each quote is posted to the main thread as its own job, so cards
                            // appear one by one while the loop continues in the background.
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    // A card queued before another section was picked is dropped.
                                    if (!currJob.equals(job)) return;
                                    // A tap sends this card's text back to the caller and closes
                                    // the browser; a long press instead offers the text to other
                                    // apps through a chooser.
                                    quoteCard qCard = new quoteCard(getApplicationContext(), quoteText, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sendQuoteToMain(quoteText);
                                        }
                                    }, new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            share.setType("text/*");
                                            share.putExtra(Intent.EXTRA_TEXT, quoteText);
                                            startActivity(Intent.createChooser(share, "Share the quote : "));
                                            // Returning true marks the long press as handled.
                                            return true;
                                        }
                                    });
                                    quotesHolder.addView(qCard, cardParams);
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Read and parse failures both end in the same toast. Cards already queued
                        // before a parse error stay on screen.
                        toastLoadError();

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    toastLoadError();
                }
            }
        });

    }

    /** A Toast needs the main thread, so the background load reports its failure there. */
    private void toastLoadError() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_quotes_load), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lists the files in the chosen language folder, turns them into spinner labels, and starts
     * loading quotes for the section the spinner then holds.
     */
    private void LoadSections() {
        AssetManager assetManager = getAssets();
        try {
            sectionSpinnerArray = new ArrayList<>(Arrays.asList(assetManager.list("quotes/" + selectedLangDir)));
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> sections = new ArrayList<>();
        for (String section : sectionSpinnerArray) {
            // The label is everything after the first dot, so "3.Friendship" shows as
            // "Friendship". A name with no dot gives indexOf -1, so the whole name is kept.
            sections.add(section.substring(section.indexOf(".") + 1, section.length()));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sections);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter resets the section spinner to its first entry, and LoadQuotes then
        // builds its path from that selection.
        quotesSection.setAdapter(adapter);
        LoadQuotes();

    }

    /**
     * Fills the language spinner from the folders under quotes, picks a default, and chains into
     * LoadSections so the first quotes load without user input.
     */
    private void LoadLangs() {
        AssetManager assetManager = getAssets();
        try {
            langSpinnerArray = new ArrayList<>(Arrays.asList(assetManager.list("quotes")));

        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> nicerFileNames = new ArrayList<>();
        for (String fileName : langSpinnerArray) {
            String packageName = getPackageName();
            // A folder name doubles as a string resource name. When such a string exists its text
            // becomes the label; otherwise the raw folder name is shown.
            int resId = getResources().getIdentifier(fileName, "string", packageName);
            if (resId != 0) {
                nicerFileNames.add(getResources().getString(resId));
            } else {
                nicerFileNames.add(fileName);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, nicerFileNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quotesLang.setAdapter(adapter);

        // setting default language according to device language

        if (Locale.getDefault().getLanguage().equals(LANG_FR))
            selectedLangDir = LANG_FR;
        // French devices start on the "fr" folder and all others on "en". If the chosen folder is
        // absent, indexOf gives -1 and Math.max falls back to the first language.
        selectedLangId = Math.max(0, langSpinnerArray.indexOf(selectedLangDir));
        quotesLang.setSelection(selectedLangId);
        LoadSections();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
