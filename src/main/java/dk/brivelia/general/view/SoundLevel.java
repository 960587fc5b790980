/*
 * Draws a horizontal bar whose length is a 0–100 progress percentage of the view width and which
 * fills the full view height. refresh takes new levels along with the audio recorder state and
 * requests a redraw; finish fills the bar and reset empties it.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.brivelia.app.desktop.AudioRecorder_Activity;
import dk.brivelia.app.desktop.R;

public class SoundLevel extends View {
    private Paint paint;
    private int progress;

    private float soundLevelHeight = 0;
    private float soundLevelWidth = 0;

    public SoundLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.audio_recorder_level_progress));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    public void refresh(int progress, AudioRecorder_Activity.AudioRecorderState state) {
        if(state == AudioRecorder_Activity.AudioRecorderState.PLAYING){
            // While playing, progress only grows, so the bar holds the highest value seen; in any
            // other state it follows the latest value up or down.
            if(progress > this.progress){
                this.progress = progress;
            }
        }else{
            this.progress = progress;
        }

        invalidate();
    }
    public void finish(){
        progress = 100;
        invalidate();
    }

    /**
     * Unlike finish, this does not invalidate, so the empty bar shows only on the next redraw.
     */
    public void reset() {
        progress = 0;
    }

    public void setColor(int color){
        paint.setColor(color);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        soundLevelHeight = getMeasuredHeight();
        soundLevelWidth = getMeasuredWidth();

        // A stroke as wide as the view is tall, drawn along the vertical middle, covers the whole
        // height; BUTT caps end the line exactly at its x.
        paint.setStrokeWidth(soundLevelHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, progress 25 on a 400 pixel width gives 100 pixels; the result is truncated
        // to an int.
        int currentProcess = (int)(progress * soundLevelWidth / 100.0f);
        canvas.drawLine(
                0,
                soundLevelHeight / 2,
                currentProcess,
                soundLevelHeight / 2,
                paint);
    }
}
