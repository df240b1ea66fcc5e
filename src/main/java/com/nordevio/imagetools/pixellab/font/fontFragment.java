/*
 * Shows one tab of the font dialog: a searchable list of fonts for the section number given to
 * newInstance (fonts, user fonts or recent), and forwards a tapped font's path to the shared
 * preview widget. On the user-fonts tab the user can import fonts through the system document
 * picker, which copies them into filesDir/fonts, or add a font directory saved at the head of a
 * TinyDB list. reloadFonts clears and refills the adapter for the section and toggles the
 * empty-list warnings; it runs once the view is created, when the adapter reports changed content,
 * after a directory is added and when the user-fonts tab resumes after a pause.
 */
package com.nordevio.imagetools.pixellab.font;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nordevio.imagetools.pixellab.PinnedSectionListView;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.TinyDB;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.filePicker.FileChooserDialog;
import com.nordevio.imagetools.pixellab.controls.widgets.textSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class fontFragment extends Fragment implements fontListAdapter.AdapterCallback, Serializable
{
    /**
     * TinyDB key for the user's font directories, kept most-recent first by the directory chooser
     * below.
     */
    public static final String USER_FONT_DIRS = "userFontDirs";
    public static final String LAST_USED_FONT = "last_fonts";
    public static final String LAST_USED_USER_FONT = "last_userFonts";
    /**
     * Section numbers are also the pager positions used by FontDialogPagerAdapter.
     */
    public static final int SECTION_FONTS = 0;
    public static final int SECTION_USER_FONTS = 1;
    public static final int SECTION_RECENT = 2;
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * transient keeps the views, the adapter and the preview out of Java serialization of this
     * Serializable fragment.
     */
    transient View rootView;
    transient private View addFontsButton;
    transient private View changeDirsButton;
    transient private View clearSearch;
    /**
     * Set on each pause; the user-fonts tab reloads on the next resume when it is true.
     */
    transient private boolean fontListInvalidated;
    transient private EditText searchBar;
    transient fontListAdapter listAdapter;
    transient TextView warningFonts;
    transient TextView warningUserFonts;
    transient PinnedSectionListView listView;
    /**
     * Held only in memory, not in the argument bundle, so it is present only when the fragment
     * came from newInstance.
     */
    private transient textSelector referenceToText;

    /**
     * The section number goes in the arguments bundle, read back by onCreateView, reloadFonts and
     * onResume.
     */
    public static fontFragment newInstance(int sectionNumber, textSelector referenceToText)
    {
        fontFragment fragment = new fontFragment();
        fragment.setReferenceToText(referenceToText);
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_font_select, container, false);
        listView = (PinnedSectionListView) rootView.findViewById(R.id.font_listView);
        warningUserFonts = (TextView) rootView.findViewById(R.id.textview_warning_no_user_fonts);
        warningFonts = (TextView) rootView.findViewById(R.id.textview_warning_no_fonts);
        searchBar = (EditText) rootView.findViewById(R.id.searchFontsText);

        changeDirsButton = rootView.findViewById(R.id.changeFontDirs);
        addFontsButton = rootView.findViewById(R.id.addFonts);

        addFontsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("Test", "mylog FileChooserDialog here");
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Only documents of type font/ttf are offered, several at once; the picks come
                // back in onActivityResult under request code 444.
                intent.setType("font/ttf" );

                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                startActivityForResult(intent, 444);
            }
        });

        changeDirsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new FileChooserDialog(getActivity(), FileChooserDialog.ChooserType.DIRECTORY_CHOOSER, null, getString(R.string.add_directory), null, new String[]{"ttf", "otf"}, R.drawable.file_picker_font, R.drawable.file_picker_folder, new FileChooserDialog.ChooserListener()
                {

                    @Override
                    public void onSelectFiles(String currentDir, ArrayList<File> selected)
                    {
                        // Choosing the app's own import folder, filesDir/fonts, changes nothing.
                        if(!currentDir.equals(getContext().getFilesDir() + "/fonts"))
                        {
                            TinyDB tinyDB = new TinyDB(fontFragment.this.getContext());

                            ArrayList<String> actualDirs = tinyDB.getList(USER_FONT_DIRS);

                            // Remove then insert at the front moves a known directory to the top
                            // without duplicating it: choosing B in [A, B] gives [B, A].
                            actualDirs.remove(currentDir);
                            actualDirs.add(0, currentDir);

                            tinyDB.putList(USER_FONT_DIRS, actualDirs, true);

                            reloadFonts();
                        }
                    }

                    @Override
                    public void onFileSelected(File file) {

                    }
                }).show();
            }
        });

        clearSearch = rootView.findViewById(R.id.clearSearchFont);
        clearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires the watcher below, which resets the filter and hides
                // this button.
                searchBar.getText().clear();
                hideKeyboardFrom(getActivity(), searchBar);
            }
        });


        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Filters with the whole current text on each change, including when it becomes
                // empty.
                listAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                    if(s.length() > 0)
                        clearSearch.setVisibility(View.VISIBLE);
                    else
                        clearSearch.setVisibility(View.GONE);
            }
        });

        // The import and directory buttons show only on the user-fonts tab.
        rootView.findViewById(R.id.custom_fonts_options).setVisibility(getArguments().getInt(ARG_SECTION_NUMBER) == SECTION_USER_FONTS ? View.VISIBLE : View.GONE);

        // When the adapter reports its content invalidated, the list is rebuilt for this tab's
        // section.
        listAdapter = new fontListAdapter(getActivity(), 0, this, new fontListAdapter.OnContentChangeListener()
        {
            @Override
            public void contentInvalidated()
            {
                reloadFonts();
            }
        });

        listView.setAdapter(listAdapter);


        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Test", "mylog fontFragment onActivityResult requestCode " + requestCode);

        // Only results for request 444 that carry data are handled.
        if (data != null && requestCode == 444)
        {
            Log.d("Test", "mylog fontFragment onActivityResult data " + data);

            ClipData clipData = data.getClipData();
            // A single pick arrives in getData; several arrive in the ClipData with getData null,
            // e.g. three fonts give three clip items, each copied in turn.
            if(data.getData() == null)
            {
                for (int i = 0; i < clipData.getItemCount(); i++)
                {
                    Uri uri = clipData.getItemAt(i).getUri();
                    // The File built from the Uri path supplies only the target file name; the
                    // bytes are read through the Uri.
                    copyFontToStorage(new File(uri.getPath()), uri);
                }
            } else {
                Uri uri = data.getData();
                copyFontToStorage(new File(uri.getPath()), uri);
            }
        }
    }

    /**
     * Copies each given file or directory into filesDir/fonts under its own name via
     * commonFuncs.copyDirectory; a failure is logged and the rest still copy, then the list
     * reloads once.
     */
    private void copyFontsToStorage(ArrayList<File> files)
    {
        String filesDirBase = getContext().getFilesDir() + "/fonts";
        for( File aFile: files)
        {
            File aSaveDir = new File(filesDirBase, aFile.getName());
            try
            {
                commonFuncs.copyDirectory(aFile, aSaveDir);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d("test","mylog copyFontsToStorage Exception: " + e.getMessage());
            }
        }
        reloadFonts();
    }

    /**
     * Copies one picked font into filesDir/fonts, replacing any file of the same name. A failed
     * copy is removed and reported. The list reloads in onResume, because opening the picker
     * paused this fragment.
     */
    private void copyFontToStorage(File file, Uri uri)
    {
        // Set once the copy starts writing, so a failure before it leaves an older file alone.
        File partial = null;
        try {
            String filesDirBase = getContext().getFilesDir() + "/fonts";
            File savedFile = new File(filesDirBase, file.getName());

            // Creates filesDir/fonts on the first import; if that fails, the IOException goes to
            // the catch with partial still null.
            File parentDir = savedFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
                }
            }

            // partial is assigned before the output stream opens, and both streams are closed
            // before the catch runs, so the delete there removes a closed file; a failure in
            // openInputStream leaves partial null.
            try (InputStream ins = getContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(partial = savedFile)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1: a 2500-byte font is written as
                // 1024, 1024 and 452 bytes.
                while ((len = ins.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

        }catch (Exception e){
            Log.d("test", "mylog copyFontToStorage Exception: " + e.getMessage());
            if (partial != null) partial.delete();
            Toast.makeText(getContext(), R.string.font_import_fail, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // First fill happens here, after onCreateView has bound the list and warning views that
        // reloadFonts uses.
        reloadFonts();
    }

    void reloadFonts()
    {
        // Cleared first so the regenerated rows replace the old ones rather than adding to them.
        listAdapter.clear();

        switch (getArguments().getInt(ARG_SECTION_NUMBER))
        {
            case SECTION_FONTS:
                listAdapter.generateContentFor(SECTION_FONTS);
                // The warning shows when the list is empty or when the adapter's hasActualItems
                // flag is false, even if it holds rows.
                if (listAdapter.isEmpty() || !listAdapter.hasActualItems)
                    warningFonts.setVisibility(View.VISIBLE);
                else
                    warningFonts.setVisibility(View.GONE);
                break;
            case SECTION_RECENT:
                // The recent tab has no warning view to update.
                listAdapter.generateContentFor(SECTION_RECENT);
                break;
            case SECTION_USER_FONTS:
                listAdapter.generateContentFor(SECTION_USER_FONTS);
                // On an empty user-fonts list, fontListAdapter.getDirsImportFonts is called with
                // the activity before the warning is shown.
                if (!listAdapter.isEmpty() && listAdapter.hasActualItems)
                    warningUserFonts.setVisibility(View.GONE);
                else
                {
                    fontListAdapter.getDirsImportFonts(getActivity());
                    warningUserFonts.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Set on every tab; only the user-fonts tab acts on it in onResume.
        fontListInvalidated = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // user fonts may have changed while this fragment was paused
        if (getArguments().getInt(ARG_SECTION_NUMBER) == SECTION_USER_FONTS && fontListInvalidated){
            // Cleared after reloading so a later resume reloads only after another pause.
            reloadFonts();
            fontListInvalidated = false;
        }
    }

    @Override
    public void onFontClicked(String path) {
        // Called by the list adapter through AdapterCallback; the path goes to the shared preview
        // widget.
        referenceToText.setFontToSelected(path);
    }

    /**
     * Empty and without super, so nothing is saved for this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void setReferenceToText(textSelector referenceToText) {
        this.referenceToText = referenceToText;
    }
}
