/*
 * Shows one audio clip's position and reports taps and seeks through OnPlayMediaViewCallBack,
 * without playing audio itself. The host answers by driving the view with setPlaying,
 * setTotalTime, setStartTime, setsecondaryProgress and startPlay. A Handler posts a one-second
 * tick that advances the shown time while playing. setPlaying(0) and detaching from the window
 * stop that tick.
 */
package com.ty.safepolice.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ty.safepolice.R;

import java.util.Locale;

/**
 * Audio row: play button, played time, SeekBar (max = totalTime in ms) and total time.
 * playing: 0 stopped, 1 playing, 2 paused. The host changes the state; a tap only reports the current one.
 */
public class PlayMediaView extends LinearLayout {
    private ImageView playBtn;
    private SeekBar seekBar;
    private TextView startText;
    private TextView totalText;
    private int playing = 0;
    private int startTime = 0;
    private int totalTime = 0;
    private int bufferPercent = 0;
    private OnPlayMediaViewCallBack onPlayMediaViewCallBack;
    /**
     * Created on the constructing thread, so ticks run on that thread's Looper, normally the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Adds 1000 ms, clamped to totalTime: with totalTime 65500 and startTime 65000 the
            // next tick shows 65500, printed as 01:05.
            if (playing == 1 && startTime < totalTime) {
                setStartTime(Math.min(startTime + 1000, totalTime));
            }
            // Reposts while paused (2) too, so the loop survives a pause without advancing and
            // moves again after setPlaying(1); state 0 ends it.
            if (playing != 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public PlayMediaView(Context context) {
        this(context, null);
    }

    public PlayMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.play_media_view, this, true);
        playBtn = (ImageView) findViewById(R.id.play_media_btn);
        seekBar = (SeekBar) findViewById(R.id.play_media_seek);
        startText = (TextView) findViewById(R.id.play_media_start);
        totalText = (TextView) findViewById(R.id.play_media_total);

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPlayMediaViewCallBack != null) {
                    onPlayMediaViewCallBack.onPlayProgress(playing);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update startTime and the label here, since setStartTime already
                // does both. Its setProgress call also lands here with fromUser false, and the
                // callback still receives that.
                if (fromUser) {
                    startTime = progress;
                    startText.setText(format(progress));
                }
                if (onPlayMediaViewCallBack != null) {
                    onPlayMediaViewCallBack.onProgressChanged(bar, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (onPlayMediaViewCallBack != null) {
                    onPlayMediaViewCallBack.onStartTrackingTouch();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (onPlayMediaViewCallBack != null) {
                    onPlayMediaViewCallBack.onStopTrackingTouch(bar);
                }
            }
        });
        // Total is set before start so the SeekBar max is in place before setProgress, which
        // clamps to max.
        setPlaying(0);
        setTotalTime(0);
        setStartTime(0);
    }

    public int getPlaying() {
        return playing;
    }

    public void setPlaying(int playing) {
        this.playing = playing;
        // Paused shows the play icon just like stopped; only 1 shows pause.
        playBtn.setImageResource(playing == 1 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (playing == 0) {
            handler.removeCallbacks(tick);
        }
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
        seekBar.setProgress(startTime);
        startText.setText(format(startTime));
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
        seekBar.setMax(totalTime);
        // Recomputed with the stored buffer percent, so setTotalTime and setsecondaryProgress may
        // come in either order.
        seekBar.setSecondaryProgress(totalTime * bufferPercent / 100);
        totalText.setText(format(totalTime));
    }

    /**
     * Buffering in percent of the clip.
     */
    public void setsecondaryProgress(int percent) {
        bufferPercent = percent;
        // Percent of the clip length in ms: 50 percent of 60000 gives 30000.
        seekBar.setSecondaryProgress(totalTime * percent / 100);
    }

    /**
     * Playback has started: advance the shown time every second while playing.
     */
    public void startPlay() {
        // Removing first keeps at most one tick pending, so calling startPlay twice does not
        // advance the time twice per second.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    public OnPlayMediaViewCallBack getOnPlayMediaViewCallBack() {
        return onPlayMediaViewCallBack;
    }

    public void setOnPlayMediaViewCallBack(OnPlayMediaViewCallBack onPlayMediaViewCallBack) {
        this.onPlayMediaViewCallBack = onPlayMediaViewCallBack;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick so a detached view no longer reposts itself.
        handler.removeCallbacks(tick);
    }

    private static String format(int ms) {
        // Whole seconds only: 61999 ms gives 61 s, shown as 01:01; minutes are never folded into
        // hours.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public interface OnPlayMediaViewCallBack {
        void onProgressChanged(SeekBar seekBar, int progress);

        void onStartTrackingTouch();

        void onStopTrackingTouch(SeekBar seekBar);

        /**
         * status: the state when the button was tapped (0 stopped, 1 playing, 2 paused).
         */
        void onPlayProgress(int status);
    }
}
