/*
 * Horizontal footer bar with four view-mode buttons (list, day, week, month) grouped in a weighted
 * inner row that fills the free width, followed by an add button. Each button's click listener
 * forwards to the OnViewModeChanged or OnNewEvent callback if one has been set, and any exception
 * from the callback goes to ExceptionHandler. initialize builds the buttons before the inner row
 * that holds them, then loads a normal icon and a tinted active icon per mode. The mode buttons
 * get no icon at construction. setSelectedView must be called to show the icons, with the chosen
 * mode in its active look and the others reset to normal.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnViewModeChanged;
import ZallaTia.Controls.Calendar.Views.ViewMode;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class Footer extends LinearLayout {

    // region Constants
    private static final int ButtonWidth = DisplayMeasure.getInstance().scalePixelLength(65);
    // endregion

    // region Attributes
    private ImageButton _add;
    private ImageButton _dayView;
    private ImageButton _listView;
    private ImageButton _monthView;
    private ImageButton _weekView;
    /**
     * Inner row holding the four mode buttons; its weight of 1 makes it take the width the add
     * button leaves.
     */
    private LinearLayout _optionLayout;
    /**
     * Null until set, and add clicks are then ignored.
     */
    private OnNewEvent _onNewEvent;
    /**
     * Null until set, and mode clicks are then ignored.
     */
    private OnViewModeChanged _onViewModeChanged;
    private ImageView _separator;
    private Drawable _selectedBackground;

    /**
     * Each mode has a normal icon and a separate active copy tinted with colorPrimary, so
     * setSelectedView can swap icons without tinting again.
     */
    private Drawable _listViewNormalDrawable;
    private Drawable _listViewActiveDrawable;
    private Drawable _dayViewNormalDrawable;
    private Drawable _dayViewActiveDrawable;
    private Drawable _weekViewNormalDrawable;
    private Drawable _weekViewActiveDrawable;
    private Drawable _monthViewNormalDrawable;
    private Drawable _monthViewActiveDrawable;
    // endregion

    // region Listeners
    private View.OnClickListener _addClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onNewEvent != null) {
                    _onNewEvent.createEvent();
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Only reports ListView. The footer does not mark the button itself, so the owner has to call
     * setSelectedView to show the change; the other three mode listeners work the same way.
     */
    private View.OnClickListener _listViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.ListView);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private View.OnClickListener _dayViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.DayView);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private View.OnClickListener _weekViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.WeekView);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private View.OnClickListener _monthViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.MonthView);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    // endregion

    // region Operations
    public Footer(Context context) {
        super(context);
        initialize(context);
    }

    public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Resets all four mode buttons to no background and their normal icon, so only the one chosen
     * afterwards looks selected.
     */
    private void clearAllBackground() {
        _listView.setBackground(null);
        _listView.setImageDrawable(_listViewNormalDrawable);
        _dayView.setBackground(null);
        _dayView.setImageDrawable(_dayViewNormalDrawable);
        _weekView.setBackground(null);
        _weekView.setImageDrawable(_weekViewNormalDrawable);
        _monthView.setBackground(null);
        _monthView.setImageDrawable(_monthViewNormalDrawable);
    }

    private void initialize(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(244, 244, 244));
        setGravity(Gravity.CENTER_VERTICAL);

        // The four mode buttons must exist before initializeOptionLayout, which adds them to the
        // inner row in list, day, week, month order.
        initializeListView(context);
        initializeDayView(context);
        initializeWeekView(context);
        initializeMonthView(context);
        initializeOptionLayout(context);
        initializeSeparator(context);
        initializeAddButton(context);

        initializeDrawables();

        // Inner row first, then the add button, so the add button sits at the right end of the
        // bar.
        addView(_optionLayout);
        addView(_add);
    }

    private void initializeDrawables() {
        Resources resources = getResources();
        _listViewNormalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ico_list_normal, null);
        // mutate gives the second drawable its own state. ColorManager.setTint with colorPrimary
        // applied to it then leaves the normal drawable loaded from the same resource unchanged;
        // the same holds for each mode below.
        _listViewActiveDrawable = ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_list_normal, null)).mutate(), resources.getColor(R.color.colorPrimary));

        _dayViewNormalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_day, null);
        _dayViewActiveDrawable = ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_day, null)).mutate(), resources.getColor(R.color.colorPrimary));

        _weekViewNormalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_week, null);
        _weekViewActiveDrawable = ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_week, null)).mutate(), resources.getColor(R.color.colorPrimary));

        _monthViewNormalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_month, null);
        _monthViewActiveDrawable = ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_calendar_month, null)).mutate(), resources.getColor(R.color.colorPrimary));
    }

    private void initializeAddButton(Context context) {
        _add = new ImageButton(context);
        _add.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _add.setBackground(null);
        _add.setOnClickListener(_addClicked);

        Drawable addDrawable = getAddButtonDrawable();
        // The state-list icon is set as the background, replacing the null set above.
        _add.setBackground(addDrawable);
    }


    private Drawable getAddButtonDrawable() {
        Resources resources = getResources();
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match, so the pressed entry must
        // come before the plain enabled one. Pressed shows colorPrimary, otherwise
        // colorPrimaryDark, and a disabled button matches neither entry.
        drawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_add_box, null)).mutate(), resources.getColor(R.color.colorPrimary)));
        drawable.addState(new int[]{android.R.attr.state_enabled}, ColorManager.setTint((ResourcesCompat.getDrawable(resources, R.drawable.ico_add_box, null)).mutate(), resources.getColor(R.color.colorPrimaryDark)));

        return drawable;
    }

    private void initializeDayView(Context context) {
        _dayView = new ImageButton(context);
        // Width fixed at ButtonWidth, height wraps, as for the other mode buttons.
        _dayView.setLayoutParams(new LayoutParams(ButtonWidth, LayoutParams.WRAP_CONTENT));
        _dayView.setOnClickListener(_dayViewClicked);
    }

    private void initializeListView(Context context) {
        _listView = new ImageButton(context);
        LayoutParams param = new LayoutParams(ButtonWidth, LayoutParams.WRAP_CONTENT);
        _listView.setLayoutParams(param);
        _listView.setOnClickListener(_listViewClicked);
    }

    private void initializeMonthView(Context context) {
        _monthView = new ImageButton(context);
        _monthView.setLayoutParams(new LayoutParams(ButtonWidth, LayoutParams.WRAP_CONTENT));
        _monthView.setOnClickListener(_monthViewClicked);
    }

    private void initializeOptionLayout(Context context) {
        _optionLayout = new LinearLayout(context);
        _optionLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        _optionLayout.addView(_listView);
        _optionLayout.addView(_dayView);
        _optionLayout.addView(_weekView);
        _optionLayout.addView(_monthView);
    }

    private void initializeSeparator(Context context) {
        _separator = new ImageView(context);
        _separator.setImageResource(R.drawable.separator);
    }

    private void initializeWeekView(Context context) {
        _weekView = new ImageButton(context);
        _weekView.setLayoutParams(new LayoutParams(ButtonWidth, LayoutParams.WRAP_CONTENT));
        _weekView.setOnClickListener(_weekViewClicked);
    }

    /**
     * Replaces any previous listener; null turns mode clicks into no-ops.
     */
    public void setOnViewModeChanged(OnViewModeChanged listener) {
        _onViewModeChanged = listener;
    }

    public void setSelectedView(ViewMode viewMode) {
        clearAllBackground();

        // Example: WeekView first resets all four buttons, then gives the week button
        // _selectedBackground and its tinted icon. A mode outside these four leaves every button
        // in its normal look.
        switch (viewMode) {
            case ListView:
                _listView.setBackground(_selectedBackground);
                _listView.setImageDrawable(_listViewActiveDrawable);
                break;
            case DayView:
                _dayView.setBackground(_selectedBackground);
                _dayView.setImageDrawable(_dayViewActiveDrawable);
                break;
            case WeekView:
                _weekView.setBackground(_selectedBackground);
                _weekView.setImageDrawable(_weekViewActiveDrawable);
                break;
            case MonthView:
                _monthView.setBackground(_selectedBackground);
                _monthView.setImageDrawable(_monthViewActiveDrawable);
                break;
        }
    }

    /**
     * Replaces any previous listener; null turns add clicks into no-ops.
     */
    public void setOnNewEvent(OnNewEvent listener) {
        _onNewEvent = listener;
    }
    // endregion
}
