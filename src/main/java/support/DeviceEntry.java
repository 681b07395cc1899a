/*
 * One row of the printer list: an icon, its position, the device name and its address.
 */
package support;

public class DeviceEntry {
    public int icon;
    public int index;
    public String name;
    public String address;

    public DeviceEntry(int icon, int index, String name, String address) {
        this.icon = icon;
        this.index = index;
        this.name = name;
        this.address = address;
    }
}
