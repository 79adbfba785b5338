// Stand-in for the WebRTC library's MediaStream, carrying data-channel frames over TCP.
package org.webrtc;

public class MediaStream {}
