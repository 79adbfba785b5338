/*
 * Carries a small allowlist of backup and library requests to the home server over a WebRTC data
 * channel instead of HTTPS. Callers enter through request or libraryRead, which take a fair
 * process-wide lock, reuse or build one peer keyed by owner, network, settings and metered
 * permission, then run one exchange at a time. Building a peer creates an offer, gathers
 * candidates, seals the offer, posts it to an HTTPS introduction service and polls for the sealed
 * answer before waiting for the channel to open. Each response arrives as a JSON text header
 * followed by binary body frames, which receive assembles into a per-request future. Failures
 * store a retry deadline both in settings and in static fields, and a network change is retried at
 * once.
 */
package home.thuis.app;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class DirectBackup {
	/**
	 * Fair lock held for a whole request, so only one exchange uses the shared peer and its
	 * per-request fields at a time; waiting threads get it in arrival order.
	 */
	private static final ReentrantLock transferLock = new ReentrantLock(true);
	/**
	 * Both peers are volatile because networkChanged reads them without the lock; connecting is
	 * non-null only while connect runs.
	 */
	private static volatile DirectBackup active;
	private static volatile DirectBackup connecting;
	/**
	 * Empty retryNetwork means this process has recorded no failure yet, so the persisted deadline
	 * applies on every network.
	 */
	private static String activeKey = "", retryNetwork = "";
	/**
	 * In-process backoff deadline in epoch milliseconds, honoured only on retryNetwork.
	 */
	private static long retryAfter;
	private static volatile long networkChangeAt;
	/**
	 * Set once by networkChanged so each peer is cancelled at most one time, even if network
	 * callbacks repeat.
	 */
	private final AtomicBoolean invalidated = new AtomicBoolean();
	private volatile HttpURLConnection introductionConnection;
	/**
	 * opened completes when the channel reaches OPEN and fails on ICE failure, channel close or
	 * network change; reflexiveReady completes on the first srflx candidate; gathered completes
	 * when gathering reports COMPLETE.
	 */
	private final CompletableFuture<Void> opened = new CompletableFuture<>(), reflexiveReady = new CompletableFuture<>(), gathered = new CompletableFuture<>();
	private final CompletableFuture<Void> firstCandidate = new CompletableFuture<>();
	/**
	 * Appended on the WebRTC callback thread and copied by connect; both sides hold this object's
	 * monitor, and at most 64 candidates are kept.
	 */
	private final List<DirectSdp.Candidate> gatheredCandidates = new ArrayList<>();
	private final PeerConnectionFactory factory;
	private final PeerConnection peer;
	private final DataChannel channel;
	/**
	 * Per-request state guarded by this object's monitor: set by exchange, filled by receive and
	 * cleared when exchange returns.
	 */
	private CompletableFuture<RawResponse> response;
	private JSONObject responseHeader;
	private ByteArrayOutputStream responseBody;
	/**
	 * Largest body size a response header may announce; exchange sets it per request.
	 */
	private int responseLimit = 256 * 1024;
	private String requestId;
	/**
	 * Network at construction time; networkChanged cancels the peer once the live key differs from
	 * it.
	 */
	private final String networkKey;
	private static boolean initialized;//initialize the process-global WebRTC runtime only once
	/**
	 * candidateCount counts every candidate, including those past the 64-entry cap; exchangeCount
	 * limits response logging to the first two exchanges.
	 */
	private int candidateCount, exchangeCount;
	private volatile String phase = "starting";//current connect phase, reported when a connection attempt fails
	/**
	 * Accepts one or two STUN URLs of the form stun:host:port with a port from 1 to 65535; for
	 * example stun:host:3478 passes, while stun:host:0 or any turn: URL throws.
	 */
	private DirectBackup(Context context, JSONObject connection, boolean metered) throws Exception {
		networkKey = ServerConnection.networkKey(context);
		List<PeerConnection.IceServer> servers = new ArrayList<>();
		JSONArray urls = connection.optJSONArray("stunUrls");
		if (urls == null || urls.length() < 1 || urls.length() > 2) throw new IOException("Configure your own introduction service.");
		for (int i = 0; i < urls.length(); i++) {
			String url = urls.getString(i);
			if (!url.matches("stun:[a-zA-Z0-9.-]+:[0-9]{1,5}") || Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)) < 1 || Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)) > 65535) throw new IOException("File relays are disabled.");//only plain STUN servers are accepted
			servers.add(PeerConnection.IceServer.builder(url).createIceServer());
		}
		if (!initialized) {
			PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext()).setEnableInternalTracer(false).createInitializationOptions());
			initialized = true;
		}
		PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
		options.networkIgnoreMask = 16;
		if (!metered) options.networkIgnoreMask |= 4;//skip cellular adapters unless metered use is allowed
		factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
		PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
		config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
		// Without metered permission ICE is limited to low-cost networks, matching the cellular
		// bit added to the ignore mask above.
		config.candidateNetworkPolicy = metered ? PeerConnection.CandidateNetworkPolicy.ALL : PeerConnection.CandidateNetworkPolicy.LOW_COST;
		peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
			// ICE FAILED or CLOSED fails both the opening wait in connect and any response a
			// caller is waiting for.
			@Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { Log.i("MVHomeDirect", "Network connection state: " + state); if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.CLOSED) { IOException closed = new IOException("Direct connection is unavailable."); opened.completeExceptionally(closed); failResponse(closed); } }
			// Counts and stores under the same monitor that connect uses to copy the list, so a
			// late candidate cannot corrupt the copy.
			@Override public void onIceCandidate(IceCandidate candidate) {
				synchronized(DirectBackup.this) {
					candidateCount++;
					if (gatheredCandidates.size() < 64) gatheredCandidates.add(new DirectSdp.Candidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex));
				}
				firstCandidate.complete(null);
				// The first server-reflexive candidate releases the preferred-address wait in
				// connect.
				if (candidate.sdp.contains(" typ srflx")) reflexiveReady.complete(null);
			}
			@Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(null); }
			// Channels opened by the remote side are closed at once; only the channel created
			// below carries traffic.
			@Override public void onDataChannel(DataChannel channel) { channel.close(); }
			@Override public void onSignalingChange(PeerConnection.SignalingState state) {}
			@Override public void onIceConnectionReceivingChange(boolean receiving) {}
			@Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
			@Override public void onAddStream(MediaStream stream) {} @Override public void onRemoveStream(MediaStream stream) {}
			@Override public void onRenegotiationNeeded() {}
		});
		// The factory is disposed here because the caller never receives this object and so cannot
		// call close on it.
		if (peer == null) { factory.dispose(); throw new IOException("Could not prepare a direct connection."); }
		// The label is the same string that available requires as the configured protocol.
		channel = peer.createDataChannel("mv-home-direct-v1", new DataChannel.Init());
		channel.registerObserver(new DataChannel.Observer() {
			@Override public void onBufferedAmountChange(long amount) {}
			// OPEN releases connect; CLOSED fails the opening wait and wakes any pending exchange
			// with an interruption error.
			@Override public void onStateChange() { if (DirectBackup.this.channel.state() == DataChannel.State.OPEN) opened.complete(null); else if (DirectBackup.this.channel.state() == DataChannel.State.CLOSED) { opened.completeExceptionally(new IOException("Direct connection closed.")); failResponse(new IOException("Direct connection interrupted. Transfers are waiting.")); } }
			@Override public void onMessage(DataChannel.Buffer buffer) { receive(buffer); }
		});
	}

	/**
	 * Query offsets are 1 to 15 digits and the upload id is 36 characters of lowercase hex or
	 * hyphens, so /api/backup/uploads/{id}/chunks?offset=0 is accepted while other query strings
	 * are refused.
	 */
	static boolean eligible(String path, String method) {//only a small allowlist of backup routes is sent over the direct channel
		return method.equals("GET") && path.equals("/api/backup/status")
			|| method.equals("PATCH") && path.equals("/api/backup/policy")
			|| method.equals("POST") && path.equals("/api/backup/uploads")
			|| method.equals("GET") && path.matches("/api/backup/uploads/[a-f0-9-]{36}")
			|| method.equals("POST") && path.matches("/api/backup/uploads/[a-f0-9-]{36}/(finish|chunks\\?offset=[0-9]{1,15})");
	}
	/**
	 * True only when the stored settings parse, name protocol mv-home-direct-v1 and were saved for
	 * the current owner; any parse or lookup error yields false.
	 */
	static boolean available(Context context) { try { return new JSONObject(Settings.get(context, "directConnection", "{}")).optString("protocol").equals("mv-home-direct-v1") && ServerConnection.owner(context).equals(Settings.get(context, "directOwner", "")); } catch (Exception ignored) { return false; } }
	/**
	 * Peers still on their own network are left alone; compareAndSet stops a repeated callback
	 * from cancelling the same peer twice.
	 */
	static void networkChanged(Context context) {//a network change invalidates the connected or still connecting peer
		String key = ServerConnection.networkKey(context);
		for (DirectBackup item : new DirectBackup[] { active, connecting }) if (item != null && !key.equals(item.networkKey) && item.invalidated.compareAndSet(false, true)) {
			networkChangeAt = System.currentTimeMillis();
			NetworkChanged changed = new NetworkChanged();
			item.opened.completeExceptionally(changed);
			item.failResponse(changed);//wake the waiter; a network change is retried without backoff
			new Thread(() -> { HttpURLConnection connection = item.introductionConnection; if (connection != null) connection.disconnect(); }, "MVHomeNetworkChange").start();//disconnect the stale introduction request on a separate thread
		}
	}
	/**
	 * networkChangeAt starts at zero, so this stays false until the first invalidation and then
	 * holds for 30 seconds.
	 */
	static boolean recentlyChangedNetwork() { return System.currentTimeMillis() - networkChangeAt < 30_000; }
	/**
	 * Takes the transfer lock so it cannot close a peer in the middle of an exchange; it resets
	 * only in-process state, not the persisted retry settings or retryNetwork.
	 */
	static void clear() { transferLock.lock(); try { if (active != null) active.close(); active = null; activeKey = ""; retryAfter = 0; } finally { transferLock.unlock(); } }

	/**
	 * The body is parsed as JSON before the status check, so a non-2xx reply becomes an
	 * Api.Failure carrying its error text or a default message.
	 */
	static JSONObject request(Context context, String path, String method, byte[] body, String sha) throws Exception {
		if (!eligible(path, method)) throw new IOException("Direct backup route refused.");
		RawResponse response = rawRequest(context, path, method, body, sha, false, null);
		JSONObject result = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
		if (response.status < 200 || response.status >= 300) throw new Api.Failure(response.status, result.optString("error", "Backup request refused."));
		return result;
	}

	/**
	 * Library reads are GET only, count as metered-allowed and return the raw status and body
	 * without checking the status.
	 */
	static RawResponse libraryRead(Context context, String path, String range) throws Exception {
		if (!LibraryRoutes.allowed(path)) throw new IOException("Library route refused.");
		return rawRequest(context, path, "GET", null, null, true, range);
	}

	private static RawResponse rawRequest(Context context, String path, String method, byte[] body, String sha, boolean library, String range) throws Exception {
		// Acquired interruptibly so a cancelled caller stops waiting; the InterruptedException
		// leaves before requestLocked's handler.
		transferLock.lockInterruptibly();
		try { return requestLocked(context, path, method, body, sha, library, range); } finally { transferLock.unlock(); }
	}

	private static RawResponse requestLocked(Context context, String path, String method, byte[] body, String sha, boolean library, String range) throws Exception {
		if (!available(context)) throw new IOException("Direct connection has not been configured on your home server.");
		if (Api.network(context).equals("offline")) throw new IOException("Waiting for an internet connection.");
		// Library reads skip the metered-policy check; only backup routes wait for an unmetered
		// network.
		if (!library && Api.network(context).equals("metered") && !Settings.policy(context).optBoolean("allowMetered", false)) throw new IOException("Waiting for an unmetered connection.");
		// metered is part of the peer key, so a library peer built with cellular adapters is never
		// reused by backup traffic that lacks metered permission.
		boolean metered = library || Settings.policy(context).optBoolean("allowMetered", false);
		String owner = ServerConnection.owner(context), liveNetwork = ServerConnection.networkKey(context);
		String key = owner + "#" + liveNetwork + "#" + Settings.get(context, "directConnection", "") + "#" + metered;//a peer is reused only while owner, network, settings and metered permission stay the same
		// The persisted deadline counts only when it was recorded for the same owner; a missing or
		// unparsable value leaves it at zero.
		long retryUntil = 0; try { if (owner.equals(Settings.get(context, "directRetryOwner", ""))) retryUntil = Long.parseLong(Settings.get(context, "directRetryUntil", "0")); } catch (Exception ignored) {}
		// The persisted deadline blocks only new connections; an existing open peer keeps serving.
		// Once this process knows the failure's network, it applies only on that network.
		if (active == null && (retryNetwork.isEmpty() || liveNetwork.equals(retryNetwork)) && System.currentTimeMillis() < retryUntil) throw new IOException(Settings.get(context, "directState", "Waiting to reconnect automatically."));
		// Example: a failure on network A sets retryAfter and retryNetwork to A; after moving to
		// network B this check is skipped and a new connection is tried at once.
		if (active == null && liveNetwork.equals(retryNetwork) && System.currentTimeMillis() < retryAfter) throw new IOException("Direct connection is waiting to retry. See Advanced for HTTPS port forwarding.");
		try {
			// A peer whose key changed or whose channel has left OPEN is closed before a new one
			// is built.
			if (active != null && (!key.equals(activeKey) || active.channel.state() != DataChannel.State.OPEN)) { active.close(); active = null; }
			if (active == null) {
				JSONObject connection = new JSONObject(Settings.get(context, "directConnection", "{}"));
				// Construction errors happen before connecting is set and go straight to the outer
				// handler below.
				DirectBackup created = new DirectBackup(context, connection, metered);
				try { connecting = created; created.connect(context, connection); }//expose the peer being built so a network change can cancel it
				catch (Exception e) { Log.w("MVHomeDirect", "Connection stopped at " + created.phase + " (" + e.getClass().getSimpleName() + ", candidates=" + created.candidateCount + (e instanceof Api.Failure ? ", serviceStatus=" + ((Api.Failure) e).status : "") + ")"); created.logNetworkStats(); created.close(); if (e instanceof InterruptedException) throw e; throw new ConnectFailure(created.phase, e); }
				finally { connecting = null; }
				// The peer becomes reusable only after connect returns; a failed attempt has
				// already been closed in the inner handler.
				active = created; activeKey = key;
			}
			// Connecting can take over a minute, so the owner is checked again; a change lands in
			// the handler below, which closes the peer.
			if (!owner.equals(ServerConnection.owner(context))) throw new IOException("The paired account changed.");
			RawResponse response = active.exchange(context, path, method, body, sha, library, range);
			// Settings are written only when a retry state is stored, which keeps successful
			// requests from rewriting preferences every time.
			if (!Settings.get(context, "directRetryUntil", "0").equals("0") || !Settings.get(context, "directRetryFailures", "0").equals("0")) Settings.prefs(context).edit().putString("directRetryOwner", owner).putString("directRetryUntil", "0").putString("directRetryFailures", "0").apply();
			Settings.set(context, "directState", "Connected directly · no files pass through the introduction service.");
			return response;
		} catch (LinkageError unavailable) {//a WebRTC runtime that fails to link marks direct backup unavailable instead of crashing
			active = null; Settings.set(context, "directState", "Direct backup is unavailable on this device."); throw new IOException("The direct backup runtime could not start on this device.", unavailable); }
		catch (Exception failure) {
			// Any failure drops the shared peer, so the next request builds a fresh one.
			if (active != null) active.close(); active = null;
			// The interrupt flag is restored before the interruption is reported as an IO error.
			if (failure instanceof InterruptedException) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Backup interrupted safely."); }
			// Follows at most four cause links to the deepest one; for example ConnectFailure
			// wrapping ExecutionException wrapping NetworkChanged reaches NetworkChanged in two
			// steps.
			Throwable cause = failure; for (int i = 0; i < 4 && cause.getCause() != null; i++) cause = cause.getCause();
			// A changed network key also covers an introduction request that the change handler
			// disconnected, which fails with a plain socket error.
			boolean networkChanged = cause instanceof NetworkChanged || !liveNetwork.equals(ServerConnection.networkKey(context)), backpressure = cause instanceof Api.Failure && ((Api.Failure) cause).status == 429;
			// Failure counts are read only when stored for the same owner; a parse error starts
			// again at zero.
			int priorFailures = 0; try { if (owner.equals(Settings.get(context, "directRetryOwner", ""))) priorFailures = Integer.parseInt(Settings.get(context, "directRetryFailures", "0")); } catch (Exception ignored) {}
			// A network change does not count as a failure; other failures raise the count, capped
			// at 8.
			if (!networkChanged) priorFailures = Math.min(8, priorFailures + 1);
			// Network changes get no delay; otherwise RetrySchedule receives the 429 flag, the
			// server's suggested seconds for a 429, and the failure count.
			int delaySeconds = networkChanged ? 0 : RetrySchedule.delaySeconds(backpressure, backpressure ? ((Api.Failure) cause).retryAfterSeconds : 0, priorFailures);
			// retryNetwork and retryAfter are written on every failure, so the next attempt on
			// this network waits delaySeconds.
			retryNetwork = liveNetwork; retryAfter = System.currentTimeMillis() + delaySeconds * 1000L;
			String message = networkChanged ? "Reconnecting on your current network. Saved uploads will resume." : backpressure ? "The connection service is temporarily busy. MV Home will retry automatically after " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(retryAfter)) + "." : "Waiting to reconnect. MV Home will retry automatically after " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(retryAfter)) + ". Saved upload progress is kept.";
			// Persisted so the delay and failure count survive process restarts for this owner.
			Settings.prefs(context).edit().putString("directRetryOwner", owner).putString("directRetryUntil", String.valueOf(retryAfter)).putString("directRetryFailures", String.valueOf(priorFailures)).putString("directState", message).apply();
			// Only a top-level Api.Failure keeps its status for the caller; every other failure,
			// including a wrapped one, becomes an IOException with the user message.
			if (failure instanceof Api.Failure) throw failure; else throw new IOException(message, failure); }
	}

	/**
	 * Adapts SdpObserver to a future: create completes with the description, set completes with
	 * null, and failures drop the native error text.
	 */
	private static SdpObserver observer(CompletableFuture<SessionDescription> future) { return new SdpObserver() {
		@Override public void onCreateSuccess(SessionDescription sdp) { future.complete(sdp); }
		@Override public void onSetSuccess() { future.complete(null); }
		@Override public void onCreateFailure(String error) { future.completeExceptionally(new IOException("Could not prepare direct connection.")); }
		@Override public void onSetFailure(String error) { future.completeExceptionally(new IOException("Could not verify direct connection.")); }
	}; }

	private void connect(Context context, JSONObject connection) throws Exception {
		// homeId and deviceId must be 32 lowercase hex characters and clientToken 43 URL-safe
		// characters; fileRelay must be explicitly false, because a missing value defaults to true
		// and is refused.
		if (!connection.optString("homeId").matches("[a-f0-9]{32}") || !connection.optString("deviceId").matches("[a-f0-9]{32}") || !connection.optString("clientToken").matches("[A-Za-z0-9_-]{43}") || connection.optBoolean("fileRelay", true)) throw new IOException("Invalid direct connection settings.");
		String broker = Api.validate(connection.getString("broker")); if (!broker.startsWith("https://")) throw new IOException("The introduction service must use HTTPS.");
		phase = "preparing network";
		// A timeout here propagates as TimeoutException and ends the attempt at the phase set just
		// above.
		CompletableFuture<SessionDescription> offer = new CompletableFuture<>(); peer.createOffer(observer(offer), new MediaConstraints()); SessionDescription sdp = offer.get(15, TimeUnit.SECONDS);
		CompletableFuture<SessionDescription> local = new CompletableFuture<>(); peer.setLocalDescription(observer(local), sdp); local.get(10, TimeUnit.SECONDS);
		phase = "finding network addresses";//wait up to 8s for gathering to finish or a server-reflexive candidate to appear
		// When srflx arrives before gathering is complete, the short pause lets a few more
		// candidates arrive before publishing.
		try { CompletableFuture.anyOf(gathered, reflexiveReady).get(8, TimeUnit.SECONDS); if (!gathered.isDone()) Thread.sleep(300); }
		catch (TimeoutException e) { if (peer.getLocalDescription().description.contains("a=candidate:")) Log.i("MVHomeDirect", "Using available network addresses after bounded gathering wait."); else throw e; }//only fail when no candidate at all is available
		// The domain ties each envelope to this home, device and offer id; the offer and answer
		// use different suffixes.
		String offerId = id(), domain = "MVHome-direct-v1:" + connection.getString("homeId") + ":" + connection.getString("deviceId") + ":" + offerId + ":";
		// If no candidate exists yet, waits at most 3 more seconds; a timeout ends the attempt.
		if (!firstCandidate.isDone() && !peer.getLocalDescription().description.contains("a=candidate:")) firstCandidate.get(3, TimeUnit.SECONDS);
		if (!reflexiveReady.isDone() && !peer.getLocalDescription().description.contains(" typ srflx")) { try { reflexiveReady.get(4, TimeUnit.SECONDS); } catch (TimeoutException preferredOnly) {} }//a server-reflexive candidate is preferred but not required
		String gatheredSdp;//build the offer SDP from the candidates collected so far
		// Copied under the monitor because onIceCandidate may still be appending.
		synchronized(this) { gatheredSdp = DirectSdp.batch(peer.getLocalDescription().description, new ArrayList<>(gatheredCandidates)); }
		validateSdp(gatheredSdp);
		Log.i("MVHomeDirect", "Publishing gathered network addresses: " + gatheredCandidates.size());
		byte[] tokenKey = MessageDigest.getInstance("SHA-256").digest(Settings.token(context).getBytes(StandardCharsets.UTF_8));//envelope key derived from the paired token
		// The offer id stays outside the envelope so the introduction service can route the
		// attempt without reading the sealed SDP.
		JSONObject outer = new JSONObject().put("id", offerId).put("envelope", DirectEnvelope.seal(new JSONObject().put("type", "offer").put("sdp", gatheredSdp).toString(), tokenKey, domain + "offer"));
		phase = "contacting introduction service"; broker(context, broker, "/v1/offers", connection, "POST", outer);
		// Polling stops at an envelope, an expired flag or the 45-second deadline; a single poll
		// can run longer, since the read timeout is 50 seconds.
		long deadline = System.currentTimeMillis() + 45000; JSONObject poll = null; phase = "waiting for home server";
		while (System.currentTimeMillis() < deadline) { poll = broker(context, broker, "/v1/attempts/" + offerId, connection, "GET", null); if (poll.has("envelope")) break; if (poll.optBoolean("expired")) throw new IOException("Direct connection attempt expired."); }
		if (poll == null || !poll.has("envelope")) throw new IOException("The home server did not answer.");
		// The answer must open under the answer domain and declare type answer before its SDP is
		// used.
		JSONObject answer = new JSONObject(DirectEnvelope.open(poll.getString("envelope"), tokenKey, domain + "answer")); if (!answer.getString("type").equals("answer")) throw new IOException("Unexpected connection answer.");
		String answerSdp = answer.getString("sdp"); validateSdp(answerSdp);
		phase = "verifying home answer";
		// Applying the answer starts ICE checks; opened then waits for the data channel to open.
		CompletableFuture<SessionDescription> remote = new CompletableFuture<>(); peer.setRemoteDescription(observer(remote), new SessionDescription(SessionDescription.Type.ANSWER, answerSdp)); remote.get(10, TimeUnit.SECONDS);
		phase = "opening direct channel"; opened.get(25, TimeUnit.SECONDS); phase = "connected"; Log.i("MVHomeDirect", "Direct backup channel connected.");
	}

	/**
	 * Sends one JSON call to the introduction service with the client token and ids as headers, on
	 * the active network when there is one, without following redirects, and parses the reply with
	 * Api.read.
	 */
	private JSONObject broker(Context context, String base, String path, JSONObject connection, String method, JSONObject body) throws Exception {
		URL url = new URL(base + path); Network network = Api.activeNetwork(context);
		HttpURLConnection http = (HttpURLConnection) (network == null ? url.openConnection() : network.openConnection(url)); introductionConnection = http;//kept so a network change can disconnect it
		try { http.setConnectTimeout(10000); http.setReadTimeout(50000); http.setInstanceFollowRedirects(false); http.setRequestMethod(method); http.setRequestProperty("Authorization", "Bearer " + connection.getString("clientToken")); http.setRequestProperty("X-MV-Home", connection.getString("homeId")); http.setRequestProperty("X-MV-Device", connection.getString("deviceId"));
			if (body != null) { byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json"); http.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = http.getOutputStream()) { output.write(bytes); } }
			return Api.read(http);
		} finally { introductionConnection = null; http.disconnect(); }
	}

	/**
	 * Example: an SDP with only m=application and host or srflx candidates passes, while any
	 * m=audio, m=video or "typ relay" line, or more than 20,000 characters, is refused.
	 */
	private static void validateSdp(String sdp) throws IOException { if (sdp.length() > 20_000 || Pattern.compile("\\bm=(audio|video)\\b| typ relay(?: |\\r|\\n|$)", Pattern.CASE_INSENSITIVE).matcher(sdp).find()) throw new IOException("Only a direct data connection is permitted."); }//reject media sections and relay candidates
	/**
	 * 16 bytes from SecureRandom, hex-encoded by Api.hex; used for both offer ids and request ids.
	 */
	private static String id() { byte[] bytes = new byte[16]; new SecureRandom().nextBytes(bytes); return Api.hex(bytes); }

	//log only counts of candidate and pair kinds, never addresses
	private void logNetworkStats() {
		// Stats arrive asynchronously and are waited for at most 2 seconds; errors are ignored
		// because this runs only for logging after a failed connect. A key looks like
		// local-candidate:srflx:udp.
		try {
			CompletableFuture<RTCStatsReport> stats = new CompletableFuture<>();
			peer.getStats(stats::complete);
			Map<String, Integer> summary = new TreeMap<>();
			for (RTCStats entry : stats.get(2, TimeUnit.SECONDS).getStatsMap().values()) {
				Map<String, Object> members = entry.getMembers();
				String key = null;
				if (entry.getType().equals("candidate-pair")) key = "pair:" + members.get("state") + ":" + members.get("nominated");
				if (entry.getType().equals("local-candidate") || entry.getType().equals("remote-candidate")) key = entry.getType() + ":" + members.get("candidateType") + ":" + members.get("protocol");
				if (key != null) summary.put(key, summary.getOrDefault(key, 0) + 1);
			}
			Log.i("MVHomeDirect", "Network checks " + summary);
		} catch (Exception ignored) {}
	}

	/**
	 * Runs on the WebRTC callback thread; a text frame is the response header and binary frames
	 * are body, and frames arriving with no pending request are dropped.
	 */
	private synchronized void receive(DataChannel.Buffer buffer) {
		if (response == null) return;
		try {
			int length = buffer.data.remaining(); byte[] bytes = new byte[length]; buffer.data.get(bytes);
			if (!buffer.binary) {
				JSONObject header = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); int size = header.getInt("bytes");
				// The header is accepted once, must be type response, carry the current request id
				// and announce 0 to responseLimit bytes, for example at most 262144 for a backup
				// route.
				if (responseHeader != null || !header.optString("type").equals("response") || !header.optString("id").equals(requestId) || size < 0 || size > responseLimit) throw new IOException("Invalid direct response.");
				// A zero-byte body completes immediately because no binary frame will follow.
				responseHeader = header; if (exchangeCount <= 2) Log.i("MVHomeDirect", "Backup response header received (bodyBytes=" + size + ")."); if (size == 0) finish(); return;
			}
			// Each body frame is at most 16 KiB and the running total may never pass the announced
			// size; reaching it exactly completes the response.
			if (responseHeader == null || length > 16 * 1024 || responseBody.size() + length > responseHeader.getInt("bytes")) throw new IOException("Invalid direct frame.");
			responseBody.write(bytes); if (responseBody.size() == responseHeader.getInt("bytes")) finish();
		} catch (Exception error) { failResponse(error); }
	}

	/**
	 * An error field in the header fails the request; otherwise the status, body and headers
	 * (empty when absent) complete it.
	 */
	private synchronized void finish() throws Exception {
		if (responseHeader.has("error")) response.completeExceptionally(new IOException(responseHeader.getString("error")));
		else { int status = responseHeader.getInt("status"); if (exchangeCount <= 2) Log.i("MVHomeDirect", "Direct response completed (status=" + status + ")."); response.complete(new RawResponse(status, responseBody.toByteArray(), responseHeader.optJSONObject("headers") == null ? new JSONObject() : responseHeader.getJSONObject("headers"))); }
	}
	/**
	 * A distinct type lets requestLocked spot a network change in the cause chain and retry
	 * without delay.
	 */
	private static final class NetworkChanged extends IOException { NetworkChanged() { super("Network changed; resuming on the current connection."); } }

	/**
	 * Does nothing when no request is pending, and a future that has already finished keeps its
	 * first result.
	 */
	private synchronized void failResponse(Exception error) {
		if (response != null) response.completeExceptionally(error);
	}

	/**
	 * Keeps the phase where connect stopped so failures report how far the attempt got.
	 */
	private static final class ConnectFailure extends IOException { final String phase; ConnectFailure(String phase, Exception cause) { super("Direct connection stopped at " + phase, cause); this.phase = phase; } }

	static final class RawResponse { final int status; final byte[] body; final JSONObject headers; RawResponse(int status, byte[] body, JSONObject headers) { this.status = status; this.body = body; this.headers = headers; } }

	/**
	 * Request bodies are capped at 256 KiB; library routes that are not media accept up to 16 MiB
	 * responses, everything else 256 KiB.
	 */
	private RawResponse exchange(Context context, String path, String method, byte[] body, String sha, boolean library, String range) throws Exception {
		if (body == null) body = new byte[0];
		if (body.length > 256 * 1024) throw new IOException("Direct backup chunks are limited to 256 KiB.");
		// exchangeCount is only read for logging in receive and finish.
		CompletableFuture<RawResponse> future; String encodedRequest; exchangeCount++;
		synchronized(this) { responseLimit = library && !LibraryRoutes.media(path) ? 16 * 1024 * 1024 : 256 * 1024; requestId = id(); response = new CompletableFuture<>(); future = response; responseHeader = null; responseBody = new ByteArrayOutputStream();
			encodedRequest = new JSONObject().put("type", library ? "library-request" : "request").put("range", range == null ? JSONObject.NULL : range).put("id", requestId).put("method", method).put("path", path).put("bytes", body.length).put("token", Settings.token(context)).put("network", Api.network(context)).put("chunkHash", sha == null ? JSONObject.NULL : sha).toString(); }
		// The JSON header goes first as text, then the body in 16 KiB binary frames; a 40 KiB body
		// is sent as 16, 16 and 8 KiB frames.
		try { send(encodedRequest.getBytes(StandardCharsets.UTF_8), false); for (int offset = 0; offset < body.length; offset += 16 * 1024) send(Arrays.copyOfRange(body, offset, Math.min(body.length, offset + 16 * 1024)), true);
			// Waits up to 65 seconds for receive to complete the future.
			return future.get(65, TimeUnit.SECONDS); }
		catch (ExecutionException error) { throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error; }
		finally { synchronized(this) { response = null; responseBody = null; responseHeader = null; } }//drop the finished request so late frames are ignored
	}

	/**
	 * Applies backpressure: while more than 64 KiB is queued, polls every 5 ms and gives up if the
	 * channel leaves OPEN or 15 seconds pass.
	 */
	private void send(byte[] bytes, boolean binary) throws Exception {
		long deadline = System.currentTimeMillis() + 15_000; while (channel.bufferedAmount() > 64 * 1024) { if (channel.state() != DataChannel.State.OPEN || System.currentTimeMillis() > deadline) throw new IOException("Direct connection interrupted."); Thread.sleep(5); }//wait for the send buffer to drain, bounded by 15s
		if (!channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary))) throw new IOException("Direct connection interrupted.");
	}
	/**
	 * Stops callbacks, closes, then disposes channel, peer and factory; any exception is swallowed
	 * so teardown of a partly failed peer does not throw.
	 */
	private void close() { try { channel.unregisterObserver(); channel.close(); peer.close(); channel.dispose(); peer.dispose(); factory.dispose(); } catch (Exception ignored) {} }
}
