/*
 * Builds a tabbed container on top of the platform TabHost. initialize assembles the view tree:
 * the host holds a vertical inner layout, a tabs strip with the TabWidget inside a horizontal or
 * vertical scroll view, and a frame for page content. setTabsStyle later rearranges that tree.
 * Pages arrive through addControl or addPage, which register them with a TabFactory for content
 * and a TabPageFactory for indicators. Tab changes from taps, swipes on the frame or circle clicks
 * go through setCurrentTab and the shared change listener, which scrolls the strip, notifies
 * subscribers, sets the window title and hides the keyboard. Enabled and visible state use a
 * hard/soft scheme, where a non-null hard value blocks ordinary setEnabled and setVisible calls.
 */
package ZallaTia.Controls.Tab;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.Header;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.CircleProgress;
import ZallaTia.Controls.Settings.TabSettings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Tab extends LinearLayout implements IControl, IControlContainer, IMenuSupport, IMargin
{
    /**
     * Layout position id that addControl routes to the menu list; addInnerControl rejects any
     * other non-null id.
     */
    private static final int MenuControl = 1;
    /**
     * Light grey for the page frame, also restored by setHideBackground(false).
     */
    private static final int _backgroundColor = Color.rgb(242, 243, 244);
    /**
     * Fixed strip height for the BottomTabs style, 61 units converted to pixels by DisplayMeasure
     * when the class is loaded.
     */
    private static final int BottomTabsHeight = DisplayMeasure.getInstance().scalePixelLength(61);
    /**
     * Top and bottom padding of the tab widget in the ToggleButtons style.
     */
    private static final int ToggleButtonsPadding = DisplayMeasure.getInstance().scalePixelLength(6);

    /**
     * Obtained in initialize; hideKeyboard uses it after every tab change handled by the listener.
     */
    protected InputMethodManager _inputMethodManager;

    /**
     * Filled by addInnerControl; getMenuItems returns this same list, so callers see items added
     * later.
     */
    private final List<MenuItem> _menuItems = new ArrayList<>();
    /**
     * Identity returned by getObjectId, fixed for the life of the instance.
     */
    private final UUID _guid = UUID.randomUUID();
    private IControl.OnVisibleChanged _visibleChanged = null;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    private Object _value = null;
    /**
     * Created on the first addOnSelectedChanged call, so null means there are no subscribers.
     */
    private List<OnSelectedChanged> _selectedChangedCollection = null;
    private IControl.OnEnabledChanged _enabledChanged = null;
    /**
     * Registered on the TabHost as the last step of initialize; the position argument is the tab
     * tag, which addPage sets to the page title.
     */
    private final TabHost.OnTabChangeListener _itemClick = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged( String position )
        {
            try
            {
                // Works from the host's current tab view, so it must run after the host has
                // already switched.
                ensureTabIsVisible(position);
                // In this style the indicators are Labels whose text colour marks the selection,
                // so all of them are recoloured on each change.
                if( _tabsStyle == TabsStyle.ToggleButtons )
                    setButtonTextColor();
                _currentSelectedPosition = position;
                // Subscribers fire only when the tag differs from the last handled one, so a
                // repeat change to the same tag raises no event. They get no argument and must
                // query the control, for example through isTabSelected.
                if ( _selectedChangedCollection!=null && !position.equals( _lastSelectedPosition ) )
                {
                    Iterator<OnSelectedChanged> iterator;
                    OnSelectedChanged event;
                    for ( iterator = _selectedChangedCollection.iterator(); iterator.hasNext(); )
                    {
                        event = iterator.next();
                        event.selectedChanged();
                    }
                }
                setupPageAfterSwitch();
                hideKeyboard();
                // Stored last, so during the subscriber calls _currentSelectedPosition already
                // holds the new tag while this field still holds the previous one.
                _lastSelectedPosition = position;
            }
            catch ( Exception ex )
            {
                // A failure in any step, a subscriber included, goes to ExceptionHandler instead
                // of the TabHost, and the later steps are skipped for that change.
                ExceptionHandler.handleException( ex );
            }
        }
    };
    /**
     * Starts empty, so the first change to any non-empty tag notifies subscribers.
     */
    private String _lastSelectedPosition = "";
    private String _currentSelectedPosition = "";
    private TabHost _tabHost;
    private LinearLayout _tabHostLayout;
    private LinearLayout _tabsLayout;
    private HorizontalScrollView _horizontalScrollView;
    private ScrollView _verticalScrollView;
    /**
     * Holds one indicator view per page; its child indices match the tab indices used by the
     * circle header and by the next/previous walks.
     */
    private TabWidget _tabWidget;
    private TabFactory _factory;
    private TabFrameLayout _frameLayout;
    private TabPageFactory _tabPageFactory;
    private CircleProgress _circleProgress;
    /**
     * Read by addPage when it builds each indicator; changing it later does not rebuild indicators
     * that already exist.
     */
    private TabsStyle _tabsStyle = TabsStyle.Normal;
    private Header _header = null;
    private boolean _bottomTabs = false;
    // 0 = horizontal tabs, otherwise vertical
    private int _tabsScrollOrientation = 0;
    /**
     * Null means no hard override; while it is non-null, setEnabled does nothing until
     * setHardEnabled(null).
     */
    private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;
    /**
     * When false the view is kept disabled, while _enabled still keeps the requested state for
     * when enabling is allowed again.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;
    /**
     * When set, setLayoutParams replaces incoming params with LinearLayout params that carry this
     * weight.
     */
    private Float _weight = null;
    private OffsetValue _margin;

    @SuppressWarnings( "unused" )
    public Tab( Context context )
    {
        super( context );
        initialize();
    }

    @SuppressWarnings( "unused" )
    public Tab( Context context, int direction )
    {
        super( context );
        // Assigned before initialize, because initialize picks which scroll view to build from
        // this field.
        _tabsScrollOrientation = direction;
        initialize();
    }

    public Tab( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initialize();
    }

    public Tab( Context context, boolean withHeader )
    {
        super( context );
        initialize( withHeader );
    }

    /**
     * The context is cast to Activity, so it must be one. With a showing action bar, only its
     * custom view's text is set, and nothing changes if there is no custom view; otherwise the
     * activity title is set in white.
     */
    protected void setWindowTitle( String title )
    {
        ActionBar actionBar = ( (Activity) getContext() ).getActionBar();
        if ( actionBar != null && actionBar.isShowing() )
        {
            View v = actionBar.getCustomView();
            if ( v != null )
                ( (TextView) v.findViewById( R.id.actionBarLeftTextView ) ).setText( title );
        }
        else
        {
            ( (Activity) getContext() ).setTitleColor( Color.WHITE );
            ( (Activity) getContext() ).setTitle( title );
        }
    }

    @Override
    public void setHorizontalScrollBarEnabled( boolean enabled )
    {
        super.setHorizontalScrollBarEnabled( enabled );
        // Forwarded to the page frame as well, so the setting affects how the page content area
        // scrolls.
        _frameLayout.setHorizontalScrollBarEnabled( enabled );
    }

    /**
     * Assumes every indicator is a Label. The current index turns blue and the others black; for
     * example, with 3 tabs and current tab 1, indices 0 and 2 are black and 1 is blue.
     */
    protected void setButtonTextColor()
    {
        int selectedTabPosition = _tabHost.getCurrentTab();
        int tabsCount = _tabWidget.getChildCount();
        int textColor;
        Label theLabel;
        for( int i = 0; i < tabsCount; i++ )
        {
            theLabel = (Label) _tabWidget.getChildAt( i );
            textColor = Color.rgb( 0, 0, 0 );
            if( i == selectedTabPosition )
                textColor = Color.rgb( 22, 77, 138 );
            theLabel.setTextColor( textColor );
        }
    }

    /**
     * Sets each indicator's existing layout params to wrap their text; every child must be a Label
     * that already has layout params.
     */
    public void setTabWidthForText()
    {
        int tabsCount = _tabWidget.getChildCount();
        ViewGroup.LayoutParams layoutParams;
        for( int i = 0; i < tabsCount; i++ )
        {
            layoutParams = ( (Label) _tabWidget.getChildAt( i ) ).getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Centres the current indicator in the strip. The tag argument is not read; the tab comes from
     * the host's current tab view.
     */
    protected void ensureTabIsVisible( String newTabId )
    {
        View tab = _tabHost.getCurrentTabView();
        int right = tab.getRight();
        int left = tab.getLeft();
        int top = tab.getTop();
        int tabWidth = tab.getWidth();
        int width = this.getWidth();
        int halfWidth = width / 2;
        int halfTabWidth = tabWidth / 2;
        // The tab's right edge minus half the control width minus half the tab width gives the tab
        // centre minus half the width. For example, width 400 with a tab at left 500, width 100:
        // 600 - 200 - 50 = 350, so the viewport spans 350 to 750 with the tab centred at 550.
        right -= ( halfWidth + halfTabWidth );
        // A tab starting in the first half of the control would need a negative offset to centre,
        // so the strip goes back to 0 instead; for example, left 150 with width 400 gives
        // halfWidth 200 and scrolls to 0.
        if( left >= 0 && left > halfWidth )
        {
            if( _tabsScrollOrientation == 0 )
                _horizontalScrollView.smoothScrollTo( right, top );
            else
                _verticalScrollView.smoothScrollTo( right, top );
        }
        else
        {
            if( _tabsScrollOrientation == 0 )
                _horizontalScrollView.smoothScrollTo( 0, top );
            else
                _verticalScrollView.smoothScrollTo( 0, top );
        }
    }

    @Override
    public void addControl( IControl control, ControlLayoutInfo layoutInfo ) throws Exception
    {
        // A non-null position id marks an inner control such as a menu item. Otherwise the control
        // must be a TabPage, and its indicator text becomes the page title; any other type fails
        // the cast.
        Integer index = layoutInfo.getLayoutPositionId();
        if ( index != null )
            addInnerControl( index, control );
        else
        {
            TabPage page = (TabPage)control;
            addPage( page.getIndicator(), page );
        }
    }

    private void addInnerControl( int index, IControl control ) throws LibraryException
    {
        // Only MenuControl is accepted, and the item gets this tab as its parent. Any other id
        // throws a LibraryException with a translated message.
        switch ( index )
        {
            case MenuControl:
                MenuItem item = (MenuItem) control;
                _menuItems.add( item );
                item.setParent( this );
                break;
            default:
                throw new LibraryException( Dictionary.getInstance().translate( "cfea9752-8b02-406d-b93a-86502e5cfc8b", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error ) );
        }
    }

    /**
     * Dodanie strony do Tab.
     *
     * @param title tytuł strony
     * @param page strona
     * @return indeks dodanej strony
     */
    @SuppressWarnings( "SameReturnValue" )
    public int addPage( String title, TabPage page ) throws Exception
    {
        // Registered with the factory first, because the TabSpec's content is the factory itself,
        // which the host asks for the page content by tag.
        _factory.addPage( title, page );
        // The title doubles as the tag, which the change listener receives and isTabSelected
        // compares against.
        TabHost.TabSpec tabSpec = _tabHost.newTabSpec( title );
        tabSpec.setContent( _factory );
        tabSpec.setIndicator( title );
        // Replaces the text indicator set just above with a view built for the current style, so
        // the style should be chosen before pages are added.
        tabSpec.setIndicator( _tabPageFactory.getPageView( _tabsStyle, page ) );
        _tabHost.addTab( tabSpec );
        // With circles, each page also gets its circle in the header, whose id is the tab index.
        if( _tabsStyle == TabsStyle.Circles )
            _circleProgress.addStep( title );
        // Index of the new indicator, equal to the page count minus one as long as the widget
        // holds only indicators.
        return _tabWidget.getChildCount() - 1;
    }

    /**
     * Usunięcie wszystkich zakładek.
     */
    @Override
    public void clear()
    {
        // Removes every tab and factory entry, and resets the circle steps only when the header
        // was built; menu items and subscribers are kept.
        _tabHost.clearAllTabs();
        _factory.clear();
        if( _circleProgress != null )
            _circleProgress.setSteps( 0 );
    }

    @Override
    public Unit getControlHeight()
    {
        // Divides the measured pixels by the density and rounds, giving density-independent units;
        // for example, 960 px at density 2.0 gives 480. The result is 0 before the first measure
        // pass.
        return new Unit( Math.round( getMeasuredHeight() / DisplayMeasure.getInstance().getDensity() ) );
    }

    @Override
    public IControl getControlParent()
    {
        // Returns the parent only when it is an IControl; an ordinary view group gives null.
        ViewParent parent = getParent();
        return parent instanceof IControl ? (IControl) parent : null;
    }

    @Override
    public Unit getControlWidth()
    {
        return new Unit( Math.round( getMeasuredWidth() / DisplayMeasure.getInstance().getDensity() ) );
    }

    @Override
    public Unit getMinHeightAsUnit()
    {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit()
    {
        return _minWidth;
    }

    @Override
    public UUID getObjectId()
    {
        return _guid;
    }

    @Override
    public Object getValue()
    {
        return _value;
    }

    /**
     * Creates exactly one of the two scroll views, chosen by orientation; the other stays null, so
     * every scroll call branches on the same field.
     */
    private void initCardScrollView( Context context )
    {
        if( _tabsScrollOrientation == 0 )
        {
            _horizontalScrollView = new HorizontalScrollView( context );
            _horizontalScrollView.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
            _horizontalScrollView.setHorizontalScrollBarEnabled( false );
        }
        else
        {
            _verticalScrollView = new ScrollView( context );
            _verticalScrollView.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
            _verticalScrollView.setVerticalScrollBarEnabled( false );
        }
    }

    private void initTabsLayout( Context context )
    {
        _tabsLayout = new LinearLayout( context );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        _tabsLayout.setLayoutParams( layoutParams );
    }

    private void initFrameLayout( Context context )
    {
        // TabHost.setup finds the content frame by the platform tabcontent id, just as it finds
        // the widget by the tabs id; weight 1 lets the frame take the height the strip leaves.
        _frameLayout = new TabFrameLayout( context );
        _frameLayout.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1 ) );
        _frameLayout.setId( android.R.id.tabcontent ) ;
        _frameLayout.setBackgroundColor( _backgroundColor );
        // A swipe to the left opens the next visible tab and a swipe to the right opens the
        // previous one, each wrapping around at the ends.
        _frameLayout.setOnHorizontalMovement( new OnHorizontalMovement()
        {
                @Override
                public void onMovementLeft()
                {
                    switchToNextTab();
                }

                @Override
                public void onMovementRight()
                {
                    switchToPreviousTab();
                }
        } );
    }

    private void initHeader( Context context )
    {
        // Checking a circle selects the tab whose index equals the checked id; the header wraps
        // the circles and is built only when withHeader is true.
        _circleProgress = new CircleProgress( getContext() );
        _circleProgress.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId ) {
            setCurrentTab(checkedId);
            }
        } );
        _header = new Header( getContext(), false );
        _header.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
        _header.addView( _circleProgress );
    }

    private void initialize()
    {
        initialize(true);
    }

    private void initialize( boolean withHeader )
    {
        // Every child view is created before assembly. The scroll view wraps the tab widget,
        // reorganizeTabs places the strip and frame in the inner layout, and that layout is added
        // to the host before setup() so setup can find both ids. The change listener is attached
        // last.
        Context context = getContext();
        initTabHost( context );
        initTabHostLayout( context );
        initTabsLayout(context);
        initCardScrollView( context );
        initTabWidget( context );
        initFrameLayout( context );
        if( withHeader )
            initHeader( context );
        _factory = new TabFactory();
        _tabPageFactory = new TabPageFactory( context, _tabWidget );

        if( _tabsScrollOrientation == 0 )
        {
            _horizontalScrollView.addView( _tabWidget );
            _tabsLayout.addView( _horizontalScrollView );
        }
        else
        {
            _verticalScrollView.addView( _tabWidget );
            _tabsLayout.addView( _verticalScrollView );
        }
        _inputMethodManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        reorganizeTabs();
        _tabHost.addView( _tabHostLayout );
        _tabHost.setup();
        this.addView( _tabHost );
        _tabHost.setOnTabChangedListener( _itemClick );
    }

    private void initTabHost( Context context )
    {
        _tabHost = new TabHost(context );
        _tabHost.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
    }

    private void initTabHostLayout( Context context )
    {
        _tabHostLayout = new LinearLayout( context );
        _tabHostLayout.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
        _tabHostLayout.setOrientation( LinearLayout.VERTICAL );
    }

    private void initTabWidget( Context context )
    {
        _tabWidget = new TabWidget( context );
        _tabWidget.setId( android.R.id.tabs );
        _tabWidget.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
        _tabWidget.setPadding( 0, TabSettings.TabPagesTopPadding, 0, 0);
    }

    @Override
    public boolean isVisible()
    {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Usunięcie kontrolki. TabHost cannot remove a single tab, so the page's indicator, and its
     * circle with the Circles style, are hidden; switching then skips the tab.
     */
    @Override
    public void removeControl( IControl control )
    {
        // The factory drops the page by its indicator text. When the page's view is not found in
        // the widget the index is -1, and nothing is hidden.
        TabPage page = (TabPage)control;
        _factory.removePage( page.getIndicator() );
        int index = _tabWidget.indexOfChild( page.getView() );
        if( index >= 0 )
        {
            page.setViewGone( true );
            if( _tabsStyle == TabsStyle.Circles )
                _circleProgress.getChildAt( index ).setVisibility( View.GONE );
        }
    }

    /**
     * Brings the indicator's left and top edge to the start of the strip, whereas
     * ensureTabIsVisible centres it.
     */
    private void scrollToTab( int index )
    {
        View tab = _tabWidget.getChildTabViewAt( index );
        int left = tab.getLeft();
        int top = tab.getTop();
        if( _tabsScrollOrientation == 0 )
            _horizontalScrollView.smoothScrollTo( left, top );
        else
            _verticalScrollView.smoothScrollTo( left, top );
    }

    /**
     * Zmienia zakladkę
     *
     * @param position indeks zakladki
     */
    public void setCurrentTab( int position )
    {
        // The host fires the change listener only when the tab actually changes;
        // setupPageAfterSwitch is also called directly, so the title and focus are set again even
        // when the position is already current.
        _tabHost.setCurrentTab( position );
        if( _tabsStyle == TabsStyle.Circles )
            _circleProgress.setCurrentStep( position );
        setupPageAfterSwitch();
    }

    /**
     * Zmienia zakladkę
     *
     * @param position indeks zakladki
     * @param scroll czy przemieścić tabs widget do nowej zakładki
     */
    @SuppressWarnings( "unused" )
    public void setCurrentTab( int position, boolean scroll )
    {
        setCurrentTab( position );
        if( scroll )
            ensureTabIsVisible( _tabHost.getCurrentTabTag() );
    }

    /**
     * Czy zakładka jest już wybrana.
     * Podaj tag zakładki jako parametr.
     * @param tag tag zakładki
     * @return czy zakładka o tagu jest już wybrana
     */
    public boolean isTabSelected( String tag )
    {
        // Compares against the tag of the last change handled by the listener, which is the page
        // title, or "" before any change.
        return _currentSelectedPosition.equals( tag );
    }

    private void hideKeyboard()
    {
        IBinder binder = getWindowToken();
        // Hides the soft keyboard for the window this view is attached to, with no extra flags.
        _inputMethodManager.hideSoftInputFromWindow( binder, 0 );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        // Ignored entirely while a hard value is set. Otherwise the requested state is remembered
        // and applied only if enabling is allowed; setCanBeEnabled(true) applies it later.
        if( _hardEnabled == null )
        {
            _enabled = enabled;
            if( _canBeEnabled )
                enable( enabled );
        }
    }

    public void setHideBackground( boolean hide )
    {
        // A null drawable removes the frame background; false restores the grey colour.
        if( hide )
            _frameLayout.setBackgroundDrawable( null );
        else
            _frameLayout.setBackgroundColor( _backgroundColor );
    }

    @Override
    public void setMinHeight( Unit minHeight )
    {
        _minHeight = minHeight;
        // The Unit length is converted to pixels for the platform minimum, so minHeight must not
        // be null; the same holds for setMinWidth.
        setMinimumHeight( DisplayMeasure.getInstance().scaleDipLength( _minHeight.getLength() ) );
    }

    @Override
    public void setMinWidth( Unit minWidth )
    {
        _minWidth = minWidth;
        setMinimumWidth( DisplayMeasure.getInstance().scaleDipLength( _minWidth.getLength() ) );
    }

    @Override
    public void setOnEnabledChanged( IControl.OnEnabledChanged onEnabledChanged )
    {
        _enabledChanged = onEnabledChanged;
    }

    public void addOnSelectedChanged( OnSelectedChanged onSelectedChanged )
    {
        // Null is ignored; adding the same listener twice makes it fire twice.
        if ( onSelectedChanged != null )
        {
            if ( _selectedChangedCollection == null )
                _selectedChangedCollection = new ArrayList<>();
            _selectedChangedCollection.add( onSelectedChanged );
        }
    }

    @Override
    public void setOnVisibleChanged( IControl.OnVisibleChanged onVisibleChanged )
    {
        _visibleChanged = onVisibleChanged;
    }

    /**
     * Set tabs appearance to default, circles, toggle buttons or bottom tabs.
     * @param tabsStyle style of tabs
     */
    public TabsStyle getTabsStyle()
    {
        return _tabsStyle;
    }

    public void setTabsStyle( TabsStyle tabsStyle )
    {
        // Starts from defaults, then each style sets its own values. BottomTabs puts the strip
        // under the frame with a fixed height and background, centred. ToggleButtons pads the
        // widget on both sides and centres it horizontally. Circles shows the header, and Normal
        // keeps the standard top padding.
        int displayHeader = View.GONE;
        int paddingTop = 0;
        boolean horizontalScroll = true;
        int gravity = Gravity.LEFT;
        int paddingBottom = 0;
        _tabsStyle = tabsStyle;
        // Reset on every call, so only BottomTabs puts the strip below the frame.
        _bottomTabs = false;
        switch ( _tabsStyle ) {
            case BottomTabs:
                displayHeader = View.GONE;
                _bottomTabs = true;
                setupBottomTabsBackground();
                paddingTop = 0;
                horizontalScroll = false;
                gravity = Gravity.CENTER;
                break;
            case ToggleButtons:
                displayHeader = View.GONE;
                paddingTop = ToggleButtonsPadding;
                horizontalScroll = false;
                gravity = Gravity.CENTER_HORIZONTAL;
                paddingBottom = ToggleButtonsPadding;
                break;
            case Circles:
                displayHeader = View.VISIBLE;
                paddingTop = 0;
                horizontalScroll = true;
                gravity = Gravity.LEFT;
                paddingBottom = 0;
                break;
            case Normal:
                displayHeader = View.GONE;
                paddingTop = TabSettings.TabPagesTopPadding;
                horizontalScroll = true;
                gravity = Gravity.LEFT;
                paddingBottom = 0;
                break;

        }
        _tabWidget.setPadding( 0, paddingTop, 0, paddingBottom );
        // Removes the header, strip and frame together; the header comes back only for Circles,
        // and reorganizeTabs then adds the strip and frame after it.
        _tabHostLayout.removeAllViews();
        if( displayHeader == View.VISIBLE )
            _tabHostLayout.addView( _header );
        reorganizeTabs();
        _tabsLayout.setGravity( gravity );
        _frameLayout.setHorizontalScrollBarEnabled( horizontalScroll );
    }

    private void setupBottomTabsBackground()
    {
        // Replaces the strip's params with full width and the fixed bottom height, and sets the
        // drawable as its background.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, BottomTabsHeight );
        _tabsLayout.setLayoutParams( params );
        Resources resources = this.getContext().getResources();
        Drawable image = ResourcesCompat.getDrawable( resources, R.drawable.dash_bg, null );
        _tabsLayout.setBackgroundDrawable( image );
    }

    private void reorganizeTabs()
    {
        // Both views are removed first so they can be re-added in either order; removing a view
        // that is not a child has no effect.
        _tabHostLayout.removeView( _frameLayout );
        _tabHostLayout.removeView( _tabsLayout );
        if( _bottomTabs )
        {
            _tabHostLayout.addView( _frameLayout );
            _tabHostLayout.addView( _tabsLayout );
        }
        else
        {
            _tabHostLayout.addView( _tabsLayout );
            _tabHostLayout.addView( _frameLayout );
        }
    }

    @Override
    public void setValue( Object value )
    {
        _value = value;
    }

    @Override
    public void setVisible( boolean visible )
    {
        // Follows the same hard-value guard as setEnabled.
        if( _hardVisible == null )
        {
            try
            {
                if ( visible )
                {
                    this.setVisibility( View.VISIBLE );
                }
                else
                {
                    this.setVisibility( View.GONE );
                }
                // The callback receives the requested value even when the visibility was already
                // that value.
                if ( _visibleChanged != null )
                    _visibleChanged.visibleChanged( visible );
            }
            catch ( Exception ex )
            {
                ExceptionHandler.handleException( ex );
            }
        }
    }

    /**
     * Przejście do następnej strony.
     */
    protected void switchToNextTab()
    {
        int currentTab = _tabHost.getCurrentTab();
        int newTab = getNextTab( currentTab );
        // Nothing happens when no other tab is visible, because getNextTab then returns the
        // current index.
        if( currentTab != newTab )
        {
            setCurrentTab( newTab );
            scrollToTab( newTab );
        }
    }

    private int getNextTab( int currentTab )
    {
        // Walks forward with wrap-around, skipping indicators that are not VISIBLE, such as pages
        // hidden by removeControl. It stops at the first visible one or on returning to the start;
        // for example, with 4 tabs, current 3 and tab 0 gone, it skips 0 and returns 1.
        boolean visible = false;
        int max = _tabWidget.getTabCount() - 1;
        int newTab = ( currentTab < max ) ? currentTab + 1 : 0;
        while( !visible && newTab != currentTab )
        {
            visible = _tabWidget.getChildAt( newTab ).getVisibility() == View.VISIBLE;
            if( !visible )
                newTab = newTab < max ? newTab + 1 : 0;
        }
        return newTab;
    }

    private int getPrevTab( int currentTab )
    {
        int max = _tabWidget.getTabCount() - 1;
        // Mirror of getNextTab, walking backwards; from tab 0 it wraps to the last index.
        int newTab = ( currentTab > 0 ) ? currentTab - 1 : max;
        boolean visible = false;
        while( !visible && newTab != currentTab )
        {
            visible = _tabWidget.getChildAt( newTab ).getVisibility() == View.VISIBLE;
            if( !visible )
                newTab = newTab > 0 ? newTab - 1 : max;
        }
        return newTab;
    }

    /**
     * Przejście do poprzedniej strony.
     */
    protected void switchToPreviousTab()
    {
        int currentTab = _tabHost.getCurrentTab();
        int newTab = getPrevTab( currentTab );
        if( currentTab != newTab )
        {
            setCurrentTab( newTab );
            scrollToTab( newTab );
        }
    }

    @Override
    public List<MenuItem> getMenuItems()
    {
        return _menuItems;
    }

    private void setupPageAfterSwitch()
    {
        // The current content view is cast to TabPage, so every page content must be one. A
        // non-empty title becomes the window title.
        View currentView = _tabHost.getCurrentView();
        if( currentView != null )
        {
            TabPage page = (TabPage)currentView;
            String title = page.getTitle();
            if( title != null && title.compareTo( "" ) != 0 )
                setWindowTitle( title );
            View pageLayout = page.getChildAt( 0 );
            if( pageLayout != null )
            {
                // The page's first child is made focusable, in touch mode as well, so it can hold
                // focus after a switch.
                pageLayout.setFocusable( true );
                pageLayout.setFocusableInTouchMode( true );
            }
        }
    }

    /**
     * Set fixed width of each tab in pixels.
     * It must be called before adding tab pages (addPage()).
     * @param width in pixels
     */
    public void setTabPageWidth( int width )
    {
        _tabPageFactory.setTabPageWidth( width );
    }

    /**
     * Set fixed height of each tab in pixels.
     * It must be called before adding tab pages (addPage()).
     * @param height in pixels
     */
    @SuppressWarnings( "unused" )
    public void setTabPageHeight( int height )
    {
        _tabPageFactory.setTabPageHeight( height );
    }

    @Override
    public void setHardEnabled( Boolean isEnabled )
    {
        // The old hard value is cleared and setEnabled runs before _hardEnabled is stored, because
        // once the hard value is non-null setEnabled ignores every call.
        _hardEnabled = null;
        if ( isEnabled != null )
            setEnabled( isEnabled );
        _hardEnabled = isEnabled;
    }

    @Override
    public void setHardVisible( Boolean isVisible )
    {
        // Uses the same order as setHardEnabled, here for setVisible's guard.
        _hardVisible = null;
        if ( isVisible != null )
            setVisible( isVisible );
        _hardVisible = isVisible;
    }

    public void setWeight( float weight )
    {
        // Stores the weight and re-applies the current params so the setLayoutParams override
        // wraps them; if no params exist yet, the weight is applied when they are first set.
        _weight = weight;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if( layoutParams != null )
        {
            setLayoutParams( layoutParams );
        }
    }

    @Override
    public void setLayoutParams( ViewGroup.LayoutParams params )
    {
        // With a weight, the result is always new LinearLayout params with only width, height and
        // weight copied; for example, 100x50 with weight 2 becomes LinearLayout params 100x50 with
        // weight 2.
        ViewGroup.LayoutParams innerParams = setupLayoutParams( params );
        if( _margin != null )
        {
            // Margins are applied only when the resulting params support them, which weighted
            // params always do.
            if( innerParams instanceof ViewGroup.MarginLayoutParams )
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)innerParams;
                marginLayoutParams.setMargins( _margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom() );
            }
        }
        super.setLayoutParams( innerParams );
    }

    private ViewGroup.LayoutParams setupLayoutParams( ViewGroup.LayoutParams params )
    {
        if ( _weight != null && params!=null )
            return new LinearLayout.LayoutParams( params.width, params.height, _weight );
        else
            return params;
    }

    @Override
    public void setMargin( OffsetValue margin )
    {
        _margin = margin;
    }

    @Override
    public void setCanBeEnabled( boolean canBeEnabled )
    {
        // Disabling is forced whenever enabling is not allowed; re-allowing it restores the last
        // state requested through setEnabled.
        _canBeEnabled = canBeEnabled;
        if( canBeEnabled )
            enable( _enabled );
        else
            enable( false );
    }

    private void enable( boolean enabled )
    {
        // Calls the parent implementation directly, so the hard-value guard in the setEnabled
        // override is bypassed here. The callback fires even when the state did not change, and
        // its failures go to ExceptionHandler.
        super.setEnabled( enabled );
        try
        {
            if ( _enabledChanged != null )
                _enabledChanged.enabledChanged( enabled );
        }
        catch ( Exception ex )
        {
            ExceptionHandler.handleException( ex );
        }
    }

    public List<View> getPagesViews() {
        // Delegates to the factory, which holds the registered pages.
        return _factory.getPagesViews();
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        // No activity state handler is provided for this control.
        return null;
    }

}
