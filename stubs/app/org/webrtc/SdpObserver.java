// Stand-in for the WebRTC library's SdpObserver, carrying data-channel frames over TCP.
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);
	void onSetSuccess();
	void onCreateFailure(String error);
	void onSetFailure(String error);
}
