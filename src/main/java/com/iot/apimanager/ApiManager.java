/*
 * Exposes device-control calls through three routes: broadcasting custom action intents to a
 * receiver outside this class (shutdown, reboot, power schedules, system bars, date and time, USB
 * mode, screenshot), running shell commands through su (GPIO writes, silent install and
 * uninstall), and reading identity data from NVRAM through the vendor INvram HAL service or from
 * system properties. Every instance holds one Context, given at construction, and all broadcasts,
 * package lookups and activity launches go through it. No call needs another to run first. Most
 * failures are logged and end as false, an empty string or no effect rather than an exception.
 */
package com.iot.apimanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import vendor.mediatek.hardware.nvram.V1_0.INvram;

public class ApiManager {

    public String TAG = "ApiManager";
    public String VERSION = "2020.04.10";
    /**
     * Action strings for the broadcasts below; a receiver must listen for exactly these values, so
     * changing one breaks that call silently.
     */
    public String ACTION_REBOOT        = "com.action.reboot";
    public String ACTION_SHUTDOWN      = "com.action.shutdown";
    public String ACTION_POWERON       = "com.action.setPowerOn";
    public String ACTION_POWEROFF      = "com.action.setPowerOff";
    public String ACTION_SHOWSTATUSBAR = "com.action.showStatusBar";
    public String ACTION_HIDESTATUSBAR = "com.action.hideStatusBar";
    public String ACTION_SHOWNAVIGATIONBAR = "com.action.showNavigationBar";
    public String ACTION_HIDENAVIGATIONBAR = "com.action.hideNavigationBar";
    public String ACTION_SETDATE = "com.action.setdate";
    public String ACTION_SCREENSHOT = "com.action.screenshot";
    /**
     * System property keys read by getSN and getIMEI.
     */
    public String PROPERTY_KEY_SN = "ro.serialno";
    public String PROPERTY_KEY_SIM1 = "gsm.imei.slot1";
    public String PROPERTY_KEY_SIM2 = "gsm.imei.slot2";
    /**
     * NVRAM record names passed to INvram.readFileByName.
     */
    public String MAC_ADDRESS_FILENAME = "/vendor/nvdata/APCFG/APRDEB/WIFI";
    public String BT_ADDRESS_FILENAME = "/vendor/nvdata/APCFG/APRDEB/BT_Addr";
    /**
     * Sysfs GPIO node that SetGpioValue writes its commands into.
     */
    public String GPIO_PATH = "/sys/class/misc/mtgpio/pin";
    /**
     * The Wi-Fi record holds the address after a 4-byte prefix; the BT record holds it from byte
     * 0. Both addresses are 6 bytes long.
     */
    public int MAC_ADDRESS_OFFSET = 4;
    public int MAC_ADDRESS_DIGITS = 6;
    public int BT_ADDRESS_OFFSET = 0;

    /**
     * The context must stay valid for the lifetime of this object, since every broadcast and
     * package operation uses it.
     */
    public ApiManager(Context context) {
        mContext = context;
    }

    public Context mContext;

    public String GetVersion() {
        Log.v(TAG,"GetVersion = " + VERSION);
        return VERSION;
    }

    /**
     * Issues three writes to the GPIO node: mode 0, then direction 0, then the output value. Mode
     * and direction come before the value. Each write runs in its own su process through
     * RootCommand, so nothing is reported back if one of them fails.
     */
    public void SetGpioValue(int pin,int value) {
        Log.v(TAG,"SetGpioValue pin=" + pin + " value=" + value);
        RootCommand("echo -wmode " + pin + " 0 > " + GPIO_PATH);
        RootCommand("echo -wdir  " + pin + " 0 > " + GPIO_PATH);
        RootCommand("echo -wdout " + pin + " " + value + " > " + GPIO_PATH);
    }

    /**
     * Only sends the broadcast; the receiver does the actual shutdown, and nothing here confirms
     * that it happened.
     */
    public void Shutdown() {
        Log.v(TAG,"Shutdown now!");
        Intent intent = new Intent(ACTION_SHUTDOWN);
        mContext.sendBroadcast(intent);
    }

    public void Reboot() {
        Log.v(TAG,"Reboot now!");
        Intent intent = new Intent(ACTION_REBOOT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs "pm install -r" in a root shell (-r replaces an already installed package). It waits
     * for the shell to exit, then reads all of stderr and then all of stdout. It returns true only
     * when neither output contains "Failure"; any exception yields false. With isLaunch set, it
     * starts the new app's launch activity only after a successful install.
     */
    public boolean InstallOnBackground(String apk,boolean isLaunch) {
        Log.v(TAG,"InstallOnBackground apk=" + apk + " isLaunch=" + isLaunch);

        boolean result = false;

        DataOutputStream dataOutputStream = null;

        BufferedReader errorStream = null;

        BufferedReader successStream = null;

        Process process = null;

        try {

            process = Runtime.getRuntime().exec("su");

            dataOutputStream = new DataOutputStream(process.getOutputStream());

            // The path is quoted, so spaces or shell metacharacters in it reach pm as one
            // argument.
            String command = "pm install -r " + shellQuote(apk) + "\n";

            dataOutputStream.write(command.getBytes(Charset.forName("UTF-8")));

            // "exit" closes the su shell so that waitFor can return.
            dataOutputStream.writeBytes("exit\n");

            dataOutputStream.flush();

            process.waitFor();

            //Print error
            errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            StringBuilder errorMsg = new StringBuilder();

            String line;

            while ((line = errorStream.readLine()) != null) {
                errorMsg.append(line);
            }
            Log.v(TAG,"silent install error message:" + errorMsg);

            //Print success
            StringBuilder successMsg = new StringBuilder();

            successStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = successStream.readLine()) != null) {

                successMsg.append(line);
            }

            Log.v(TAG,"silent install success message:" + successMsg);

            // Success is judged from pm's text output, not from the process exit code.
            if (!errorMsg.toString().contains ("Failure") && !successMsg.toString().contains ("Failure")) {
                result = true;
                if (isLaunch) {
                    PackageManager pm = mContext.getPackageManager();
                    // The install output names no package, so the name is read from the APK.
                    PackageInfo info = pm.getPackageArchiveInfo(apk, 0);
                    if (info != null){
                        mContext.startActivity(pm.getLaunchIntentForPackage (info.packageName));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs on success and on failure alike; errors while closing are swallowed so
            // that result is still returned.
            try {
                if (process != null) {
                    process.destroy();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (errorStream != null) {
                    errorStream.close();
                }
                if (successStream != null) {
                    successStream.close();
                }
            } catch (Exception e) {

            }

        }
        return result;
    }

    /**
     * Runs "pm uninstall" through RootCommand, so the caller gets no success or failure
     * indication.
     */
    public void UninstallOnBackground(String packageName) {
        Log.v(TAG,"UninstallOnBackground packageName=" + packageName);

        RootCommand("pm uninstall " + shellQuote(packageName));

    }

    // Wraps a value in single quotes so the shell passes it as one literal argument
    private String shellQuote(String arg) {
        // Each embedded quote becomes '\'' (close quote, escaped quote, reopen quote). For
        // example, a'b becomes 'a'\''b'. A null argument becomes the literal word null through
        // String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Broadcasts the schedule with every extra as a string. "total" is the weekday bit mask from
     * getDaysTotal, or "0" when weeks is null. "enable" is "1" or "0". SetPowerOffTime builds the
     * same extras under the power-off action.
     */
    public void SetPowerOnTime(int hours,int minutes,int[] weeks,boolean enabled) {
        Log.v(TAG,"SetPowerOnTime hours=" + hours + " minutes=" + minutes + " repeat=" + weeks + " enable=" + enabled);

        Intent intent = new Intent(ACTION_POWERON);
        intent.putExtra("hours", hours + "");
        intent.putExtra("minutes", minutes + "");
        if (weeks == null) {
            intent.putExtra("total", "0");
        } else {
            intent.putExtra("total", getDaysTotal(weeks) + "");
        }
        if (enabled) {
            intent.putExtra("enable", "1");
        } else {
            intent.putExtra("enable", "0");
        }
        mContext.sendBroadcast(intent);
    }

    public void SetPowerOffTime(int hours,int minutes,int[] weeks,boolean enabled) {
        Log.v(TAG,"SetPowerOffTime hours=" + hours + " minutes=" + minutes + " repeat=" + weeks + " enable=" + enabled);

        Intent intent = new Intent(ACTION_POWEROFF);
        intent.putExtra("hours", hours + "");
        intent.putExtra("minutes", minutes + "");
        if (weeks == null) {
            intent.putExtra("total", "0");
        } else {
            intent.putExtra("total", getDaysTotal(weeks) + "");
        }
        if (enabled) {
            intent.putExtra("enable", "1");
        } else {
            intent.putExtra("enable", "0");
        }
        mContext.sendBroadcast(intent);
    }

    // Packs the per-day flags into a bit mask, bit i set when days[i] == 1
    private int getDaysTotal(int[] days) {
        // Bit positions follow array indices, and any value other than 1 leaves the bit clear.
        // Example: {1,0,1,0,0,0,0} gives 1 | 4 = 5. Arrays longer than 32 entries wrap, because 1
        // << i uses only the low five bits of i.
        int total = 0;
        for (int i = 0; i < days.length; i++) {
            if (days[i] == 1) {
                total = total | (1 << i);
            } else {
                total = total & ~(1 << i);
            }
        }
        return total;
    }

    /**
     * Picks the show or hide action from the flag and broadcasts it with no extras.
     */
    public void SetStatusBar(boolean enable) {
        Log.v(TAG,"SetStatusBar state=" + enable);
        String action = "";
        if (enable) {
            action = ACTION_SHOWSTATUSBAR;
        } else {
            action = ACTION_HIDESTATUSBAR;
        }

        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    public void SetNavigationBar(boolean enable) {
        Log.v(TAG,"SetStatusBar enable=" + enable);
        String action = "";
        if (enable) {
            action = ACTION_SHOWNAVIGATIONBAR;
        } else {
            action = ACTION_HIDENAVIGATIONBAR;
        }

        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * SetDate and SetTime share ACTION_SETDATE and differ only in their extras, which are ints
     * here, unlike the string extras of the power schedule.
     */
    public void SetDate(int year,int month,int day) {
        Log.v(TAG,"SetDate year=" + year + " month=" + month + " day=" + day);
        Intent intent = new Intent();
        intent.putExtra("set_year",year);
        intent.putExtra("set_month",month);
        intent.putExtra("set_day",day);
        intent.setAction(ACTION_SETDATE);
        mContext.sendBroadcast(intent);

    }

    public void SetTime(int hourOfDay,int minute) {
        Log.v(TAG,"SetTime hourOfDay=" + hourOfDay + " minute=" + minute);
        Intent intent = new Intent();
        intent.putExtra("set_hourOfDay",hourOfDay);
        intent.putExtra("set_minute",minute);
        intent.setAction(ACTION_SETDATE);
        mContext.sendBroadcast(intent);

    }

    /**
     * Only "host" and "device" send a broadcast; any other string does nothing, and a null mode
     * throws NullPointerException.
     */
    public void SetUsbMode(String mode) {
        Log.v(TAG,"SetUsbMode mode=" + mode);
        if (mode.equals("host")) {
            Intent intent = new Intent();
            intent.setAction("com.action.usb.host");
            mContext.sendBroadcast(intent);
        } else if (mode.equals("device")){
            Intent intent = new Intent();
            intent.setAction("com.action.usb.device");
            mContext.sendBroadcast(intent);
        }
    }

    public void SetScreenShot() {
        Log.v(TAG,"SetScreenShot");
        Intent intent = new Intent();
        intent.setAction(ACTION_SCREENSHOT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Pipes one command line into a su shell, followed by "exit", and waits for the shell to end.
     * Output is read only as far as is.available() reports at that moment. Exceptions are printed
     * and not rethrown, so callers cannot tell success from failure.
     */
    public void RootCommand(String command) {
        Log.v(TAG,"RootCommand command=" + command);
        Process process = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            is = new DataInputStream(process.getInputStream());
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                process.destroy();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Reads 10 bytes (the 4-byte offset plus the 6 address bytes) of the Wi-Fi NVRAM record. The
     * check below expects two characters per byte, so at least 20 characters. It returns "" when
     * the service is missing, the read throws, or the string is too short.
     */
    public String getLocalMacAddress() {
        StringBuffer nvramBuf = new StringBuffer();
        try {
            INvram agent = INvram.getService();
            if (agent == null) {
                Log.e(TAG, "NvRAMAgent is null");
                return "";
            }
            String buff = null;
            try {
                buff = agent.readFileByName(MAC_ADDRESS_FILENAME, MAC_ADDRESS_OFFSET+MAC_ADDRESS_DIGITS);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            if (buff.length() < (MAC_ADDRESS_OFFSET+MAC_ADDRESS_DIGITS)*2) {
                return "";
            }
            int macLen = buff.length() - 1;
            // The loop skips the 8 prefix characters and joins the pairs with colons. Tracing a
            // 20-character string: macLen is 19, so i runs over 8, 10, 12, 14 and 16, each
            // appending a pair and ":". At i = 18, the test 20 < 19 fails, so the tail is appended
            // with no colon. The result is six pairs, "xx:xx:xx:xx:xx:xx".
            for (int i = MAC_ADDRESS_OFFSET * 2; i < macLen; i += 2) {
                if (i + 2 < macLen) {
                    nvramBuf.append(buff.substring(i, i + 2));
                    nvramBuf.append(":");
                } else {
                    nvramBuf.append(buff.substring(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,"getLocalMacAddress wifi mac faild");
            return "";
        }
        Log.v(TAG,"getLocalMacAddress wifi mac=" + nvramBuf.toString());
        return nvramBuf.toString();
    }

    /**
     * Same read and formatting as getLocalMacAddress, but on the BT record with offset 0. It needs
     * at least 12 characters, and the pairs start at index 0.
     */
    public String getLocalBtAddress() {
        StringBuffer nvramBuf = new StringBuffer();
        try {
            INvram agent = INvram.getService();
            if (agent == null) {
                Log.e(TAG, "NvRAMAgent is null");
                return "";
            }
            String buff = null;
            try {
                buff = agent.readFileByName(BT_ADDRESS_FILENAME, BT_ADDRESS_OFFSET+MAC_ADDRESS_DIGITS);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            if (buff.length() < (BT_ADDRESS_OFFSET+MAC_ADDRESS_DIGITS)*2) {
                return "";
            }
            int macLen = buff.length() - 1;
            for (int i = BT_ADDRESS_OFFSET * 2; i < macLen; i += 2) {
                if (i + 2 < macLen) {
                    nvramBuf.append(buff.substring(i, i + 2));
                    nvramBuf.append(":");
                } else {
                    nvramBuf.append(buff.substring(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG,"getLocalBtAddress Bt mac faild");
            return "";
        }
        Log.v(TAG,"getLocalBtAddress Bt mac=" + nvramBuf.toString());
        return nvramBuf.toString();
    }

    /**
     * Slot numbers are 1-based. Any slot other than 1 or 2 returns "", and an unset property also
     * comes back as "" from SystemProperties.get.
     */
    public String getIMEI(int slot) {
        if (slot == 1) {
            Log.v(TAG,"getIMEI = " + SystemProperties.get(PROPERTY_KEY_SIM1));
            return SystemProperties.get(PROPERTY_KEY_SIM1);
        } else if (slot == 2) {
            Log.v(TAG,"getIMEI = " + SystemProperties.get(PROPERTY_KEY_SIM2));
            return SystemProperties.get(PROPERTY_KEY_SIM2);
        }
        return "";
    }

    /**
     * Returns the ro.serialno property, which is "" when it is unset.
     */
    public String getSN() {
        Log.v(TAG,"getSN = " + SystemProperties.get(PROPERTY_KEY_SN));
        return SystemProperties.get(PROPERTY_KEY_SN);
    }
}
