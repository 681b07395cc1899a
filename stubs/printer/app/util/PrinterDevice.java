/*
 * Stand-in for the Bluetooth receipt printer, a device this machine doesn't have: each printer
 * name gets a buffer that receives the bytes the app sends and lets them be read back.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PrinterDevice {
    private static final Map<String, ByteArrayOutputStream> printers = new HashMap<>();

    public static synchronized OutputStream connect(String name) {
        return printers.computeIfAbsent(name, n -> new ByteArrayOutputStream());
    }

    public static synchronized String received(String name) {
        ByteArrayOutputStream out = printers.get(name);
        return out == null ? "" : new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
