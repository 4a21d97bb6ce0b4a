/*
 * Draws a plus sign centred in the view, using the supplied paint and the activity's dp conversion
 * for the arm length.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import fun.welnotix.moyumaster.MainActivity;

public final class PlusIconView extends View {
    public final MainActivity activity;
    public final Paint paint;

    public PlusIconView(MainActivity activity, MainActivity context, Paint paint) { super(context); this.activity=activity; this.paint = paint; }

    @Override public final void onDraw(Canvas canvas) {
        // Each arm reaches 7.2 dp either side of the centre, so on a 100 by 60 px view the two
        // lines cross at (50, 30).
        super.onDraw(canvas); float x=getWidth()/2f,y=getHeight()/2f, size=activity.dpToPx(7.2f); canvas.drawLine(x-size,y,x+size,y,paint); canvas.drawLine(x,y-size,x,y+size,paint); }
}
