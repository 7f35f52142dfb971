package com.velvetec.rdp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.velvetec.util.Utilites;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the running processes, and among them the remote desktop sessions.
 */
public class ProcessManager {

    /**
     * Parts of a process name that mark a remote desktop or screen sharing session.
     */
    private static final String[] RDP_MARKERS = {"rdp", "vnc", "remotedesktop", "teamviewer"};

    private final Context context;

    public ProcessManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the list off the UI thread and posts it as what = 102.
     */
    public void requestRunningProcessesList(final Handler handler) {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return Utilites.getRunningProcesses(context);
            }

            @Override
            protected void onPostExecute(List<String> processes) {
                handler.sendMessage(Message.obtain(handler, 102, processes));
            }
        }.execute();
    }

    public ArrayList<String> createRunningRDPLIst() {
        ArrayList<String> sessions = new ArrayList<String>();
        for (String process : Utilites.getRunningProcesses(context)) {
            String name = process.toLowerCase(Locale.US);
            for (String marker : RDP_MARKERS) {
                if (name.contains(marker)) {
                    sessions.add(process);
                    break;
                }
            }
        }
        return sessions;
    }
}
