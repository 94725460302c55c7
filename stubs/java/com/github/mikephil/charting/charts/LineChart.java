package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.c_2;
import com.github.mikephil.charting.c.f;
import com.github.mikephil.charting.c.g;
import com.github.mikephil.charting.d.i;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.g.b.e_2;

/**
 * Stand-in for the chart library's line chart: it draws each data set it is given as a line in
 * the set's colour over the x labels, scaled to the values, with the description below; with no
 * data it shows the no-data text.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final c_2 legend = new c_2();
    private final f xAxis = new f();
    private final g axisLeft = new g();
    private j data;
    private String noDataText = "";
    private String description = "";
    private float descriptionTextSize = 12f;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextDescription(String text) {
    }

    /** Description position; the description is drawn at the bottom right. */
    public void d(float x, float y) {
    }

    public void setDescriptionTextSize(float size) {
        descriptionTextSize = size;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** View port offsets; the chart uses its whole area. */
    public void b(float left, float top, float right, float bottom) {
    }

    public void setData(j data) {
        this.data = data;
        invalidate();
    }

    public j getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Clears the data. */
    public void t() {
        data = null;
        invalidate();
    }

    public c_2 getLegend() {
        return legend;
    }

    public f getXAxis() {
        return xAxis;
    }

    public g getAxisLeft() {
        return axisLeft;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(descriptionTextSize * getResources().getDisplayMetrics().density);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (e_2 set : data == null ? new java.util.ArrayList<e_2>() : data.getDataSets()) {
            for (i entry : set.getEntries()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (min > max) {
            canvas.drawText(noDataText, 10, getHeight() / 2f, paint);
            return;
        }
        float width = getWidth();
        float height = getHeight() - paint.getTextSize() * 2;
        float xCount = Math.max(1, data.getXVals().size() - 1);
        float range = max > min ? max - min : 1;
        paint.setStyle(Paint.Style.STROKE);
        for (e_2 set : data.getDataSets()) {
            Path path = new Path();
            for (i entry : set.getEntries()) {
                float x = width * entry.getXIndex() / xCount;
                float y = height - height * (entry.getVal() - min) / range;
                if (path.isEmpty())
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(description, width - paint.measureText(description) - 10, getHeight() - 10, paint);
    }
}
