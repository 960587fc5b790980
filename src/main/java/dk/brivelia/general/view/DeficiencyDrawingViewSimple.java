/*
 * An ImageView that paints a small square for each location marker on top of its image, filled
 * with that marker's status colour and outlined in black. Marker positions are scaled from the
 * source size into a 640 by 480 frame. The source size comes from the adapter, or from the section
 * when one is set. Nothing extra is drawn until setData is called.
 */
package dk.brivelia.general.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.LocationMarker;

public class DeficiencyDrawingViewSimple extends ImageView {

    /**
     * A fill template; each marker gets a copy that carries its status colour.
     */
    private Paint inner;
    private Paint outer;

    private LocationContainerAdapter data;
    private DeficiencyListLocationSection section;

    public DeficiencyDrawingViewSimple(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public DeficiencyDrawingViewSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public DeficiencyDrawingViewSimple(Context context) {
        super(context);
        this.init();
    }

    public void setData( LocationContainerAdapter data ){
        this.data = data;
    }

    public void setDeficiencySectionData( DeficiencyListLocationSection s ){
        this.section = s;
    }

    private void init(){
        this.inner = new Paint();
        this.inner.setStyle(Paint.Style.FILL);
        this.inner.setStrokeWidth( 1 );
        this.outer = new Paint();
        this.outer.setColor( Color.BLACK );
        this.outer.setStyle( Paint.Style.STROKE );
    }

    private Paint getInner( int status ){
        // The copy leaves the shared template unchanged. A new Paint is made for every marker on
        // every draw.
        Paint p = new Paint( this.inner );
        p.setColor(TB_DeficiencyListField.getStatusColor(this.getContext(), status ));
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the markers appear on top of it.
        super.onDraw(canvas);

        if( this.data == null )
            return;

        int width, height;
        width = this.data.getWidth();
        height = this.data.getHeight();

        // Draw markers
        for( LocationMarker m : this.data.getMarkerData() ){
            int x = m.getLocation().x;
            int y = m.getLocation().y;

            // With a section, marker coordinates are moved so they start at the section's top-left
            // corner, and the section's size replaces the adapter's size for scaling.
            if( this.section != null ){
                x -= this.section.getX();
                y -= this.section.getY();
                width = this.section.getWidth();
                height = this.section.getHeight();
            }

            RectF rect = this.getMarkerRect( x, y, width, height);
            // The fill goes down first, then the black outline over it.
            canvas.drawRect( rect, this.getInner(m.getStatus()) );
            canvas.drawRect( rect, this.outer);
        }
    }

    private RectF getMarkerRect(int x, int y, int width, int height ){
        final float   HEIGHT = 480,WIDTH = 640;
        // Taking the smaller scale keeps the aspect ratio inside 640 by 480. For example, a 1280
        // by 960 source gives 0.5 for both, so a marker at (200, 100) becomes the 10-pixel square
        // from (100, 50) to (110, 60).
        float yScale = HEIGHT/height, xScale = WIDTH/width;
        float m = Math.min(yScale,xScale);

        float xPos = x * m;
        float yPos = y * m;
        return new RectF( xPos, yPos, xPos+10, yPos+10 );
    }
}
