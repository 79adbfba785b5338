// Stand-in for the WebRTC library's MediaConstraints, carrying data-channel frames over TCP.
package org.webrtc;

public class MediaConstraints {}
