/*
 * Reads an operation outcome, message, title and error list from its launching intent and shows
 * them in a ResultDialog. The activity finishes as soon as any fragment of its manager detaches,
 * which includes the dialog being dismissed.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.dialog.ResultDialog;
import com.velvatra.esfile.fileexplorer.task.Command;

import java.util.ArrayList;

/**
 * Shows an operation's outcome in a ResultDialog when no screen of the app could show it, and
 * closes with the dialog.
 */
public class ResultActivity extends BaseActivity {
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ERRORS = "errors";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the restore check, so a recreated activity still closes when its
        // restored dialog goes away. The false argument limits the callback to this manager's own
        // fragments, not their children.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                finish();
            }
        }, false);
        // After recreation the fragment manager restores the dialog itself, so building another
        // here would show it twice.
        if (savedInstanceState != null) {
            return;
        }
        Command.Outcome outcome = (Command.Outcome) getIntent().getSerializableExtra(EXTRA_RESULT);
        ArrayList<String> errors = getIntent().getStringArrayListExtra(EXTRA_ERRORS);
        // Only a FAILURE outcome gets the failure title resource. Any other outcome, or a missing
        // one, passes 0.
        ResultDialog dialog = ResultDialog.newResultInstance(
                outcome == Command.Outcome.FAILURE ? R.string.dialog_title_failure : 0,
                getIntent().getStringExtra(EXTRA_MESSAGE), null, errors);
        dialog.getArguments().putString("TITLE_STRING", getIntent().getStringExtra(EXTRA_TITLE));
        dialog.show(getSupportFragmentManager(), "result");
    }
}
