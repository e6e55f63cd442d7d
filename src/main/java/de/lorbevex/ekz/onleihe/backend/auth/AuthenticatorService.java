/*
 * Hosts the account authenticator as a bound service. onCreate builds one
 * LoginAccountAuthenticator, and onBind hands out that instance's binder to every client that
 * binds.
 */
package de.lorbevex.ekz.onleihe.backend.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private AbstractAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new LoginAccountAuthenticator(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
