// Stand-in for the WebRTC library's RTCStatsCollectorCallback, carrying data-channel frames over TCP.
package org.webrtc;

public interface RTCStatsCollectorCallback {
	void onStatsDelivered(RTCStatsReport report);
}
