/*
 * Fills a pinned-section list with font rows for one of three tabs, drawing each row in its own
 * typeface. generateContentFor builds the chosen tab. The user tab scans directories stored in
 * TinyDB, the bundled tab reads folders listed under the assets fonts folder, and the recent tab
 * reads two recent-use lists back from TinyDB. getView draws headers and font rows. Tapping a row
 * on the bundled or user tab moves its path to the front of a recent list capped at ten, and the
 * path always goes out through AdapterCallback. Deleting a font removes the file and its row,
 * while removing a user section edits the stored directory list and asks OnContentChangeListener
 * to rebuild.
 */
package com.nordevio.imagetools.pixellab.font;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevio.imagetools.pixellab.PinnedSectionListView;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.TinyDB;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class fontListAdapter extends ArrayAdapter<fontItem> implements PinnedSectionListView.PinnedSectionListAdapter, Filterable {

    OnContentChangeListener changeListener;
    /**
     * Set whenever a font row, as opposed to a header, is added, and reset by clear, so it tells
     * whether the list holds any real fonts.
     */
    boolean hasActualItems = false;
    private AdapterCallback mAdapterCallback;
    /**
     * Records which tab generateContentFor last built; the row click handler uses it to decide
     * whether to record recent use and under which key.
     */
    private int adapter_section;

    public fontListAdapter(Context context, int resource, AdapterCallback callback, OnContentChangeListener listener) {
        super(context, resource);
        mAdapterCallback = callback;
        this.changeListener = listener;
    }

    @Override
    public void clear() {
        super.clear();
        // Reset here so the flag stays in step with the now empty list.
        hasActualItems = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final fontItem item = getItem(position);
        // A layout is inflated only when there is no recycled view; getItemViewType keeps recycled
        // headers and font rows apart.
        if (convertView == null) {
            if (item.type == fontItem.SECTION)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item_section, parent, false);
            else if (item.type == fontItem.ITEM)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.font_item, parent, false);
        }
        // Only user-directory headers are built as deletable, so only they show the remove
        // control.
        if (item.type == fontItem.SECTION) {
            ((TextView) convertView.findViewById(R.id.section_title)).setText(item.category_name);
            View removeSection = convertView.findViewById(R.id.deleteSection);
            if (item.deletable) {
                removeSection.setVisibility(View.VISIBLE);
                removeSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeSection(item);
                    }
                });
            } else {
                removeSection.setVisibility(View.GONE);
            }
        } else if (item.type == fontItem.ITEM) {
            TextView tv = (TextView) convertView.findViewById(R.id.tvName);
            tv.setSingleLine(true);
            tv.setText(item.font_name);
            try {
                // The path is tried first as an asset path, which bundled fonts use, and then as a
                // file path, which user fonts use; recent rows mix both kinds, so both attempts
                // are needed.
                tv.setTypeface(Typeface.createFromAsset(getContext().getAssets(), item.font_path));
            } catch (Exception e) {
                try {
                    tv.setTypeface(Typeface.createFromFile(item.font_path));
                } catch (Exception ex) {
                }
            }
            // Only user font files are deletable, and deleting asks for confirmation first.
            if (item.deletable) {
                ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.delete_item);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(getContext());
                        confirmDeleteDialog.setTitle(getContext().getString(R.string.operation_confirmation));
                        confirmDeleteDialog.setMessage(R.string.question_delete_font);
                        confirmDeleteDialog.setPositiveButton(R.string.delete_font,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The file is deleted before the row is removed; if delete
                                        // returns false the row stays and a failure toast is
                                        // shown.
                                        Boolean deleted = new File(item.font_path).delete();
                                        if (deleted) {
                                            Toast.makeText(getContext(), R.string.font_deleted, Toast.LENGTH_SHORT).show();
                                            remove(item);
                                            notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(getContext(), R.string.font_delete_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        confirmDeleteDialog.setNegativeButton(android.R.string.cancel, null);
                        confirmDeleteDialog.show();
                    }
                });
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows on the recent tab only report their path and do not reorder the stored
                    // lists.
                    if (adapter_section == fontFragment.SECTION_FONTS || adapter_section == fontFragment.SECTION_USER_FONTS) {
                        TinyDB db = new TinyDB(getContext());
                        // Bundled fonts are recorded under LAST_USED_FONT and user fonts under
                        // LAST_USED_USER_FONT.
                        ArrayList<String> last_fonts = db.getList(adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT);
                        // Removing before inserting at index 0 moves a reused font to the front
                        // without a duplicate; clicking b in [a, b, c] gives [b, a, c].
                        last_fonts.remove(item.font_path);
                        last_fonts.add(0, item.font_path);
                        // Trims the oldest entries so at most ten remain; an eleven-entry list
                        // loses its last path.
                        while (last_fonts.size() > 10) {
                            last_fonts.remove(last_fonts.size() - 1);
                        }
                        db.putList(adapter_section == fontFragment.SECTION_FONTS ? fontFragment.LAST_USED_FONT : fontFragment.LAST_USED_USER_FONT, last_fonts);
                    }
                    // The recent list is already saved, so a missing callback only skips the
                    // notification.
                    if (mAdapterCallback != null)
                        mAdapterCallback.onFontClicked(item.font_path);
                }
            });
        }

        return convertView;

    }

    /**
     * Only the directory entry is removed from USER_FONT_DIRS and its files stay on disk;
     * contentInvalidated then lets the listener rebuild the list without that section.
     */
    private void removeSection(final fontItem item) {
        new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.confirm_removal) + item.category_name).
                setTitle(R.string.confirm_operation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TinyDB tinydb = new TinyDB(getContext());
                        final ArrayList<String> dirsImport = tinydb.getList(fontFragment.USER_FONT_DIRS);
                        dirsImport.remove(item.category_name);
                        tinydb.putList(fontFragment.USER_FONT_DIRS, dirsImport, true);
                        changeListener.contentInvalidated();
                    }
                }).show();
    }


    protected void prepareSections(int sectionsNumber) {
    }

    protected void onSectionAdded(fontItem section, int sectionPosition) {

    }

    @Override
    public int getItemViewType(int position) {
        final fontItem item = getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers stay pinned at the top while scrolling.
        if (viewType == fontItem.SECTION)
            return true;
        return false;
    }


    /**
     * The defaults are the public Downloads folder and a fonts folder inside the app's private
     * files directory.
     */
    static void putDefaultCustomFontDirs(Context c) {
        TinyDB tinyDb = new TinyDB(c);
        final ArrayList<String> dirsImport = new ArrayList<String>();
        dirsImport.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        dirsImport.add(c.getFilesDir() + "/fonts");
        tinyDb.putList(fontFragment.USER_FONT_DIRS, dirsImport, true);
    }

    /**
     * An empty stored list is replaced by the two defaults and read again, so the first user-tab
     * build, or one after every directory was removed, scans the default folders.
     */
    static ArrayList<String> getDirsImportFonts(Context c) {
        TinyDB tinyDb = new TinyDB(c);
        ArrayList<String> dirsImport = tinyDb.getList(fontFragment.USER_FONT_DIRS);
        Log.d("Test", "mylog getDirsImportFonts dirsImport " + dirsImport);
        if (dirsImport.size() == 0) {
            putDefaultCustomFontDirs(c);
            dirsImport = tinyDb.getList(fontFragment.USER_FONT_DIRS);
        }
        return dirsImport;
    }

    void generateContentFor(int section) {
        if (section == fontFragment.SECTION_USER_FONTS) {
            adapter_section = fontFragment.SECTION_USER_FONTS;
            for (String s : getDirsImportFonts(getContext())) {
                File dirImport = new File(s);
                // A missing directory is created, so the private fonts folder exists before
                // anything is copied into it; listFiles can still return null, which the check
                // below covers.
                if (!dirImport.exists())
                    dirImport.mkdirs();
                final File[] files = dirImport.listFiles();
                // add header
                fontItem header = new fontItem(fontItem.SECTION, s, null, null, true);
                header.listPosition = 0;
                header.sectionPosition = 0;
                int index = 1;
                boolean header_added = false;
                if (files != null) {
                    for (File f : files) {
                        final String extension = commonFuncs.getFileExtension(f);
                        final String name = commonFuncs.getFileNameNoExtension(f);
                        // Only entries with a non-empty name and an extension of exactly ttf or
                        // otf become rows.
                        if (name.length() > 0 && extension.length() > 0 && (extension.equals("ttf") || extension.equals("otf"))) {
                            final fontItem item = new fontItem(fontItem.ITEM, null, name, f.getPath(), true);
                            // Every user row gets sectionPosition 0, and listPosition restarts at
                            // 1 for each directory, with the header taking 0.
                            item.sectionPosition = 0;
                            item.listPosition = index++;
                            if (!header_added) {
                                add(header);
                                header_added = true;
                            }
                            add(item);
                            hasActualItems = true;
                        }
                    }
                }
            }
        } else if (section == fontFragment.SECTION_FONTS) {
            adapter_section = fontFragment.SECTION_FONTS;
            AssetManager assetManager = getContext().getAssets();

            String[] dirs = {};
            try {
                // The asset list file names asset folders separated by semicolons, and each folder
                // under fonts/ becomes a section that cannot be deleted.
                InputStream inputStream = assetManager.open("fonts/list");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // only the last line of the list file is used
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    dirs = currentLine.split(";");
                }
                reader.close();
                if (dirs != null) {
                    // listPosition counts headers and fonts across the whole list, while
                    // sectionPosition grows per header. With "A;B" and two fonts each, A takes 0
                    // and its fonts 1 and 2, then B takes 3 and its fonts 4 and 5, in sections 0
                    // and 1.
                    int sectionPosition = 0;
                    int listPosition = 0;
                    for (String dir : dirs) {

                        String directory = "fonts/" + dir;
                        String[] fonts = assetManager.list(directory);
                        fontItem header = new fontItem(fontItem.SECTION, dir, null, null, false);
                        header.listPosition = listPosition++;
                        header.sectionPosition = sectionPosition++;
                        add(header);
                        for (String font : fonts) {
                            // The shown name drops the extension; a name starting with "{" that
                            // contains "{a}-", "{t}-" or "{u}-" is replaced by the sample_arabic,
                            // sample_tamil or sample_urdu string.
                            String name = font.substring(0, font.lastIndexOf("."));
                            if (name.startsWith("{")) {
                                if (name.contains("{a}-")) {
                                    name = getContext().getString(R.string.sample_arabic);
                                } else if (name.contains("{t}-")) {
                                    name = getContext().getString(R.string.sample_tamil);

                                } else if (name.contains("{u}-")) {
                                    name = getContext().getString(R.string.sample_urdu);

                                }
                            }
                            // The stored path is relative to the assets root, which is why getView
                            // tries createFromAsset first.
                            fontItem item = new fontItem(fontItem.ITEM, null, name, directory + "/" + font, false);
                            item.sectionPosition = header.sectionPosition;
                            item.listPosition = listPosition++;
                            add(item);
                            hasActualItems = true;
                        }
                    }
                }

            } catch (IOException e) {
                // An IOException stops the build, and any rows added before it stay in the list.
                e.printStackTrace();
            }
        } else if (section == fontFragment.SECTION_RECENT) {
            adapter_section = fontFragment.SECTION_RECENT;
            TinyDB tinydb = new TinyDB(getContext());
            // Bundled recents come first with no header in section 0, followed by user recents
            // under their own header in section 1.
            ArrayList<String> last_fonts = tinydb.getList(fontFragment.LAST_USED_FONT);
            ArrayList<String> last_userFonts = tinydb.getList(fontFragment.LAST_USED_USER_FONT);
            int position = 0;
            if (!last_fonts.isEmpty()) {
                for (String font : last_fonts) {

                    // The name is the text between the last slash and the last dot, so
                    // "fonts/Serif/Lora.ttf" shows as "Lora".
                    String name = font.substring(font.lastIndexOf("/") + 1, font.lastIndexOf("."));

                    if (name.startsWith("{")) {
                        if (name.contains("{a}-")) {
                            name = getContext().getString(R.string.sample_arabic);
                        } else if (name.contains("{t}-")) {
                            name = getContext().getString(R.string.sample_tamil);

                        } else if (name.contains("{u}-")) {
                            name = getContext().getString(R.string.sample_urdu);

                        }
                    }
                    fontItem item = new fontItem(fontItem.ITEM, null, name, font, false);
                    item.sectionPosition = 0;
                    item.listPosition = position++;
                    add(item);
                    hasActualItems = true;

                }

            }
            if (!last_userFonts.isEmpty()) {
                // add section
                fontItem header = new fontItem(fontItem.SECTION, getContext().getString(R.string.title_section3), null, null, false);
                // position carries on from the bundled recents, so this header follows the last of
                // them.
                header.listPosition = position++;
                header.sectionPosition = 1;
                add(header);
            }
            for (String font : last_userFonts) {
                String name = font.substring(font.lastIndexOf("/") + 1, font.lastIndexOf("."));

                fontItem item = new fontItem(fontItem.ITEM, null, name, font, false);
                item.sectionPosition = 1;
                item.listPosition = position++;
                add(item);
                hasActualItems = true;

            }

        }

    }

    /**
     * Receives the tapped font's path, which is an asset path for bundled fonts and a file path
     * for user fonts.
     */
    interface AdapterCallback {
        void onFontClicked(String path);

    }

    /**
     * Fired after a user font directory is removed, so the owner can clear and regenerate the
     * list.
     */
    public interface OnContentChangeListener {
        void contentInvalidated();
    }


}
