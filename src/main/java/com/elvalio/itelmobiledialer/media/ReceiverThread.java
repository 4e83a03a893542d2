/*
 * Background loop that reads UDP datagrams from the media socket into one reused 800-byte buffer
 * and passes each to MediaDataReceiver.handlePacket. It starts paused; resume sets the socket and
 * wakes it, and pause only sets a flag that is checked at the top of the next loop pass. While the
 * SIPProvider reports ringback, each pass plays one ringback frame instead of reading. close ends
 * the loop, interrupts the thread and disconnects the socket.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class ReceiverThread extends Thread {

	private volatile boolean running;
	public volatile boolean paused;
	public DatagramSocket socket = null;
	private SIPProvider sipProvider;
	private AudioPlayerThread audioPlayer;
	private MediaDataReceiver dataReceiver;

	public ReceiverThread(SIPProvider sipProvider, AudioPlayerThread audioPlayer, MediaDataReceiver dataReceiver,
			DatagramSocket mediaSocket) {
		super();
		socket = mediaSocket;
		this.sipProvider = sipProvider;
		this.audioPlayer = audioPlayer;
		this.dataReceiver = dataReceiver;
		running = true;
		paused = true;
		Log.d("ReceiverThread", "Receiver created");
	}

	public final void pause() {
		paused = true;
	}

	public final void resume(DatagramSocket mediaSocket) {
		paused = false;
		socket = mediaSocket;
		// The flag is cleared before notifying, and run checks it again inside the same monitor,
		// so a resume that arrives just before the wait is not lost.
		synchronized (this) {
			notify();
		}
	}

	public final void close() {
		Log.d("ReceiverThread", "Requested for closing..");
		running = false;
		interrupt();
		if (socket != null) {
			socket.disconnect();
		}
	}

	@Override
	public final void run() {
		
		running = true;

		int len = 800;
		byte[] buffer = new byte[len];
		DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);

		Log.d("ReceiverThread", "Receiver started");
		while (running) {
		
			Log.d("harami", this.getName()+" zzzz furst. "+sipProvider.playingRingback);
			// Checked before pausing, so ringback plays even while the receiver is paused.
			if (sipProvider.playingRingback) {
				audioPlayer.playRingback();
				continue;
			}
			
			if (paused) {
				synchronized (this) {
					try {
						Log.d("ReceiverThread", "Receiver paused");
						if (paused)
							wait();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						Log.d("ReceiverThread", "Receiver resumed");
					}
				}
			}
			// receive shrinks the packet's length to the last datagram, so the full buffer is set
			// again before each read to avoid truncating larger ones.
			datagramPacket.setData(buffer);						
			try {
				// With no socket the loop keeps spinning without blocking until resume supplies
				// one.
				if (socket != null) {
					socket.receive(datagramPacket);	
					Log.d("ReceiverThread", "receiving data Length: " + datagramPacket.getLength() + " to local port: "
							+ socket.getLocalPort() + " from: " + datagramPacket.getSocketAddress());
					dataReceiver.handlePacket(datagramPacket);										
				}
			} catch (Exception e) {
				e.printStackTrace();
				// After close clears running, the failure caused by interrupting or disconnecting
				// ends the thread; other errors are skipped.
				if (running) {					
					continue;
				} else {
					break;
				}
			}
		}
	}

}
