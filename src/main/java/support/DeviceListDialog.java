/*
 * Lists the paired devices under a title; picking one hands it to the listener.
 */
package support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialog extends DialogFragment {
    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceEntry device, DeviceListDialog deviceListDialog);
    }

    /**
     * Shown as the dialog's title; it must be set before the dialog is created.
     */
    public String title = "";
    private final DeviceSelectListener listener;
    private List<DeviceEntry> entries = new ArrayList<>();

    public DeviceListDialog(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the entries; call it before the dialog is created, since that is when the names are
     * built.
     */
    public void populate(List<DeviceEntry> list, Context context) {
        entries = list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            // Each item shows the device name, with its address on a second line.
            names[i] = entries.get(i).name + "\n" + entries.get(i).address;
        }
        return new AlertDialog.Builder(getActivity()).setTitle(title)
                .setItems(names, (d, which) -> listener.onDeviceSelected(entries.get(which), this)).create();
    }
}
