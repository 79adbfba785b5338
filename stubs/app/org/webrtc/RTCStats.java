// Stand-in for the WebRTC library's RTCStats, carrying data-channel frames over TCP.
package org.webrtc;

import java.util.Map;

public class RTCStats {
	private final String type;
	private final Map<String, Object> members;
	RTCStats(String type, Map<String, Object> members) { this.type = type; this.members = members; }
	public String getType() { return type; }
	public Map<String, Object> getMembers() { return members; }
}
