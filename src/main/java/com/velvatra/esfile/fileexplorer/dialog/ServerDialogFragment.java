/*
 * Builds a scrolling form in code for one network account and fills it from a settings object that
 * the type's store makes for the given index. The factory methods put the type and index in the
 * arguments, plus the FTPS flag and a preset host for new accounts, and loadArguments reads them
 * before createDialog builds the views. On OK, submit checks the fields, copies them into the
 * settings and starts the store's connection with this fragment as listener. onConnected, onError
 * or onCancelled then close the form or show the reason. The connecting flag and the disabled OK
 * button allow only one attempt at a time.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.local.FileItem;
import com.velvatra.esfile.fileexplorer.remote.AbstractRenameOperation;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Add or edit form of a saved network location (FTP, FTPS, SFTP, SMB, WebDAV). OK hands the
 * settings to the account store of the type, which tries the connection and saves the account
 * only when it succeeds; a failure keeps the form open with the reason shown.
 */
public class ServerDialogFragment extends BaseDialogFragment implements ConnectionListener {

    /** The account stores take this index as "a new account after the existing ones". */
    public static final int NEW_INDEX = -100;

    /** SMB protocol choices, in the order of the spinner; null lets the connection decide. */
    private static final String[] SMB_PROTOCOLS = {null, "SMB1AND2", "SMB2", "SMB1"};

    /**
     * Set from the arguments; it decides which fields the form gets, the default port and the
     * title.
     */
    private StorageLocation type;
    /**
     * NEW_INDEX for an add form, otherwise the saved account's position in its store.
     */
    private int index = NEW_INDEX;
    /**
     * Only applied to the settings of a new FTP account.
     */
    private boolean ftps;
    private String presetHost;

    /**
     * The account the form edits: created in createDialog, changed by submit and the key chooser,
     * then handed to the store.
     */
    private FileItem settings;
    /**
     * True from submit until a listener callback arrives; submit returns early while it is set, so
     * a second tap starts no second connection.
     */
    private boolean connecting;

    private EditText nameEdit;
    private EditText hostEdit;
    private EditText portEdit;
    /**
     * Exists only for SMB. Like the other type-specific views below, it stays null for other
     * types, and submit copies only the views that are not null.
     */
    private EditText domainEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private EditText pathEdit;
    private EditText encodingEdit;
    private CheckBox httpsCheck;
    private CheckBox ignoreCertCheck;
    private CheckBox passiveCheck;
    private Spinner protocolSpinner;
    /**
     * Exists only for SFTP; updateKeyText does nothing while it is null.
     */
    private TextView keyText;
    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * A form for a new account of type. ftps matters for FTP only; host, when not null, fills the
     * host field (an SMB host picked from the LAN list).
     */
    public static ServerDialogFragment newAddInstance(StorageLocation type, boolean ftps, String host) {
        ServerDialogFragment dialog = new ServerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("TYPE", type);
        args.putInt("INDEX", NEW_INDEX);
        args.putBoolean("FTPS", ftps);
        // A null host is stored as is; createDialog ignores a null or empty preset.
        args.putString("HOST", host);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The form of the saved account that storage names (its type and index).
     */
    public static ServerDialogFragment newEditInstance(com.velvatra.esfile.fileexplorer.remote.StorageLocation storage) {
        ServerDialogFragment dialog = new ServerDialogFragment();
        Bundle args = new Bundle();
        // Takes the type and index from the saved account. FTPS and HOST are left out, so
        // loadArguments falls back to false and null, and createDialog uses neither for an
        // existing account.
        args.putSerializable("TYPE", storage.getType());
        args.putInt("INDEX", storage.getIndex());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        type = (StorageLocation) getArguments().getSerializable("TYPE");
        // Falls back to NEW_INDEX when no index was stored, so a form without one adds a new
        // account.
        index = getArguments().getInt("INDEX", NEW_INDEX);
        ftps = getArguments().getBoolean("FTPS", false);
        presetHost = getArguments().getString("HOST");
    }

    private AbstractRenameOperation getStore() {
        // Looked up on each call from the activity and type rather than kept in a field.
        return CloudFileOps.getRenameOperation(getActivity(), type);
    }

    private boolean isNew() {
        return index == NEW_INDEX;
    }

    private int getDefaultPort() {
        switch (type) {
            case FTP:
                return 21;
            case SFTP:
                return 22;
            case WEBDAV:
                // WebDAV follows the HTTPS box: unchecked gives 80, while checked or not yet built
                // gives 443.
                return (httpsCheck == null || httpsCheck.isChecked()) ? 443 : 80;
            default:
                // SMB: no port means the protocol's own (445 or 139)
                return 0;
        }
    }

    private String getTitle(Context context) {
        if (type == StorageLocation.FTP) {
            // Reads settings, so it may only run after createDialog has created them.
            return context.getString(settings.isFtps() ? R.string.location_ftps : R.string.location_ftp);
        }
        return type.getLabel(context);
    }

    @Override
    public Dialog createDialog() {
        Context context = getActivity();
        // The store turns the index into the settings the form starts from; for a new form, the
        // FTPS flag and the LAN host are then laid over them.
        settings = getStore().createOperation(index);
        if (isNew()) {
            if (type == StorageLocation.FTP) {
                settings.setFtps(ftps);
            }
            if (!TextUtils.isEmpty(presetHost)) {
                settings.setHost(presetHost);
            }
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 20);
        form.setPadding(padding, DisplayUtils.dpToPx(context, 8), padding, 0);
        scrollView.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        hostEdit = addEdit(form, R.string.server_host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                settings.getHost());
        // A port of zero or less shows as an empty field, which submit later reads as "use the
        // default port".
        portEdit = addEdit(form, R.string.server_port, InputType.TYPE_CLASS_NUMBER,
                settings.getPort() > 0 ? String.valueOf(settings.getPort()) : "");
        if (type == StorageLocation.SMB) {
            domainEdit = addEdit(form, R.string.server_domain, InputType.TYPE_CLASS_TEXT, settings.getDomain());
        }
        String user = settings.getUsername();
        // On a new account of any type but FTP, a username of "anonymous" in the fresh settings is
        // shown as an empty field; FTP keeps it.
        userEdit = addEdit(form, R.string.server_username, InputType.TYPE_CLASS_TEXT,
                isNew() && "anonymous".equals(user) && type != StorageLocation.FTP ? "" : user);
        passwordEdit = addEdit(form, R.string.dialog_entry_password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, settings.getPassword());
        if (type == StorageLocation.SFTP) {
            addKeyRow(form);
        }
        pathEdit = addEdit(form, R.string.server_initial_path, InputType.TYPE_CLASS_TEXT, settings.getInitialPath());
        nameEdit = addEdit(form, R.string.server_display_name, InputType.TYPE_CLASS_TEXT, settings.getName());

        // These views are created only for their own type, which lets submit test them for null
        // instead of testing the type again.
        if (type == StorageLocation.FTP) {
            passiveCheck = addCheck(form, R.string.server_passive_mode, settings.isPassive());
            encodingEdit = addEdit(form, R.string.server_encoding, InputType.TYPE_CLASS_TEXT, settings.getEncoding());
        } else if (type == StorageLocation.WEBDAV) {
            httpsCheck = addCheck(form, R.string.server_use_https, settings.isHttps());
            ignoreCertCheck = addCheck(form, R.string.server_ignore_cert, settings.isIgnoreCert());
        } else if (type == StorageLocation.SMB) {
            addProtocolRow(form);
        }

        // The progress bar and status text start hidden; setConnecting shows the bar, and submit
        // and showError show the text.
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setPadding(0, DisplayUtils.dpToPx(context, 8), 0, DisplayUtils.dpToPx(context, 8));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        int barSize = DisplayUtils.dpToPx(context, 24);
        statusRow.addView(progressBar, new LinearLayout.LayoutParams(barSize, barSize));
        statusText = new TextView(context);
        statusText.setVisibility(View.GONE);
        statusText.setPadding(DisplayUtils.dpToPx(context, 8), 0, 0, 0);
        statusRow.addView(statusText);
        form.addView(statusRow);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle(context));
        builder.setView(scrollView);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The positive button gets its handler in onShow, so a failed connection keeps the form.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // ADJUST_RESIZE shrinks the window above the soft keyboard, so the scroll view can still
        // reach the lower fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A stray touch outside must not throw away typed settings; back and Cancel still close
        // the form.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why this
                // runs in onShow.
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Replacing the button's own click listener takes over the dialog's automatic
                // dismiss, so only onConnected closes the form.
                okButton.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    private EditText addEdit(LinearLayout form, int hintRes, int inputType, String value) {
        EditText edit = new EditText(form.getContext());
        edit.setHint(hintRes);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        // A null value leaves the field empty, so its hint shows.
        if (value != null) {
            edit.setText(value);
        }
        form.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private CheckBox addCheck(LinearLayout form, int textRes, boolean checked) {
        CheckBox check = new CheckBox(form.getContext());
        check.setText(textRes);
        check.setChecked(checked);
        form.addView(check);
        return check;
    }

    /**
     * The labels line up index for index with SMB_PROTOCOLS, so the selected position maps
     * straight back to the protocol string in submit.
     */
    private void addProtocolRow(LinearLayout form) {
        Context context = form.getContext();
        String[] labels = new String[SMB_PROTOCOLS.length];
        labels[0] = context.getString(R.string.automatic);
        labels[1] = "SMB1 / SMB2";
        labels[2] = "SMB2";
        labels[3] = "SMB1";
        protocolSpinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(adapter);
        int selected = 0;
        // Starts at 1 because entry 0 is null. A stored protocol that is null or matches no entry
        // leaves "Automatic" selected; for example, "SMB2" selects position 2.
        for (int i = 1; i < SMB_PROTOCOLS.length; i++) {
            if (SMB_PROTOCOLS[i].equals(settings.getProtocol())) {
                selected = i;
            }
        }
        protocolSpinner.setSelection(selected);
        form.addView(protocolSpinner);
    }

    /**
     * The SFTP private key row: the key chosen from a file (its text is kept in the settings) or
     * cleared, in which case the password is used.
     */
    private void addKeyRow(LinearLayout form) {
        Context context = form.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        keyText = new TextView(context);
        // Set before the row is added, so the label shows the current key state from the start.
        updateKeyText();
        row.addView(keyText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button chooseButton = new Button(context);
        chooseButton.setText(R.string.server_private_key_choose);
        chooseButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                chooseKey();
            }
        });
        row.addView(chooseButton);
        form.addView(row);
    }

    private void updateKeyText() {
        if (keyText == null) {
            return;
        }
        // Tells only whether a key is present, never its text.
        keyText.setText(TextUtils.isEmpty(settings.getPrivateKey())
                ? R.string.server_private_key_none : R.string.server_private_key_set);
    }

    private void chooseKey() {
        // No fragment manager means the fragment is not attached, so no chooser can be shown.
        if (getFragmentManager() == null) {
            return;
        }
        ChoosePathDialog dialog = ChoosePathDialog.newFileInstance();
        dialog.setListener(new ChoosePathDialog.PathChooseListener() {
            @Override
            public void onCancel2() {
            }

            @Override
            public void onChoose(FileSource currentLocation, com.velvatra.esfile.fileexplorer.remote.FileItem currentFile) {
                // Reading needs both the location and the file; a choice missing either is
                // dropped.
                if (currentLocation != null && currentFile != null) {
                    new ReadKeyTask(currentLocation, currentFile).execute();
                }
            }

            @Override
            public void onClear() {
                // Drops the stored key text, and the label then reads as no key.
                settings.setPrivateKey(null);
                updateKeyText();
            }
        });
        dialog.show(getFragmentManager(), "choose_key");
    }

    /**
     * Reads a chosen key file (a few KB) off the main thread into the settings.
     */
    private class ReadKeyTask extends BackgroundTask<Void, Void, String> {
        private final FileSource source;
        private final com.velvatra.esfile.fileexplorer.remote.FileItem file;

        ReadKeyTask(FileSource source, com.velvatra.esfile.fileexplorer.remote.FileItem file) {
            super(TaskPriority.HIGH);
            this.source = source;
            this.file = file;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Opens the file through the location it was chosen in, so the key can come from
                // any source the chooser offers.
                InputStream in = source.openInputStream(file, 0L);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // A private key is small; anything past 64 KB is not one.
                    while ((read = in.read(buffer)) != -1 && out.size() <= 64 * 1024) {
                        out.write(buffer, 0, read);
                    }
                    // The bytes are decoded as UTF-8 text.
                    return out.toString("UTF-8");
                } finally {
                    // Closed in finally, so a failed read still releases the stream.
                    in.close();
                }
            } catch (Exception e) {
                // Any failure to open, read or decode comes back as null, which onPostExecute
                // shows as a load error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String key) {
            // The task can finish after the fragment is detached, when getString would fail, so
            // the result is dropped.
            if (!isAdded()) {
                return;
            }
            if (key == null) {
                showError(getString(R.string.error_file_load));
                return;
            }
            // The key text lives only in the settings until submit hands them to the store.
            settings.setPrivateKey(key);
            updateKeyText();
        }
    }

    /**
     * Reads the form into the settings and hands them to the store, which connects and saves on
     * success. An empty host or a port out of range is refused in the form.
     */
    void submit() {
        // A second OK while a connection runs is ignored.
        if (connecting) {
            return;
        }
        String host = hostEdit.getText().toString().trim();
        if (TextUtils.isEmpty(host)) {
            hostEdit.setError(getString(R.string.error_invalid_address));
            hostEdit.requestFocus();
            return;
        }
        // An empty port field keeps this default, for example 21 for FTP or 0 for SMB.
        int port = getDefaultPort();
        String portText = portEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(portText)) {
            try {
                // Worked cases: "abc" becomes -1, and "70000" is over 65535; both are refused with
                // the focus on the port field.
                port = Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (port <= 0 || port > 65535) {
                portEdit.setError(getString(R.string.enter_port_number));
                portEdit.requestFocus();
                return;
            }
        }

        settings.setHost(host);
        settings.setPort(port);
        settings.setUsername(userEdit.getText().toString().trim());
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        settings.setPassword(passwordEdit.getText().toString());
        String path = pathEdit.getText().toString().trim();
        // Empty optional text is stored as null rather than "".
        settings.setInitialPath(TextUtils.isEmpty(path) ? null : path);
        String name = nameEdit.getText().toString().trim();
        // An empty display name falls back to the host, so every saved account has a label.
        settings.setName(TextUtils.isEmpty(name) ? host : name);
        if (domainEdit != null) {
            settings.setDomain(domainEdit.getText().toString().trim());
        }
        if (protocolSpinner != null) {
            // The spinner position indexes SMB_PROTOCOLS directly; position 0 stores null.
            settings.setProtocol(SMB_PROTOCOLS[protocolSpinner.getSelectedItemPosition()]);
        }
        if (passiveCheck != null) {
            settings.setPassive(passiveCheck.isChecked());
        }
        if (encodingEdit != null) {
            String encoding = encodingEdit.getText().toString().trim();
            settings.setEncoding(TextUtils.isEmpty(encoding) ? null : encoding);
        }
        if (httpsCheck != null) {
            settings.setHttps(httpsCheck.isChecked());
        }
        if (ignoreCertCheck != null) {
            settings.setIgnoreCert(ignoreCertCheck.isChecked());
        }

        // Set before runOperation, so even an immediate callback finds the flag on and clears it.
        setConnecting(true);
        statusText.setText(getString(R.string.dialog_msg_connecting_to, host));
        statusText.setVisibility(View.VISIBLE);
        // Passes this fragment as the listener, so the result comes back through onConnected,
        // onError or onCancelled.
        getStore().runOperation(index, settings, this, true);
    }

    private void setConnecting(boolean connecting) {
        this.connecting = connecting;
        if (progressBar != null) {
            progressBar.setVisibility(connecting ? View.VISIBLE : View.GONE);
        }
        // getDialog is null once the dialog is gone; the flag and the bar still change.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(!connecting);
            }
        }
    }

    private void showError(String message) {
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing to do here: submit has already shown the connecting line before the store starts.
     */
    @Override
    public void onConnecting(StorageLocation type) {
    }

    /**
     * The account is saved. The network list (the target fragment, or the shown one) reloads; the host activity
     * hears of the new account when it listens for connections.
     */
    @Override
    public void onConnected(StorageLocation type, int index) {
        // Cleared before the isAdded test, so the flag is right even if the fragment has been
        // detached.
        connecting = false;
        if (!isAdded()) {
            return;
        }
        // Only the first match in this order hears of the account: the target fragment as
        // listener, the target as FragmentCallbacks, the activity as listener, then MainActivity's
        // current fragment.
        Fragment target = getTargetFragment();
        if (target instanceof ConnectionListener) {
            ((ConnectionListener) target).onConnected(type, index);
        } else if (target instanceof MainActivity.FragmentCallbacks) {
            ((MainActivity.FragmentCallbacks) target).onOperationFinished(type, index);
        } else if (getActivity() instanceof ConnectionListener) {
            ((ConnectionListener) getActivity()).onConnected(type, index);
        } else if (getActivity() instanceof MainActivity
                && ((MainActivity) getActivity()).getCurrentFragment() instanceof MainActivity.FragmentCallbacks) {
            // added from the network list, which reloads
            ((MainActivity.FragmentCallbacks) ((MainActivity) getActivity()).getCurrentFragment()).onOperationFinished(type, index);
        }
        // dismissAllowingStateLoss still works when the callback arrives after the activity has
        // saved its state, where dismiss would throw.
        dismissAllowingStateLoss();
    }

    /**
     * Nothing was saved: the reason is shown under the form, which stays open for another try.
     */
    @Override
    public void onError(StorageLocation type, String host, int port, String user, String message) {
        connecting = false;
        if (!isAdded()) {
            return;
        }
        // Re-enables OK and hides the progress bar, so the fields can be changed and tried again.
        setConnecting(false);
        // For host "nas" and message "timeout", the status shows the failure line for nas with
        // "timeout" on the next line; an empty message adds nothing.
        String text = getString(R.string.msg_connection_failed, host);
        if (!TextUtils.isEmpty(message)) {
            text = text + "\n" + message;
        }
        showError(text);
    }

    @Override
    public void onCancelled(StorageLocation type) {
        connecting = false;
        if (!isAdded()) {
            return;
        }
        // A cancel leaves nothing to report, so the connecting line is hidden rather than
        // replaced.
        setConnecting(false);
        statusText.setVisibility(View.GONE);
    }
}
