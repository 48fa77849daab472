/*
 * Reads the picker options from the launching Intent once in onCreate, then each call to show
 * rebuilds the entries list and the adapter in step, so the position of a tapped row indexes the
 * File it displays.
 */
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the file list screen of the com.nbsp materialfilepicker library, which no package
 * registry reached here serves; MaterialFilePicker.start() opens it. It lists one folder, folders
 * first, each group by name: tapping a folder enters it, ".." goes up (never above the root path),
 * and tapping a file returns RESULT_OK with its path under "result_file_path". Its views are built
 * in code, so it needs no resources of the app.
 */
public class FilePickerActivity extends Activity {
    public static final String ARG_CLOSEABLE = "arg_closeable";
    public static final String ARG_PATH = "arg_path";
    public static final String ARG_ROOT_PATH = "arg_root_path";
    public static final String ARG_HIDDEN = "arg_hidden";
    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_TITLE = "arg_title";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private static final String UP = "..";

    private File root;
    private File current;
    private boolean closeable;
    private boolean showHidden;
    private Pattern filter;
    private boolean filterDirectories;

    private TextView txtPath;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        closeable = intent.getBooleanExtra(ARG_CLOSEABLE, false);
        showHidden = intent.getBooleanExtra(ARG_HIDDEN, false);
        filter = (Pattern) intent.getSerializableExtra(ARG_FILTER);
        filterDirectories = intent.getBooleanExtra(ARG_FILTER_DIRECTORIES, false);
        String rootPath = intent.getStringExtra(ARG_ROOT_PATH);
        String path = intent.getStringExtra(ARG_PATH);
        root = new File(rootPath != null ? rootPath : "/").getAbsoluteFile();
        current = path != null ? new File(path).getAbsoluteFile() : root;
        String title = intent.getStringExtra(ARG_TITLE);
        if (title != null) setTitle(title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        txtPath = new TextView(this);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        txtPath.setPadding(padding, padding, padding, padding);
        layout.addView(txtPath);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        show(current);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (closeable) menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Close")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            Intent data = new Intent();
            data.putExtra(RESULT_FILE_PATH, file.getPath());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Lists dir: a ".." entry unless dir is the root, then the visible folders and files.
     */
    private void show(File dir) {
        current = dir;
        txtPath.setText(dir.getPath());
        entries.clear();
        adapter.clear();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add(UP);
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
        for (File f : files) {
            if (!showHidden && f.isHidden()) continue;
            if (filter != null && (!f.isDirectory() || filterDirectories)
                    && !filter.matcher(f.getName()).matches()) continue;
            entries.add(f);
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
    }
}
