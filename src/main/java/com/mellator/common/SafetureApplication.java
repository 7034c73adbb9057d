/*
 * Application base that builds the logger, server client, proxy and ApplicationState once when the
 * process starts and hands them out through getters. The order matters: ApplicationState's
 * constructor takes the logger from this application, and the proxy needs the server client.
 */
package com.mellator.common;

import android.app.Application;

import com.mellator.common.server.ServerClient;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

public abstract class SafetureApplication extends Application {
    private static final String TAG = "SafetureApplication";
    private ApplicationState applicationState;
    private ServerClient server;
    private ServerProxy proxy;
    private Logger logger;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = Util.createLogger(this);

        logger.debug(TAG +" - onCreate");

        server = new ServerClient(logger);
        proxy = new ServerProxy(getApplicationContext(), server, logger);
        applicationState = new ApplicationState(getApplicationContext(), proxy);
    }

    public ServerProxy getServerProxy() {
        return proxy;
    }

    public Logger getLogger() {
        return logger;
    }

    public ApplicationState getApplicationState() { return applicationState; }
}
