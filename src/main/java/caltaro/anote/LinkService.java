package caltaro.anote;

import android.os.RemoteException;

/**
 * The link service of the communication app: sends a text to a subscriber. MainActivity holds it
 * while the service is bound.
 */
public interface LinkService {
    void sendMessage(String to, String text) throws RemoteException;
}
