/*
 * Draws a track with two thumbs that mark a slice between 0 and maxValue, plus an optional
 * vertical marker for the play position. Touches pick the nearer thumb on down and move it on move
 * and up. Every move goes through the clamping setters, which report each change to the listener
 * and redraw. toX and toProgress convert between progress units and pixels, with thumbRadius of
 * padding at each end.
 */
package custom.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that choose a slice of the video, and a marker for the play position.
 */
public class VideoSliceSeekBar extends View {

	/**
	 * onSliceStart fires on touch down and onSliceStop on touch up. onSliceChanged fires after
	 * every setter call, from a drag or from code alike.
	 */
	public interface SeekBarChangeListener {
		void onSliceStart();

		void onSliceChanged(int leftProgress, int rightProgress);

		void onSliceStop();
	}

	int maxValue = 100;
	/**
	 * Smallest gap the setters keep between the thumbs; at 0 the thumbs may meet.
	 */
	int progressMinDiff;
	/**
	 * Both thumbs start at 0, so a left value set before the right one clamps to 0.
	 */
	int leftProgress;
	int rightProgress;
	int playProgress;
	boolean showPlayProgress;
	boolean sliceBlocked;
	/**
	 * Chosen once on touch down and kept for the moves and the release of that gesture.
	 */
	boolean draggingLeft;
	SeekBarChangeListener listener;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 12 dp in pixels; it is the thumb size and the inset at each end of the track.
	 */
	float thumbRadius;

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = 12 * getResources().getDisplayMetrics().density;
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgressMinDiff(int progressMinDiff) {
		this.progressMinDiff = progressMinDiff;
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	/**
	 * Kept within 0 and the right thumb less the minimum difference.
	 */
	public void setLeftProgress(int progress) {
		// min is applied before max, so 0 wins when the right thumb sits below the gap; for
		// example, with right 3000 and gap 5000, a request for 4000 gives min = -2000, then 0.
		leftProgress = Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
		// Reports and redraws even when the clamped value did not change.
		sliceChanged();
	}

	/**
	 * Kept within the left thumb plus the minimum difference and the maximum.
	 */
	public void setRightProgress(int progress) {
		// max is applied before min, so maxValue wins over the gap; for example, with max 100,
		// left 98 and gap 5, a request for 50 gives 103, then 100.
		rightProgress = Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
		sliceChanged();
	}

	private void sliceChanged() {
		if (listener != null) {
			listener.onSliceChanged(leftProgress, rightProgress);
		}
		invalidate();
	}

	/**
	 * While blocked, touches leave the slice alone.
	 */
	public void setSliceBlocked(boolean sliceBlocked) {
		this.sliceBlocked = sliceBlocked;
	}

	public void updatePlayProgress(int progress) {
		playProgress = progress;
		showPlayProgress = true;
		invalidate();
	}

	public void stopPlayProgress() {
		showPlayProgress = false;
		invalidate();
	}

	private float toX(int progress) {
		// Maps 0..maxValue onto thumbRadius..width - thumbRadius; for example, width 224, radius
		// 12, max 100 and progress 50 give 12 + 200 * 50 / 100 = 112. The max(1, ...) avoids
		// dividing by a zero maximum.
		return thumbRadius + (getWidth() - 2 * thumbRadius) * progress / Math.max(1, maxValue);
	}

	private int toProgress(float x) {
		// Inverse of toX; it is not clamped, so x outside the track gives values below 0 or above
		// max, which the setters bound. For example, x = 112 in the case above gives 50.
		return Math.round((x - thumbRadius) * maxValue / Math.max(1, getWidth() - 2 * thumbRadius));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on touch down means this view receives no further events of that
		// gesture.
		if (sliceBlocked) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb follows the drag.
				draggingLeft = Math.abs(x - toX(leftProgress)) <= Math.abs(x - toX(rightProgress));
				if (listener != null) {
					listener.onSliceStart();
				}
				break;
			case MotionEvent.ACTION_MOVE:
			// The release also applies its final x before onSliceStop, so the stop callback sees
			// the final slice.
			case MotionEvent.ACTION_UP:
				if (draggingLeft) {
					setLeftProgress(toProgress(x));
				} else {
					setRightProgress(toProgress(x));
				}
				if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
					listener.onSliceStop();
				}
				break;
		}
		// True on touch down is what makes the view receive the move and up events.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height defaults to the thumb diameter unless the parent's spec forces another size.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(Math.round(2 * thumbRadius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		float left = toX(leftProgress);
		float right = toX(rightProgress);
		paint.setStrokeWidth(thumbRadius / 2);
		paint.setColor(Color.GRAY);
		// Order of drawing: the gray full track, then the blue slice and both thumbs over it, then
		// the play marker on top.
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
		canvas.drawLine(left, y, right, y, paint);
		canvas.drawCircle(left, y, thumbRadius, paint);
		canvas.drawCircle(right, y, thumbRadius, paint);
		if (showPlayProgress) {
			// The marker runs the full height and is drawn only between updatePlayProgress and
			// stopPlayProgress.
			float play = toX(playProgress);
			paint.setColor(Color.RED);
			canvas.drawLine(play, 0, play, getHeight(), paint);
		}
	}
}
