// Stand-in for the WebRTC library's PeerConnectionFactory, carrying data-channel frames over TCP.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
	private static volatile boolean initialized;
	private volatile boolean disposed;

	public static void initialize(InitializationOptions options) { initialized = true; }
	public static Builder builder() { return new Builder(); }

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
		if (disposed) throw new IllegalStateException("factory disposed");
		return new PeerConnection(observer);
	}
	public void dispose() { disposed = true; }

	public static class InitializationOptions {
		public static Builder builder(Context context) { return new Builder(); }
		public static class Builder {
			public Builder setEnableInternalTracer(boolean enable) { return this; }
			public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
		}
	}

	// Not applied: the stand-in only uses loopback.
	public static class Options { public int networkIgnoreMask; }

	public static class Builder {
		public Builder setOptions(Options options) { return this; }
		public PeerConnectionFactory createPeerConnectionFactory() {
			if (!initialized) throw new IllegalStateException("initialize was not called");
			return new PeerConnectionFactory();
		}
	}
}
