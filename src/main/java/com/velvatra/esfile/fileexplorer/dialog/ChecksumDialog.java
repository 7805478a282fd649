/*
 * Shows the MD5, SHA-1 and SHA-256 checksums of one file in an alert dialog and computes them off
 * the UI thread. init must run first to supply the file source, the item and the title.
 * createDialog then inflates the layout, keeps the three result views and the progress bar, and
 * calls setupDialog, which starts a ChecksumTask. The task reports each digest as soon as it is
 * ready through one shared ChecksumResult, so the views fill in one at a time. onDestroy cancels
 * the task if the dialog goes away first.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DigestUtil;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.IOException;

public class ChecksumDialog extends BaseDialogFragment {
  private TextView md5Text;
  private TextView sha1Text;
  private TextView sha256Text;
  private View progressBar;
  
  /**
   * Source that opens the file's stream; the dialog and its task each bracket their work with
   * acquire and release on it.
   */
  private FileSource callback;
  private FileItem fileItem;

  private View dialogView;
  private ChecksumTask checksumTask;

  private String title;

  /**
   * Uses the views found in createDialog; if the fragment is detached it returns before acquiring,
   * so nothing is left to release.
   */
  private void setupDialog(AlertDialog dialog) {
    if (getActivity() == null) {
      return;
    }

    callback.acquire();

    TextView fileName = (TextView) dialogView.findViewById(R.id.filename);
    fileName.setText(fileItem.getName());

    // Shared by the three checksum views; the posted runnable detaches it so the second
    // performLongClick reaches the default handling instead of looping back here.
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        final TextView textView = (TextView) v;
        final View.OnLongClickListener listener = this;

        // Select the whole text and re-trigger the long click without this listener,
        // so the text selection menu opens; the listener is restored afterwards.
        textView.post(new Runnable() {
          @Override
          public void run() {
            textView.setOnLongClickListener(null);

            Selection.selectAll((Spannable) textView.getText());
            textView.performLongClick();

            textView.setOnLongClickListener(listener);
          }
        });

        return true;
      }
    };

    md5Text.setOnLongClickListener(onLongClickListener);
    sha1Text.setOnLongClickListener(onLongClickListener);
    sha256Text.setOnLongClickListener(onLongClickListener);

    // The task acquires the source again in onPreExecute, so the release below ends only the hold
    // taken for setup.
    checksumTask = new ChecksumTask();
    checksumTask.execute();

    callback.release();
  }

  @Override
  public void loadArguments() {
    super.loadArguments();
  }

  @Override
  public Dialog createDialog() {
    getContext().getApplicationContext();

    LayoutInflater inflater = LayoutInflater.from(getContext());
    dialogView = inflater.inflate(R.layout.dialog_checksum, null);

    progressBar = dialogView.findViewById(R.id.progressbar);
    md5Text = (TextView) dialogView.findViewById(R.id.checksum_md5);
    sha1Text = (TextView) dialogView.findViewById(R.id.checksum_sha1);
    sha256Text = (TextView) dialogView.findViewById(R.id.checksum_sha256);

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setView(dialogView);
    builder.setTitle(title);

    builder.setPositiveButton(android.R.string.ok, null);
    builder.setCancelable(true);

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);

    setupDialog(dialog);

    return dialog;
  }


  /**
   * Must run before the dialog is created: createDialog reads title, and setupDialog and the task
   * use callback and fileItem without null checks.
   */
  public void init(Context context, FileSource callback, FileItem fileItem) {
    this.callback = callback;
    this.fileItem = fileItem;
    this.title = context.getString(R.string.file_checksums);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stays null when setupDialog returned early, so there is then no task to cancel.
    if (checksumTask != null) {
      checksumTask.cancel();
    }
  }

  /**
   * Each field stays null until its digest finishes, or holds the error string if opening or
   * reading the stream failed.
   */
  public static class ChecksumResult {
    String md5;
    String sha1;
    String sha256;
  }

  public class ChecksumTask extends
      BackgroundTask<Void, ChecksumResult, ChecksumResult> {

    ChecksumTask() {
      super(BackgroundTask.TaskPriority.NORMAL);
    }

    @Override
    protected void onPreExecute() {
      callback.acquire();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected ChecksumResult doInBackground(Void... params) {
      // Returning null makes showResult put the error text in all three views.
      if (getActivity() == null || isCancelled()) {
        return null;
      }

      ChecksumResult result = new ChecksumResult();

      try {
        // Each digest opens a fresh stream at offset 0, so the three passes read the file
        // independently and a failure in one does not stop the others.
        result.md5 = DigestUtil.md5(callback.openInputStream(fileItem, 0L), this);
      } catch (FileSystemException e) {
        result.md5 = getString(R.string.error);
      } catch (IOException e) {
        result.md5 = getString(R.string.error);
      }

      // The same object is published after each step; fields not yet computed are still null, and
      // showResult leaves their views untouched.
      publishProgress(result);


      // Checked again before each further digest, so a cancel or detach stops after the current
      // one and the skipped fields stay null.
      if (getActivity() != null && !isCancelled()) {
        try {
          result.sha1 = DigestUtil.sha1(callback.openInputStream(fileItem, 0L), this);
        } catch (FileSystemException e) {
          result.sha1 = getString(R.string.error);
        } catch (IOException e) {
          result.sha1 = getString(R.string.error);
        }

        publishProgress(result);

        if (getActivity() != null && !isCancelled()) {
          try {
            result.sha256 = DigestUtil.sha256(callback.openInputStream(fileItem, 0L), this);
          } catch (FileSystemException e) {
            result.sha256 = getString(R.string.error);
          } catch (IOException e) {
            result.sha256 = getString(R.string.error);
          }
        }

      }


      return result;
    }

    /**
     * Releases the source acquired in onPreExecute, as onPostExecute does, but shows no final
     * result.
     */
    @Override
    protected void onCancelled(ChecksumResult checksumResult) {
      callback.release();
      progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(ChecksumResult result) {
      callback.release();
      progressBar.setVisibility(View.GONE);
      showResult(result);
    }

    @Override
    protected void onProgressUpdate(ChecksumResult... values) {
      showResult(values[0]);
    }
  }

  /**
   * Null fields are skipped rather than cleared, so values shown by earlier progress updates stay
   * visible.
   */
  private void showResult(ChecksumResult result) {
    if (result == null) {
      md5Text.setText(R.string.error);
      sha1Text.setText(R.string.error);
      sha256Text.setText(R.string.error);
    } else {
      if (result.md5 != null) {
        md5Text.setText(result.md5);
      }
      if (result.sha1 != null) {
        sha1Text.setText(result.sha1);
      }
      if (result.sha256 != null) {
        sha256Text.setText(result.sha256);
      }
    }
  }

}
