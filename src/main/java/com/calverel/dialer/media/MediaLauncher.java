/*
 * Declares start, stop, mute, speaker-routing and DTMF control of call media, each reporting a
 * boolean result.
 */
package com.calverel.dialer.media;

public interface MediaLauncher 
{
	public boolean startMedia(int type);
	public boolean stopMedia();
	public boolean isPlayerRunning();
	public boolean isRecorderRunning();
	public boolean muteMedia();
	public boolean speaker(boolean isToSpeaker);
	public boolean sendDTMF(char tone);
}
