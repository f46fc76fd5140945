/*
 * Builds the bottom-button bar for a style: Normal gives text buttons, Image gives image buttons,
 * and any other style gives null.
 */
package ZallaTia.Controls.Buttons.Bottom;

import android.content.Context;

public class BottomButtonsFactory {
	public static BottomButtons createBottomButtons(BottomButtonStyle style, Context context) {
		BottomButtons bb = null;
		switch (style) {
		case Normal:
			bb = new TextBottomButtons(context);
			break;
		case Image:
			bb = new ImageBottomButtons(context);
			break;
		}
		return bb;
	}

}
