/*
 * Declares a Play services session: connect and disconnect, state checks, scopes, token, session
 * id and features, callbacks and subscriptions, an auth request and the account name.
 */
package app.playservices;

import i3.p_2;

import java.util.Set;

public interface PlaySession {
    void addCallbacks(O0.c_2 connectionCallbacks);

    void addSubscription(p_2 subscription);

    void connect();

    void disconnect();

    Set getScopes();

    String getToken();

    int getSessionId();

    q1.c_2[] getFeatures();

    boolean isConnected();

    boolean isConnecting();

    boolean isReady();

    void requestAuth(t1.d_2 listenerHandle, Set set);

    void setAccountName(String str);
}
