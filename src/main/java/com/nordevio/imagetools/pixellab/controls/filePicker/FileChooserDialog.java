/*
 * Dialog built in code: a label with the current path above a RecyclerView of folders and matching
 * files. loadDir fills the items list, and ItemsAdapter binds each Item into an ItemHolder row.
 * The holder reports clicks and ticks back through onItemClick, onItemCheck and onItemUnCheck. The
 * selected list is shared by the adapter, the check callbacks and the confirm button, and it is
 * cleared each time a folder is entered. The constructor builds the views first and loads the
 * start folder last.
 */
package com.nordevio.imagetools.pixellab.controls.filePicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses folders and lists, besides them, only the files with one of the given extensions.
 * FILE_CHOOSER: tapping a file reports it and closes. DIRECTORY_CHOOSER: the confirm button
 * (selectText) reports the current folder and the files ticked in it.
 */
public class FileChooserDialog extends AlertDialog implements ItemHolder.OnItemClickListener {
    public enum ChooserType {FILE_CHOOSER, DIRECTORY_CHOOSER}

    /**
     * onFileSelected comes from a file tap in FILE_CHOOSER mode; onSelectFiles comes from the
     * confirm button in DIRECTORY_CHOOSER mode.
     */
    public interface ChooserListener {
        void onFileSelected(File file);

        void onSelectFiles(String currentDir, ArrayList<File> selected);
    }

    private ChooserType type;
    /**
     * Extensions are given without the dot and compared case-insensitively.
     */
    private String[] extensions;
    private int fileIcon, folderIcon;
    private ChooserListener listener;
    /**
     * Set only by loadDir; the confirm button reports its absolute path.
     */
    private File currentDir;
    private TextView pathText;
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * The files ticked in the current folder; because loadDir clears it, a selection never spans
     * two folders.
     */
    private ArrayList<File> selected = new ArrayList<>();
    /**
     * Created when the field is initialised, before the constructor body runs, so the RecyclerView
     * can be given it straight away.
     */
    private ItemsAdapter adapter = new ItemsAdapter();

    public FileChooserDialog(Context ctx, ChooserType type, String title, String selectText, String startPath,
                             String[] extensions, int fileIcon, int folderIcon,
                             ChooserListener listener) {
        super(ctx);
        this.type = type;
        this.extensions = extensions;
        this.fileIcon = fileIcon;
        this.folderIcon = folderIcon;
        this.listener = listener;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = commonFuncs.dpToPxInt(10);
        pathText = new TextView(ctx);
        pathText.setPadding(pad, pad, pad, pad);
        layout.addView(pathText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(layout);

        if (title != null)
            setTitle(title);
        // A null click listener leaves the button with the dialog's default behaviour of closing.
        setButton(BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), (OnClickListener) null);
        // Only directory mode has a confirm button; in file mode the dialog closes when a file is
        // tapped.
        if (type == ChooserType.DIRECTORY_CHOOSER) {
            setButton(BUTTON_POSITIVE, selectText != null ? selectText : ctx.getString(android.R.string.ok),
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (FileChooserDialog.this.listener != null)
                                FileChooserDialog.this.listener.onSelectFiles(currentDir.getAbsolutePath(),
                                        new ArrayList<>(selected));
                        }
                    });
        }

        // A missing or non-folder start path falls back to the external storage root.
        File start = startPath != null ? new File(startPath) : null;
        if (start == null || !start.isDirectory())
            start = Environment.getExternalStorageDirectory();
        // Runs last because loadDir writes to pathText and the adapter.
        loadDir(start);
    }

    private void loadDir(File dir) {
        currentDir = dir;
        selected.clear();
        items.clear();
        pathText.setText(dir.getAbsolutePath());
        // The ".." entry goes to the parent folder and is left out at the filesystem root, where
        // there is no parent.
        if (dir.getParentFile() != null)
            items.add(new Item(dir.getParentFile(), "..", ContextCompat.getDrawable(getContext(), folderIcon), false));

        // listFiles returns null for an unreadable folder; the list then holds only the ".."
        // entry, if any.
        File[] files = dir.listFiles();
        if (files == null)
            files = new File[0];
        // Folders first, then files, each by name.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Example: the folder "Alpha" and the files "b.txt" and "a.png" sort as Alpha,
                // a.png, b.txt.
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File f : files) {
            // Every folder is listed; a file is listed only if its extension matches, and it gets
            // a check box only in directory mode.
            if (f.isDirectory())
                items.add(new Item(f, f.getName(), ContextCompat.getDrawable(getContext(), folderIcon), false));
            else if (hasExtension(f))
                items.add(new Item(f, f.getName(), ContextCompat.getDrawable(getContext(), fileIcon),
                        type == ChooserType.DIRECTORY_CHOOSER));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: "png" matches "photo.PNG" but not "x.apng", since ".png" is compared with the end
     * of the name. An empty extensions array lists no files.
     */
    private boolean hasExtension(File f) {
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase()))
                return true;
        }
        return false;
    }

    @Override
    public void onItemClick(Item item) {
        // Folders, including "..", are opened in place. A file tap in directory mode does nothing.
        // In file mode the dialog closes before the listener is called.
        if (item.isDirectory()) {
            loadDir(item.getFile());
        } else if (type == ChooserType.FILE_CHOOSER) {
            dismiss();
            if (listener != null)
                listener.onFileSelected(item.getFile());
        }
    }

    @Override
    public void onItemCheck(Item item) {
        // The contains check keeps a file from being added twice if the same row is ticked again.
        if (!selected.contains(item.getFile()))
            selected.add(item.getFile());
    }

    @Override
    public void onItemUnCheck(Item item) {
        selected.remove(item.getFile());
    }

    /**
     * Each row is built in code: an icon, a single-line name that takes the remaining width
     * (weight 1), and a check box. Each view gets a resource id.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            int pad = commonFuncs.dpToPxInt(8);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView icon = new ImageView(ctx);
            icon.setId(R.id.item_icon_imageview);
            int size = commonFuncs.dpToPxInt(32);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));

            TextView name = new TextView(ctx);
            name.setId(R.id.item_name_textview);
            name.setSingleLine(true);
            name.setPadding(pad, 0, pad, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            CheckBox check = new CheckBox(ctx);
            check.setId(R.id.item_check);
            row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The dialog itself is handed to the holder as its click and check listener.
            return new ItemHolder(row, FileChooserDialog.this);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            Item item = items.get(position);
            // The tick state comes from selected rather than from the row, so a recycled row shows
            // the right state.
            holder.bind(item, selected.contains(item.getFile()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
