package com.pelrovo.agent.android.ruem.agent;

import android.os.Build;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Determine if Android device is rooted
 */
public class DeviceRootDetector {

    private static String LOGTAG = Constants.LOG_PREFIX + DeviceRootDetector.class.getSimpleName();

    // Apk file that identifies SuperUser is present on device
    private static File SUPERUSER_APK_FILE = new File("/system/app/Superuser.apk");

    private static String[] SU_COMMAND = new String[]{"/system/xbin/which", "su"};

    private static final String TEST_KEYS_TAG = "test-keys";

    /**
     * Method for determining if this Android device is rooted. On rooted systems certain
     * applications can be given super user (called "root") privileges that are otherwise
     * not available.
     *
     * @return <code>true</code> if this Android device is rooted, <code>false</code> if not
     * or if this could not be determined
     */
    public static boolean isDeviceRooted() {

        // Checks run cheapest first and stop at the first hit. The build-tag read needs no I/O and
        // the file check one stat call. A process is started only when both return false.
        return hasTestKeys()
               || hasSuperuserApk()
               || hasSuCommandOutput();
    }

    /**
     * Run "which su" in the shell and determine whether we get output
     */
    private static boolean hasSuCommandOutput() {

        // Any line printed by "which su" counts as a hit. No output at all yields false.
        ArrayList<String> response = new ArrayList<String>();

        String thisLine = null;
        BufferedReader reader = null;

        Process process;
        try {
            // If the command cannot be started, exec throws and the device is reported as not
            // rooted rather than failing the caller.
            process = Runtime.getRuntime()
                    .exec(SU_COMMAND);
        } catch (Exception ex) {
            return false;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } catch (Exception ex) {

            Utility.zlogE(LOGTAG, SU_COMMAND.toString(), ex);
            process.destroy();

            return false;
        } catch (OutOfMemoryError e){
            Utility.zlogE(LOGTAG, e.getMessage());
        }

        try {
            if (reader != null) {
                while ((thisLine = reader.readLine()) != null) {
                    response.add(thisLine);
                }
            }
        } catch (Exception ex) {
            Utility.zlogE(LOGTAG, SU_COMMAND.toString(), ex);
            return false;
        } catch (OutOfMemoryError e){
            Utility.zlogE(LOGTAG, e.getMessage());
        } finally {
            // Reader and process are released on every path out of the read loop, including after
            // an exception.
            Utility.close(reader);
            process.destroy();
        }

        // True only when at least one line was read, whatever its content.
        return response.size() > 0;
    }

    /**
     * Determine if Superuser.apk is present on device
     */
    private static boolean hasSuperuserApk() {
        try {
            return SUPERUSER_APK_FILE.exists() ? true : false;
        } catch (Exception ex) {

            Utility.zlogE(LOGTAG, SUPERUSER_APK_FILE.toString(), ex);

            return false;
        }
    }

    /**
     * Look at build tags for test keys tag
     */
    private static boolean hasTestKeys() {

        String tags = Build.TAGS;
        // Build.TAGS can be null. Missing tags count as not rooted, so this check alone never
        // throws.
        return tags != null && tags.contains(TEST_KEYS_TAG);
    }
}
