/*
 * Lazily created singleton that plays eight short UI sounds through one SoundPool. Each sound is
 * loaded on its first play, and any playing sound is stopped before a new one starts. State is
 * static: releasePool drops the pool and the instance, and the next getInstance builds a fresh
 * pool and fresh arrays. Playback is skipped during a call and, unless the app ignores silent
 * mode, when the ringer is silent or on vibrate.
 */
package com.zalrizo.personalmobileradio.e;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import com.zalrizo.personalmobileradio.CallReceiver;
import com.zalrizo.personalmobileradio.MyApplication;
import com.zalrizo.personalmobileradio.R;
import com.zalrizo.personalmobileradio.utils.Logger;

public class SoundManager {

    private static SoundManager instance;
    private static SoundPool soundPool;
    /**
     * Parallel arrays indexed by sound number 0 to 7: pool sample ids, the last stream id per
     * sound, and whether loading has been requested.
     */
    private static int[] soundIds;
    private static int[] streamIds;
    private static boolean[] loaded;
    private static  AudioManager audioManager;
    private static boolean silent = false;

    // keep order of resIds
    private static final int[] soundResIds = {
            R.raw.snd_switch,
            R.raw.snd_connected,
            R.raw.snd_disconnected,
            R.raw.snd_starttalk,
            R.raw.snd_endtalk,
            R.raw.snd_call,
            R.raw.snd_nodeleft,
            R.raw.snd_nodejoin
    };

    private SoundManager(){
        // An existing pool is kept; releasePool nulls it so the next instance gets a new one.
        if (soundPool==null)
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

        soundIds = new int[8];
        streamIds = new int[8];
        loaded = new boolean[8];

        audioManager = (AudioManager)MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static SoundManager getInstance() throws SoundException {
        if (instance == null){
            instance = new SoundManager();
        }

        return instance;
    }

    public static void stopAll(){
        if (instance==null) return;

        Logger.debug("SoundManager", "stop all sounds");
        for (int i = 0; i < 8; i++){
            instance.stopSound(i);
        }
    }

    // volume should be within 0-100 interval (%)
    private void playSound(int snd, int repeat, int volume){
        // Converts percent to the pool's 0 to 1 scale, e.g. 50 becomes 0.5.
        float vol = volume / 100f;

        SoundManager.stopAll();

        int retry = 0;
        if (soundPool!=null) {
            // SoundPool.play returns 0 when it fails, as it does before a sample finishes loading,
            // so the call is retried every 20 ms up to 1000 times (about 20 seconds), blocking the
            // caller. The loop count is repeat minus one: repeat 1 plays once, repeat 3 plays
            // three times, and repeat 0 gives -1, which loops until stopped.
            while ((streamIds[snd] = soundPool.play(soundIds[snd], vol, vol, 1, repeat - 1, 1f)) == 0 && retry < 1000){
                retry++;
                SystemClock.sleep(20);
            }
        }
    }

    /**
     * Does nothing if no instance exists; otherwise frees the pool and clears the singleton.
     */
    public static void releasePool(){
        if (instance==null) return;

        if (soundPool!=null) {
            soundPool.release();
            soundPool = null;
        }

        Logger.debug("SoundManager", "close() soundPool");

        instance = null;
    }

    /**
     * Vibrate counts as silent, and any other ringer mode counts as not silent. It reads the
     * AudioManager stored by the constructor, so an instance must exist first.
     */
    public static boolean isSilent(){
        switch (audioManager.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                silent = true;
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                silent = true;
                return true;
            case AudioManager.RINGER_MODE_NORMAL:
                silent = false;
                return false;
            default:
                silent = false;
                return false;
        }
    }

    /**
     * Stops only sounds whose load was requested, using the last stream id play stored for that
     * sound.
     */
    public void stopSound(int soundId){
        if (loaded[soundId])
            soundPool.stop(streamIds[soundId]);
    }

    public void play(int soundId, int repeat, int volume){

        // Numbers above 7 are rejected here with a message naming the number.
        if (soundId >= 8)
            throw new ArrayIndexOutOfBoundsException("Sound " + soundId + " is out of array!");

        if (CallReceiver.isTalking()) return;

        if (!MyApplication.refreshIgnoreSilentMode()) {
            if (isSilent()) return;
        }

        // load the sound on first use
        if(!loaded[soundId] && soundPool!=null){
            // Loading is asynchronous, so the first play of a sound depends on the retry loop in
            // playSound.
            soundIds[soundId] = soundPool.load(MyApplication.getAppContext(), soundResIds[soundId], 1);
            loaded[soundId] = true;
        }

        playSound(soundId, repeat, volume);
    }
}
