package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart (the library is not served here; this is a renderer, kept
 * plain). A View that holds the data it is given and draws each entry as a plain bar: one slot per
 * x label, split between the data sets, in each data set's colours. A tap on a bar reports that
 * entry and its data set to the listener; a tap elsewhere reports nothing selected.
 * Styling and animation calls are accepted and have no effect.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    private T data;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;
    private boolean highlightEnabled = true;
    private final Legend legend = new Legend();
    private final Paint paint = new Paint();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setDescription(String description) {
    }

    public void setDescriptionColor(int color) {
    }

    public void setNoDataText(String text) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** The x label at the index, e.g. the category name of a tapped bar. */
    public String getXValue(int index) {
        return data.getXVals().get(index);
    }

    public Legend getLegend() {
        return legend;
    }

    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    public void animateX(int durationMillis) {
    }

    public void animateY(int durationMillis) {
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
    }

    /** The chart as it is drawn now, e.g. for e-mailing it. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** True when the x labels run down the side and the bars grow sideways. */
    protected boolean isHorizontal() {
        return false;
    }

    private int slotCount() {
        return data == null ? 0 : data.getXVals().size();
    }

    private float[] valueRange() {
        float min = 0, max = 0;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
            }
        }
        if (max == min) {
            max = min + 1;
        }
        return new float[] {min, max};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int slots = slotCount();
        if (slots == 0 || data.getDataSets().isEmpty()) {
            return;
        }
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        float along = isHorizontal() ? getHeight() : getWidth();
        float across = isHorizontal() ? getWidth() : getHeight();
        float slot = along / slots;
        float bar = slot / sets.size();
        float[] range = valueRange();
        float zero = across * (0 - range[0]) / (range[1] - range[0]);
        for (int s = 0; s < sets.size(); s++) {
            List<? extends Entry> entries = sets.get(s).getYVals();
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = entries.get(i);
                float start = entry.getXIndex() * slot + s * bar;
                float end = across * (entry.getVal() - range[0]) / (range[1] - range[0]);
                paint.setColor(sets.get(s).getColor(i));
                if (isHorizontal()) {
                    canvas.drawRect(Math.min(zero, end), start, Math.max(zero, end), start + bar, paint);
                } else {
                    canvas.drawRect(start, across - Math.max(zero, end), start + bar,
                            across - Math.min(zero, end), paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || slotCount() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            float along = isHorizontal() ? getHeight() : getWidth();
            float position = isHorizontal() ? event.getY() : event.getX();
            float slot = along / slotCount();
            int xIndex = (int) (position / slot);
            int setIndex = (int) ((position - xIndex * slot) / (slot / data.getDataSets().size()));
            Entry tapped = null;
            if (highlightEnabled && setIndex < data.getDataSets().size()) {
                for (Entry entry : data.getDataSets().get(setIndex).getYVals()) {
                    if (entry.getXIndex() == xIndex) {
                        tapped = entry;
                    }
                }
            }
            if (tapped == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(tapped, setIndex, new Highlight());
            }
        }
        return true;
    }
}
