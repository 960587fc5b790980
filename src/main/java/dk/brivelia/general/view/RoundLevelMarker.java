/*
 * Draws a horizontal row of filled circles, each with a count printed inside: an optional leading
 * default circle, then the none, moderate and severe circles. Callers set the counts and colours
 * through the setters or the set…Data methods before the view draws. onDraw reads the four Integer
 * counts, shrinks the text for counts above 99, and shifts it left for longer numbers. It advances
 * a position counter so the circles sit side by side. The two shared text brushes get a new text
 * size for each circle.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import dk.brivelia.app.desktop.R;

public class RoundLevelMarker extends View {
    /**
     * Text size in pixels; the radius is 5 less, so 30, which makes every circle 60 pixels across.
     */
    final static private int DEFAULT_TEXT_SIZE = 35;
    final static private int CIRCLE_RADIUS = DEFAULT_TEXT_SIZE - 5;

    private Context context;
    private Paint nonePaint;
    private Paint moderatePaint;
    private Paint severePaint;
    private Paint defaultPaint;
    private Paint whiteBrush;
    private Paint blackBrush;
    /**
     * When true, onDraw draws the default circle first and pushes the other three one slot to the
     * right; doDrawDefault changes it.
     */
    private boolean drawDefault = true;

    /**
     * Each count starts null and onDraw unboxes it, so every count that is drawn must be set
     * first; the default count is needed only while drawDefault is true.
     */
    private Integer noneCount;
    private Integer moderateCount;
    private Integer severeCount;
    private Integer defaultCount;

    public RoundLevelMarker(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        nonePaint = new Paint();
        nonePaint.setColor(context.getResources().getColor(R.color.sr_none_level_color));
        nonePaint.setStyle(Paint.Style.FILL);

        // Copying nonePaint carries over its FILL style, so only the colour differs for the other
        // circle paints.
        moderatePaint = new Paint(nonePaint);
        moderatePaint.setColor(context.getResources().getColor(R.color.sr_moderate_level_color));

        severePaint = new Paint(nonePaint);
        severePaint.setColor(context.getResources().getColor(R.color.sr_severe_level_color));

        defaultPaint = new Paint(nonePaint);
        defaultPaint.setColor(context.getResources().getColor(R.color.sr_default_level_color));

        whiteBrush = new Paint();
        whiteBrush.setTextSize(DEFAULT_TEXT_SIZE);
        whiteBrush.setTypeface(Typeface.DEFAULT_BOLD);
        whiteBrush.setColor(context.getResources().getColor(R.color.sr_severe_level_text_color));

        // Copies the bold typeface of whiteBrush; the colour set here is used for the default and
        // moderate texts until a set…Data call replaces it.
        blackBrush = new Paint(whiteBrush);
        blackBrush.setTextSize(DEFAULT_TEXT_SIZE);
        blackBrush.setColor(context.getResources().getColor(R.color.sr_moderate_level_text_color));
    }
    public void doDrawDefault(boolean state){
        drawDefault = state;
    }

    public Integer getNoneCount() {
        return noneCount;
    }

    public void setDefaultCount(Integer defaultCount) {
        this.defaultCount = defaultCount;
    }

    public void setNoneCount(Integer noneCount) {
        this.noneCount = noneCount;
    }

    public Integer getModerateCount() {
        return moderateCount;
    }

    public void setModerateCount(Integer moderateCount) {
        this.moderateCount = moderateCount;
    }

    public Integer getSevereCount() {
        return severeCount;
    }

    public void setSevereCount(Integer severeCount) {
        this.severeCount = severeCount;
    }

    /**
     * Each of the four set…Data methods stores one count and recolours that circle's fill. Each
     * also sets the shared blackBrush to the text colour whiteBrush uses, so the default and
     * moderate texts change colour together.
     */
    public void setProjectData(int countData){
        defaultCount = countData;
        defaultPaint.setColor(context.getResources().getColor(R.color.master_project_project_color));
        blackBrush.setColor(context.getResources().getColor(R.color.sr_severe_level_text_color));
    }
    public void setTenderData(int countData){
        noneCount = countData;
        nonePaint.setColor(context.getResources().getColor(R.color.master_project_tender_color));
        blackBrush.setColor(context.getResources().getColor(R.color.sr_severe_level_text_color));
    }
    public void setCaptureData(int countData){
        moderateCount = countData;
        moderatePaint.setColor(context.getResources().getColor(R.color.master_project_capture_color));
        blackBrush.setColor(context.getResources().getColor(R.color.sr_severe_level_text_color));
    }
    public void setSafetyRoundData(int countData){
        severeCount = countData;
        severePaint.setColor(context.getResources().getColor(R.color.master_project_safetyround_color));
        blackBrush.setColor(context.getResources().getColor(R.color.sr_severe_level_text_color));
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Horizontal slot of the next circle, in units of CIRCLE_RADIUS
        int position = 1;

        // Horizontal text shift for multi-digit counts
        int xOffset = 0;
        if (drawDefault){
            // Counts up to 99 keep size 35; longer counts divide it by their digit count minus
            // 1.5, so 123 gives 35/1.5 ≈ 23.3 and 1234 gives 35/2.5 = 14.
            double textDevider = 1;
            if (defaultCount > 99){
                textDevider = (String.valueOf(defaultCount).length()) - 1.5;
            }
            // Moves the text left for extra digits: 7 gives 0 and 42 gives (2-1)*35/3 = 11. A
            // count of 123 subtracts 2 rather than 1, since its text is already smaller, so it
            // also gives 11.
            xOffset = (((String.valueOf(defaultCount).length() - (defaultCount > 99 ? 2 : 1)) * DEFAULT_TEXT_SIZE)) / 3;
            double newTextSize = DEFAULT_TEXT_SIZE / textDevider;
            blackBrush.setTextSize((float)newTextSize);
            canvas.drawCircle(CIRCLE_RADIUS, CIRCLE_RADIUS, CIRCLE_RADIUS, defaultPaint);
            // The baseline sits 3/8 of the text size below the centre line: 35*3/8 = 13.125 is
            // cast to 13, plus 30 gives y = 43. The default text starts at x = 22 minus the
            // offset.
            canvas.drawText(String.valueOf(defaultCount), 22 - xOffset, (int)((newTextSize / 4) + (newTextSize / 8)) + CIRCLE_RADIUS, blackBrush);
            // The next centre is 4 radii, x = 120, which leaves a 30 pixel gap after the first
            // circle; without the default circle the none circle centres at x = 30.
            position = 4;
        }

        // None round
        {
            double textDevider = 1;
            if (noneCount > 99){
                textDevider = String.valueOf(noneCount).length() - 1.5;
            }
            xOffset = (((String.valueOf(noneCount).length() - (noneCount > 99 ? 2 : 1)) * DEFAULT_TEXT_SIZE)) / 3;
            double newTextSize = DEFAULT_TEXT_SIZE / textDevider;
            whiteBrush.setTextSize((float)newTextSize);
            canvas.drawCircle(CIRCLE_RADIUS * position, CIRCLE_RADIUS, CIRCLE_RADIUS, nonePaint);
            // Text starts 8 pixels left of the circle centre, minus the offset for extra digits.
            canvas.drawText(String.valueOf(noneCount), (CIRCLE_RADIUS * position) - 8 - xOffset, (int)((newTextSize / 4) + (newTextSize / 8)) + CIRCLE_RADIUS, whiteBrush);
            // Each step of 3 radii is 90 pixels, so with the default circle shown the moderate and
            // severe centres land at 210 and 300.
            position += 3;
        }

        // Moderate round
        {
            double textDevider = 1;
            if (moderateCount > 99){
                textDevider = String.valueOf(moderateCount).length() - 1.5;
            }
            xOffset = (((String.valueOf(moderateCount).length() - (moderateCount > 99 ? 2 : 1)) * DEFAULT_TEXT_SIZE)) / 3;
            double newTextSize = DEFAULT_TEXT_SIZE / textDevider;
            blackBrush.setTextSize((float)newTextSize);
            canvas.drawCircle(CIRCLE_RADIUS * position, CIRCLE_RADIUS, CIRCLE_RADIUS, moderatePaint);
            canvas.drawText(String.valueOf(moderateCount), (CIRCLE_RADIUS * position) - 8 - xOffset, (int)((newTextSize / 4) + (newTextSize / 8)) + CIRCLE_RADIUS, blackBrush);
            position += 3;
        }

        // Severe round
        {
            double textDevider = 1;
            if (severeCount > 99){
                textDevider = String.valueOf(severeCount).length() - 1.5;
            }
            xOffset = (((String.valueOf(severeCount).length() - (severeCount > 99 ? 2 : 1)) * DEFAULT_TEXT_SIZE)) / 3;
            double newTextSize = DEFAULT_TEXT_SIZE / textDevider;
            whiteBrush.setTextSize((float)newTextSize);
            canvas.drawCircle(CIRCLE_RADIUS * position, CIRCLE_RADIUS, CIRCLE_RADIUS, severePaint);
            canvas.drawText(String.valueOf(severeCount), (CIRCLE_RADIUS * position) - 8 - xOffset, (int)((newTextSize / 4) + (newTextSize / 8)) + CIRCLE_RADIUS, whiteBrush);
        }
    }
}
