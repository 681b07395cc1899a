/*
 * Keeps a single PIN string in the app-private file atrecargas_cfg. Construction starts from a
 * default PIN, then loads the file if it can be opened, or otherwise writes the default to create
 * it. load and save convert through restoreValue and currentValue, so the file holds only the PIN
 * text.
 */
package app.recharge;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import brisabex.darc.ATRecargaApp;

public class ConfigStore {
    String fileName;
    String pin;
    Context theContext;

    public ConfigStore() {
        this.fileName = "atrecargas_cfg";
        this.pin = "1234";
        this.theContext = ATRecargaApp.getInstance().getApplicationContext();
        if (fileExists()) {
            load();
        } else {
            save();
        }
    }

    /**
     * The file's existence is tested by opening and closing it. Any IOException, not only a
     * missing file, counts as absent, and the constructor then overwrites the file with the
     * default.
     */
    private Boolean fileExists() {
        try {
            this.theContext.openFileInput(this.fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void restoreValue(String readLine) {
        setPin(readLine);
    }

    private String currentValue() {
        return getPin();
    }

    /**
     * Lines are joined without separators, so a trailing newline does not change the PIN. On any
     * read error the result is the empty string, which load then stores as the PIN.
     */
    private String readFile() {
        String ret = "";
        try {
            InputStream inputStream = this.theContext.openFileInput(this.fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String receiveString = bufferedReader.readLine();
                    if (receiveString == null) {
                        break;
                    }
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e2) {
            Log.e("login activity", "Can not read file: " + e2.toString());
        }
        return ret;
    }

    private void writeFile(String contents) {
        try {
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(this.theContext.openFileOutput(this.fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(contents);
            outputStreamWriter.close();
        } catch (IOException e) {
            // Write failures are only logged; the caller is not told, and the in-memory PIN is
            // unaffected.
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void load() {
        restoreValue(readFile());
    }

    public void save() {
        writeFile(currentValue());
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
