// Stand-in for the MaterialFilePicker library (arte.programar.materialfile.MaterialFilePickerActivity),
// written for this project: a plain Activity with a ListView built in code, so it needs no layout
// or theme resources.
package arte.programar.materialfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the folders and the matching files of one directory, starting at external storage.
 * Tapping ".." goes up, a folder goes into it, and a file finishes with RESULT_OK and its absolute
 * path in {@link #RESULT_FILE_PATH}. Back finishes with RESULT_CANCELED.
 */
public class MaterialFilePickerActivity extends Activity {

    /** String extra of the result: the chosen file's absolute path. */
    public static final String RESULT_FILE_PATH = "result_file_path";
    /** String extra: the regex that file names must match; absent means all files. */
    public static final String ARG_FILTER = "arg_filter";
    /** int extra: the flags of the ARG_FILTER regex. */
    public static final String ARG_FILTER_FLAGS = "arg_filter_flags";

    private static final String STATE_DIR = "state_dir";
    private static final String UP = "..";

    private Pattern filter;
    private File currentDir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Builds the list and shows the starting directory (or the one saved before a restart).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        String regex = getIntent().getStringExtra(ARG_FILTER);
        filter = regex == null ? null : Pattern.compile(regex, getIntent().getIntExtra(ARG_FILTER_FLAGS, 0));

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        setContentView(listView);

        String saved = savedInstanceState == null ? null : savedInstanceState.getString(STATE_DIR);
        showDir(saved != null ? new File(saved) : Environment.getExternalStorageDirectory());
    }

    /**
     * Keeps the shown directory across restarts.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDir != null) {
            outState.putString(STATE_DIR, currentDir.getAbsolutePath());
        }
    }

    private void onEntryClick(int position) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
            finish();
        }
    }

    /**
     * Shows ".." (when there is a readable parent), then the non-hidden folders, then the
     * non-hidden files whose names match the filter, each group sorted by name.
     */
    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> labels = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            labels.add(UP);
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    entries.add(child);
                    labels.add(child.getName() + "/");
                }
            }
            for (File child : children) {
                if (child.isFile() && !child.isHidden()
                        && (filter == null || filter.matcher(child.getName()).matches())) {
                    entries.add(child);
                    labels.add(child.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }
}
