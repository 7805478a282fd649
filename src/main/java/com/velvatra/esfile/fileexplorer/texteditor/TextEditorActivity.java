/*
 * Loads a file or content uri from the launching intent into the editor as UTF-8 text, and writes
 * the edited text back to the same uri when the save action is chosen. The uri read in onCreate is
 * kept in a field so save can reuse it. Any read or write failure is reported with a toast.
 */
package com.velvatra.esfile.fileexplorer.texteditor;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.BaseActivity;
import com.velvatra.esfile.fileexplorer.activity.SaveToActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens the text file of a VIEW intent (file or content uri) in TextEditorEditText, and writes the
 * edited text back on save.
 */
public class TextEditorActivity extends BaseActivity {
    private Uri uri;
    private TextEditorEditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        editText = (TextEditorEditText) findViewById(R.id.text);
        uri = getIntent().getData();
        // && binds tighter than ||, so the activity closes when there is no uri, or when a
        // file-scheme uri points inside the app's private files; content uris are always opened.
        if (uri == null || "file".equals(uri.getScheme()) && SaveToActivity.isPrivateFile(this, new File(uri.getPath()))) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(uri.getLastPathSegment());
        // The file is read only on a fresh start; a recreated activity skips this block and does
        // not read the file again.
        if (savedInstanceState == null) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8, the same charset save writes, and malformed
                // sequences become replacement characters rather than failing.
                editText.setText(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // An unreadable uri or a provider failure closes the editor after the message
                // instead of leaving an empty text to be saved over the file.
                Toast.makeText(this, R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, R.string.menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the text over the file; false when it could not be written.
     */
    boolean save() {
        // Mode "wt" truncates the target, so text shorter than before leaves none of the old
        // file's tail behind.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
            out.write(editText.getText().toString().getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
