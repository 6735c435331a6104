package org.example.messenger;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import caltaro.anote.LinkService;

/**
 * Stand-in for the messaging app, another program that cannot run here: the binder its link
 * service (org.example.messenger.LinkHostService) hands to MainActivity. Each message is appended
 * to link_sent.txt in the files folder as one line: address, a tab, the text with its line breaks
 * written as \n.
 */
public class LinkHostStandIn extends Binder implements LinkService {
    public static final String FILE = "link_sent.txt";
    private final File sent;

    public LinkHostStandIn(Context context) {
        sent = new File(context.getFilesDir(), FILE);
    }

    @Override
    public void sendMessage(String to, String text) throws RemoteException {
        try (FileWriter out = new FileWriter(sent, true)) {
            out.write(to + "\t" + text.replace("\n", "\\n") + "\n");
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
    }
}
