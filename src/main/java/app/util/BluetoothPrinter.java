/*
 * The receipt printer chosen by name in the login menu; the connection is opened on the first
 * print and kept until close.
 */
package app.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothPrinter {
    public final String name;
    private OutputStream out;

    public BluetoothPrinter(String name) {
        this.name = name;
    }

    public synchronized void print(String text) throws IOException {
        if (out == null) {
            out = PrinterDevice.connect(name);
        }
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
    }
}
