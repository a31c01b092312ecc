package com.melnovex.meteormayhem;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;

/**
 * The GL view of the game screen. It hosts the game renderer, loads its sounds when the sound
 * effects setting is on, and keeps the high score through Persistence.
 */
public class GLView extends GLSurfaceView {
    private static final String TAG = "GLView";
    /**
     * In the order that GLRenderer.setSoundIDs takes them.
     */
    private static final String[] SOUND_FILES = { "gun.wav", "ship_explosion.wav", "explosion.wav",
            "alien.wav", "seeking_missile.wav", "engine.wav" };
    final GLRenderer renderer;
    SoundPool soundPool;

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLRenderer(context, this);
        // The texture must be known before setRenderer starts the GL thread.
        renderer.setAssets(new Assets(context.getAssets()));
        setRenderer(renderer);

        if (PrefsFragActivity.getPlaySoundEffects(context)) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            AssetManager assets = context.getAssets();
            int[] ids = new int[SOUND_FILES.length];
            try {
                for (int i = 0; i < ids.length; i++) {
                    AssetFileDescriptor sound = assets.openFd(SOUND_FILES[i]);
                    ids[i] = soundPool.load(sound, 1);
                    sound.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "Could not load the sounds", e);
            }
            renderer.setSoundPool(soundPool);
            renderer.setSoundIDs(ids[0], ids[1], ids[2], ids[3], ids[4], ids[5]);
        } else {
            renderer.setSoundPool(null);
        }
    }

    public int getHighScore() {
        return new Persistence(getContext()).getHighScore();
    }

    public void setHighScore(int highScore) {
        new Persistence(getContext()).setHighScore(highScore);
    }

    /**
     * Closes the screen that shows this view.
     */
    public void finish() {
        ((Activity) getContext()).finish();
    }

    public void releaseResources() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
