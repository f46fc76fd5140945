/*
 * Event item for the week view, drawn as a rounded box with a vertical gradient chosen by priority
 * and an optional icon inside it. The view casts every item it receives to this type and uses its
 * start date to pick the weekday column. Start and end dates set here override the base item's
 * dates; while unset, the getters fall back to the base values.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.Week;

import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.Items.EventItem;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Data.DataRow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Date;

class WeekDayEvent extends EventItem {

	private Date _startDate = null;
	private Date _endDate = null;

	private Bitmap _image = null;
	
	public WeekDayEvent(Resources resources, DataRow dataRow, IBinaryService binaryService, CalendarPaints calendarPaints) {
		super(resources, dataRow, binaryService, calendarPaints);
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawBackground(canvas);
		drawIcon(canvas);
	}

	private void drawIcon(Canvas canvas) {
		float width = getEndX() - getBeginX();
		float height = getEndY() - getBeginY();
		float centerX = width / 2.0f;
		float centerY = height / 2.0f;
		// Replaced on every draw, so the field only holds the icon last used.
		_image = getEventSmallIcon();
		if (_image != null) {
			int imageWidth = _image.getWidth();
			int imageHeight = _image.getHeight();
			Bitmap ultraSmallImage = getEventUltraSmallIcon();
			int ultraSmallImageWidth = 0;
			int ultraSmallImageHeight = 0;
			if (ultraSmallImage != null) {
				ultraSmallImageWidth = ultraSmallImage.getWidth();
				ultraSmallImageHeight = ultraSmallImage.getHeight();
			}
			// The small icon is checked only against the box width and is drawn top-aligned and
			// centred horizontally.
			if (((float)imageWidth) < width) {
				float left = getBeginX() + centerX - (imageWidth / 2.0f);
				float top = getBeginY();
				canvas.drawBitmap(_image, left, top, null);
			} else if (ultraSmallImage != null && ((float)ultraSmallImageHeight < height)) {
				float left = getBeginX() + centerX - (ultraSmallImageWidth / 2.0f);
				float top = getBeginY() + centerY - (ultraSmallImageHeight / 2.0f);
				canvas.drawBitmap(ultraSmallImage, left, top, null);
			}
		}
		
	}

	private void drawBackground(Canvas canvas) {
		Paint paint = _calendarPaints.getEventBackgroundPaint();
		int priority = getPriority();
		Shader shader = createLinearGradient(getBeginY(), getEndY(), priority);
		// The paint is shared and taken from CalendarPaints, so each draw replaces its shader with
		// one spanning this item's own top and bottom.
		paint.setShader(shader);
		RectF rect = new RectF(getBeginX(), getBeginY(), getEndX(), getEndY());
		canvas.drawRoundRect(rect, BackgroundRound, BackgroundRound, paint);
	}
	
	@Override
	public Date getEndDate() {
		// A null override means the base item's date is used; setting it back to null restores
		// that fallback.
		if (_endDate == null) {
			return super.getEndDate();
		} 
		return _endDate;
	}
	
	@Override
	public Date getStartDate() {
		if (_startDate == null) {
			return super.getStartDate();
		}
		return _startDate;
	}

	public void setEndDate(Date date) {
		_endDate = date;
	}
	
	public void setBeginDate(Date date) {
		_startDate = date;
	}
	
}
