/*
 * Draws a bar chart of per-sample loss rates inside a bordered plot split into rowCount bands,
 * then a legend with a colour swatch and a caption. Callers hand in the sample list and,
 * optionally, the captions. Each onDraw renders the grid, the bars, the percentage labels and the
 * legend, in that order. The Paint objects are static, so every instance shares them and re-sets
 * their colour, size and alignment while drawing. Each draw also advances the legend index, so
 * successive redraws cycle through the captions.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.stats.ReceiveStats;

import com.zaldarel.client.android.service.StatsConfig;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple histogram for a history of downlink packet loss.
 */
public class HistogramView extends ImageView {
    /**
     * Plot insets in pixels; all are zero, so the plot fills the whole canvas.
     */
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;

    /**
     * Samples are drawn in list order from left to right; setPacketStatsList stores the caller's
     * list itself.
     */
    private List<ReceiveStats> packetStats = new LinkedList<ReceiveStats>();

    /**
     * Number of horizontal bands; with 4 bands the left labels read 0%, 10%, 20% and 30%.
     */
    private int rowCount = 4;
    private int sampleCount = 60;

    private static final int darkTextColor = Color.parseColor("#ff212121");
    private static final int lightGridColor = Color.parseColor("#40212121");

    private static final int orangeColor = Color.parseColor("#a0ff9800");
    private static final int greenColor = Color.parseColor("#a00f9d58");
    private static final int greenDarkColor = Color.parseColor("#a00b8043");

    private static final int redColor = Color.parseColor("#a0ff1744");

    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Selects which caption and colour the legend shows; it advances after every draw and wraps at
     * the caption count.
     */
    private int annotationIndex = 0;

    private String[] annotations = new String[] {
            "No resending",
            "Excellent resending",
            "Fair resending",
            "Poor resending",
    };

    /**
     * Swatch colours, matched to the captions by index.
     */
    private int[] annotationColors = new int[] {
            lightGridColor,
            greenColor,
            orangeColor,
            redColor
    };
    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void drawHistogram(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float plotWidth = width - leftMargin - rightMargin;
        float plotHeight = height - topMargin - bottomMargin;
        // Example: a 600x200 canvas with 60 samples and 4 rows gives rowHeight 50 and colWidth 10.
        float rowHeight = plotHeight / rowCount;
        float colWidth = plotWidth / sampleCount;

        canvas.drawRect(leftMargin, topMargin, leftMargin + plotWidth, topMargin + plotHeight, strokePaint);

        for (int i = 1; i < rowCount; ++i) {
            canvas.drawLine(leftMargin, topMargin + i*rowHeight, leftMargin + plotWidth, topMargin + i*rowHeight, strokePaint);
        }

        int i = 0;
        // Bars are right-aligned into 60 slots: with 45 samples the first bar starts at slot 15,
        // so the last sample lands in the final column.
        i += 60 - packetStats.size();
        for (ReceiveStats stats: packetStats) {

            float x = leftMargin + i*colWidth;
            ++i;

            float percentage = stats.getLossRate();
            // Full height = 40 %
            float yValue = percentage*plotHeight / 40.0f;
            // Example: a loss of 10 on a 200-pixel plot gives yValue 50, so the bar top sits 50
            // pixels above the baseline.
            float y = topMargin + plotHeight - yValue;


            // One pixel less than the column width leaves a gap between neighbouring bars.
            float rectWidth = colWidth - 1.0f;

            // Near-zero loss draws a faint 0 centred in the column instead of a bar, and the
            // colour choice is skipped.
            if (percentage < 0.001f) {
                textPaint.setTextSize((rowHeight*4f/7f));
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(lightGridColor);
                canvas.drawText("0", (x + x + rectWidth) / 2, topMargin + plotHeight - 3.0f, textPaint);
                continue;
            }

            // Colour rules in order: no duplicates gives grey whatever the loss; otherwise a loss
            // below half of StatsConfig.scale is green, below scale orange, else red. With a scale
            // of 10, losses of 4, 7 and 12 give green, orange and red.
            if (stats.getDuplicates() == 0) {
                fillPaint.setColor(lightGridColor);
            } else if (percentage < StatsConfig.scale/2) {
                fillPaint.setColor(greenColor);
            } else if (percentage < StatsConfig.scale) {
                fillPaint.setColor(orangeColor);
            } else {
                fillPaint.setColor(redColor);
            }

            canvas.drawRect(x, y, x + rectWidth, topMargin + plotHeight, fillPaint);
        }

        textPaint.setTextSize((rowHeight*2f/3f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(darkTextColor);

        for (i = 0; i < rowCount; ++i) {
            String text = "0%";
            // Labels are built by appending 0%, so row 2 reads 20%; each sits just above its grid
            // line.
            if (i > 0) text = i + "0%";
            canvas.drawText(text, leftMargin + 16, topMargin + plotHeight - i*rowHeight, textPaint);
        }

        // The legend swatch sits in column 6 of the top band, from 5/12 of a band down to the
        // band's lower edge; its caption starts half a column past the swatch.
        float lastPos = leftMargin + 6*colWidth;
        float lastRowStart = lastPos + colWidth - 1.0f;
        fillPaint.setColor(annotationColors[annotationIndex]);
        canvas.drawRect(lastPos, topMargin + 5f * rowHeight / 12f,
                lastPos + colWidth - 1.0f, topMargin + rowHeight, fillPaint);

        textPaint.setTextSize((rowHeight*3f/4f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(darkTextColor);

        canvas.drawText(annotations[annotationIndex], lastRowStart + colWidth/2, topMargin + rowHeight, textPaint);

        // Advancing here makes each redraw show the next caption, wrapping back to the first.
        ++annotationIndex;
        annotationIndex %= annotations.length;
    }

    /**
     * Configures the shared static paints; the constructor calls it, so each new instance resets
     * them.
     */
    private void initPaints() {
        strokePaint.setColor(darkTextColor);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint.setColor(lightGridColor);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawHistogram(canvas);
    }

    public void setAnnotations(String[] annotations) {
        this.annotations = annotations;
    }

    /**
     * Does not request a redraw; the new list is used on the next draw.
     */
    public void setPacketStatsList(List<ReceiveStats> packetStatsList) {
        this.packetStats = packetStatsList;
    }
}
