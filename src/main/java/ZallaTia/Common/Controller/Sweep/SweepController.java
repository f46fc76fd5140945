/*
 * Turns Android touch events into swipe callbacks. A down event records the start point, and later
 * move or up events are measured against it with a shared pixel threshold to sort the gesture into
 * left, right, up or down. handleInterceptTouchEvent serves a parent's interception step and
 * claims the gesture once it moves in a direction that has a registered callback. handleTouchEvent
 * or handleSimpleTouchEvent then call that callback on ACTION_UP. initialize sets the thresholds
 * once for all instances.
 */
package ZallaTia.Common.Controller.Sweep;

import android.view.MotionEvent;
import android.view.ViewParent;

public class SweepController 
{
	private enum MovementDirection
	{
		Unknown,
		
		HorizontalLeft,
		
		HorizontalRight,
		
		VerticalTop,
		
		VerticalBottom
	}
	
	/**
	 * -1 marks that no gesture has started: defineDirection returns Unknown while either start
	 * coordinate holds it, and onCancel puts it back.
	 */
	private static final int _invalidCoord = -1;
	
	/**
	 * The thresholds are static, so every controller shares them; until initialize runs they are
	 * 0, and a move of one pixel past the start already counts.
	 */
	private static int _xSloop;
	
	private static int _ySloop;
	
	public static void initialize(int xSloop, int ySloop) 
	{
		_xSloop = xSloop;
		_ySloop = ySloop ;
	}
	
	/// Punkt początkowy (X).
	private int _beginX = _invalidCoord;
	
	/// Punkt początkowy (Y).
	private int _beginY = _invalidCoord;
	
	/**
	 * Becomes true once a move is sorted into a direction that has a callback;
	 * handleInterceptTouchEvent returns it, and ACTION_DOWN and onCancel clear it.
	 */
	private boolean _isBeingDragged;
	
	private OnHorizontalMovement _horizontalMovement = null;
	
	private OnVerticalMovement _verticalMovement = null;
	
	/**
	 * A move counts once either axis passes its threshold, and then the larger axis wins. With
	 * both thresholds at 20 and a start of (100,100), the point (130,110) gives xAbs 30 > 20 and
	 * 30 > 10, so HorizontalRight; (105,125) gives VerticalBottom because screen y grows downward;
	 * (125,125) passes the threshold but ties, so it stays Unknown.
	 */
	private MovementDirection defineDirection(MotionEvent event)
	{
		MovementDirection movementDirection = MovementDirection.Unknown;
		
		if (_beginX != _invalidCoord && _beginY != _invalidCoord)
		{
			int eventX = (int)event.getX();
			int eventY = (int)event.getY();
			
			int xDiff = eventX - _beginX;
			int yDiff = eventY - _beginY;
			
			int xAbs = Math.abs(xDiff);
			int yAbs = Math.abs(yDiff);
			
			if ((xAbs > _xSloop) || (yAbs > _ySloop))
			{
				if (xAbs > yAbs)
				//przemieszczenie w poziomie
				{
					if (xDiff > 0)	
					{
						movementDirection = MovementDirection.HorizontalRight;
					}
					else
					{
						movementDirection = MovementDirection.HorizontalLeft;
					}
				}
				else if (yAbs > xAbs)
				//przemieszczenie w pionie
				{
					if (yDiff > 0)
					{
						movementDirection = MovementDirection.VerticalBottom;
					}
					else
					{
						movementDirection = MovementDirection.VerticalTop;
					}
				}
			}
		}
		
		return movementDirection;
	}
	
	private void handleDownEvent(MotionEvent event) 
	{
		_beginX = (int)event.getX();
		_beginY = (int)event.getY();
	}
	
	/**
	 * ACTION_DOWN records the start and clears the flag, so each gesture begins unclaimed; UP and
	 * CANCEL reset both, so those events return false.
	 */
	public boolean handleInterceptTouchEvent(MotionEvent event, ViewParent parent) 
	{
		final int action = event.getAction();
		
		if ((action == MotionEvent.ACTION_MOVE) && _isBeingDragged) 
		{
		    // We're currently in a drag, so we intercept the
		    // touch event.This will mean that our layout's onTouch()
		    // and not the child's
		    _isBeingDragged = true;
		}
		
		switch (action) 
		{
			case MotionEvent.ACTION_MOVE:
			{
				this.handleMoveEvent(event, parent);
				break;
			}
			
			case MotionEvent.ACTION_DOWN: 
			{
				handleDownEvent(event);
				_isBeingDragged = false;
				break;
			}
			
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				this.onCancel();
				break;
			}

		}
		
		return _isBeingDragged;
	}
	
	/**
	 * Only directions with a registered callback claim the gesture, so a horizontal swipe on a
	 * controller with only a vertical callback stays with the children.
	 * requestDisallowInterceptTouchEvent(true) keeps the ancestors of parent from taking the
	 * gesture back.
	 */
	private void handleMoveEvent(MotionEvent event, ViewParent parent)
	{
		MovementDirection movementDirection = defineDirection(event);
		
		if (movementDirection != MovementDirection.Unknown)
		{
			// Sprawdza czy dla danego rodzaju przesunięcia działa "zakładka" horyzontalna
			boolean isHorizontalMovementHandled = isHorizontal(movementDirection) && _horizontalMovement != null;
			
			// Sprawdza czy dla danego rodzaju przesunięcia działa "zakładka" wertykalna
			boolean isVerticalMovementHandled = isVertical(movementDirection) && _verticalMovement != null;
			
			if (isHorizontalMovementHandled || isVerticalMovementHandled)
			{
				_isBeingDragged = true;
				if (parent!= null)
				{
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
		}
	}
	
	/**
	 * Returning true on ACTION_DOWN tells Android this view wants the rest of the gesture, so
	 * ACTION_UP reaches it; the start point is not cleared after UP here.
	 */
	public boolean handleSimpleTouchEvent(MotionEvent event) throws Exception 
	{
		boolean isHandled = false;
		
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN: 
			{
				handleDownEvent(event);
				isHandled = true;
				break;
			}
			
			case MotionEvent.ACTION_UP:
			{
				isHandled = handleUpEvent(event);
				break;
			}
		}
		
		return isHandled;
	}
	
	/**
	 * Acts only on ACTION_UP and relies on a start point recorded earlier, usually by
	 * handleInterceptTouchEvent; onCancel runs after the callback, so the next gesture starts with
	 * no start point.
	 */
	public boolean handleTouchEvent(MotionEvent event) throws Exception 
	{
		boolean isHandled = false;
		
		switch (event.getAction()) 
		{			
			case MotionEvent.ACTION_UP:
			{
				isHandled = handleUpEvent(event);
				onCancel();
				break;
			}
		}
		
		return isHandled;
	}
	
	/**
	 * The direction at release picks the callback. The result is false when the move stays under
	 * the thresholds, ties, has no start point, or has no callback set; exceptions thrown by the
	 * callbacks propagate.
	 */
	private boolean handleUpEvent(MotionEvent event) throws Exception
	{
		boolean isHandled = false;
		
		final MovementDirection movementDirection = defineDirection(event);
		
		switch (movementDirection) 
		{
			case HorizontalLeft: 
			{
				isHandled = onHorizontalMovementLeft();
				break;
			}
			case HorizontalRight:
			{
				isHandled = onHorizontalMovementRight();
				break;
			}
			case VerticalBottom:
			{
				isHandled = onVerticalMovementBottom();
				break;
			}
			case VerticalTop:
			{
				isHandled = onVerticalMovementTop();
				break;
			}
		}
		
		return isHandled;
	}
	
	private boolean isHorizontal(final MovementDirection movementDirection)
	{
		return movementDirection == MovementDirection.HorizontalLeft || movementDirection == MovementDirection.HorizontalRight;
	}
	
	private boolean isVertical(final MovementDirection movementDirection)
	{
		return movementDirection == MovementDirection.VerticalTop || movementDirection == MovementDirection.VerticalBottom;
	}
	
	private void onCancel() 
	{
		_beginX = _invalidCoord;
		_beginY = _invalidCoord;
		_isBeingDragged = false;
	}
	
	private boolean onHorizontalMovementLeft() throws Exception
	{
		if (_horizontalMovement != null) 
		{
			_horizontalMovement.onMovementLeft();
			return true;
		}
		return false;
	}

	private boolean onHorizontalMovementRight() throws Exception 
	{
		if (_horizontalMovement != null) 
		{
			_horizontalMovement.onMovementRight();
			return true;
		}
		return false;
	}
	
	private boolean onVerticalMovementBottom() 
	{
		if (_verticalMovement != null) 
		{
			_verticalMovement.onMovementBottom();
			return true;
		}
		return false;
	}
	
	private boolean onVerticalMovementTop() 
	{
		if (_verticalMovement != null) 
		{
			_verticalMovement.onMovementTop();
			return true;
		}
		return false;
	}
	
	/**
	 * Passing null removes the callback, and horizontal swipes then neither claim the gesture nor
	 * get handled.
	 */
	public void setOnHorizontalMovement(OnHorizontalMovement callback) 
	{
		this._horizontalMovement = callback;
	}

	public void setOnVerticalMovement(OnVerticalMovement callback) 
	{
		this._verticalMovement = callback;
	}
}
