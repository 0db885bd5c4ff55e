/*
 * Relays peer search results and peer availability changes from the accessory adapter to an
 * SAAgent. Search results are posted through the agent's c_2 object and dropped when c_2 is null.
 * Update callbacks call the agent directly, on whatever thread invokes them.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.List;

final class SAAgent$4 implements SAAdapter.c {
    final SAAgent agent;

    SAAgent$4(SAAgent agent) {
        this.agent = agent;
    }

    @Override // com.samsung.accessory.api.SAAdapter.c
    public final void a(final int result, final List<SAPeerAgent> list) {
        if (this.agent.c_2 != null) {
            this.agent.c_2.post(new Runnable() {
                private SAAgent$4 outer;

                {
                    this.outer = SAAgent$4.this;
                }

                @Override // java.lang.Runnable
                public final void run() {
                    // This runs first, before any response reaches the agent.
                    SAAgent.access$5900(this.outer.agent);
                    // Result 0 means peers were found. Each peer gets its own callback with status
                    // 0, and an empty list produces no callback at all.
                    if (result == 0) {
                        for (SAPeerAgent peerAgent : list) {
                            Log.i(SAAgent.a_2, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + getClass().getSimpleName());
                            this.outer.agent.onFindPeerAgentResponse(peerAgent, 0);
                        }
                        return;
                    }
                    Log.d(SAAgent.a_2, "no matching peers found  send  null  to indicate UI");
                    // Any nonzero result yields a single callback with a null peer, passing the
                    // result code through unchanged.
                    this.outer.agent.onFindPeerAgentResponse(null, result);
                }
            });
        }
    }

    @Override // com.samsung.accessory.api.SAAdapter.c
    public final void b(int i, List<SAPeerAgent> list) {
        // Only codes 1 and 2 are forwarded, with each peer reported separately. Any other code is
        // ignored silently.
        if (i == 1) {
            for (SAPeerAgent peerAgent : list) {
                Log.i(SAAgent.a_2, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(peerAgent, 1);
            }
        } else if (i == 2) {
            for (SAPeerAgent peerAgent : list) {
                Log.i(SAAgent.a_2, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(peerAgent, 2);
            }
        }
    }
}
