/*
 * Robolectric tests for data the app reads and writes: quotes picked in quotes_browser, bundled
 * theme presets, projects saved under the files folder and browsed again, and fonts chosen in the
 * font dialog. Child activities are not run for the test. Instead the test reads the intent that
 * MainActivity started, builds that activity itself, clicks in it and hands its result back
 * through receiveResult. The static helpers take the activity under test and end with settle(), so
 * posted work runs before the assertions. savePreset relies on grantStorage to answer the
 * permission request before it reads the name prompt.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.functions.interval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Quotes (quotes_browser), themes (bundled and saved presets) and fonts (font dialog), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * This value is compared with the background colour and with a preview pixel after the dream
     * preset loads.
     */
    static final int DREAM_BG = -15456166; // presets/2.dream: dark blue background, one text "Dream big"

    static void settle() throws InterruptedException {
        // There are twelve rounds of a 50 ms real sleep followed by running everything queued on
        // the main looper, about 600 ms in all. Work finished on other threads can then post back
        // and run.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Top bar's quotes button, the first card clicked in quotes_browser, its result handed back. */
    static String pickQuote(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.action_quotes).performClick();
        // The quotes button starts quotes_browser for a result; the shadow records the intent and
        // launches nothing.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(quotes_browser.class.getName(), started.intent.getComponent().getClassName());
        quotes_browser quotes = Robolectric.buildActivity(quotes_browser.class, started.intent).setup().get();
        settle();
        LinearLayout holder = quotes.findViewById(R.id.quotesHolder);
        assertEquals(3, holder.getChildCount()); // quotes/en/01.Inspiration
        View card = holder.getChildAt(0);
        String quote = ((TextView) card.findViewById(R.id.quoteText)).getText().toString();
        card.performClick();
        // Clicking a card sets the result and finishes the browser.
        assertTrue(quotes.isFinishing());
        // The result is delivered with the same intent the main activity started, along with the
        // code and data that the browser set.
        shadowOf(main).receiveResult(started.intent, shadowOf(quotes).getResultCode(), shadowOf(quotes).getResultIntent());
        settle();
        return quote;
    }

    /** The themes tab's bundled presets, in asset order (1.default, 2.dream, z.blank). */
    static ViewGroup themePresets(MainActivity main) {
        return main.findViewById(R.id.assetPresets);
    }

    static android.app.Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The user allows storage in TedPermission's request (started by checkPermissionsAndDo). */
    static void grantStorage(MainActivity main) throws InterruptedException {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent asked;
        // Every started activity is drained, but only TedPermissionActivity requests are built, so
        // the library finds the permission already granted. Any other started activity is
        // discarded.
        while ((asked = shadowOf(main.getApplication()).getNextStartedActivity()) != null)
            if (TedPermissionActivity.class.getName().equals(asked.getComponent().getClassName()))
                Robolectric.buildActivity(TedPermissionActivity.class, asked).setup();
        settle();
    }

    /** Top bar's save menu, "save project" (code 76): storage allowed, a name typed, OK. */
    static void savePreset(MainActivity main, String name) throws InterruptedException {
        main.findViewById(R.id.action_save).performClick();
        // The save menu's first child holds its items, and the project item is matched by its
        // label.
        ViewGroup items = (ViewGroup) ((ViewGroup) main.saveMenu.getContentView()).getChildAt(0);
        String label = main.getString(R.string.action_save_project);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof TextView && label.equals(((TextView) items.getChildAt(i)).getText().toString()))
                items.getChildAt(i).performClick();
        grantStorage(main);
        // Once the permission is granted, the latest dialog is the name prompt.
        android.app.AlertDialog prompt = (android.app.AlertDialog) latest();
        ((AutoCompleteTextView) prompt.findViewById(R.id.nameField)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Names listed by the projects browser (themes tab's browse button, code 75). */
    static ArrayList<String> browsePresets(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.browse_projects).findViewById(R.id.option_ui_icon).performClick();
        settle();
        // The list is measured and laid out by hand so that it creates its child rows. An unlaid
        // ListView has no children to read.
        ListView list = latest().findViewById(R.id.InsertProjects);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.project_item_text)).getText().toString());
        return names;
    }

    @Test
    public void quotePickedLandsInANewText() throws Exception {
        MainActivity main = MainLauncher.launch();
        assertEquals(0, main.textContain.texts.size());
        String quote = pickQuote(main);
        assertEquals(1, main.textContain.texts.size());
        TextComponent text = main.textContain.getCurrentText();
        assertEquals(quote, text.returnText());
        // The text's centre x must be within 2 px of the canvas centre.
        assertEquals(main.textContain.getWidth() / 2f, text.getX() + text.textWidth / 2f, 2f); // centred
    }

    /** A listed quotes section that can't be opened is reported on screen. */
    @Test
    public void quotesSectionThatCannotBeReadIsReported() throws Exception {
        // The browser is launched directly, with no intent from the main activity.
        quotes_browser quotes = Robolectric.buildActivity(quotes_browser.class).setup().get();
        settle();
        // The second section's name is replaced and that section is selected, so loading fails and
        // the error toast appears.
        quotes.sectionSpinnerArray.set(1, "missing");
        quotes.quotesSection.setSelection(1);
        settle();
        assertEquals(quotes.getString(R.string.error_quotes_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeAppliedSavedAndListed() throws Exception {
        MainActivity main = MainLauncher.launch();
        ViewGroup presets = themePresets(main);
        // There are three bundled presets, and index 1 is the dream preset.
        assertEquals(3, presets.getChildCount());
        presets.getChildAt(1).findViewById(R.id.preset_clickable).performClick();
        settle();
        assertEquals(DREAM_BG, main.usedImage.getCurrColor());
        assertEquals(1, main.textContain.texts.size());
        assertEquals("Dream big", main.textContain.texts.valueAt(0).returnText());
        assertFalse(main.textContain.texts.valueAt(0).isSelected()); // no handles
        // The preview pixel at (2, 2) shows that the loaded background was actually drawn.
        assertEquals(DREAM_BG, main.saveAPreview().getPixel(2, 2)); // drawn

        // The browse button stays hidden until a project is saved.
        assertEquals(View.GONE, main.findViewById(R.id.browse_projects).getVisibility());
        savePreset(main, "mine");
        // Saving writes data.plab and thumb under presets/<name> in the files folder.
        assertTrue(new File(main.getFilesDir(), "presets/mine/data.plab").exists());
        assertTrue(new File(main.getFilesDir(), "presets/mine/thumb").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.browse_projects).getVisibility());
        assertEquals("[mine]", browsePresets(main).toString());
    }

    @Test
    public void fontPickedInTheFontDialogSetsTheTextsFont() throws Exception {
        MainActivity main = MainLauncher.launch();
        // Two actions are run by code through doActionFor; the second opens the dialog that is
        // then found by the tag item_font_dialog.
        main.doActionFor(1);
        settle();
        main.doActionFor(8);
        settle();
        DialogFragment fonts = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("item_font_dialog");
        ListView list = fonts.getView().findViewById(R.id.font_listView);
        int serif = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are made through the adapter directly, without layout. serif > 0 means the
            // DejaVuSerif row was found and was not the first row.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.tvName);
            if (name != null && name.getText().toString().equals("DejaVuSerif")) {
                row.performClick();
                serif = i;
            }
        }
        assertTrue(serif > 0);
        fonts.getView().findViewById(R.id.font_dialog_ok).performClick();
        settle();
        TextComponent text = main.textContain.getCurrentText();
        interval font = text.getFonts().getIntervals().get(0);
        assertEquals("fonts/Serif/DejaVuSerif.ttf", font.getFont().getPath());
        // The first font interval must end at the text's length, so the font covers the whole
        // text.
        assertEquals(text.returnText().length(), font.getEnd());
    }

    @Test
    public void quoteGoesIntoTheSelectedTextOrANewOneAsAnswered() throws Exception {
        MainActivity main = MainLauncher.launch();
        main.doActionFor(1);
        settle();
        TextComponent selected = main.textContain.getCurrentText();
        // With a text selected, picking a quote opens a question. Positive puts the quote into
        // that text, and negative creates a new text for it.
        String quote = pickQuote(main);
        ((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // use this text
        settle();
        assertEquals(1, main.textContain.texts.size());
        assertEquals(quote, selected.returnText());

        quote = pickQuote(main);
        ((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // create new
        settle();
        assertEquals(2, main.textContain.texts.size());
        assertTrue(main.textContain.getCurrentText() != selected);
        assertEquals(quote, main.textContain.getCurrentText().returnText());
    }

    /** A project whose data file can't be written is reported as failed and leaves no folder. */
    @Test
    public void projectThatCannotBeWrittenIsReportedAndRemoved() throws Exception {
        MainActivity main = MainLauncher.launch();
        File project = new File(main.getFilesDir(), "presets/full");
        assertTrue(new File(project, "data.plab/full").mkdirs()); // a folder, not empty, where the data file goes
        // The name already exists, so saving asks to overwrite.
        savePreset(main, "full");
        ((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // overwrite
        settle();
        assertEquals(main.getString(R.string.error_saving), ShadowToast.getTextOfLatestToast());
        // After the failed write, the whole project folder is removed.
        assertFalse(project.exists());
    }

    @Test
    public void deletedPresetNoLongerLists() throws Exception {
        MainActivity main = MainLauncher.launch();
        savePreset(main, "gone");
        browsePresets(main);
        ListView list = latest().findViewById(R.id.InsertProjects);
        list.getChildAt(0).findViewById(R.id.project_delete).performClick();
        ((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting leaves a "deleted" marker in the folder, and the project no longer appears in
        // the list.
        assertTrue(new File(main.getFilesDir(), "presets/gone/deleted").exists());
        assertEquals(View.GONE, main.findViewById(R.id.browse_projects).getVisibility());
        // Code 75 is the browse action, as in browsePresets.
        main.doActionFor(75);
        settle();
        assertEquals(0, ((ListView) latest().findViewById(R.id.InsertProjects)).getAdapter().getCount());
    }

    @Test
    public void presetLoadsItsBackgroundAndObjects() throws Exception {
        MainActivity main = MainLauncher.launch();
        main.doActionFor(1);
        main.doActionFor(1);
        settle();
        // a bundled preset over a changed design: asked first, then the design is replaced
        themePresets(main).getChildAt(1).findViewById(R.id.preset_clickable).performClick();
        ((android.app.AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, main.textContain.texts.size());
        assertEquals(DREAM_BG, main.usedImage.getCurrColor());
        // The size is kept to compare after the save and reopen round trip.
        float size = main.textContain.texts.valueAt(0).getTextSize();

        // saved, changed, then opened from the projects browser: background and text come back
        savePreset(main, "again");
        // The default preset is applied with no dialog answered, and it clears the texts.
        themePresets(main).getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        settle();
        assertEquals(0, main.textContain.texts.size());
        browsePresets(main);
        ((ListView) latest().findViewById(R.id.InsertProjects)).getChildAt(0).performClick();
        settle();
        assertEquals(DREAM_BG, main.usedImage.getCurrColor());
        assertEquals(1, main.textContain.texts.size());
        TextComponent text = main.textContain.texts.valueAt(0);
        assertEquals("Dream big", text.returnText());
        assertEquals(size, text.getTextSize(), 0.5f);
    }
}
