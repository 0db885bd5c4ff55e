package com.lorraren.wear;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.WidgetPacket;

/**
 * Stands in for the host of the Wear data layer (Google Play services and the paired device),
 * which is not here: it hands the app's listeners messages and capabilities as the host does, and
 * {@link ApiClient} is a connected API client that keeps the calls the app makes through it.
 */
public final class WearHost {
    private static int requestId = 1;

    private WearHost() {}

    /** A message from a node, as the host delivers it; the packet is stamped as senders stamp it. */
    public static MessageEvent message(String node, String path, WidgetPacket packet) {
        packet.items.put("extra_timestamp", System.currentTimeMillis());
        return message(node, path, packet.packageUp());
    }

    /** A message from a node, as the host delivers it. */
    public static MessageEvent message(final String node, final String path, final byte[] data) {
        final int id = requestId++;
        return new MessageEvent() {
            public int getRequestId() { return id; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return node; }
        };
    }

    /** The nodes (id and display name alternating) that offer a capability. */
    public static CapabilityInfo capability(final String name, String... idsAndNames) {
        final Set<Node> nodes = new HashSet<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            final String id = idsAndNames[i], displayName = idsAndNames[i + 1];
            nodes.add(new Node() {
                public String getId() { return id; }
                public String getDisplayName() { return displayName; }
                public boolean isNearby() { return true; }
                @Override public boolean equals(Object o) { return o instanceof Node && id.equals(((Node) o).getId()); }
                @Override public int hashCode() { return id.hashCode(); }
            });
        }
        return new CapabilityInfo() {
            public String getName() { return name; }
            public Set<Node> getNodes() { return nodes; }
        };
    }

    /** The value of a private field. */
    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Puts the host's connected client where the app keeps its own. */
    public static ApiClient connect(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ApiClient client = new ApiClient();
        f.set(owner, client);
        return client;
    }

    /** The values of the given type an API call holds (its arguments), in declaration order. */
    public static <T> List<T> args(Object call, Class<T> type) throws Exception {
        List<T> result = new ArrayList<>();
        for (Field field : call.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                result.add(type.cast(field.get(call)));
            }
        }
        return result;
    }

    /** A connected API client that keeps every call enqueued on it and answers none. */
    public static class ApiClient extends GoogleApiClient {
        public final List<Object> calls = new ArrayList<>();

        /** The packets sent to other nodes with MessageApi.sendMessage, in order. */
        public List<WidgetPacket> packets() throws Exception {
            List<WidgetPacket> result = new ArrayList<>();
            for (Object call : calls) {
                for (byte[] data : args(call, byte[].class)) {
                    result.add((WidgetPacket) new ObjectInputStream(new ByteArrayInputStream(data)).readObject());
                }
            }
            return result;
        }

        @Override
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            calls.add(call);
            return call;
        }

        @Override public <L> ListenerHolder<L> registerListener(L listener) { return ListenerHolders.createListenerHolder(listener, getLooper(), "host"); }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }
        @Override public boolean isConnected() { return true; }
        @Override public boolean isConnecting() { return false; }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public void reconnect() {}
        @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public boolean hasConnectedApi(Api<?> api) { return true; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
        @Override public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {}
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {}
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {}
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) {}
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {}
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
    }
}
