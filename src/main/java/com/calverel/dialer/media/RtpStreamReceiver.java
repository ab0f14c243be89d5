/*
 * onRtp copies each packet into an unbounded queue. The player thread polls that queue once per
 * frame time, decodes the u-law payload after the 12-byte header into 16-bit samples, and writes
 * them to a voice-call AudioTrack. Each empty poll raises the static timeout counter, and each
 * packet resets it. halt stops the loop and waits until the track is released.
 */
package com.calverel.dialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Player: plays the G.711 u-law RTP packets that the library hands to receivedRtp
 */
public class RtpStreamReceiver extends Thread {
	// frame times passed with no packet
	public static int timeout;

	private static final int RTP_HEADER = 12;

	private int mSampleRate;
	private int mFrameSize;
	private int mBufferSize;
	private volatile boolean running = true;
	private LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();

	public RtpStreamReceiver(int sampleRate, int frameSize, int bufferSize) {
		mSampleRate = sampleRate;
		mFrameSize = frameSize;
		mBufferSize = bufferSize;
	}

	public void onRtp(byte[] rtp, int len) {
		byte[] copy = new byte[len];
		// Copying lets the caller reuse its buffer as soon as this returns.
		System.arraycopy(rtp, 0, copy, 0, len);
		mQueue.offer(copy);
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int min = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(mBufferSize, min), AudioTrack.MODE_STREAM);
		track.play();
		long frameTime = mFrameSize * 1000L / mSampleRate;
		while (running) {
			byte[] rtp;
			try {
				// Waiting at most one frame time lets timeout count silent frames and lets the
				// loop notice running going false.
				rtp = mQueue.poll(frameTime, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				break;
			}
			if (rtp == null) {
				timeout++;
				continue;
			}
			timeout = 0;
			int n = rtp.length - RTP_HEADER;
			byte[] pcm = new byte[n * 2];
			// Each payload byte becomes one little-endian 16-bit sample, so 160 payload bytes give
			// 320 PCM bytes.
			for (int i = 0; i < n; i++) {
				short s = ulaw2linear(rtp[RTP_HEADER + i]);
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
			}
			track.write(pcm, 0, pcm.length);
		}
		track.stop();
		track.release();
	}

	public void halt() {
		running = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	/**
	 * G.711 u-law to 16-bit linear PCM
	 */
	public static short ulaw2linear(byte ulaw) {
		// Worked case: 0xFF inverts to u = 0, t = (0 + 0x84) << 0 = 0x84, and with the sign bit
		// clear the result is t - 0x84 = 0.
		int u = ~ulaw & 0xFF;
		int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
	}
}
