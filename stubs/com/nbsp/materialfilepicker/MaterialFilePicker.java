package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

/**
 * Stand-in for the builder of the com.nbsp materialfilepicker library, which no package registry
 * reached here serves. Written from AppPreference's calls alone: start() opens FilePickerActivity
 * (a plain file list) for a result, and the picked file's path comes back under
 * "result_file_path" to the request code.
 */
public class MaterialFilePicker {
    private Activity activity;
    private boolean closeMenu;
    private String path;
    private String rootPath;
    private boolean hiddenFiles;
    private Pattern filter;
    private boolean filterDirectories;
    private String title;
    private int requestCode;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Adds a Close item to the picker's menu, which leaves it with no file picked.
     */
    public MaterialFilePicker withCloseMenu(boolean closeMenu) {
        this.closeMenu = closeMenu;
        return this;
    }

    /**
     * The folder the list opens at.
     */
    public MaterialFilePicker withPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * The folder the user cannot go above.
     */
    public MaterialFilePicker withRootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    /**
     * Only names that match the pattern as a whole are listed.
     */
    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    /**
     * When false, the filter applies to files only and every folder is listed.
     */
    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public MaterialFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_CLOSEABLE, closeMenu);
        intent.putExtra(FilePickerActivity.ARG_PATH, path);
        intent.putExtra(FilePickerActivity.ARG_ROOT_PATH, rootPath);
        intent.putExtra(FilePickerActivity.ARG_HIDDEN, hiddenFiles);
        intent.putExtra(FilePickerActivity.ARG_FILTER, filter);
        intent.putExtra(FilePickerActivity.ARG_FILTER_DIRECTORIES, filterDirectories);
        intent.putExtra(FilePickerActivity.ARG_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
