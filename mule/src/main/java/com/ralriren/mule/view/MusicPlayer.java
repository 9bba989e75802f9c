/*
 * Plays the game's theme track through Slick, with the music on/off switch kept in the shared
 * SoundStore. A nested wrapper remembers whether it started the track, so playing again restarts
 * it and stopping is skipped when nothing is running.
 */
package com.ralriren.mule.view;

import org.newdawn.slick.SlickException;
import org.newdawn.slick.openal.SoundStore;

/**
 * Class for playing Mule music.
 */
public class MusicPlayer {
	private Music theme;

	public MusicPlayer(boolean musicOn) throws SlickException {
		SoundStore.get().init();
		SoundStore.get().setMusicOn(musicOn);
		theme = new Music("music/mule_theme_short.ogg");
	}
	
	public void setMusicOn(boolean on) {
		SoundStore.get().setMusicOn(on);
	} // setMusicOn
	
	public void playTheme() {
		theme.loop(1f, 1f);
	}
	
	public void fadeTheme(int time) {
		// Fades to gain 0 over the given time and then stops.
		theme.fade(time, 0, true);
	}
	
	public void stopTheme() {
		theme.stop();
	}
	
	//---------------------------------------------------------------------------------------------

	private static class Music {

		private org.newdawn.slick.Music music;
		/**
		 * The wrapper's own record of playback, set by play and loop and cleared by stop and fade;
		 * the library is never asked.
		 */
		private boolean isPlaying = false;
		
		private Music(String ref) throws SlickException {
			music = new org.newdawn.slick.Music(ref, true);
		} // Music
		
		public void stop() {
			if (isPlaying) {
				music.stop();
				isPlaying = false;
			}
		}

		
		private void play() {
			if (isPlaying) {
				music.stop();
			}
			music.play();
			isPlaying = true;
		}
		
		private void play(float pitch, float gain)
		{
			if (isPlaying) {
				music.stop();
			}
			music.play(pitch, gain);
			isPlaying = true;
		}
		
		private void loop(float pitch, float gain)
		{
			if (isPlaying) {
				music.stop();
			}
			music.loop(pitch, gain);
			isPlaying = true;
		}
		
		private void fade(int fadeOutTime, float endGain, boolean stopAfterFade) {
			if (isPlaying) {
				 music.fade(fadeOutTime, endGain, stopAfterFade);
			}			
			// Cleared at once, before the fade ends, so a stopTheme during the fade does not reach
			// the library.
			isPlaying = false;
		}
	}
} // MusicPlayer
