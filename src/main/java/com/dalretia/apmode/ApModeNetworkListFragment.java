/*
 * Lists Wi-Fi networks returned by a scan on the shared ApModeEndpoint and reports the user's pick
 * to the host activity. onCreateView builds the list UI from the current ssids contents, then
 * starts a scan. The scan callback replaces ssids and rebuilds the UI, and the refresh button
 * repeats the scan. The inner adapter reads the fragment's ssids field directly. Each view holder
 * takes the ssid, encrypted and quality keys from its map to fill its row and to store what a tap
 * should report.
 */
package com.dalretia.apmode;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretia.prota.R;
import com.dalretia.prota_interaction.ApModeEndpoint;
import com.dalretia.prota_interaction.PSEndpoint;
import com.dalretia.utility.ThreadHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApModeNetworkListFragment extends Fragment {

    /**
     * Callback
     */
    private OnApModeNetworkListEventListener callback;

    /**
     * Parent view
     */
    private View parentView;
    private Button btnOtherNetwork;
    private Button btnRefreshNetwork;

    private RecyclerView networkListRV;
    private NetworkListAdapter networkListAdapter;
    /**
     * One raw map per scanned network. Each scan result replaces the list rather than changing it,
     * and the adapter reads the field on every call, so a rebuilt adapter sees the new list.
     */
    private List<Map<String, Object>> ssids = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_ap_mode_network_list, container, false);

        updateNetworkListUI();
        updateNetworkList();

        return parentView;
    }

    /**
     * Runs inside ThreadHelper.runOnMain. Each call finds both buttons again, resets their
     * listeners and installs a new adapter over the current ssids. The RecyclerView is looked up
     * only on the first call and kept.
     */
    private void updateNetworkListUI() {

        ThreadHelper.runOnMain(new ThreadHelper.CodeBlock() {
            @Override
            public void run() {

                btnOtherNetwork = (Button) parentView.findViewById(R.id.buttonApmodeNetworkListOther);
                btnOtherNetwork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectOtherNetwork();
                    }
                });
                btnRefreshNetwork = (Button) parentView.findViewById(R.id.buttonApmodeNetworkListRefresh);
                btnRefreshNetwork.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectRefreshNetwork();
                    }
                });

                if (networkListRV == null) {
                    networkListRV = (RecyclerView) parentView.findViewById(R.id.recyclerViewApmodeNetworkList);
                }

                networkListAdapter = new NetworkListAdapter();
                networkListRV.setAdapter(networkListAdapter);
                networkListRV.setLayoutManager(new LinearLayoutManager(getActivity()));

                networkListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (OnApModeNetworkListEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnApModeEmailEventListener");
        }
    }

    public void updateNetworkList() {

        ApModeEndpoint apModeEndpoint = ApModeEndpoint.getSharedInstance();
        apModeEndpoint.scanNetworks(new PSEndpoint.EndpointResult() {
            @Override
            public void onResult(Object object, Error error) {

                // The list is reset before the result is checked. The error argument is never
                // read, so a failed or non-list result leaves an empty list on screen.
                ssids = new ArrayList<>();

                if (!(object instanceof List)) {
                    updateNetworkListUI();
                    return;
                }

                List list = (List) object;

                // Only Map elements become rows. Example: a result of [map, "x", map] gives two
                // rows.
                for (Object obj : list) {

                    if (!(obj instanceof Map)) {
                        continue;
                    }

                    // Unchecked cast: keys are taken to be strings, and value types are checked
                    // only when a row is bound.
                    Map<String, Object> entry = (Map<String, Object>) obj;
                    ssids.add(entry);
                }

                updateNetworkListUI();
            }
        });
    }

    private void onSelectRefreshNetwork() {
        updateNetworkList();
    }

    private void onSelectOtherNetwork() {

        if (callback != null) {
            callback.onSelectedAnotherNetwork();
        }
    }

    /**
     * Receives the URL-decoded SSID and encrypted flag stored by the tapped row's holder; nothing
     * is sent if the fragment was never attached.
     */
    private void onWifiInfoClicked(String ssidName, boolean isEncrypted) {

        if (callback != null) {
            callback.onSelectedNetwork(ssidName, isEncrypted);
        }
    }

    public class NetworkListAdapter extends RecyclerView.Adapter<NetworkListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_ap_mode_network_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Binding swaps the holder's map, then setupUI applies it. Keys missing from the new
            // map leave the views, ssidName and isEncrypted as the holder's earlier binding set
            // them.
            Map<String, Object> wifiConnection = ssids.get(position);
            holder.wifiConnection = wifiConnection;
            holder.setupUI();
        }

        @Override
        public int getItemCount() {
            return ssids.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            ViewGroup layout;
            TextView textViewSSID;
            ImageView imageViewEncryption;
            ImageView imageViewSignalStrength;

            String ssidName;
            boolean isEncrypted;
            Map<String, Object> wifiConnection = new HashMap<>();

            public MyViewHolder(View itemView) {
                super(itemView);

                layout = (ViewGroup) itemView.findViewById(R.id.layoutNetworkListItemView);
                // The listener reads the holder's fields at tap time, so it reports whatever the
                // latest setupUI stored.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWifiInfoClicked(ssidName, isEncrypted);
                    }
                });

                textViewSSID = (TextView) itemView.findViewById(R.id.textViewNetworkListItemWifiSSID);
                imageViewEncryption = (ImageView) itemView.findViewById(R.id.imageViewNetworkListItemWifiLock);
                imageViewSignalStrength = (ImageView) itemView.findViewById(R.id.imageViewNetworkListItemWifiSignal);
            }

            public void setupUI() {

                // Every entry is visited, but only the three known keys act, so entry order
                // doesn't matter and other keys are ignored.
                Iterator it = wifiConnection.entrySet().iterator();
                Map.Entry<String, Object> entry;

                while(it.hasNext()) {

                    entry = (Map.Entry<String, Object>) it.next();

                    if (entry.getKey().contentEquals("ssid")) {

                        ssidName = (String) entry.getValue();
                        try {
                            // Decodes percent escapes and turns "+" into a space, e.g. "My%20Net"
                            // becomes "My Net". The decoded name is both shown and reported on
                            // tap. UTF-8 is a standard charset, so the catch is not expected to
                            // run.
                            ssidName = URLDecoder.decode(ssidName, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        textViewSSID.setText(ssidName);
                    }

                    if (entry.getKey().contentEquals("encrypted")) {

                        // The value must be a Boolean: any other type throws ClassCastException,
                        // and null throws NullPointerException.
                        isEncrypted = (boolean) entry.getValue();

                        if (isEncrypted) {
                            imageViewEncryption.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE, unlike GONE, keeps the lock icon's space in the row.
                            imageViewEncryption.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (entry.getKey().contentEquals("quality")) {

                        // Expects "current/max". Any other number of parts leaves the icon as the
                        // layout or an earlier binding set it, and parts that aren't numbers throw
                        // NumberFormatException.
                        String quality = (String) entry.getValue();
                        String[] valueComp = quality.split("/");

                        if (valueComp.length == 2) {

                            int actualStrength = Integer.parseInt(valueComp[0]);
                            int maxStrength = Integer.parseInt(valueComp[1]);

                            // Multiplying by 1.0f makes the division floating point, so a max of 0
                            // gives Infinity (signal_3) or, for 0/0, NaN (signal_1) instead of an
                            // exception. Examples: "56/70" gives 80 and signal_3, "35/70" gives 50
                            // and signal_2, "14/70" gives 20 and signal_1.
                            double percent = (actualStrength * 1.0f / maxStrength) * 100.0f;

                            if (percent >= 70) {
                                imageViewSignalStrength.setImageResource(R.drawable.am_network_signal_3);
                            } else if (percent >= 30) {
                                imageViewSignalStrength.setImageResource(R.drawable.am_network_signal_2);
                            } else {
                                imageViewSignalStrength.setImageResource(R.drawable.am_network_signal_1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity; onSelectedNetwork receives the URL-decoded SSID and the
     * row's encrypted flag.
     */
    public interface OnApModeNetworkListEventListener {
        void onSelectedAnotherNetwork();
        void onSelectedNetwork(String ssid, boolean isEncrypted);
    }
}
