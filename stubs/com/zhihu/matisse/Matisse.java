// Stand-in for the Matisse image picker (com.zhihu.matisse.Matisse), written for this project:
// only the member this project calls.
package com.zhihu.matisse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the result of an image pick.
 */
public final class Matisse {

    /** String ArrayList extra in which a picker returns the chosen paths. */
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private Matisse() {
    }

    /**
     * Returns the chosen paths from a result intent; an empty list if data is null or holds none.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
        return paths == null ? new ArrayList<>() : paths;
    }
}
