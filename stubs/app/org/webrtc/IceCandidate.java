// Stand-in for the WebRTC library's IceCandidate, carrying data-channel frames over TCP.
package org.webrtc;

public class IceCandidate {
	public final String sdpMid, sdp;
	public final int sdpMLineIndex;
	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
