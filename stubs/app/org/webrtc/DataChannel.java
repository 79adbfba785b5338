// Stand-in for the WebRTC library's DataChannel, carrying data-channel frames over TCP.
package org.webrtc;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;

/** Each buffer is one frame: kind byte (0 text, 1 binary), 4-byte big-endian length, payload. */
public class DataChannel {
	public static class Init {}
	public static class Buffer {
		public final ByteBuffer data; public final boolean binary;
		public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
	}
	public interface Observer {
		void onBufferedAmountChange(long previousAmount); void onStateChange(); void onMessage(Buffer buffer);
	}
	public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

	private volatile State state = State.CONNECTING;
	private volatile Observer observer;
	private volatile Socket socket;
	private DataOutputStream out;
	private final Object writeLock = new Object();

	public void registerObserver(Observer observer) { this.observer = observer; }
	public void unregisterObserver() { observer = null; }
	public State state() { return state; }
	public long bufferedAmount() { return 0; }

	public boolean send(Buffer buffer) {
		synchronized (writeLock) {
			if (state != State.OPEN) return false;
			ByteBuffer data = buffer.data.duplicate(); byte[] bytes = new byte[data.remaining()]; data.get(bytes);
			try { out.writeByte(buffer.binary ? 1 : 0); out.writeInt(bytes.length); out.write(bytes); out.flush(); return true; }
			catch (IOException e) { return false; }
		}
	}

	public void close() { if (toClosed()) notifyState(); }
	public void dispose() { close(); }

	// false when closed meanwhile
	boolean attach(Socket connected) throws IOException {
		synchronized (this) {
			if (state != State.CONNECTING) { connected.close(); return false; }
			socket = connected;
			synchronized (writeLock) { out = new DataOutputStream(new BufferedOutputStream(connected.getOutputStream())); }
			state = State.OPEN;
		}
		notifyState();
		return true;
	}

	void readFrames() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			for (int kind; (kind = in.read()) >= 0; ) {
				int length = in.readInt(); if (length < 0) break;
				byte[] payload = new byte[length]; in.readFully(payload);
				Observer o = observer; if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(payload), kind == 1));
			}
		} catch (IOException ended) {}
	}

	// failed or ended without a local close; true if this closed the channel
	boolean ended() { if (!toClosed()) return false; notifyState(); return true; }

	private synchronized boolean toClosed() {
		if (state == State.CLOSED) return false;
		state = State.CLOSED;
		Socket s = socket; if (s != null) try { s.close(); } catch (IOException ignored) {}
		return true;
	}
	private void notifyState() { Observer o = observer; if (o != null) o.onStateChange(); }
}
