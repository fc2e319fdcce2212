package com.talrelor.blockfighter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.util.Random;
import java.util.regex.Pattern;

/*
 * Create class to extend the class AppClient
 *
 */
public class MyAppClient extends AppClient {
    Context context;
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor prefsEditor = null;
    // The first battle number of the last match asked for: the room number of a private room.
    int roomId;

    public MyAppClient(String host, Context ctx)
    {
        super(host);
        context = ctx;
    }

    @Override
    public int waitForReply() throws InterruptedException
    {
        return super.waitForReply();
    }

    @Override
    public int startMatch(byte playerType, byte numberOfReadyDids, int[] myDids) throws IOException, InterruptedException
    {
        roomId = myDids[0];
        return super.startMatch(playerType, numberOfReadyDids, myDids);
    }

    @Override
    public int login(String userName, int gameId, short playerType, int timeout) throws Exception
    {
        return super.login(userName, gameId, playerType, timeout);
    }

    /**
     * Returns the id cached under "keyAid" if there is one. On API 23 or later with skipAccounts set, it
     * returns "" without reading accounts or caching anything. Otherwise it tries the first
     * e-mail-shaped Google account, then any e-mail-shaped account, and as a last resort builds an
     * id from the device id. The result is cached, so later calls return the same id.
     */
    public String getAId(boolean skipAccounts)
    {
        Log.v(logTag, "MyAppClient:: getAId()");

        // Created on first use and reused by later calls.
        if ((prefs == null) || (prefsEditor == null))
        {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = prefs.edit();
        }
        String aid = prefs.getString("keyAid", "");
        if (aid.length() > 0)
        {
            return aid;
        }

        if ((Build.VERSION.SDK_INT >= 23) && skipAccounts)
            return "";

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] q = AccountManager.get(context).getAccountsByType("com.google");
        String account = "";
        for (Account account2 : q)
        {
            if (emailPattern.matcher(account2.name).matches())
            {
                account = account2.name;
                break;
            }
        }

        if (account.indexOf("@") == -1)
        {
            Account[] accounts = AccountManager.get(context.getApplicationContext()).getAccounts();
            for (Account account2 : accounts)
            {
                if (emailPattern.matcher(account2.name).matches())
                {
                    account = account2.name;
                    break;
                }
            }

            if (account.indexOf("@") == -1)
            {
                //Make up the user id from device id
                int did = getDeviceId();
                account = "";
                account += did;
                // Appends a random number from 0 to 9999 without padding; for example, device id
                // 12345 and 42 give "1234542".
                account += new Random(System.currentTimeMillis()).nextInt(10000);

                account += "@player.example";
            }
        }
        prefsEditor.putString("keyAid", account);
        prefsEditor.commit();
        return account;
    }

    @Override
    public int stop() throws IOException, InterruptedException
    {
        return super.stop();
    }

    @Override
    public void closeConnection() throws IOException, InterruptedException
    {
        super.closeConnection();
    }

    /**
     * Ends the match and closes the link. Returns the server's answer to the stop, or -1 when not
     * connected.
     */
    public int disconnect() throws IOException, InterruptedException
    {
        if (!socket.isConnected() || socket.isClosed())
            return -1;
        try
        {
            return stop();
        }
        finally
        {
            closeConnection();
        }
    }

    public int getRoomId()
    {
        return roomId;
    }

    /**
     * Reads every other character of ANDROID_ID as a hex digit and weights the nth one by 8^n; for
     * example, "1a2b" gives 1 + 2*8 = 17. A 16-character id stays below about 36 million, well
     * within int range.
     */
    public int getDeviceId()
    {
        Log.v(logTag, "MyAppClient:: getDeviceId()");

        int did = 0;
        String did0 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        did0 = did0.toLowerCase();
        char[] carr = did0.toCharArray();

        int b = 0;
        for (int i = 0; i < carr.length; i += 2)
        {
            b = carr[i] <= '9' ? (carr[i] - '0') : (carr[i] - 'a' + 10);
            did += b * Math.pow(8, i/2);
        }
        return did;
    }
}
