/*
 * Wraps a SoundPool that maps indexes the caller picks to loaded sound IDs, and plays them at the
 * music stream's current volume. initSounds must run before any other method, because it creates
 * the pool, the map and the audio manager that the other methods use. addSound then loads a
 * resource under an index, and release frees the pool.
 */
package com.lannozo.android.toss;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
	private Context mContext;
	
	
	public void initSounds(Context theContext)
	{
		mContext = theContext;
		// Up to 10 streams can play at once, all on the music stream.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int Index, int SoundID)
	{
		// load returns the pool's sound ID, which play needs later; if an index is added twice,
		// only the latest ID is kept.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}

	// plays the sound silently until the pool accepts it, giving up after 20 tries
	public void waitSoundReady(int nIndex)
	{
		int nWaitCount = 0;
		int nStreamID;
		// play returns 0 while the sample is not ready yet; the volumes of 0 keep these test plays
		// silent.
		while ((nStreamID = mSoundPool.play(mSoundPoolMap.get(nIndex), 0, 0, 1, 0, 1f)) == 0 && nWaitCount < 20) 
		{
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			++nWaitCount;
		}
		mSoundPool.stop(nStreamID);
		
	}
	
	public void release()
	{
		mSoundPool.release();
	}

	public void playSound(int Index)
	{
		// Sounds play only when the global flag is exactly SOUND_ON.
		if(LevelActivity.nSoundEnable == TossView.SOUND_ON)
		{
			int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mSoundPool.play(mSoundPoolMap.get(Index), streamVolume, streamVolume, 1, 0, 1f);
		}
	}

	public void playLoopedSound(int index) 
	{
		int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A loop count of -1 repeats until the stream is stopped; unlike playSound, this ignores
		// the sound-enable flag.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
	}

}
