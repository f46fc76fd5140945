/*
 * Abstract calendar display view that keeps a list of display items, renders into an off-screen
 * bitmap and turns raw touches into short and long clicks. Subclasses paint through drawBitmap,
 * which drawItems calls on a bitmap sized to the requested width and height. onDraw then only
 * copies that bitmap to the screen, so drawItems must have run first. Touch handling records a
 * pressed state on down and posts a delayed long-press check. On up it either skips the click
 * (long press already fired or focus was taken) or reports a short click through clicked. Layout
 * changes are passed to relayout, and setViewHeight sets a minimum measured height.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.Calendar.Items.DisplayItem;
import ZallaTia.Controls.Calendar.Items.DisplayItemByLengthComparator;
import ZallaTia.Controls.Calendar.Items.DisplayItemByStartComparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class BaseView extends View {

    // region Inner classes
    private class CheckForLongPress implements Runnable {
        private float _x;
        private float _y;

        /**
         * Runs on the UI thread after the long-press delay. It reports a long click only if the
         * press was not cancelled in the meantime, and marks it so the following ACTION_UP does
         * not also report a short click.
         */
        public void run() {
            try {
                if (_prepressed) {
                    clicked(_x, _y, true);
                    _hasPerformedLongPress = true;
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }

        /**
         * Stores the down position so the long click is reported where the finger first touched.
         */
        private void setPointCoords(float x, float y) {
            _x = x;
            _y = y;
        }
    }
    // endregion

    // region Attributes
    protected Bitmap _cacheBitmap;

    /**
     * Created once and reused; each new press only updates its coordinates and posts it again.
     */
    private CheckForLongPress _pendingCheckForLongPress;
    /**
     * Platform distance in pixels a finger may stray beyond the view edges before a press is
     * cancelled.
     */
    private int _touchSlop;
    /**
     * Minimum height reported by onMeasure; zero leaves the normal measured height in place.
     */
    private int _viewHeight = 0;

    private final List<DisplayItem> _itemList = new ArrayList<DisplayItem>();
    private final DisplayItemByStartComparator _displayItemComparator = new DisplayItemByStartComparator(true);
    private final DisplayItemByLengthComparator _displayItemCollectionByLengthDescComparator = new DisplayItemByLengthComparator(false);

    /**
     * Set on ACTION_DOWN and cleared on cancel, on leaving the slop area or after ACTION_UP; the
     * long-press runnable fires its click only while this is set.
     */
    private boolean _prepressed = false;
    private boolean _hasPerformedLongPress = false;
    // endregion

    // region Operations
    public BaseView(Context context) {
        super(context);
        initialize(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Items are appended with no duplicate check; the list order is the drawing order of
     * onItemsDraw until one of the sort methods reorders it.
     */
    public void addDisplayItem(DisplayItem displayItem) throws LibraryException {
        _itemList.add(displayItem);
    }

    protected void drawItems(int width, int height) {
        if (_cacheBitmap != null) {
            int currentWidth = _cacheBitmap.getWidth();
            int currentHeight = _cacheBitmap.getHeight();

            // A size change needs a new bitmap, and the old one is recycled first so its pixel
            // memory is freed at once. RGB_565 stores no alpha, so the cache has no transparency.
            if (currentWidth != width || currentHeight != height) {
                _cacheBitmap.recycle();
                _cacheBitmap = null;
                _cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
        } else {
            _cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

        // The canvas targets the cached bitmap, so whatever drawBitmap paints stays there until
        // the next drawItems call.
        Canvas canvas = new Canvas(_cacheBitmap);

        drawBitmap(canvas);
    }

    protected abstract void clicked(float x, float y, boolean longPress) throws Exception;

    protected abstract void drawBitmap(Canvas canvas);

    public abstract Date getDateByScrollY(float y);

    public Iterator<DisplayItem> getDisplayItemIterator() {
        return _itemList.iterator();
    }

    protected int getViewHeight() {
        return _viewHeight;
    }

    private void initialize(Context context) {
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Copies the pre-rendered cache unscaled at the top-left corner; all real drawing happens
        // in drawItems.
        canvas.drawBitmap(_cacheBitmap, 0, 0, null);
    }

    /**
     * Each item draws itself in list order, so later items paint over earlier ones.
     */
    protected void onItemsDraw(Canvas canvas) {
        for (DisplayItem item : _itemList) {
            item.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        super.onLayout(isChanged, left, top, right, bottom);

        relayout(isChanged, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a normal measure of 400 px with _viewHeight 1200 gives 1200, so the view
        // reports its full content height; with _viewHeight 0 the normal height stands.
        int measuredHeight = Math.max(getMeasuredHeight(), _viewHeight);
        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _prepressed = true;
                _hasPerformedLongPress = false;
                // The tap timeout is passed as an offset, so the check fires after the long-press
                // timeout minus the tap timeout. With a 500 ms long-press timeout and a 100 ms tap
                // timeout, it runs 400 ms after the down event.
                postCheckForLongClick(x, y, ViewConfiguration.getTapTimeout());

                break;
            case MotionEvent.ACTION_MOVE:
                // The press survives small moves outside the view. With touch slop 8 and width
                // 300, only x below -8 or at 308 or more cancels the pending long press, and y is
                // checked the same way against the height.
                final float scrolledXFloat = 0 - _touchSlop;
                final float scrolledYFloat = 0 - _touchSlop;
                if (x < scrolledXFloat || x >= getWidth() + _touchSlop
                        || y < scrolledYFloat || y >= getHeight() + _touchSlop) {
                    if (_prepressed) {
                        removeLongPressCallback();
                        _prepressed = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (_prepressed) {
                    try {
                        boolean focusTaken = false;
                        // Taking focus consumes the tap: when requestFocus succeeds, the short
                        // click is not reported.
                        if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                            focusTaken = requestFocus();
                        }

                        // After a long click has already fired, the release reports nothing
                        // further.
                        if (!_hasPerformedLongPress) {
                            removeLongPressCallback();

                            if (!focusTaken) {
                                clicked(x, y, false);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }

                    if (_prepressed) {
                        _prepressed = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                _prepressed = false;
                removeLongPressCallback();
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of each gesture.
        return true;
    }

    private void postCheckForLongClick(float x, float y, int delayOffset) {
        _hasPerformedLongPress = false;

        if (_pendingCheckForLongPress == null) {
            _pendingCheckForLongPress = new CheckForLongPress();
        }

        _pendingCheckForLongPress.setPointCoords(x, y);
        postDelayed(_pendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    protected abstract void relayout(boolean isChanged, int l, int t, int r, int b);

    /**
     * Each item's clean is called before the list is emptied.
     */
    public void removeAllDisplayItems() {
        for (DisplayItem item : _itemList) {
            item.clean();
        }
        _itemList.clear();
    }

    private void removeLongPressCallback() {
        if (_pendingCheckForLongPress != null) {
            removeCallbacks(_pendingCheckForLongPress);
        }
    }

    protected void setViewHeight(int viewHeight) {
        _viewHeight = viewHeight;
    }

    /**
     * Sorts in place with the comparator field, and the resulting order is also the drawing order.
     */
    public void sortDisplayItemCollectionByStartDate() {
        Collections.sort(_itemList, _displayItemComparator);
    }

    public void sortDisplayItemCollectionByLengthDesc() {
        Collections.sort(_itemList, _displayItemCollectionByLengthDescComparator);
    }

    /**
     * Frees the cache bitmap and all items; drawItems has to run again before the next onDraw.
     */
    public void clearBitmaps() {
        _cacheBitmap.recycle();
        _cacheBitmap = null;
        removeAllDisplayItems();
    }
    // endregion
}
