// Stand-in for the MaterialFilePicker library (arte.programar.materialfile.MaterialFilePicker),
// written for this project: only the members this project calls. Starts the simple
// MaterialFilePickerActivity of this stand-in.
package arte.programar.materialfile;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.regex.Pattern;

/**
 * Builder that opens the file picker. The chosen file's absolute path comes back to the launcher
 * as the String extra {@link MaterialFilePickerActivity#RESULT_FILE_PATH}.
 */
public class MaterialFilePicker {
    private Activity activity;
    private Pattern filter;
    private ActivityResultLauncher<Intent> launcher;

    /**
     * Creates an empty builder.
     */
    public MaterialFilePicker() {
    }

    /**
     * Sets the activity the picker is started from.
     */
    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Sets the pattern file names must match to be listed; folders are always listed.
     */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Sets the launcher that starts the picker and receives its result.
     */
    public MaterialFilePicker withActivityResultApi(ActivityResultLauncher<Intent> launcher) {
        this.launcher = launcher;
        return this;
    }

    /**
     * Launches the picker.
     *
     * @throws IllegalStateException if no activity or launcher was set
     */
    public void start() {
        if (activity == null || launcher == null) {
            throw new IllegalStateException("withActivity and withActivityResultApi must be called first");
        }
        Intent intent = new Intent(activity, MaterialFilePickerActivity.class);
        if (filter != null) {
            intent.putExtra(MaterialFilePickerActivity.ARG_FILTER, filter.pattern());
            intent.putExtra(MaterialFilePickerActivity.ARG_FILTER_FLAGS, filter.flags());
        }
        launcher.launch(intent);
    }
}
