/*
 * Stand-in for Nokia's Sound, which no registry serves. It holds the clip's data and plays a WAV
 * through the machine's audio line where there is one; where there is none it stays quiet,
 * reports stopped and never throws into the game.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class Sound {
   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;
   public static final int FORMAT_WAV = 5;

   private final byte[] data;
   private final int type;
   private Clip clip;

   public Sound(byte[] data, int type) {
      this.data = data;
      this.type = type;
   }

   /**
    * Plays the clip loops times, 0 meaning for ever.
    */
   public void play(int loops) {
      if (this.type != FORMAT_WAV) {
         return;
      }
      try {
         if (this.clip == null) {
            Clip line = AudioSystem.getClip();
            line.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(this.data)));
            this.clip = line;
         }
         this.clip.setFramePosition(0);
         this.clip.loop(loops == 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
      } catch (Throwable noAudio) {
         this.clip = null;
      }
   }

   public int getState() {
      return this.clip != null && this.clip.isRunning() ? SOUND_PLAYING : SOUND_STOPPED;
   }
}
