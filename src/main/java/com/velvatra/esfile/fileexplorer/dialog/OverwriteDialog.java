/*
 * Asks the user how to resolve a conflict found during a file operation and reports the answer to
 * an OverwriteChoiceListener. loadArguments reads the conflict details from the fragment arguments
 * and turns errCode into the message. createDialog then decides which buttons to show, whether to
 * show the size and date comparison, and whether to offer the apply-to-all checkbox. Every button
 * passes its ConflictAction and the current checkbox state to choose, then dismisses. The dialog
 * ignores back presses and outside touches, so the user closes it only through a button.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DateFormatter;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import common.debug.Assert;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverwriteDialog extends BaseDialogFragment {

  /**
   * Taken from the arguments; it decides only whether the apply-to-all checkbox is offered.
   */
  private boolean applyToAll;
  /**
   * The user's tick in that checkbox, sent with every choice; it stays false when the checkbox is
   * hidden.
   */
  private boolean applyChoice = false;
  private int errCode;
  private CharSequence message;
  private boolean isDirectory;
  private String fileName;
  private boolean useMergeForFolder;
  private boolean directoryRename;


  private OverwriteChoiceListener choiceListener;
  private boolean noOverwrite;
  private boolean dismissOnResume;
  /**
   * Each is -1 when its argument was absent. A date of -1 hides the comparison panel, and a size
   * of -1 drops the size line.
   */
  private long newFileSize, newFileDate, oldFileSize, oldFileDate;

  /**
   * Builds a bold heading followed by size, date and time on separate lines. A size of -1 omits
   * the size line, so prefix "Source" with size -1 yields only the heading, date and time.
   */
  private CharSequence buildInfoText(String prefix, long date, long size) {
    String dateString = DateFormatter.formatDate(getActivity(), date);
    String timeString = DateFormatter.formatTime(getActivity(), date);

    if (size == -1) {
      return Html.fromHtml("<b>" + prefix + "</b>" + "<br>" + dateString + "<br>" + timeString);
    } else {
      String sizeString = FileUtils.formatFileSize(getActivity(), size);
      return Html.fromHtml("<b>" + prefix + "</b>" + "<br>" + sizeString + "<br>" + dateString + "<br>" + timeString);
    }
  }

  @Override
  public void loadArguments() {
    super.loadArguments();

    getArguments().getString("progressTypeString");

    this.fileName = getArguments().getString("fileName");
    this.isDirectory = getArguments().getBoolean("isDirectory", false);
    this.errCode = getArguments().getInt("errCode");
    this.applyToAll = getArguments().getBoolean("applyToAll", false);
    this.useMergeForFolder = getArguments().getBoolean("useMergeForFolder", false);
    this.directoryRename = getArguments().getBoolean("directoryRename", false);
    this.noOverwrite = getArguments().getBoolean("no_overwrite", false);
    this.newFileSize = getArguments().getLong("new_file_size", -1L);
    this.newFileDate = getArguments().getLong("new_file_date", -1L);
    this.oldFileSize = getArguments().getLong("old_file_size", -1L);
    this.oldFileDate = getArguments().getLong("old_file_date", -1L);


    switch (errCode) {
      // target already exists
      case 1: {
        // When merging applies to a folder, the text depends on ProStatus: an active premium
        // status gets the overwrite message, otherwise the merge message. Files always get the
        // overwrite message.
        if (useMergeForFolder && isDirectory) {
          if (ProStatus.isPremiumActive()) {
            this.message = Html.fromHtml(
                    String.format(getString(R.string.msg_overwrite_file),
                            "<b>" + fileName + "</b>"));
          } else {
            this.message = Html.fromHtml(
                    String.format(getString(R.string.msg_merge_folder),
                            "<b>" + fileName + "</b>"));
          }
        } else {
          this.message = Html.fromHtml(
                  String.format(getString(R.string.msg_overwrite_file),
                          "<b>" + fileName + "</b>"));
        }
        break;
      }
      // source and target are the same file
      case 4: {
        this.message = Html.fromHtml(
                getString(R.string.msg_is_same_file) + "<br><br>" +
                        "<b>" + fileName + "</b>");
        break;
      }
      // target lies inside the source folder
      case 3: {
        this.message = Html.fromHtml(
                getString(R.string.msg_subfolder_of_source) + "<br><br>"
                        + "<b>" + fileName + "</b>");
        break;
      }
      // same name but a different type (file vs. folder)
      case 2: {
        String s = "";

        // The message names the type opposite to isDirectory.
        if (isDirectory) {
          s = getString(R.string.msg_same_file_name_differnt_type);
        } else {
          s = getString(R.string.msg_same_folder_name_differnt_type);
        }

        this.message = Html.fromHtml(
                s + "<br><br>"
                        + "<b>" + fileName + "</b>");
        break;
      }
      // Any other code reaches Assert.check with a false condition and leaves message null.
      default: {
        Assert.check("Not reachable", false);
      }
    }
  }

  @Override
  public Dialog createDialog() {
    // Together with the outside-touch setting below, this keeps the operation waiting until a
    // button is pressed.
    setCancelable(false);

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    new AtomicBoolean(false);
    LayoutInflater inflater = LayoutInflater.from(getContext());

    View v = inflater.inflate(R.layout.dialog_overwrite_file, null, false);
    builder.setView(v);

    // The comparison panel appears only for an existing-target conflict on a file when both dates
    // were supplied; the sizes may still be -1.
    if (errCode == 1 && !isDirectory && newFileDate != -1 && oldFileDate != -1) {
      v.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
      final TextView newInfo = (TextView) v.findViewById(R.id.info_new);
      final TextView oldInfo = (TextView) v.findViewById(R.id.info_old);

      newInfo.setText(buildInfoText(getString(R.string.source), newFileDate, newFileSize));
      oldInfo.setText(buildInfoText(getString(R.string.target), oldFileDate, oldFileSize));
    } else {
      v.findViewById(R.id.info_container).setVisibility(View.GONE);
    }

    ((TextView) v.findViewById(R.id.message)).setText(message);
    // Skip and Cancel are offered for every errCode. choiceListener must be set beforehand,
    // because the handlers call it without a check.
    v.findViewById(R.id.btn_skip).setOnClickListener(new ClickListener() {
      @Override
      public void onSingleClick(View v) {
        choiceListener.choose(FileOperation.ConflictAction.SKIP, applyChoice);
        dismiss();
      }
    });

    v.findViewById(R.id.btn_cancel).setOnClickListener(new ClickListener() {
      @Override
      public void onSingleClick(View v) {
        choiceListener.choose(FileOperation.ConflictAction.CANCEL, applyChoice);
        dismiss();
      }
    });


    // Only the existing-target case offers Overwrite, Rename and apply-to-all; every other code
    // leaves just Skip and Cancel.
    if (errCode == 1) {
      if (!noOverwrite) {
        final Button overwriteButton = (Button) v.findViewById(R.id.btn_overwrite);

        // Uses the same condition as the message in loadArguments, so the button reads Merge
        // exactly when merging applies to a folder.
        if (useMergeForFolder && isDirectory) {
          overwriteButton.setText(R.string.dialog_button_merge);
        } else {
          overwriteButton.setText(R.string.dialog_button_overwrite);
        }

        overwriteButton.setOnClickListener(new ClickListener() {
          @Override
          public void onSingleClick(View v) {
            choiceListener.choose(FileOperation.ConflictAction.OVERWRITE, applyChoice);
            dismiss();
          }
        });

      } else {
        v.findViewById(R.id.btn_overwrite).setVisibility(View.GONE);
      }


      // Folders get Rename only when directoryRename was passed as true.
      if (!isDirectory || directoryRename) {
        v.findViewById(R.id.btn_rename).setOnClickListener(new ClickListener() {
          @Override
          public void onSingleClick(View v) {
            choiceListener.choose(FileOperation.ConflictAction.RENAME, applyChoice);
            dismiss();
          }
        });
      } else {
        v.findViewById(R.id.btn_rename).setVisibility(View.GONE);
      }

      if (applyToAll) {
        CheckBox checkbox = (CheckBox) v.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all);
        TextView labelApplyToAll = ((TextView) v.findViewById(R.id.label_apply_to_all));

        // The label names folders or files only when merging is in use; otherwise the generic
        // label is shown.
        if (useMergeForFolder) {
          if (isDirectory) {
            labelApplyToAll.setText(R.string.dialog_button_apply_to_all_folders);
          } else {
            labelApplyToAll.setText(R.string.dialog_button_apply_to_all_files);
          }
        } else {
          labelApplyToAll.setText(R.string.dialog_button_apply_to_all);
        }

        // Only this listener changes applyChoice, and the button handlers read it at click time.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyChoice = isChecked;
          }
        });

      } else {
        v.findViewById(R.id.apply_all_container).setVisibility(View.GONE);
      }
    } else {
      v.findViewById(R.id.btn_overwrite).setVisibility(View.GONE);
      v.findViewById(R.id.btn_rename).setVisibility(View.GONE);
      v.findViewById(R.id.apply_all_container).setVisibility(View.GONE);
    }

	  Dialog dialog = builder.create();
	  dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  /**
   * Requests a one-time dismissal the next time the fragment resumes.
   */
  public void setDismissOnResume(boolean b) {
    this.dismissOnResume = b;
  }

  public void setChoiceListener(OverwriteChoiceListener listener) {
    this.choiceListener = listener;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The flag is cleared before dismiss so that a later resume does not dismiss again.
    if (dismissOnResume) {
      dismissOnResume = false;
      dismiss();
    }

    AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog != null) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }
  }

  /**
   * Receives the chosen action. Its applyToAll is the checkbox tick held in applyChoice, not the
   * argument of the same name.
   */
  public interface OverwriteChoiceListener {
    void choose(FileOperation.ConflictAction choice, boolean applyToAll);
  }
}
