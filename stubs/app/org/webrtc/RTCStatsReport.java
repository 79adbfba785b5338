// Stand-in for the WebRTC library's RTCStatsReport, carrying data-channel frames over TCP.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
	private final Map<String, RTCStats> stats;
	RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
	public Map<String, RTCStats> getStatsMap() { return stats; }
}
