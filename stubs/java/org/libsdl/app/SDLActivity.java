// Stand-in for the SDL engine's activity: it loads the native game library "main" and gives the game a
// content view. The engine's surface, input and audio are not here.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("main");
        contentView = new FrameLayout(this);
        setContentView(contentView);
    }

    public View getContentView() {
        return contentView;
    }
}
