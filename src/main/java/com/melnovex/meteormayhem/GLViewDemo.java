package com.melnovex.meteormayhem;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view behind the main menu, running the demo renderer.
 */
public class GLViewDemo extends GLSurfaceView {
    final GLRendererDemo renderer;

    public GLViewDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLRendererDemo(context);
        // The texture must be known before setRenderer starts the GL thread.
        renderer.setAssets(new Assets(context.getAssets()));
        setRenderer(renderer);
    }

    public void setScreenDensity(float density) {
        renderer.setScreenDensity(density);
    }
}
