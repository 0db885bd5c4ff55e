/*
 * Stand-in for com.samsung.android.sdk.accessory.SAAgent of the Samsung Accessory SDK, which no
 * registry serves: the phone-side service that peer agents connect to. A running agent is found by
 * its name, as the framework finds it through the service profile; it accepts each connection
 * request with a new socket of its socket class and reports it on the main thread. The SDK's
 * receivers start the agents that the service profile names.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public abstract class SAAgent extends Service {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1029;

    /** The running agents by name. */
    private static final Map<String, SAAgent> AGENTS = new HashMap<>();

    private final String name;
    private final Class<? extends SASocket> socketClass;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AGENTS) {
            AGENTS.put(name, this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AGENTS) {
            if (AGENTS.get(name) == this) AGENTS.remove(name);
        }
        super.onDestroy();
    }

    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    /**
     * Starts the agent of each serviceProfile (its serviceImpl) in the app's service profile file,
     * the res/xml file that the AccessoryServicesLocation meta-data names.
     */
    static void startAgents(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String location = metaData.getString("AccessoryServicesLocation");
            String name = location.substring(location.lastIndexOf('/') + 1, location.lastIndexOf('.'));
            XmlResourceParser parser = context.getResources().getXml(
                    context.getResources().getIdentifier(name, "xml", context.getPackageName()));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "serviceProfile".equals(parser.getName())) {
                    String serviceImpl = parser.getAttributeValue(null, "serviceImpl");
                    if (serviceImpl != null) {
                        context.startService(new Intent().setClassName(context, serviceImpl));
                    }
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.e("SAAgent", "Cannot read the accessory service profile", e);
        }
    }

    static SAAgent find(String name) {
        synchronized (AGENTS) {
            return AGENTS.get(name);
        }
    }

    /**
     * Accepts a peer's connection request. A peer that is already connected keeps its socket and
     * is answered CONNECTION_ALREADY_EXIST; otherwise a new socket (made through the socket class's
     * public no-argument constructor) is joined to it.
     */
    void acceptServiceConnection(final SAPeerAgent peerAgent) {
        final SASocket socket;
        final int result;
        if (peerAgent.socket != null) {
            socket = peerAgent.socket;
            result = CONNECTION_ALREADY_EXIST;
        } else {
            try {
                socket = socketClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot make a " + socketClass.getName(), e);
            }
            socket.connect(peerAgent);
            result = CONNECTION_SUCCESS;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onServiceConnectionResponse(peerAgent, socket, result);
            }
        });
    }
}
