/*
 * Shows a full-screen dialog listing saved projects, where each project is a folder under one of
 * two presets directories that holds a data.plab file and no "deleted" marker. updateUserPresets
 * collects those folders into ProjectListAdapter, and ProjectsCompare orders them by the
 * currentSort field, which the sort button changes. Each row can open, share or delete its
 * project; these actions go through ProjectAdapterListener to the caller's projectPickEvent. A
 * .plp archive can also be picked, from the open button or at start when pickPLP is set, and
 * openPLP unzips it into the private presets folder and loads it.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.nordevio.imagetools.pixellab.controls.filePicker.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class projectsBrowser extends AlertDialog {
    ListView holder;
    View v;
    ProjectListAdapter adapter;
    projectPickEvent projectEvent;
    /**
     * Index of the chosen order; the four constants follow the order of the labels in the sort
     * dialog, so the checked position can be stored here directly.
     */
    int currentSort = SORT_DATE_DESC;
    static final int SORT_DATE_DESC = 0;
    static final int SORT_DATE_ASC = 1;
    static final int SORT_NAME_DESC = 2;
    static final int SORT_NAME_ASC = 3;

    /**
     * When true, onCreate opens the .plp file picker as soon as the list is built.
     */
    private final boolean pickPLP;

    public projectsBrowser(Context context, boolean pickPLP, FragmentManager fragmentManager, projectPickEvent event) {
        super(context);
        projectEvent = event;
        this.pickPLP = pickPLP;
    }

    /**
     * Returns only the direct subdirectories of parent; listFiles gives null when parent is
     * missing or not a directory, which yields an empty list rather than an exception.
     */
    private List<File> getDirLists(File parent) {
        List<File> listFile = new ArrayList<>();

        File[] files = parent.listFiles();

        if (files != null)
            for (File file : files) if (file.isDirectory()) listFile.add(file);

        return listFile;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is stretched to the full screen and its default background made transparent,
        // so only the inflated layout is visible.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        v = LayoutInflater.from(this.getContext()).inflate(R.layout.projects_browser, null);
        setContentView(v);

        holder = (ListView) v.findViewById(R.id.InsertProjects);
        holder.setDivider(null);
        holder.setDividerHeight(0);

        v.findViewById(R.id.objectBrowser_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });
        v.findViewById(R.id.objectBrowser_sort).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // No listener is passed for the choices; the checked row is read only when OK is
                // pressed, so Cancel leaves currentSort and the list as they were.
                builder.setSingleChoiceItems(new String[] {
                        getContext().getString(R.string.date_desc),
                        getContext().getString(R.string.date_asc),
                        getContext().getString(R.string.name_desc),
                        getContext().getString(R.string.name_asc)
                }, currentSort, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                            currentSort = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                            // A new ProjectsCompare reads the updated currentSort, so the list is
                            // reordered by the new choice.
                            adapter.sort( new ProjectsCompare() );
                            adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });

        // The adapter's callbacks forward row actions to projectEvent and decide when this dialog
        // closes.
        adapter = new ProjectListAdapter( v.getContext(), new ProjectAdapterListener() {
            @Override public void projectClicked(String path) {
                projectEvent.loadProject(path);
                dismiss();
            }
            @Override public void projectShare(File dir) {
                // The share copy is a .plp zip of the project folder in the public Downloads
                // directory, at the file commonFuncs.returnAvailableFile picks for the folder name
                // plus ".plp".
                File tmpPlp = commonFuncs.returnAvailableFile(new File( Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString() ), dir.getName() + ".plp");
                if (commonFuncs.zipFolder(dir.getAbsolutePath(), tmpPlp.getAbsolutePath())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.saved_as) +
                            tmpPlp.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    // Any failure while building or sending the share intent, such as no app
                    // handling ACTION_SEND, is printed and ignored; the zip already saved in
                    // Downloads stays.
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("application/zip");
                        // a file:// Uri throws FileUriExposedException from API 24, so it goes through the FileProvider
                        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                                "com.nordevio.imagetools.pixellab.fileprovider", tmpPlp));
                        // The read grant lets the receiving app open the content Uri.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getContext().startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else Toast.makeText(getContext(), R.string.saving_failed, Toast.LENGTH_SHORT).show();
            }
            @Override public void projectDelete(String objectName, boolean dismiss) {
                projectEvent.removeProject(objectName);
                // dismiss is true when the deleted row was the last one, so the dialog closes
                // instead of showing an empty list.
                if(dismiss) dismiss();
            }
        } );
        // The list is filled before the adapter is attached to the ListView.
        updateUserPresets(adapter);
        holder.setAdapter( adapter );

        v.findViewById(R.id.objectBrowser_open).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showPLPPicker();
            }
        });

        // A picker failure at start is printed and ignored, leaving the project list usable.
        if (pickPLP) try {
            showPLPPicker();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter from scratch: clear avoids duplicates on a repeated call, folders from
     * the app's private files dir come first, those from external storage's pixelLab/presets are
     * appended, and the final sort applies currentSort. A folder with the same name in both places
     * appears twice.
     */
    private void updateUserPresets(ProjectListAdapter adapter) {
        adapter.clear();
        List<File> userPresetsDirs = (getDirLists(new File( Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/presets")));
        List<File> privatePresetsDir = getDirLists(new File( getContext().getFilesDir().toString() + "/presets"));
        for (File dir : userPresetsDirs) {
            privatePresetsDir.add(dir);
        }
        for (File dir: privatePresetsDir) {
            // A folder counts as a project only when it has data.plab and lacks the "deleted"
            // marker file.
            if ( dir.isDirectory() && !new File(dir, "deleted").exists()
                    && new File(dir, "data.plab").exists() ) {
                adapter.add(new ProjectItem(dir));
            }
        }
        adapter.sort(new ProjectsCompare());
    }

    /**
     * Compares by folder modification time for the date orders and by folder name for the name
     * orders, flipping the sign for descending.
     */
    private class ProjectsCompare implements Comparator<ProjectItem> {
        @Override public int compare(ProjectItem a, ProjectItem b) {
            if (currentSort == SORT_DATE_ASC || currentSort == SORT_DATE_DESC) {
                // For example, with a modified at 200 and b at 100 the raw result is 1;
                // SORT_DATE_DESC multiplies by -1, so a, the newer one, comes first.
                return (currentSort == SORT_DATE_ASC ? 1 : -1) * (a.projectDir.lastModified() > b.projectDir.lastModified() ? 1 : (a.projectDir.lastModified() < b.projectDir.lastModified() ? -1 : 0));
            }
            // Any currentSort other than the date values lands here, and every value except
            // SORT_NAME_ASC sorts names descending; String.compareTo is case-sensitive, so in
            // ascending order "Zoo" precedes "apple".
            return (( currentSort == SORT_NAME_ASC ? 1 : -1 ) * ( (int)Math.signum(a.projectDir.getName().compareTo(b.projectDir.getName())) ));
        }
    }

    class ProjectItem {
        File projectDir;
        public ProjectItem(File dir) { projectDir = dir; }
    }

    interface ProjectAdapterListener {
        void projectClicked(String jsonPath);
        void projectShare(File dir);
        void projectDelete(String objectName, boolean dismiss);
    }

    /**
     * Builds each row from a ProjectItem and turns its clicks into ProjectAdapterListener calls.
     */
    class ProjectListAdapter extends ArrayAdapter<ProjectItem> {
        ProjectAdapterListener listener;
        public ProjectListAdapter(Context context, ProjectAdapterListener listener) {
            super(context, 0);
            this.listener = listener;
        }

        /**
         * Rows are recycled, so the text, all three click listeners and the thumbnail are set on
         * every call; leaving any out would show or act on a previous item's project.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            final ProjectItem item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).
                        inflate(R.layout.project_item, parent, false);
            }

            if (item != null) {
                TextView projectText = ((TextView)convertView.findViewById( R.id.project_item_text ));
                projectText.setText(item.projectDir.getName());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ( listener != null ) listener.projectClicked( item.projectDir.getAbsolutePath() );
                    }
                });
                convertView.findViewById(R.id.project_share).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if ( listener != null ) listener.projectShare( item.projectDir );
                    }
                });
                convertView.findViewById(R.id.project_delete).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        if ( listener != null ) {
                            String confirmText = getContext().getString(R.string.preset_delete_confirm);
                            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                            builder.setTitle(getContext().getString(R.string.confirm_operation));
                            builder.setMessage(confirmText);
                            builder.setNegativeButton(android.R.string.no, null);
                            builder.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // getCount() is taken before remove, so it equals 1 exactly
                                    // when this row is the last one; the callback runs before the
                                    // row leaves the list.
                                    listener.projectDelete( item.projectDir.getAbsolutePath(), getCount() == 1 );
                                    remove( item );
                                    notifyDataSetChanged();
                                }
                            });
                            builder.show();
                        }
                    }
                });
                // The thumbnail is applied only when the "thumb" file decodes to a bitmap with
                // non-zero width and height; otherwise a recycled row's old one is cleared.
                Bitmap bm = BitmapFactory.decodeFile(new File(item.projectDir, "thumb").getAbsolutePath());
                if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
                    ((ImageView)convertView.findViewById(R.id.project_thumb)).setImageBitmap(bm);
                } else {
                    ((ImageView)convertView.findViewById(R.id.project_thumb)).setImageBitmap(null);
                }
            }

            return convertView;
        }
    }

    /**
     * Callbacks the caller supplies; both receive a project folder's absolute path.
     */
    interface projectPickEvent {
        void loadProject(String jsonPath);
        void removeProject(String jsonPath);
    }

    /**
     * Opens a file chooser starting in the public Downloads folder with "plp" as the extension
     * list, then asks whether the chosen archive should also be kept in the project list.
     */
    private void showPLPPicker() {
        new FileChooserDialog(getContext(), FileChooserDialog.ChooserType.FILE_CHOOSER, getContext().getString(R.string.open_plp_file),
                null, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                new String[] {"plp"}, R.drawable.ic_plab_file, R.drawable.file_picker_folder, new FileChooserDialog.ChooserListener() {
            @Override public void onFileSelected(final File plpFile) {
               new AlertDialog.Builder(projectsBrowser.this.getContext()).
                        setMessage(R.string.also_add).setTitle("opening project : " + plpFile.getName()).
                        setPositiveButton(projectsBrowser.this.getContext().getString(R.string.open_add), new DialogInterface.OnClickListener() {
                         @Override public void onClick(DialogInterface dialog, int which) {
                                // Open and add keeps the extracted project; open only hands it to
                                // removeProject after loading.
                                openPLP(plpFile, true);
                         }
                        }).
                        setNegativeButton(R.string.open_only, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                openPLP(plpFile, false);
                            }
                        }).show();
            }
            @Override
            public void onSelectFiles(String dir, ArrayList<File> files) {
            }
        }).show();
    }


    /**
     * Extracts the archive into a new folder under the private presets directory, named by
     * commonFuncs.returnAvailableFile from the file name without its extension, and loads it from
     * there.
     */
    private void openPLP(File plpFile, boolean andAdd) {
        File newPresetDir = commonFuncs.returnAvailableFile( new File (getContext().getFilesDir().toString() + "/presets"),
                commonFuncs.getFileNameNoExtension(plpFile) );
        commonFuncs.unzipFile(plpFile, newPresetDir);
        projectEvent.loadProject(newPresetDir.getAbsolutePath());
        // removeProject runs only after loadProject, so with open only the project is opened first
        // and its extracted folder is then handed over for removal.
        if (!andAdd)
            projectEvent.removeProject(newPresetDir.getAbsolutePath());
        dismiss();
    }
}
