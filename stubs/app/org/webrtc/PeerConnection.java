// Stand-in for the WebRTC library's PeerConnection, carrying data-channel frames over TCP.
package org.webrtc;

import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class PeerConnection {
	public enum IceTransportsType { ALL }
	public enum CandidateNetworkPolicy { ALL, LOW_COST }
	public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }
	public enum IceGatheringState { COMPLETE }
	public enum SignalingState {}

	// No STUN server is contacted: the only candidate is loopback.
	public static class IceServer {
		public static Builder builder(String url) { return new Builder(); }
		public static class Builder { public IceServer createIceServer() { return new IceServer(); } }
	}

	public static class RTCConfiguration {
		public IceTransportsType iceTransportsType = IceTransportsType.ALL;
		public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
		public RTCConfiguration(List<IceServer> iceServers) {}
	}

	public interface Observer {
		void onSignalingChange(SignalingState state); void onIceConnectionChange(IceConnectionState state);
		void onIceConnectionReceivingChange(boolean receiving); void onIceGatheringChange(IceGatheringState state);
		void onIceCandidate(IceCandidate candidate); void onIceCandidatesRemoved(IceCandidate[] candidates);
		void onAddStream(MediaStream stream); void onRemoveStream(MediaStream stream);
		void onDataChannel(DataChannel channel); void onRenegotiationNeeded();
	}

	private final Observer observer;
	private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "webrtc-signaling"); t.setDaemon(true); return t; });
	private volatile DataChannel channel;
	private volatile SessionDescription local;
	private volatile boolean remoteSet;

	PeerConnection(Observer observer) { this.observer = observer; }

	public DataChannel createDataChannel(String label, DataChannel.Init init) { return channel = new DataChannel(); }

	public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
		signaling.execute(() -> {
			if (channel == null) { sdp.onCreateFailure("No data channel."); return; }
			long session = new SecureRandom().nextLong() & Long.MAX_VALUE;
			sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sctp-port:5000\r\n"));
		});
	}

	public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
		signaling.execute(() -> {
			if (description.type != SessionDescription.Type.OFFER) { sdp.onSetFailure("Not an offer."); return; }
			local = description;
			sdp.onSetSuccess();
			signaling.execute(() -> {
				IceCandidate host = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
				local = new SessionDescription(local.type, local.description + "a=" + host.sdp + "\r\n");
				observer.onIceCandidate(host);
				observer.onIceGatheringChange(IceGatheringState.COMPLETE);
			});
		});
	}

	public SessionDescription getLocalDescription() { return local; }

	public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
		signaling.execute(() -> {
			InetSocketAddress address = tcpCandidate(description.description);
			DataChannel target = channel;
			if (local == null || target == null || address == null) { sdp.onSetFailure("No usable tcp candidate."); return; }
			remoteSet = true; sdp.onSetSuccess();
			Thread network = new Thread(() -> connect(target, address), "webrtc-network");
			network.setDaemon(true); network.start();
		});
	}

	// first "a=candidate:" line with " tcp "; its fields after the prefix: 4 address, 5 port
	private static InetSocketAddress tcpCandidate(String sdp) {
		for (String line : sdp.split("\r?\n")) if (line.startsWith("a=candidate:") && line.contains(" tcp ")) {
			String[] f = line.substring(12).split(" ");
			try { return new InetSocketAddress(f[4], Integer.parseInt(f[5])); } catch (RuntimeException bad) { return null; }
		}
		return null;
	}

	private void connect(DataChannel target, InetSocketAddress address) {
		Socket socket = new Socket();
		try { socket.connect(address, 10_000); if (!target.attach(socket)) return; }
		catch (Exception e) {
			try { socket.close(); } catch (Exception ignored) {}
			if (target.ended()) observer.onIceConnectionChange(IceConnectionState.FAILED);
			return;
		}
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		target.readFrames();
		if (target.ended()) observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
	}

	public void getStats(RTCStatsCollectorCallback callback) {
		signaling.execute(() -> {
			Map<String, RTCStats> stats = new LinkedHashMap<>();
			SessionDescription mine = local;
			if (mine != null) for (String line : mine.description.split("\r\n")) if (line.startsWith("a=candidate:")) {
				Map<String, Object> m = new HashMap<>(); m.put("candidateType", "host"); m.put("protocol", "udp");
				stats.put("local-candidate-" + stats.size(), new RTCStats("local-candidate", m));
			}
			if (remoteSet) {
				boolean open = channel.state() == DataChannel.State.OPEN;
				Map<String, Object> m = new HashMap<>(); m.put("state", open ? "succeeded" : "failed"); m.put("nominated", open);
				stats.put("candidate-pair", new RTCStats("candidate-pair", m));
			}
			callback.onStatsDelivered(new RTCStatsReport(stats));
		});
	}

	public void close() { DataChannel c = channel; if (c != null) c.close(); }
	public void dispose() { close(); signaling.shutdown(); }
}
