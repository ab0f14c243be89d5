/*
 * Runs call audio on two threads that start and stop independently. A Recorder reads the
 * microphone, encodes each frame to u-law and sends it with CksNativeLibrary.SendRtp. An
 * RtpStreamReceiver, published to the library as mRtpReceiver, plays what it decodes. startMedia
 * creates each thread at most once until stopMedia halts and clears both. Mute and DTMF requests
 * go to the library, and speaker requests go to AudioManager.
 */
package com.calverel.dialer.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Process;
import android.preference.PreferenceManager;

import com.calverel.dialer.DialerSettings;
import com.calverel.dialer.Receiver;
import com.calverel.dialer.ckslib.CksNativeLibrary;

public class JAudioLauncher implements MediaLauncher {
	private CksNativeLibrary mLib;
	private int mSampleRate;
	private int mFrameSize;
	private int mBufferSize;
	private Recorder mRecorder = null;
	private RtpStreamReceiver mReceiver = null;
	private boolean mMute = false;

	public JAudioLauncher(CksNativeLibrary lib, int sampleRate, int frameSize, int bufferSize) {
		mLib = lib;
		mSampleRate = sampleRate;
		mFrameSize = frameSize;
		mBufferSize = bufferSize;
	}

	/**
	 * 2 starts the recorder, -2 the player
	 */
	@Override
	public boolean startMedia(int type) {
		// A second start for a direction that is already running, or any other type value, returns
		// false and changes nothing.
		if (type == 2 && mRecorder == null) {
			mRecorder = new Recorder();
			mRecorder.start();
			return true;
		}
		if (type == -2 && mReceiver == null) {
			mReceiver = new RtpStreamReceiver(mSampleRate, mFrameSize, mBufferSize);
			mLib.mRtpReceiver = mReceiver;
			mReceiver.start();
			return true;
		}
		return false;
	}

	@Override
	public boolean stopMedia() {
		if (mRecorder != null) {
			mRecorder.halt();
			mRecorder = null;
		}
		if (mReceiver != null) {
			// Unhooking the player from the library first means no more packets reach it through
			// mRtpReceiver while it shuts down.
			mLib.mRtpReceiver = null;
			mReceiver.halt();
			mReceiver = null;
		}
		return true;
	}

	@Override
	public boolean isPlayerRunning() {
		return mReceiver != null;
	}

	@Override
	public boolean isRecorderRunning() {
		return mRecorder != null;
	}

	@Override
	public boolean muteMedia() {
		// Flips and returns the local flag, which is not read back from the library.
		mMute = !mMute;
		mLib.SetMute(mMute);
		return mMute;
	}

	@Override
	public boolean speaker(boolean isToSpeaker) {
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(isToSpeaker);
		// Returns what AudioManager reports after the change, not the requested value.
		return am.isSpeakerphoneOn();
	}

	@Override
	public boolean sendDTMF(char tone) {
		mLib.SendDtmf(tone);
		return true;
	}

	/**
	 * 16-bit linear PCM to G.711 u-law
	 */
	public static byte linear2ulaw(int pcm) {
		// The sign comes from bit 15 of the sample, and the rest works on the magnitude. Worked
		// case: 0 is biased to 0x84, the loop lowers exponent to 0, the mantissa (0x84 >> 3) &
		// 0x0F is 0, and inverting gives 0xFF, which ulaw2linear turns back into 0.
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > 32635)
			pcm = 32635;
		pcm += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/**
	 * Recorder: microphone frames, u-law encoded, sent as RTP packets through the library
	 */
	private class Recorder extends Thread {
		private volatile boolean running = true;

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			int min = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(mBufferSize, min));

			AcousticEchoCanceler aec = null;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			if (prefs.getBoolean(DialerSettings.PREF_ECHO_CANCEL, DialerSettings.DEFAULT_ECHO_OPTION)
					&& AcousticEchoCanceler.isAvailable()) {
				aec = AcousticEchoCanceler.create(record.getAudioSessionId());
				if (aec != null)
					aec.setEnabled(true);
			}

			short[] pcm = new short[mFrameSize];
			// The packet holds 12 header bytes plus one u-law byte per sample. The same buffer is
			// reused for every frame.
			RtpPacket rtp = new RtpPacket(new byte[12 + mFrameSize], 12 + mFrameSize);
			rtp.setPayloadType(0);
			int seq = 0;
			long timestamp = 0;
			// Frame length in whole milliseconds. For example, 160 samples at 8000 Hz give 20 ms.
			// The division truncates.
			long frameTime = mFrameSize * 1000L / mSampleRate;
			long frames = 0;

			record.startRecording();
			long start = System.nanoTime() / 1000000L;
			while (running) {
				if (record.read(pcm, 0, mFrameSize) == mFrameSize) {
					for (int i = 0; i < mFrameSize; i++)
						rtp.packet[12 + i] = linear2ulaw(pcm[i]);
					// seq keeps counting, but only its low 16 bits reach the header, so the
					// sequence wraps after 65535. The timestamp advances by the samples per frame.
					rtp.setSequenceNumber(seq++);
					rtp.setTimestamp(timestamp);
					timestamp += mFrameSize;
					mLib.SendRtp(rtp.packet);
				}
				// keep to real time where read does not block
				frames++;
				// Frame n is due at start + n * frameTime, so a late frame shortens the next sleep
				// instead of adding drift. A short or failed read still counts as a frame.
				long wait = start + frames * frameTime - System.nanoTime() / 1000000L;
				if (wait > 0) {
					try {
						sleep(wait);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// Cleanup runs on this thread after the loop, so halt's join returns only after the
			// microphone is released.
			record.stop();
			record.release();
			if (aec != null)
				aec.release();
		}

		void halt() {
			running = false;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}
}
