/*
 * A calendar control built as a vertical LinearLayout. It holds a view area that shows one display
 * view from ViewFactory for the current ViewMode, and below it a Footer that switches modes. A
 * bold title label is placed into the host activity's title bar when that bar is found.
 * CalendarData is shared with the factory and the display views, and it carries the current,
 * selected and scrolled dates across mode switches. Horizontal swipes go through SweepController
 * to changeDate, which steps by a day, week or month. While the activity is resumed, a timer
 * refreshes the display view every fifteen minutes.
 */
package ZallaTia.Controls.Calendar.Views;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement;
import ZallaTia.Common.Controller.Sweep.SweepController;
import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IActivity;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Common.OnSearchButtonPressed;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Listeners.OnViewModeChanged;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.Footer;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.List.ListView;
import ZallaTia.Controls.Calendar.Views.Factory.ViewFactory;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnRefresh;
import ZallaTia.Controls.IColumnsComponent;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.R;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class CalendarView extends LinearLayout implements IControl, IMenuSupport, IControlContainer, IColumnsComponent {
	private static final float ShadowD=DisplayMeasure.getInstance().scalePixelLength(0.67f);
	private static final float VerticalMonthNamePadding=DisplayMeasure.getInstance().scalePixelLength(5);
	/**
	 * 60*15*1000 = 900,000 ms, which is fifteen minutes between the periodic refreshes done by
	 * _timer.
	 */
	private static final long TimerIntervalMs=60*15*1000;
	private CalendarData _calendarData;
	private CalendarPaints _calendarPaints;
	private IDisplayView _calendarViewGroup;
	private OnWindowVisibilityChanged _windowVisibilityChanged = null;
	private IDataSource _dataSource;
	private Footer _footer;
	private boolean _disableMenu;
	private Label _titleText;
	private ViewFactory _viewFactory;
	private LinearLayout _viewLayout;
	private OnNewEvent _onNewEvent;
	private OnSelectedEvent _onSelectedEvent;
	private OnCopyMoveEvent _onCopyMoveEvent;
	private OnVisibleChanged _visibleChanged=null;
	private Unit _minHeight=null;
	private Unit _minWidth=null;
	private Object _value = null;
	private OnEnabledChanged _enabledChanged=null;
	private final UUID _guid = UUID.randomUUID();
	private MenuItem _newEvent = null;
	private MenuItem _findItem=null;
	private MenuItem _gotoItem=null;
	private MenuItem _copyMoveItem=null;
	/**
	 * This is the starting mode: the constructors pass it to setViewMode, so a new control opens
	 * in the list view.
	 */
	private ViewMode _viewMode=ViewMode.ListView;
	/**
	 * The footer calls this when the user picks a mode. Picking the mode that is already active
	 * does nothing. Otherwise the Find menu item is enabled only in list view, the one mode whose
	 * display view has a search panel.
	 */
	private final OnViewModeChanged _onViewModeChanged = new OnViewModeChanged() {
		@Override
		public void viewModeChanged(ViewMode viewMode) throws Exception {
			if(_viewMode!=viewMode){
				setViewMode(viewMode);
				updateTitleBar();
				boolean isListView=viewMode.equals(ViewMode.ListView);
				_findItem.setEnabled(isListView);
			}
		}
	};
    /**
     * This is filled once by initializeMenu in the order New, Goto, Find, Copy/Move. The live list
     * is returned to callers.
     */
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
	/**
	 * A display view calls this when a day is tapped. A null date is ignored. Otherwise the date
	 * becomes the current date and the control switches to the day view.
	 */
	private final OnDaySelected _onDaySelected = new OnDaySelected() {
		@Override
		public void selected(Date date) throws Exception {
			if(date!=null){
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(date);
				_calendarData.setCurrentDate(gc);
				setViewMode(ViewMode.DayView);
				updateTitleBar();
			}
		}
	};
	private final OnClickListener _newEventListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				if(_onNewEvent!=null){
					_onNewEvent.createEvent();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	private final OnClickListener _findListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				handleListSearch();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Opens a DatePickerDialog preset to today's date. Calendar.MONTH is zero-based, which is the
	 * form DatePickerDialog expects, so it is passed through unchanged.
	 */
	private final OnClickListener _gotoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(_calendarData.getTodayDate().getTime());

			int year = gc.get(Calendar.YEAR);
			int month = gc.get(Calendar.MONTH);
			int day = gc.get(Calendar.DATE);
			DatePickerDialog dpd = new DatePickerDialog(getContext(), _dateSetListener,year,month,day);
			dpd.show();
		}
	};
	private final OnClickListener _copyMoveListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				if(_onCopyMoveEvent!=null){
					_onCopyMoveEvent.copyMoveEvent();
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	private OnSearchButtonPressed _searchButtonPressed = new OnSearchButtonPressed() {
		
		@Override
		public boolean pressed() throws Exception{
			return handleSearchButtonPressed();
		}
	};
	/**
	 * Builds the picked date on a fresh GregorianCalendar, so the time-of-day fields keep the
	 * current clock time. It then shows that day in day view, as a tapped day does.
	 */
	private final DatePickerDialog.OnDateSetListener _dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try
			{
				GregorianCalendar gc = new GregorianCalendar();
				gc.set(Calendar.YEAR,year);
				gc.set(Calendar.MONTH,monthOfYear);
				gc.set(Calendar.DATE,dayOfMonth);
				_calendarData.setCurrentDate(gc);
				setViewMode(ViewMode.DayView);
				updateTitleBar();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	private OnRefresh _refresh=null;
	private final OnHorizontalMovement _horizontalMovement = new OnHorizontalMovement() {
		
		@Override
		public void onMovementRight() throws Exception {
			handleRightMovement();
		}
		
		@Override
		public void onMovementLeft() throws Exception {
			handleLeftMovement();
		}
	};
	private final Handler _timerHandler =new Handler(); 
	/**
	 * It refreshes the display view and re-posts itself, so each run schedules the next one. If a
	 * refresh throws, the pending run is removed and the timer stops until handleOnResume starts
	 * it again.
	 */
	private final Runnable _timer = new Runnable()
	{
		public void run() {
			try {  
				_calendarViewGroup.refresh();
				_timerHandler.postDelayed(this, TimerIntervalMs);  
		   }  
		    catch (Exception localException)  {  
		    	_timerHandler.removeCallbacks(_timer);  
		    	ExceptionHandler.handleException(localException);
		    }  
		}  
	};
	/**
	 * This is registered with the activity by initializeTimeTimer. Only resume and pause matter
	 * here: they start and stop the refresh timer.
	 */
	private final OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged() {
		
		@Override
		public void onStop()
		{	
		}
		
		@Override
		public void onStart() 
		{
		}
		
		@Override
		public void onResume() {
			handleOnResume();
		}
		
		@Override
		public void onPause() {
			handleOnPause();
		}
	};
	private final SweepController _sweepController = new SweepController();
	
	/**
	 * While this is non-null it locks the enabled state, and setEnabled calls are ignored.
	 * setHardVisible uses _hardVisible the same way.
	 */
	private Boolean _hardEnabled = null;
	
	private Boolean _hardVisible = null;
	
	/**
	 * When this is false the control stays disabled. _enabled still records the last requested
	 * state so that state can be restored later.
	 */
	private boolean _canBeEnabled=true;
	private boolean _enabled=true;
	
	/**
	 * Each constructor calls initialize, and the context must be an Activity that also implements
	 * IActivity, because the casts in initialize's helpers require it.
	 */
	public CalendarView(Context context,IBinaryService binaryService) throws Exception{
		super(context);
		initialize(context,binaryService,null,false);
	}
	
	public CalendarView(Context context,IBinaryService binaryService,Date calendarDate,boolean displaySaturdays) throws Exception{
		super(context);
		initialize(context,binaryService,calendarDate,displaySaturdays);
	}
	
	public CalendarView(Context context, AttributeSet attrs,IBinaryService binaryService) throws Exception{
		super(context, attrs);
		initialize(context,binaryService,null,false);
	}
    

	/**
	 * This only has an effect when the active display view is a ListView. It toggles that view's
	 * search panel, and in any other mode it does nothing.
	 */
	private void handleListSearch() throws Exception{
		if(_calendarViewGroup!=null){
			IDisplayView displayView=_calendarViewGroup;
			if(displayView instanceof ListView){
				((ListView) displayView).openOrCloseSearchPanel();
			}
		}
	}
	
	private void initializeHardwareButtons(){
		((IActivity)this.getContext()).setOnSearchButtonPressed(_searchButtonPressed);
	}
	
	/**
	 * The hardware search key is claimed only when this control is on screen and in list view.
	 * Otherwise it returns false, so the press is not reported as handled.
	 */
	protected boolean handleSearchButtonPressed() throws Exception {
		if(this.isShown()){
			if(_viewMode.equals(ViewMode.ListView)){
				handleListSearch();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Steps the date, and if it lands on a hidden weekend day (7 is Calendar.SATURDAY, 1 is
	 * Calendar.SUNDAY), it steps again in the same direction. For example, with both weekend days
	 * hidden, Friday +1 reaches Saturday, the recursion reaches Sunday and then Monday. Monday -1
	 * goes back through Sunday and Saturday to Friday.
	 */
	private void addDayToDate(GregorianCalendar date,int daysToAdd){
		boolean displaySaturdays = _calendarData.showSaturdays();
		boolean displaySunday = _calendarData.showSunday();
		
		// The day of week is read once, after this single step. Each recursive call checks its own
		// landing day, so a chain of hidden days is skipped in full.
		date.add(Calendar.DATE, daysToAdd);
		int test = date.get(Calendar.DAY_OF_WEEK);
		if(!displaySaturdays && test==7)
			addDayToDate(date, daysToAdd);
		if(!displaySunday && test==1)
			addDayToDate(date, daysToAdd);
	}
	
	/**
	 * movement is +1 or -1. The day view skips hidden weekend days, the month view moves one
	 * month, and the week view moves by getDaysInWeek days. The list view has no case, so its date
	 * is unchanged, but the selected date, the refresh and the title still run.
	 */
	private void changeDate(int movement) throws Exception{
	    GregorianCalendar calendarDate=_calendarData.getCurrentDate();
	    switch (_viewMode) {
	    case DayView:
	    	addDayToDate(calendarDate, movement*1);
	    	break;
	    case MonthView:
	     calendarDate.add(Calendar.MONTH, movement*1);
	     break;
	    case WeekView:
		 calendarDate.add(Calendar.DATE, movement*_calendarData.getDaysInWeek());
	     break;
	    }
	    // The stepped calendar's time is written back as the selected date before the refresh, so
	    // the display view and the title read the new date.
	    _calendarData.setSelectedDate(calendarDate.getTime());
	    _calendarViewGroup.refresh();
	    
	    updateTitleBar();
	}
	
    
    private MenuItem createMenuItem(String itemName,android.view.View.OnClickListener event)
    {
    	MenuItem item=new MenuItem();
    	item.setName(itemName);
    	item.setOnClickListener(event);
    	return item;
    }

	
	@Override
	public Unit getControlHeight() {
		DisplayMeasure dm = DisplayMeasure.getInstance();
		// This converts measured pixels to density-independent units. For example, 480 px at
		// density 1.5 gives 320.
		int height = Math.round(this.getMeasuredHeight() / dm.getDensity());
		return new Unit(height);
	}

	@Override
	public IControl getControlParent() {
		IControl parent = null;
		if (this.getParent() != null
				&& this.getParent() instanceof IControl) {
			parent = (IControl) this.getParent();
		}
		return parent;
	}

	@Override
	public Unit getControlWidth() {
		DisplayMeasure dm = DisplayMeasure.getInstance();
		int width = Math.round(this.getMeasuredWidth() / dm.getDensity());
		return new Unit(width);
	}
	
	@Override
	public List<MenuItem> getMenuItems()
    {
        return _menuItems;
    }

	@Override
	public Unit getMinHeightAsUnit() {
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit() {
		return _minWidth;
	}

	@Override
	public UUID getObjectId() {
		return _guid;
	}

	public Date getSelectedDate(){
		return _calendarData.getSelectedDate();
	}

	/**
	 * Returns an empty list when no row is selected, and a list with one row otherwise.
	 */
	@Override
	public List<DataRow> getSelectedItems() {
		List<DataRow> selection = new ArrayList<DataRow>();
    	DataRow selectedItem = getSelectedRow();
    	if (selectedItem != null){
    		selection.add(selectedItem);
    	}
    	return selection;
	}
	
	/**
	 * Vraća red koji je trenutno selektiran u kalendaru.
	 */
	public DataRow getSelectedRow(){
		return _calendarData.getSelectedRow();
	}

	@Override
	public Object getValue() {
		return _value;
	}

	/**
	 * A left swipe advances the date (+1), and a right swipe steps it back (-1).
	 */
	private void handleLeftMovement() throws Exception {
		changeDate(1);
	}

	protected void handleOnPause() {
		_timerHandler.removeCallbacks(_timer);
	}

	/**
	 * Calling run directly refreshes at once and then schedules the next run in TimerIntervalMs.
	 */
	protected void handleOnResume() {
           _timer.run();
	}

	private void handleRightMovement() throws Exception {
		changeDate(-1);	
	}


	/**
	 * 
	 * @param context Prosljedjeni kontrolni context
	 * @throws Exception
	 */
	private void initialize(Context context,IBinaryService binaryService,Date date,boolean displaySaturdays) throws Exception{
		// Paints, data and factory must exist before setViewMode. The title label, footer and
		// _viewLayout must also exist first, because updateViews uses all three.
		_calendarPaints = new CalendarPaints();
		_calendarData = new CalendarData(date,displaySaturdays);
		_viewFactory = new ViewFactory(binaryService, _calendarPaints, _calendarData);
		setWillNotDraw(false);
		setOrientation(LinearLayout.VERTICAL);
		initializeTitleBar(context);
		_footer = new Footer(context);
		_footer.setOnViewModeChanged(_onViewModeChanged);
		_sweepController.setOnHorizontalMovement(_horizontalMovement);
		_viewLayout = new LinearLayout(context);
		_viewLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.MATCH_PARENT, 
				1));
		// The view area has weight 1, so it takes the height left over after the footer.
		addView(_viewLayout);
		addView(_footer);

		setViewMode(_viewMode);
		initializeMenu();
		// The timer only starts when the activity reports onResume. Here the listener is merely
		// registered.
		initializeTimeTimer();
		initializeHardwareButtons();
	}

	private void initializeMenu() {
		_newEvent = createMenuItem(getResources().getString(R.string.NewEventName), _newEventListener);
    	_menuItems.add(_newEvent);
    	_gotoItem = createMenuItem(getResources().getString(R.string.GotoName), _gotoListener);
    	_menuItems.add(_gotoItem);
    	_findItem = createMenuItem(getResources().getString(R.string.FindName), _findListener);
    	_menuItems.add(_findItem);
    	_copyMoveItem = createMenuItem(getResources().getString(R.string.CopyMoveName), _copyMoveListener);
    	_menuItems.add(_copyMoveItem);
	}
	
	private void initializeTimeTimer()
	{
		 ((IActivity)this.getContext()).setOnActivityStateChanged(_activityStateChanged);
	}
	
	private void initializeTitleBar(Context context){
		_titleText = new Label(this.getContext());
		_titleText.setPadding((int)VerticalMonthNamePadding,0,(int)VerticalMonthNamePadding,0);  
		_titleText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		_titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_titleText.setTextSize(14);
		_titleText.setTypeface(Typeface.BOLD);
		_titleText.setTextColor(Color.WHITE);
		_titleText.setShadowLayer(1, ShadowD, ShadowD, Color.argb(192, 0, 0, 0));
		// This looks up the platform title view in the activity. When it is present, the label is
		// added to its parent FrameLayout. When it is absent, the label is never attached, and the
		// title reaches the user only through setSubtitle.
		View titleView = ((Activity)context).findViewById(android.R.id.title);
		if(titleView!=null){
			FrameLayout parentView = (FrameLayout)titleView.getParent();
			if(parentView!=null && parentView instanceof View){
				parentView.setPadding((int)VerticalMonthNamePadding,0,0,0);
				parentView.addView(_titleText);
			}
		}
	}
	
	@Override
	public boolean isVisible()
	{
		return getVisibility() == VISIBLE;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		// Lets SweepController decide whether to take over the gesture. It is given the parent as
		// well.
		return _sweepController.handleInterceptTouchEvent(event,this.getParent());
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result=false;
		try {
			// If the sweep handling throws, the error is reported and the event counts as
			// unhandled (false).
			result=_sweepController.handleTouchEvent(event)|| result;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}	
		return result;
	}

	/**
	 * Sets the new context data on the data source, reloads it, and then rebuilds the displayed
	 * view before notifying the refresh listener. refreshWithOldContextData does the same load and
	 * rebuild but keeps the previous context data.
	 */
	public void refresh(EntityData entityData) throws LibraryException, Exception
	{
		if (_dataSource != null){
			_dataSource.setContextData(entityData);
			_dataSource.load();
		}
		updateViews();
		if(_refresh != null)
			_refresh.refresh();
	}
	
	public void refreshWithOldContextData() throws Exception {
		if (_dataSource != null)
			_dataSource.load();
		updateViews();
		if(_refresh != null)
			_refresh.refresh();
	}
	
	/**
	 * This rebuilds at once, and updateViews hands the source to the current display view. A view
	 * created later gets it on its own updateViews.
	 */
	public void setDataSource(IDataSource dataSource) throws Exception{
		_dataSource = dataSource;
		updateViews();
	}
	
	/**
	 * This is ignored while a hard enabled lock is set. The requested state is stored even when
	 * _canBeEnabled is false, so setCanBeEnabled(true) can restore it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if(_hardEnabled == null){
			_enabled=enabled;
			if(_canBeEnabled)
				enable(enabled);
		}
	}

	/**
	 * These icon setters need the menu items, which initialize always creates, so they can be
	 * called any time after construction.
	 */
	public void setIconAdd(Drawable drawable) {
		_newEvent.setImage(drawable); 

	}
	public void setIconGoto(Drawable drawable) {
		_gotoItem.setImage(drawable);
	}
	
	public void setIconSearch(Drawable drawable){
		_findItem.setImage(drawable);
	}
	
	public void setIconCopyMove(Drawable drawable){
		_copyMoveItem.setImage(drawable);
	}

	/**
	 * minHeight must be non-null, since getLength is called on it. The stored unit is in dips and
	 * is scaled to pixels for setMinimumHeight.
	 */
	@Override
	public void setMinHeight(Unit minHeight) {
		this._minHeight = minHeight;
		float minHeightFloat = DisplayMeasure.getInstance().scaleDipLength(
				_minHeight.getLength());
		setMinimumHeight((int) minHeightFloat);
	}

	@Override
	public void setMinWidth(Unit minWidth) {
		this._minWidth = minWidth;
		float minWidthFloat = DisplayMeasure.getInstance()
				.scaleDipLength(_minWidth.getLength());
		setMinimumWidth((int) minWidthFloat);
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {
		_enabledChanged = onEnabledChanged;
	}
    
	
	/**
	 * The footer gets the listener at once. The display view gets it only at the next updateViews,
	 * which happens on a mode change, refresh or setDataSource. setOnSelectedEvent and
	 * setOnCopyMoveEvent follow the same timing.
	 */
	public void setOnNewEvent(OnNewEvent onNewEvent){
		_onNewEvent=onNewEvent;
		_footer.setOnNewEvent(onNewEvent);
	}
	
	public void setOnRefresh(OnRefresh onRefresh)
	{
		_refresh = onRefresh;
	}
	
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent){
		_onSelectedEvent=onSelectedEvent;
	}
	
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent){
		_onCopyMoveEvent=onCopyMoveEvent;
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
		_visibleChanged=onVisibleChanged;		
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}
	
	/**
	 * Saves the outgoing view's scroll position into CalendarData before the factory supplies the
	 * view for the new mode. The position is restored after updateViews has put the new view in
	 * place.
	 */
	public void setViewMode(ViewMode viewMode) throws Exception {
		if(_calendarViewGroup!=null){
			Date scrolledTime=_calendarViewGroup.getScrolledTime();
			_calendarData.setScrolledDate(scrolledTime);
		}
		_viewMode=viewMode;
		_calendarViewGroup = _viewFactory.getView(this.getContext(),_viewMode);
		updateViews();
		// The restore is deferred with post, so it runs on a later pass of the UI message queue,
		// after this call has returned and the new view is already a child of _viewLayout.
		post(new Runnable() {
			@Override
			public void run(){
				Date scrolledDate=_calendarData.getScrolledDate();
				_calendarViewGroup.setScrolledTime(scrolledDate);
			}
		});
		
	}
	
	
	/**
	 * This bypasses the hard lock and the _canBeEnabled checks, and it always notifies the enabled
	 * listener. Listener errors are reported, not thrown.
	 */
	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		try
		{
			if(_enabledChanged!=null)
				_enabledChanged.enabledChanged(enabled);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
	}
	@Override
	public void setVisible(boolean visible) {
		// While a hard visibility lock is set, calls are ignored. false maps to GONE, not
		// INVISIBLE, so the control gives up its layout space.
		if(_hardVisible == null){
			try
			{
				if(visible)
					this.setVisibility(LinearLayout.VISIBLE);
				else
					this.setVisibility(LinearLayout.GONE);
				if(_visibleChanged!=null)
					_visibleChanged.visibleChanged(visible);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}

	}
	
	/**
	 * The title comes from the active display view. It is shown both in the title-bar label and as
	 * the activity subtitle.
	 */
	private void updateTitleBar(){
		String text=_calendarViewGroup.getTitleName();
		_titleText.setText(text);
		((IActivity)getContext()).setSubtitle(text);
	}

	/**
	 * The old child is hidden before it is removed. The current display view is then refreshed and
	 * wired to this control's listeners before it is added. The data source is passed last, after
	 * the title is updated.
	 */
	private void updateViews() throws Exception {
		_footer.setSelectedView(_viewMode);
		View viewOld= _viewLayout.getChildAt(0);
		if(viewOld!=null)
			viewOld.setVisibility(INVISIBLE);
		_viewLayout.removeAllViews();
		
		_calendarViewGroup.refresh();
		_calendarViewGroup.setOnDaySelected(_onDaySelected);
		_calendarViewGroup.setOnNewEvent(_onNewEvent);
		_calendarViewGroup.setOnSelectedEvent(_onSelectedEvent);
		_calendarViewGroup.setOnCopyMoveEvent(_onCopyMoveEvent);
		
		View view=((View)_calendarViewGroup);
		view.setVisibility(VISIBLE);
		_viewLayout.addView(view);
		updateTitleBar();
		if(_dataSource!=null)
			_calendarViewGroup.setDataSource(_dataSource);
	}

	/**
	 * The flag is forwarded to the activity, which decides whether the home menu item is hidden.
	 */
	public void disableMenu(boolean value){
		_disableMenu=value;
		((IActivity)getContext()).setHideHomeMenuItem(_disableMenu);
	}

	public Date[] getCurrentViewDateRange() {
		return _calendarViewGroup.getCurrentViewDateRange();
	}

	/**
	 * The lock is cleared first so setEnabled passes its null check, the state is applied, and the
	 * lock is then stored. Passing null only releases the lock and leaves the state as it is.
	 */
	@Override
	public void setHardEnabled(Boolean hardEnabled) {
		_hardEnabled = null;
		if(hardEnabled != null)
			setEnabled(hardEnabled);
		_hardEnabled = hardEnabled;
	}

	/**
	 * The same sequence as setHardEnabled: clear the lock, apply the visibility, then store the
	 * lock. Passing null releases it without a change.
	 */
	@Override
	public void setHardVisible(Boolean hardVisible) {
		_hardVisible = null;
		if(hardVisible != null)
			setVisible(hardVisible);
		_hardVisible = hardVisible;
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Lets the factory release whatever it holds once the control leaves the window.
		_viewFactory.clear();
	}

	/**
	 * false forces the control disabled without touching _enabled. true restores whatever state
	 * setEnabled last asked for.
	 */
	@Override
	public void setCanBeEnabled(boolean enable) {
		_canBeEnabled = enable;
		if(_canBeEnabled)
			enable(_enabled);
		else
			enable(false);
		
	}

	public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged onWindowVisibilityChanged) {
		this._windowVisibilityChanged = onWindowVisibilityChanged;		
	}

	/**
	 * The host is told only whether the window is now VISIBLE. Both INVISIBLE and GONE are
	 * reported as false.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		try
		{
			if(_windowVisibilityChanged!=null)
				_windowVisibilityChanged.windowVisibilityChanged(visibility == View.VISIBLE);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) {
		
	}

	@Override
	public void removeControl(IControl control) {
		
	}

	@Override
	public void clear() {
		
	}
	
	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		return null;
	}

}
