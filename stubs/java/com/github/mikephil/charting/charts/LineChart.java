package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for the chart library's line chart: it draws each data set it is given as a line in
 * the set's colour over the x labels, scaled to the values, with the description below; with no
 * data it shows the no-data text.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private LineData data;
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
    public void setDescriptionPosition(float x, float y) {
    }

    public void setDescriptionTextSize(float size) {
        descriptionTextSize = size;
    }

    /**
     * Unlike the library, this view ignores the touch, drag, scale, highlight and grid-background
     * settings.
     */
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
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Clears the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Unlike the library, this draws no axes, grid, legend, circles or values, only straight
     * lines. x is width × xIndex / (labels − 1), so with 5 labels and width 400, index 2 lands at
     * 200. y runs from min at the plot's bottom, two text lines above the view's edge, up to max
     * at the top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(descriptionTextSize * getResources().getDisplayMetrics().density);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data == null ? new java.util.ArrayList<ILineDataSet>() : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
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
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (Entry entry : set.getEntries()) {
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
