/*
 * Finds SMB hosts on the local network and lists them so the user can pick one; the hosting
 * MainActivity is told of the choice through HostSelectListener. A ScanTask first browses SMB
 * workgroups and their servers on a single-thread executor. After waiting up to one second for
 * that browse, it probes the device's subnet through NetworkScanner and turns each reachable
 * address into a name. Both sources feed a shared, de-duplicated results list, and snapshots of
 * that list are copied into the adapter's list on progress updates and again at the end. A fresh
 * scan starts on every onStart, and a scan is cancelled when a host is picked, when manual input
 * is chosen, and in onDestroy.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.NetworkScanner;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SmbChooseDialog extends DialogFragment implements
        AdapterView.OnItemClickListener{

    private ListView listView;
    private HostAdapter adapter;
    /**
     * The list backing HostAdapter. It is only changed in place, by clear and addAll, because the
     * adapter holds this same list instance.
     */
    private List<HostEntry> hosts;
    /**
     * Only the most recently started scan is kept here, so cancel calls can reach only that one.
     */
    private ScanTask scanTask;
    private TextView emptyView;
    private View progressView;
    /**
     * Obtained once in onCreateDialog; each ScanTask acquires it in onPreExecute and releases it
     * when the task finishes or is cancelled.
     */
    private FileSource loader;

    /**
     * Returns the first name for the server's host that differs from the host itself and whose isGroupAddress()
     * is false. Returns null if there is none or the lookup fails.
     */
    private String findAlternateHost(SmbFile server) {

        try {
            final String host = server.getURL().getHost();
            // getAllByAddress returns every NetBIOS name registered for the host. Names equal to
            // the host string, and group names, are skipped.
            for (NbtAddress addr : NbtAddress.getAllByAddress(host)) {
                if(!addr.getHostName().equals(host)
                        && !addr.isGroupAddress()){
                    return addr.getHostName();
                }
            }
        } catch (UnknownHostException e) {
            // A failed lookup is only printed, and the method then returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up a name for the given address.
     *
     * @param target
     * @return The found name, or the target itself if none was found.
     */
    public static String resolveHostName(String target){
        String host = null;
        try {
            // Prefers the first result whose isGroupAddress() is false and otherwise takes the first result.
            // With no results or a failed lookup, the target is returned unchanged.
            NbtAddress[] found = NbtAddress.getAllByAddress(NbtAddress.getByName(target, 32, null));
            if(found!=null && found.length > 0){
                for (int i = 0; i < found.length; i++) {
                    if(!found[i].isGroupAddress()){
                        host = found[i].getHostName();
                        break;
                    }
                }//end for
                if(host==null){
                    host = found[0].getHostName();
                }
            }
        } catch (UnknownHostException e) {

        }

        return host!= null ?host:target;
    }

    private void hideProgress(){
        progressView.setVisibility(View.GONE);
    }

    private void showProgress(){
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one of the list and the empty-state text is visible at a time.
     */
    private void showEmptyState(boolean empty){
        if(empty)
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a live previous task before replacing the reference; otherwise that task could no
     * longer be reached to be cancelled.
     */
    private void startScan(){
        if(scanTask !=null && !scanTask.isCancelled())
        {
            scanTask.cancel();
        }
        showProgress();
        scanTask = new ScanTask();
        scanTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout root = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_smb,null);
        listView =(ListView) root.findViewById(R.id.dialog_choose_smb_lv_smb);
        progressView = root.findViewById(R.id.progressbar);
        emptyView = (TextView) root.findViewById(R.id.dialog_choose_smb_tv_empty);
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.dialog_choose_smb_pb_loading);

        // Views and the loader are set up here and used later by ScanTask, so a scan must not
        // start before onCreateDialog has run, which onStart guarantees.
        loader = FileHelperFactory.getHelper(StorageLocation.SMB, 0);

        hosts = new ArrayList<>();
        adapter = new HostAdapter(getActivity(), hosts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The positive button's handler is replaced in onStart() so that a click reports null, meaning
        // manual input.
        builder.setPositiveButton(R.string.dialog_button_manual_input, null);
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.setView(root);
        builder.setTitle(R.string.location_lan);

        Dialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // A running scan is cancelled before super.onDestroy().
        if(scanTask !=null
                && !scanTask.isCancelled()){
            scanTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only a MainActivity host receives the chosen entry. This handler itself does not dismiss
        // the dialog.
        if(getActivity()
                instanceof MainActivity){
            if(scanTask !=null
                    && !scanTask.isCancelled()){
                scanTask.cancel();
            }

            ((MainActivity)getActivity()).getHostSelectListener().onHostSelected(adapter.getItem(i));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null for a fragment that has no dialog, in which case no button
        // handlers are installed but the scan still starts.
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog!=null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if(getActivity()
                            instanceof MainActivity){
                        if(scanTask !=null
                                && !scanTask.isCancelled()){
                            scanTask.cancel();
                        }

                        ((MainActivity)getActivity()).getHostSelectListener().onHostSelected(null);
                    }
                }
            });

            // Clicking this button restarts the scan through startScan, which cancels the current
            // one first.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    startScan();
                }
            });
        }
        // Every onStart() call starts a fresh scan, and startScan cancels any scan already running.
        startScan();
    }

    /**
     * Receives the chosen HostEntry, or null when the user asks for manual input.
     */
    public static interface HostSelectListener{

        void onHostSelected(HostEntry host);
    }

    public static class HostEntry{
        /**
         * Host name or address shown in the list.
         */
        public String host;

        /**
         * The probed address; null for hosts found by browsing the SMB network.
         */
        public String rawHost;

        /**
         * host is the label and the key used for de-duplication; rawHost tells apart probe results
         * from hosts found by SMB browsing.
         */
        HostEntry(String host, String rawHost){
           this.host = host;
            this.rawHost = rawHost;
        }
    }

    /**
     * Runs the two-phase scan in the background. Entries are gathered in results, which is written
     * from worker and probe-callback threads, and are copied to the UI list only in
     * onProgressUpdate and onPostExecute.
     */
    private class ScanTask extends BackgroundTask<Void,Integer,List<HostEntry>>{
        List<HostEntry> results;

        public ScanTask(){
            super(BackgroundTask.TaskPriority.HIGH);
            // The list is synchronized because the SMB browse thread and the probe callbacks add
            // to it at the same time.
            results = Collections.synchronizedList(new ArrayList<HostEntry>());
        }

        private Future<Void> scanSmbHosts(){
            // The SMB browse runs on its own thread so that the subnet probe can start after at
            // most one second, even if browsing is slow. Calling shutdown right after submit lets
            // that thread end once the task completes.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            Future<Void> future = executorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        SmbFile root = new SmbFile("smb://");
                        SmbFile[] workgroups = root.listFiles();
                        for (int i = 0; i < workgroups.length ; i++) {

                            try {
                                SmbFile[] servers = workgroups[i].listFiles();
                                for (int j = 0; j < servers.length; j++) {


                                    String host = servers[j].getURL().getHost();
                                    if(host!=null){
                                        addHost(new HostEntry(host,null));
                                    }
                                }

                            } catch (SmbAuthException e) {
                                e.printStackTrace();
                                // If listing a workgroup's servers throws SmbAuthException, a name found for
                                // the workgroup itself is added instead.
                                String host = findAlternateHost(workgroups[i]);
                                if(host!=null){
                                    addHost(new HostEntry(host,null));
                                }
                            } catch (SmbException e) {
                                // Other SMB errors for one workgroup are only printed, and the
                                // loop moves on to the next workgroup.
                                e.printStackTrace();
                            }

                        }
                    } catch (SmbException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // Runs whether browsing succeeded or failed, so any hosts found so far are
                    // shown before the subnet probe finishes.
                    publishProgress();
                    return null;
                }
            });
            executorService.shutdown();
            return future;
        }

        private void scanNetwork(){
            // A detached fragment has no activity to read the network address from, so no scan is
            // done and results stay empty.
            final FragmentActivity activity = SmbChooseDialog.this.getActivity();
            if(activity == null) return;
            Future<Void> future = scanSmbHosts();
            try {
                //scan smb hosts for 1 seconds.
                future.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {

            }

            // The SMB future may still be running here; it is waited on again at the end.
            byte[] addrBytes = NetworkMonitor.getIpAddressBytes(activity);
            // a zero first byte means there is no local address to scan from
            if(addrBytes[0]!=0){
                List<Future<NetworkScanner.ProbeResult>> probers =
                        NetworkScanner.scanSubnet(addrBytes, 500, 20, new NetworkScanner.ProbeCallback() {
                    @Override
                    public void onHostReachable(String addr) {
                        String host = resolveHostName(addr);
                        addHost(new HostEntry(host,addr));
                        publishProgress();
                    }
                });

                List<String> addresses = new ArrayList<>();

                // Futures are awaited in list order. Once the task is cancelled, every remaining
                // probe is cancelled with interruption rather than awaited.
                for (Future<NetworkScanner.ProbeResult> scanTask: probers) {
                    if(isCancelled()){
                        scanTask.cancel(true);
                        continue;
                    }
                    NetworkScanner.ProbeResult result;
                    try {
                        result = scanTask.get();
                        if(result.reachable){
                            addresses.add(result.address);
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Waits without a timeout for the SMB browse, so its hosts are in results before
                // doInBackground returns.
                future.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
        }

        @Override
        protected List<HostEntry> doInBackground(Void... params) {

            // The returned list is the same object the callbacks fill, so onPostExecute receives
            // every host added during both phases.
            results.clear();
            scanNetwork();

            return results;
        }

        @Override
        protected void onCancelled(List<HostEntry> hostEntries) {
            // The loader is released even when cancelled. UI updates are skipped once getActivity() is null.
            loader.release();
            if(getActivity()==null)
                return;
            hideProgress();
        }

        @Override
        protected void onPostExecute(List<HostEntry> hostEntries) {
            // Release happens here as well as in onCancelled, so each acquire in onPreExecute is
            // matched once however the task ends.
            loader.release();
            if(getActivity()==null)
                return;
            if(hostEntries!=null){
                // Replaces the shown list with the final results, then picks the list or the empty
                // view by size; for example, 0 hosts shows the empty text.
                hosts.clear();
                hosts.addAll(hostEntries);
                adapter.notifyDataSetChanged();
                // Scrolls the list back to its first row after the refresh.
                listView.setSelectionAfterHeaderView();
                if(hosts.size() > 0)
                    showEmptyState(false);
                else
                    showEmptyState(true);
            }else{
                // A null result is treated as a network problem: the empty view is shown along
                // with a long toast.
                showEmptyState(true);
                Toast.makeText(getActivity(), R.string.error_check_network, Toast.LENGTH_LONG).show();
            }

            hideProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            if(getActivity()==null)
                return;
            // Copies the current snapshot of results, so rows added by either the SMB browse or
            // the probes show up while the scan runs.
            hosts.clear();
            hosts.addAll(results);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Acquired here and released in onPostExecute or onCancelled.
            loader.acquire();
        }

        /**
         * Keeps one entry per host name. If the existing entry came from a probe (rawHost set),
         * the new item replaces it, moving to the end of the list. If the existing entry came from
         * SMB browsing, the new item is dropped. For example, a probe adds ("PC1", addr); a later
         * browse of "PC1" replaces it with ("PC1", null), and later probes of "PC1" are then
         * ignored. Items with a null host are always appended.
         */
        synchronized void addHost(HostEntry item){
            HostEntry exists = null;
            for (HostEntry entry: results){
                if(item.host!=null
                        && item.host.equals(entry.host)){
                    exists = entry;
                    break;
                }
            }
            if(exists != null){
                if(exists.rawHost!= null){
                    results.remove(exists);
                    results.add(item);
                }
                return;
            }

            results.add(item);
        }
    }

    /**
     * Shows each HostEntry's host text with the SMB location icon, using a ViewHolder to reuse row
     * views.
     */
    private class HostAdapter extends ArrayAdapter<HostEntry> {

        private Context context;

        public HostAdapter(Context context, List<HostEntry> items) {
            super(context, 0, items);
            this.context = context;

        }

        @Override
        public View getView(int index, View itemView, ViewGroup parent) {
            ViewHolder viewHolder;
            HostEntry entry = getItem(index);

            // A new row is inflated only when no recycled view is given; recycled rows carry their
            // ViewHolder in the tag.
            if (itemView == null) {
                itemView = LayoutInflater.from(this.context).inflate(R.layout.choose_path_item,
                        parent, false);
                viewHolder = new ViewHolder(itemView);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            viewHolder.bind(entry);

            return itemView;
        }

        class ViewHolder {

            private ImageView icon;
            private TextView pathText;

            public ViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon =(ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                pathText = (TextView) view.findViewById(R.id.choose_path_item_iv_path);
            }


            void bind( HostEntry entry) {
                // Every row gets the same small SMB icon; only the host text differs between rows.
                icon.setImageResource(LocationIcons.getSmallIconRes(StorageLocation.SMB, null));
                pathText.setText(entry .host);
            }
        }

    }


}
