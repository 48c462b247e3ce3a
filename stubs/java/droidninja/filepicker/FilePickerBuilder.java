/*
 * Stand-in for the file picker library, which is not served: only the members the app calls.
 * There is no picker screen here, so pickPhoto picks nothing; where a picker runs, its result
 * reaches Fragment_Chat.onActivityResult under code 233 (photos) or 234 (documents).
 */
package droidninja.filepicker;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class FilePickerBuilder {

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        return this;
    }

    public void pickPhoto(Fragment fragment) {
    }
}
