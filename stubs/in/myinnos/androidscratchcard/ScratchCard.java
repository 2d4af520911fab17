// Replacement for the androidscratchcard library's ScratchCard view: a grey cover that a finger
// scratches away, reporting the uncovered share of a coarse grid of cells.
package in.myinnos.androidscratchcard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScratchCard extends View {
    public interface OnScratchListener {
        void onScratch(ScratchCard scratchCard, float visiblePercent);
    }

    private static final int GRID = 20;
    private final boolean[][] uncovered = new boolean[GRID][GRID];
    private final Paint cover = new Paint();
    private int uncoveredCount;
    private OnScratchListener listener;

    public ScratchCard(Context context) {
        this(context, null);
    }

    public ScratchCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cover here is always flat grey, where the library paints the image given by its
        // scratchDrawable XML attribute.
        cover.setColor(Color.GRAY);
        cover.setStyle(Paint.Style.FILL);
    }

    public void setOnScratchListener(OnScratchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = getWidth() / (float) GRID;
        float ch = getHeight() / (float) GRID;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                if (!uncovered[i][j]) {
                    canvas.drawRect(i * cw, j * ch, (i + 1) * cw, (j + 1) * ch, cover);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            scratch(event.getX(), event.getY());
            invalidate();
            if (listener != null) {
                listener.onScratch(this, uncoveredCount / (float) (GRID * GRID));
            }
        }
        return true;
    }

    // Uncovers every cell whose centre lies within the brush around (x, y).
    private void scratch(float x, float y) {
        // The brush is fixed at 25dp here, where the library takes the brush width from its
        // scratchWidth XML attribute.
        float radius = 25 * getResources().getDisplayMetrics().density;
        float cw = getWidth() / (float) GRID;
        float ch = getHeight() / (float) GRID;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                float dx = (i + 0.5f) * cw - x;
                float dy = (j + 0.5f) * ch - y;
                if (!uncovered[i][j] && dx * dx + dy * dy <= radius * radius) {
                    uncovered[i][j] = true;
                    uncoveredCount++;
                }
            }
        }
    }
}
