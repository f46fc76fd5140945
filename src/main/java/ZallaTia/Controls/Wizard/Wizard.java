/*
 * Runs a multi-step form inside an Android TabHost. Each Step becomes one tab page, supplied by
 * StepsFactory, and the CircleProgress in the header tracks the position. Steps collected through
 * addControl are laid out by afterInitialize according to DialogState: New and Review add every
 * step, while Edit adds a generated BeginStep overview plus only the Standard steps. Every tab
 * change runs setupSteps, which refreshes the circles, the header and the validation drawer, and
 * creates each step's WizardButtons on first view, wired to shared click listeners. Forward moves
 * validate the step being left; save and end outcomes go to OnSaveClicked and OnEndClicked, and
 * OnSwitchClicked hooks can veto next, back, save and cancel.
 */
package ZallaTia.Controls.Wizard;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.IEntityElement;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IActivity;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IControlExtension;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Common.OnBackButtonPressed;
import ZallaTia.Common.OnCloseFiltersWindow;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Controls.BackgroundStyle;
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle;
import ZallaTia.Controls.CloseQuestionDialog;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.Header;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.MultiRowList.SlidingDrawerStyle;
import ZallaTia.Controls.MultiRowList.TouchSlidingDrawer;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.Circle;
import ZallaTia.Controls.RadioButtons.CircleProgress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Enabling and visibility follow IControl with hard overrides: while setHardEnabled or
 * setHardVisible holds a non-null value, plain setEnabled or setVisible calls are ignored until
 * the hard value is cleared with null.
 */
public class Wizard extends FrameLayout implements IControl, IControlContainer, IMenuSupport, IMargin {

    /**
     * New walks the steps in order with validation; Edit opens on a begin overview listing each
     * step with its error count; Review skips validation in setCurrentTab and hides the step
     * buttons.
     */
    public enum DialogState {
        New,
        Edit,
        Review
    }

    /**
     * Layout position id that addControl routes to addInnerControl; any other non-null id makes
     * addInnerControl throw.
     */
    private static final int MenuControl = 1;

    private CloseQuestionDialog _closeQuestionDialog = null;
    private DialogState _dialogState = DialogState.New;
    private OnCloseFiltersWindow _closeFiltersWindow = null;
    private BeginStep _beginStep;
    private LinearLayout _wizardContent;
    private IControl _beginTopControl;
    private TabHost _tabHost;
    private TabWidget _tabWidget;
    private FrameLayout _frameLayout;
    private LinearLayout _tabHostLayout;
    private CircleProgress _circleProgress;
    private StepsFactory _factory;
    private final UUID _guid = UUID.randomUUID();
    private IControl.OnVisibleChanged _visibleChanged = null;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    private Object _value = null;
    private OnSelectedChanged _selectedChanged = null;
    private IControl.OnEnabledChanged _enabledChanged = null;
    private String _addedObjectName;
    private Header _header = null;

    private TouchSlidingDrawer _validationDrawer;

    /**
     * Goes back only when no back hook is set or the hook returns true; exceptions are passed to
     * ExceptionHandler instead of escaping the click dispatch.
     */
    private final View.OnClickListener _backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if(_switchToBackClicked != null ? _switchToBackClicked.clicked() : true)
                    backClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Used by the BackOnly mode in Edit state to return to the begin overview tab.
     */
    private final View.OnClickListener _backToBeginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                backToBeginClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Shared by the CancelNext and BackNext modes; the next hook, if set, may veto the move.
     */
    private final View.OnClickListener _nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleNextClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Shared by the BackSave and SaveCancel modes; the save hook, if set, may veto validation and
     * saving.
     */
    private final View.OnClickListener _saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleSaveClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Passes endChecked true, so endClicked skips the cancel hook and reports a normal finish.
     */
    private final View.OnClickListener _endListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                endClicked(true);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Runs when the close confirmation dialog is accepted and ends the wizard as a cancel
     * (endChecked false). It returns true to the dialog even when endClicked throws.
     */
    private final ZallaTia.Controls.Dialog.OnClickListener _closeListener = new ZallaTia.Controls.Dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) {
            try {
                endClicked(false);
            }
            catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
            return true;
        }
    };

    /**
     * No try block here because cancelWizard catches and handles its own exceptions.
     */
    private final View.OnClickListener _cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelWizard();
        }
    };

    /**
     * Fires for every tab switch, including those made by setCurrentTab, backClicked and
     * optionItemClicked. setupSteps records the new tab in _lastSelectedPosition, so code that
     * runs before the switch still sees the tab being left.
     */
    private final TabHost.OnTabChangeListener _tabChangedListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            try {
                if (_selectedChanged != null && !s.equals(_lastSelectedPosition)) {
                    _selectedChanged.selectedChanged();
                }
                setupSteps();
                hideKeyboard();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Tab index last handled by setupSteps, or -1 before the first switch. It marks the circle of
     * the step being left and is the fallback tab when validation blocks a move.
     */
    private int _lastSelectedPosition = -1;
    private OnSwitchStep _onSwitchStep = null;
    private OnEndClicked _onEndClicked;
    private OnSaveClicked _onSaveClicked;
    /**
     * Each OnSwitchClicked hook decides by its clicked() result whether next, back, save or cancel
     * goes ahead; a null hook always lets the action proceed.
     */
    public OnSwitchClicked _switchToNextClicked;
    private OnSwitchClicked _switchToBackClicked;
    private OnSwitchClicked _switchToSaveClicked;
    private OnSwitchClicked _switchToCancelClicked;
    private final List<MenuItem> _menuList = new ArrayList<MenuItem>();
    private final List<Step> _stepList = new ArrayList<Step>();
    /**
     * Filled by putAllEntitiesToPersist; an entity already present has its element list replaced
     * by a later put with an equal key.
     */
    final Map<Entity, List<IEntityElement>> _entitiesToPersist = new HashMap<Entity, List<IEntityElement>>();
    protected InputMethodManager _inputMethodManager;

    /**
     * Cancel menu item created in initMenu; kept so setDisableCancel can remove and re-insert it
     * and setMenuCancelIcon can change its image.
     */
    private MenuItem _item;

    /**
     * The id of a clicked row in the begin overview is a step position, turned into a tab number
     * by optionItemClicked.
     */
    private final AdapterView.OnItemClickListener _itemSelectorListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            optionItemClicked(id);
        }
    };
    /**
     * Result of the last validateStep call. saveClicked reads it, so in multi-step mode it holds
     * false for the first failing step or true when every page passed.
     */
    private boolean _canBeSaved = false;
    /**
     * Set by afterInitialize when exactly one Standard or End step exists. It switches buttons to
     * SaveCancel and makes saving validate only the current step.
     */
    private boolean _oneStepMode = false;
    /**
     * When set, this mode replaces the computed button layout for every step in New and Edit
     * state.
     */
    private WizardButtons.ButtonsMode _staticButtonsMode = null;
    /**
     * Top padding given to the content while the error drawer takes the place of the header.
     */
    private int _titlePanelHeight;
    private ErrorListPanel _errorListPanel;
    /**
     * Listens to the error drawer; only the before-open event does work.
     */
    private final TouchSlidingDrawer.OnTouchSlidingDrawerListener _drawerListener = new TouchSlidingDrawer.OnTouchSlidingDrawerListener() {
        @Override
        public void onTouchSlidingDrawerOpened(TouchSlidingDrawer drawer) {

        }

        @Override
        public void onTouchSlidingDrawerClosed(TouchSlidingDrawer drawer) {

        }

        // Before the drawer opens, hides the keyboard and the inline error of each failing
        // control, so the errors show only in the drawer list. Every control returned by getErrors
        // must implement IControlExtensionSupport, or the cast throws.
        @Override
        public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer drawer) {
            drawer.hideSystemSoftwareKeyboard();
            List<IValidationInfoSupport> controls = getCurrentStep().getErrors();
            for (IValidationInfoSupport control : controls) {
                IControlExtensionSupport support = (IControlExtensionSupport) control;
                IControlExtension extension = support.getControlExtension();
                if (extension != null) {
                    extension.hideError();
                }
            }
        }
    };

    private String _saveButtonText = null;
    private boolean _disableCancel = false;
    private boolean _disableCancelConfirm = false;

    /**
     * The context must implement IActivity, because initialize casts it to register the back
     * handler.
     */
    public Wizard(Context context) {
        super(context);
        initialize();
    }

    public Wizard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Public entry for the next action, applying the next hook the same way the button does.
     */
    public void handleNextClicked() throws Exception {
        if(_switchToNextClicked != null ? _switchToNextClicked.clicked() : true) {
            nextClicked();
        }
    }

    public void handlePrevClicked() throws Exception {
        if(_switchToBackClicked != null ? _switchToBackClicked.clicked() : true) {
            backClicked();
        }
    }

    /**
     * Skips both the confirmation dialog and the _disableCancel check, though the cancel hook can
     * still change the reported end flag.
     */
    public void cancelWizardWithoutMessage() throws Exception {
        endClicked(false);
    }

    /**
     * Review ends at once. Otherwise nothing happens when cancel is disabled; with confirmation
     * disabled it ends directly, and without that it asks first through the close dialog.
     */
    public void cancelWizard() {
        try {
            if (_dialogState == DialogState.Review)
                endClicked(false);
            else {
                if(!_disableCancel) {
                    if (_disableCancelConfirm)
                        endClicked(false);
                    else
                        askForClose();
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    public void setStaticButtonsMode(WizardButtons.ButtonsMode buttonsMode) {
        _staticButtonsMode = buttonsMode;
    }

    @Override
    public void addControl(IControl child, ControlLayoutInfo layoutInfo) throws LibraryException {
        Integer index = layoutInfo.getLayoutPositionId();

        if (index != null) {
            addInnerControl(index, child);
        }
        else {
            Step controlStep = (Step)child;
            _stepList.add(controlStep);
        }
    }

    /**
     * Only MenuControl is accepted. The menu item also becomes the begin step's top control, so
     * with several items the last one added is used.
     */
    private void addInnerControl(final int index, final IControl child) throws LibraryException {
        switch (index) {
            case MenuControl: {
                _beginTopControl = child;
                final MenuItem item = (MenuItem) child;
                _menuList.add(item);
                item.setParent(this);
                break;
            }
            default:
                throw new LibraryException(Dictionary.getInstance().translate("acbbe9ad-2f9c-45da-af19-a66b8ec4e455",
                        "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    /**
     * In Edit state, Summary and End steps get no tab. Each tab's tag and indicator text are the
     * index, but the indicator is then replaced by the zero-size view from createCirclesView,
     * which also adds the step's circle. When a begin overview exists, each other step is
     * validated now so the overview lists its error count. Returns the index of the last tab
     * widget child, which is the new tab when one was added; both callers ignore it.
     */
    private int addStep(final int index, final Step step) throws Exception {
        if (_dialogState != DialogState.Edit || (step.getStepType() != StepType.Summary && step.getStepType() != StepType.End)) {
            final View indicator = createCirclesView(step);
            final TabHost.TabSpec spec = _tabHost.newTabSpec(Integer.toString(index));
            spec.setContent(_factory);
            spec.setIndicator(Integer.toString(index));
            spec.setIndicator(indicator);
            _factory.addPage(index, step);
            _tabHost.addTab(spec);

            if (_beginStep != null && step.getStepType() != StepType.Begin) {
                step.validate();
                final int stepIndex = step.getIndex();
                final int errorCount = step.getErrorCount();
                final String option = step.getTitle();
                _beginStep.addOption(stepIndex, errorCount, option);
            }
        }
        return _tabWidget.getChildCount() - 1;
    }

    /**
     * Must run once, after every step is added and after setDialogState, because the dialog state
     * decides which tabs exist. Example: Edit with three Standard steps and one End step counts
     * four, so it is not one-step mode; the begin overview takes tab 0, the Standard steps take
     * tabs 1 to 3, and the End step is skipped. New with a single Standard step sets one-step mode
     * and hides the circles.
     */
    public void afterInitialize() throws Exception {
        int fromStep = 0;
        final int standardSteps = countStandardSteps();
        _oneStepMode = standardSteps == 1;

        if (_circleProgress != null && _dialogState == DialogState.New) {
            final int visibility = _oneStepMode ? View.INVISIBLE : View.VISIBLE;
            _circleProgress.setVisibility(visibility);
        }

        int index = 0;

        // The begin overview occupies tab 0, so the real steps start at index 1, and Review's loop
        // would begin after it.
        if (_dialogState == DialogState.Edit && !_oneStepMode) {
            createBeginStep();
            _beginStep.setIndex(0);
            _beginStep.addWizardButtons(_saveButtonText, _disableCancel);
            index = 1;
            fromStep++;
        }

        for (final Step step: _stepList) {
            // Indexes are assigned only to steps that get a tab, so getIndex matches the tab
            // number for those steps alone.
            if (step.getStepType() == StepType.Standard || _dialogState == DialogState.New || _dialogState == DialogState.Review) {
                step.setIndex(index);
                addStep(index, step);
                index++;
            }
        }

        // Sets the circle position now; setupSteps overwrites it with the real tab number on every
        // tab change.
        if (_circleProgress != null) {
            _circleProgress.setCurrentStep(1);
        }

        // Visits each tab once through setCurrentTab, which skips validation in Review, so
        // setupSteps runs for every step and sets up its buttons for Review. The walk leaves the
        // last tab selected.
        if (_dialogState == DialogState.Review) {
            for (int number = fromStep, count = _stepList.size(); number < count; number++) {
                setCurrentTab(number);
            }

            _circleProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is created on first use and reused. Accepting it runs _closeListener, and its
     * texts come from string resources.
     */
    public void askForClose() throws Exception{
        if(_closeQuestionDialog == null){
            _closeQuestionDialog = new CloseQuestionDialog();
        }
        _closeQuestionDialog.showDialog(getContext()
                ,getResources().getString(R.string.warning)
                ,getResources().getString(R.string.resetCountingAsk)
                ,_closeListener
                ,null);
    }

    public void setOnSwitchToBackClicked(OnSwitchClicked onSwitchClicked) {
        _switchToBackClicked = onSwitchClicked;
    }

    public void setOnSwitchToNextClicked(OnSwitchClicked onSwitchClicked) {
        _switchToNextClicked = onSwitchClicked;
    }

    public void setOnSwitchToCancelClicked(OnSwitchClicked onCancelSwitch) {
        _switchToCancelClicked = onCancelSwitch;
    }

    /**
     * Registered with the activity in initialize, so the activity's back press is handled by this
     * wizard.
     */
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }
    };

    /**
     * Sends a synthetic back key-down through dispatchKeyEvent, which consumes it, so this returns
     * true.
     */
    private boolean handleBackButtonPressed() throws Exception{
        return dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }


    /**
     * On the first tab this acts as a cancel, honouring _disableCancel and _disableCancelConfirm.
     * Otherwise it moves one tab back without validation, notifies previousStep and refreshes the
     * header.
     */
    public void backClicked() throws Exception{
        int currentStep = _tabHost.getCurrentTab();

        if (currentStep == 0) {
            if(!_disableCancel) {
                if (_disableCancelConfirm)
                    endClicked(false);
                else
                    askForClose();
            }
        } else {
            _tabHost.setCurrentTab(currentStep - 1);

            if (_onSwitchStep != null) {
                _onSwitchStep.previousStep();
            }

            updateHeader(getCurrentStep());
        }
    }

    /**
     * Used in Edit state. Before jumping to the overview tab, the step being left is revalidated
     * and its error count is written into the overview list.
     */
    private void backToBeginClicked() throws Exception {
        final Step step = getCurrentStep();

        if(step.getIndex() == 0) { //siedzimy w begin stepie, wiec mozna uzyc normalnego backa
            if(!_disableCancel) {
                if(_disableCancelConfirm)
                    endClicked(false);
                else
                    askForClose();
            }
        }
        else {
            final int index = _beginStep.getIndex();
            updateOptionCounter(step);
            _tabHost.setCurrentTab(index);
        }
    }

    /**
     * Closes and drops any open close dialog, then clears the factory's pages.
     */
    @Override
    public void clear() {
        if(_closeQuestionDialog != null){
            _closeQuestionDialog.close();
            _closeQuestionDialog = null;
        }
        _factory.clear();
    }

    /**
     * Counts only Standard and End steps; Begin, Summary and other types are excluded. Example:
     * one Standard and one End step give 2, so one-step mode stays off.
     */
    private int countStandardSteps() {
        int standardSteps = 0;
        for (Step step: _stepList) {
            StepType stepType = step.getStepType();
            if (stepType == StepType.Standard || stepType == StepType.End) {
                standardSteps++;
            }
        }
        return standardSteps;
    }

    /**
     * Builds the Edit overview titled from the intro resource, places the menu top control on it
     * if one was added, and routes row clicks to optionItemClicked before adding it as tab 0.
     */
    private void createBeginStep() throws Exception {
        _beginStep = new BeginStep(getContext(), _header);
        _beginStep.setTitle(getResources().getString(R.string.intro));
        IControl topControl = _beginTopControl;

        if (topControl != null) {
            _beginStep.setTopControl(topControl);
        }

        _beginStep.setOnItemSelectListener(_itemSelectorListener);
        addStep(0, _beginStep);
    }

    /**
     * Adds one circle per tab in tab order, which the code elsewhere relies on when it reads
     * circle children by tab index.
     */
    private View createCirclesView(final Step step) {
        final String title = step.getTitle();
        _circleProgress.addStep(title);
        return createHiddenCardsView();
    }

    /**
     * Zero-size view, so the TabWidget shows nothing and moving between steps relies on the
     * buttons and the overview.
     */
    private View createHiddenCardsView() {
        final View view = new View(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        return view;
    }

    /**
     * A back key-down is always consumed, even when nothing acts on it. An open error drawer
     * closes first, then a filters window if its handler reports one was closed, and only then
     * does the dialog state choose back, return to the overview or end. Other keys and the back
     * key-up go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {

                if(_validationDrawer.isOpen())
                    _validationDrawer.setOpen(false, true);
                else if (_closeFiltersWindow == null || !_closeFiltersWindow.closeFilterDialog()) {
                    switch (_dialogState) {
                        case New:
                            if(_switchToBackClicked != null ? _switchToBackClicked.clicked() : true)
                                backClicked();
                            break;
                        case Edit:
                            backToBeginClicked();
                            break;
                        case Review: {
                            endClicked(false);
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * endChecked true means a normal finish; with false, a cancel hook's answer replaces it before
     * the end listener is told. Example: a cancel whose hook returns true reaches the listener as
     * true.
     */
    public void endClicked(boolean endChecked) throws Exception {
        if(!endChecked && _switchToCancelClicked != null) {
            endChecked = _switchToCancelClicked.clicked();
        }

        if (_onEndClicked != null) {
            _onEndClicked.endClicked(endChecked);
        }
    }

    @Override
    public Unit getControlHeight() {
        // Measured pixels divided by the density into dip. The value is 0 before the first measure.
        final int height = getMeasuredHeight();
        return new Unit(Math.round(height / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Returns null when the parent is a plain Android view rather than an IControl.
     */
    @Override
    public IControl getControlParent() {
        final ViewParent parent = getParent();

        if (parent instanceof IControl) {
            return (IControl) parent;
        }
        else {
            return null;
        }
    }

    @Override
    public Unit getControlWidth() {
        // Example: a measured width of 720 px at density 2.0 gives a Unit of 360.
        final int width = getMeasuredWidth();
        return new Unit(Math.round(width / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * The cast assumes every tab content view is a Step. Callers that may run before any tab
     * exists check the result for null.
     */
    private Step getCurrentStep() {
        return (Step)_tabHost.getCurrentView();
    }

    /**
     * Returns the live list of every added step, including those that got no tab in Edit state.
     */
    public List<Step> getSteps() {
        return _stepList;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuList;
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

    @Override
    public Object getValue() {
        return _value;
    }

    /**
     * Builds the red error drawer with a white header and error icon. It stays hidden and outside
     * the view tree until updateValidationDrawer shows it.
     */
    private void initErrorDrawer(final Context context) {
        final Header header = new Header(context, false);
        header.setHeaderBackground(BackgroundStyle.HeaderError);
        header.setTextColor(Color.WHITE);
        header.setInfoColor(Color.WHITE);
        header.setInfoIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.error_white, null));
        _validationDrawer = new TouchSlidingDrawer(context, header);
        _validationDrawer.setVisibility(GONE);
        _validationDrawer.setStyle(SlidingDrawerStyle.Red);
        _validationDrawer.setHeaderText((getResources().getString(R.string.formErrCom)));
        _validationDrawer.setOnTouchSlidingDrawerListener(_drawerListener);
    }

    /**
     * Needs the drawer, so initialize calls this after initErrorDrawer.
     */
    private void initErrorListPanel(final Context context) {
        _errorListPanel = new ErrorListPanel(context, _validationDrawer);
        _validationDrawer.addContentView(_errorListPanel);
    }

    /**
     * Android's tabcontent id lets TabHost.setup find this frame as its content area.
     */
    private void initFrameLayout(final Context context) {
        _frameLayout = new FrameLayout(context);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        _frameLayout.setLayoutParams(layoutParams);
        _frameLayout.setId(android.R.id.tabcontent);
    }

    /**
     * The circles sit inside the wizard header, which updateHeader later titles with the current
     * step.
     */
    private void initHeader(final Context context) {
        _circleProgress = new CircleProgress(context);
        _header = new Header(getContext(), false);
        _circleProgress.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        _header.addView(_circleProgress);
    }

    /**
     * Order matters: the tab widget and frame carry the ids TabHost.setup looks for, so they are
     * nested before setup, and the listener is attached after it. The error drawer is built before
     * the error list panel that goes into it.
     */
    private void initialize() {
        final Context context = getContext();
        ((IActivity)context).setOnBackButtonPressed(_backButtonPressed);
        _titlePanelHeight = DisplayMeasure.getInstance().getTitleHeight();
        _wizardContent = new LinearLayout(context);
        _wizardContent.setOrientation(LinearLayout.VERTICAL);
        addView(_wizardContent);
        initTabHost(context);
        initTabHostLayout(context);
        initTabWidget(context);
        initFrameLayout(context);
        initHeader(context);
        initMenu(context);
        _factory = new StepsFactory();
        _tabHostLayout.addView(_tabWidget);
        _tabHostLayout.addView(_frameLayout);
        _tabHost.addView(_tabHostLayout);
        // Fails unless children with the tabs and tabcontent ids are already inside the host.
        _tabHost.setup();
        _tabHost.setOnTabChangedListener(_tabChangedListener);
        _inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Circle position starts at 0 until afterInitialize and tab changes update it.
        _circleProgress.setCurrentStep(0);
        _wizardContent.addView(_header);
        _wizardContent.addView(_tabHost);
        initErrorDrawer(context);
        initErrorListPanel(context);
        initializeHideHomeMenuItem(context);
    }

    /**
     * Tells the hosting activity to hide its home menu item while the wizard is shown.
     */
    private void initializeHideHomeMenuItem(Context context) {
        ((IActivity)context).setHideHomeMenuItem(true);
    }

    private void initMenu(final Context context) {
        // During construction _disableCancel is still false, so the cancel item is always created
        // here and becomes the first menu entry. setDisableCancel restores it at that position.
        if (!_disableCancel) {
            _item = new MenuItem();
            _item.setName(getResources().getString(R.string.anuluj));
            _item.setOnClickListener(_cancelListener);
            _menuList.add(_item);
        }
    }

    private void initTabHost(final Context context) {
        _tabHost = new TabHost(context);
        _tabHost.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    private void initTabHostLayout(final Context context) {
        _tabHostLayout = new LinearLayout(context);
        _tabHostLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        _tabHostLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Android's tabs id lets TabHost.setup find this widget.
     */
    private void initTabWidget(final Context context)
    {
        _tabWidget = new TabWidget(context);
        _tabWidget.setId(android.R.id.tabs);
        _tabWidget.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The switch validates through setCurrentTab, and nextStep is reported only when that returns
     * true. Example: on tab 1 with an invalid step, setCurrentTab(2) returns false and stays on
     * tab 1, so no nextStep is fired. In Review it always returns false.
     */
    public void nextClicked(boolean onSwitchStep) throws Exception{
        if (setCurrentTab(_tabHost.getCurrentTab() + 1)) {
            if (_onSwitchStep != null && onSwitchStep) {
                _onSwitchStep.nextStep();
            }
        }
    }

    public void nextClicked() throws Exception{
        nextClicked(true);
    }

    /**
     * Jumps directly without validating the step being left, unlike setCurrentTab.
     */
    private void optionItemClicked(final long position) {
        _tabHost.setCurrentTab((int)position + 1); //to position wskazuje konkretne pozycje z krokow a chcemy przejsc do konkretnego, wiec dodajemy +1 (begin step)
    }

    public int getCurrentStepIndex() {
        return _tabHost.getCurrentTab();
    }

    /**
     * Returns an empty string when no step is shown yet.
     */
    public String getCurrentStepTitle() {
        Step currentStep = getCurrentStep();

        if (currentStep != null) {
            return currentStep.getTitle();
        }

        return "";
    }

    /**
     * Called after a save. In New state with tabs left it moves on, with validation; otherwise it
     * ends as a normal finish. Example: with 4 tabs, tab 2 moves on because 3 > 2, while tab 3
     * ends.
     */
    public void persisted() throws Exception {
        int currentTab = _tabHost.getCurrentTab();

        if (_tabWidget.getTabCount() - 1 > currentTab && _dialogState == DialogState.New) {
            nextClicked();
        }
        else {
            endClicked(true);
        }
    }

    @Override
    public void removeControl(IControl child) {
        Step step = (Step)child;
        // Pages are removed by the step's index, so the index must already be set by
        // afterInitialize. TabHost cannot remove a single tab, and the step's tab indicator is
        // already zero-size, so the step's circle, whose id is that index, is hidden.
        _factory.removePage(step.getIndex());
        // getChildAt returns null for an index outside the children, which the check below covers.
        final View circle = _circleProgress.getChildAt(step.getIndex());
        if (circle != null) {
            circle.setVisibility(View.GONE);
        }
    }

    /**
     * One-step mode validates only the shown step. Otherwise pages are validated in factory order,
     * stopping at the first invalid one. The save callback runs only when the last result is
     * valid; the error drawer is refreshed here only in one-step mode.
     */
    public void saveClicked() throws Exception {
        if (_oneStepMode) {
            Step currentStep = getCurrentStep();
            validateStep(currentStep);
        }
        else {
            boolean canBeSaved = true;
            Iterator<Step> iterator = _factory.iterator();

            while (iterator.hasNext() && canBeSaved) {
                Step step = iterator.next();
                canBeSaved = validateStep(step);
            }
        }
        if (_canBeSaved) {
            if (_onSaveClicked != null) {
                _onSaveClicked.saveClicked();
            }
        }
        else if (_oneStepMode) {
            updateValidationDrawer(getCurrentStep(), _canBeSaved);
        }
    }

    public void setAddedObjectName(final String name) {
        _addedObjectName = name;
    }

    /**
     * Outside Review, the step being left is validated first. Moving to tab 0 is always allowed
     * and reports true; otherwise an invalid step sends the switch back to the last selected tab.
     * Example: on tab 2 with an invalid step, setCurrentTab(3) goes to tab 2 and returns false. In
     * Review nothing is validated and the result is false.
     */
    public boolean setCurrentTab(int tabNumber) throws Exception {
        boolean stepValidated = false;

        if (_dialogState != DialogState.Review) {
            stepValidated = validateCurrentStep();
            if (tabNumber != 0 && !stepValidated) {
                tabNumber = updateCurrentHeader();
            }
            else
                stepValidated = true;
        }

        _tabHost.setCurrentTab(tabNumber);

        return stepValidated;
    }

    /**
     * Switches with no validation; the result is simply true outside Review.
     */
    public boolean setCurrentTabWithoutValidating(int tabNumber) throws Exception {
        boolean stepValidated = _dialogState != DialogState.Review;

        _tabHost.setCurrentTab(tabNumber);

        return stepValidated;
    }

    /**
     * Re-marks the circle at the last selected tab, refreshes the header and drawer, and returns
     * that tab as the place to stay.
     */
    public int updateCurrentHeader() throws Exception {
        Step currentStep = getCurrentStep();
        final int currentPosition = _lastSelectedPosition;
        _circleProgress.setCurrentStep(currentPosition);
        updateHeader(currentStep);

        return currentPosition;
    }

    /**
     * Marks the circle at the last selected tab, the one being left, with the result; no current
     * step counts as invalid. The child at that index must be a Circle.
     */
    public boolean validateCurrentStep() throws Exception {
        Step currentStep = getCurrentStep();
        boolean isStepValid = false;
        if (currentStep != null) {
            isStepValid = currentStep.validate();
        }
        Circle circle = (Circle) _circleProgress.getChildAt(_lastSelectedPosition);
        if (circle != null) {
            circle.setIsValid(isStepValid);
        }

        return isStepValid;
    }

    /**
     * Must run before afterInitialize, which lays out tabs by this state. Edit hides the circles
     * and every other state shows them.
     */
    public void setDialogState(DialogState dialogState) {
        _dialogState = dialogState;
        if (dialogState == DialogState.Edit) {
            _circleProgress.setVisibility(INVISIBLE);
        }
        else {
            _circleProgress.setVisibility(VISIBLE);
        }
    }

    /**
     * Ignored while a hard value is pinned. The value is stored so setCanBeEnabled(true) can
     * restore it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled) {
                enable(enabled);
            }
        }
    }

    public void setDisableCancelConfirm(boolean disableCancelConfirm) {
        _disableCancelConfirm = disableCancelConfirm;
    }

    /**
     * Only removes the frame background; passing false leaves it as it is.
     */
    public void setHideBackground(boolean hideBackground) {
        if (hideBackground)
            _frameLayout.setBackgroundDrawable(null);
    }

    /**
     * _item is always created during construction by initMenu.
     */
    public void setMenuCancelIcon(final Drawable icon) {
        _item.setImage(icon);
    }

    /**
     * The Unit length in dip is scaled to pixels for the view minimum; minHeight must not be null.
     */
    @Override
    public void setMinHeight(final Unit minHeight) {
        _minHeight = minHeight;
        final int value = DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength());
        setMinimumHeight(value);
    }

    @Override
    public void setMinWidth(final Unit minWidth) {
        _minWidth = minWidth;
        final int value = DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength());
        setMinimumWidth(value);
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    public void setOnEndClicked(OnEndClicked onEndClicked) {
        _onEndClicked = onEndClicked;
    }

    public void setOnSaveClicked(OnSaveClicked onSaveClicked) {
        _onSaveClicked = onSaveClicked;
    }

    public void setOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        _selectedChanged = onSelectedChanged;
    }

    public void setOnCloseFiltersWindow(OnCloseFiltersWindow closeFiltersWindow) {
        _closeFiltersWindow = closeFiltersWindow;
    }

    public void setOnSwitchStep(OnSwitchStep onSwitchStep) {
        _onSwitchStep = onSwitchStep;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    /**
     * Chooses the button layout by dialog state; Review hides the buttons.
     */
    private void setupButtons(Step step, WizardButtons buttons) {
        switch (_dialogState) {
            case New:
                setupButtonsNewEntity(step, buttons);
                break;
            case Edit:
                setupButtonsEditEntity(step, buttons);
                break;
            case Review:
                buttons.setVisibility(GONE);
                break;
        }
    }

    /**
     * Applies the mode to the buttons, then binds the shared listeners that match it.
     */
    private void setupButtons(final WizardButtons buttons, final WizardButtons.ButtonsMode mode) {
        buttons.setupButtons(mode);

        // CancelNext and BackNext bind next, BackOnly returns to the overview, BackSave and
        // SaveCancel bind save, and EndOnly ends with a normal finish.
        switch(mode) {
            case CancelNext: {
                setupButtonsCancelNext(buttons);
                break;
            }
            case BackNext: {
                setupButtonsBackNext(buttons);
                break;
            }
            case BackOnly: {
                setupButtonsBackOnly(buttons);
                break;
            }
            case BackSave: {
                setupButtonsBackSave(buttons);
                break;
            }
            case SaveCancel: {
                setupButtonsSaveCancel(buttons);
                break;
            }
            case EndOnly: {
                setupButtonsEndOnly(buttons);
                break;
            }
        }
    }

    /**
     * Changes only the current step's button layout; the listeners bound earlier are left as they
     * are.
     */
    public void disableBackButton() {
        Step currentStep = getCurrentStep();

        if (currentStep != null) {
            currentStep.getWizardButtons().setupButtons(WizardButtons.ButtonsMode.CancelNext);
        }
    }

    public void setupButtonsCancelNext(final WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_nextListener);
        buttons.setOnCancelButtonClicked(_cancelListener);
    }

    public void setupButtonsBackNext(final WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_nextListener);
        buttons.setOnCancelButtonClicked(_backListener);
    }

    public void setupButtonsBackOnly(final WizardButtons buttons) {
        buttons.setOnCancelButtonClicked(_backToBeginListener);
    }

    public void setupButtonsBackSave(final WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_saveListener);
        buttons.setOnCancelButtonClicked(_backListener);
    }

    /**
     * The mode is decided from the step currently shown: the overview tab or one-step mode gets
     * SaveCancel, and other tabs get BackOnly, which returns to the overview.
     */
    private void setupButtonsEditEntity(Step step, WizardButtons buttons) {
        WizardButtons.ButtonsMode buttonsMode = _staticButtonsMode;

        if (buttonsMode == null) {
            if (_oneStepMode || getCurrentStep().getStepType() == StepType.Begin) {
                buttonsMode = WizardButtons.ButtonsMode.SaveCancel;
            } else {
                buttonsMode = WizardButtons.ButtonsMode.BackOnly;
            }
        }

        buttons.setupButtons(buttonsMode);
        setupButtons(buttons, buttonsMode);
    }

    public void setupButtonsEndOnly(final WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_endListener);
    }

    /**
     * Checks run in order: one-step mode, End step, first tab, then everything else. Example:
     * Standard, Standard, End at tabs 0, 1 and 2 get CancelNext, BackNext and BackSave.
     */
    private void setupButtonsNewEntity(Step step, WizardButtons buttons) {
        WizardButtons.ButtonsMode buttonsMode = _staticButtonsMode;

        if (buttonsMode == null) {
            int stepIndex = step.getIndex();

            if (_oneStepMode) {
                buttonsMode = WizardButtons.ButtonsMode.SaveCancel;
            } else if (step.getStepType() == StepType.End) {
                buttonsMode = WizardButtons.ButtonsMode.BackSave;
            } else if (stepIndex == 0) {
                buttonsMode = WizardButtons.ButtonsMode.CancelNext;
            } else if (step == null || step.getStepType() == StepType.End) {
                buttonsMode = WizardButtons.ButtonsMode.BackSave;
            } else {
                buttonsMode = WizardButtons.ButtonsMode.BackNext;
            }
        }
        setupButtons(buttons, buttonsMode);
    }

    public void setupButtonsSaveCancel(final WizardButtons buttons) {
        buttons.setOnActionButtonClicked(_saveListener);
        buttons.setOnCancelButtonClicked(_cancelListener);
    }

    /**
     * Runs on each tab change. Buttons are created only for a step with none yet and a style other
     * than None, so the mode chosen on first view stays until setReadOnly or disableBackButton
     * changes it. _lastSelectedPosition is updated last, so updateHeader still sees the previous
     * tab.
     */
    public void setupSteps() throws Exception {
        int currentStep = _tabHost.getCurrentTab();
        Step step = getCurrentStep();

        if (step != null) {
            _circleProgress.clearCheck();
            _circleProgress.setCurrentStep(currentStep);
            updateHeader(step);

            if (step.getWizardButtons() == null && step.getStepButtonStyle() != BottomButtonStyle.None) {
                step.addWizardButtons(_saveButtonText, _disableCancel);
                setupButtons(step, step.getWizardButtons());
            }
        }

        _lastSelectedPosition = currentStep;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Hiding uses GONE, so the wizard gives up its layout space. The listener is told only when no
     * hard value is pinned.
     */
    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible == null) {
            try {
                if(visible)
                    setVisibility(View.VISIBLE);
                else
                    setVisibility(View.GONE);

                if(_visibleChanged != null)
                    _visibleChanged.visibleChanged(visible);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * In New state, the first visit of a step marks it Active and counts as valid without
     * validating, so a fresh form shows no errors; later visits validate.
     */
    private void updateHeader(Step step) throws Exception {
        if (step == null) {
            return;
        }

        boolean stepIsValid;

        if (step.getStepState().equals(StepState.Unvisited) && _dialogState.equals(DialogState.New)) {
            step.setStepState(StepState.Active);
            stepIsValid = true;
        }
        else {
            stepIsValid = step.validate();
        }

        updateValidationDrawer(step, stepIsValid);
        _header.setTextValue(step.getTitle());
    }

    /**
     * Rebuilds this layout's children each time. The content always stays; when the step is
     * invalid the drawer is added on top, the header is hidden and the content is padded by the
     * title height so the drawer takes the header's place.
     */
    private void updateValidationDrawer(Step step, boolean isValid) throws Exception {
        removeAllViews();
        addView(_wizardContent);

        if(isValid) {
            _validationDrawer.setVisibility(GONE);
            _header.setVisibility(VISIBLE);
            _wizardContent.setPadding(0, 0, 0, 0);
        }
        else {
            _wizardContent.setPadding(0, _titlePanelHeight, 0, 0);
            _header.setVisibility(GONE);
            _validationDrawer.setVisibility(VISIBLE);
            List<IValidationInfoSupport> controls = step.getErrors();
            _validationDrawer.setHeaderValue(step.getErrorCount());
            addView(_validationDrawer);
            _errorListPanel.refreshList(controls);
        }

        _header.setTextValue(step.getTitle());
    }

    /**
     * Does nothing without a begin overview, so outside Edit state the counters stay untouched.
     */
    private void updateOptionCounter(Step step) throws Exception {
        if(step != null && _beginStep != null) {
            step.validate();

            final int errCount = step.getErrorCount();
            final int index = step.getIndex();
            _beginStep.setOptionCounter(index, errCount);
        }
    }

    /**
     * The assignment stores the result in _canBeSaved and returns it.
     */
    private boolean validateStep(Step step) throws Exception {
        return _canBeSaved = step.validate();
    }

    /**
     * Shows the drawer for the current step even if it is valid, and updates _canBeSaved as a side
     * effect.
     */
    public void validationError() throws Exception {
        Step step = getCurrentStep();
        validateStep(step);
        updateValidationDrawer(step, false);
    }

    /**
     * Merges into the shared map, replacing lists for entities already present.
     */
    public void putAllEntitiesToPersist(Map<Entity, List<IEntityElement>> entityListMap) {
        _entitiesToPersist.putAll(entityListMap);
    }

    public Map<Entity, List<IEntityElement>> getEntitiesToPersistColletion() {
        return _entitiesToPersist;
    }

    public void setSaveButtonText(String saveButtonText) {
        _saveButtonText = saveButtonText;
    }

    /**
     * Also passed to addWizardButtons, so it affects cancel buttons only for steps whose buttons
     * are created after this call. Re-enabling puts the menu item back first.
     */
    public void setDisableCancel(boolean disableCancel) {
        _disableCancel = disableCancel;
        if(_disableCancel) {
            // Removes the cancel item wherever it is.
            _menuList.remove(_item);
        } else {
            if(!_menuList.contains(_item)) {
                _menuList.add(0, _item);
            }
        }
    }

    /**
     * Hides the keyboard after each tab switch.
     */
    private void hideKeyboard() {
        _inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Non-null values pin enabled or visible state against plain setEnabled and setVisible calls.
     */
    private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;

    /**
     * Clears the pin first so setEnabled is not blocked, applies the value, then pins it. Null
     * releases the pin without changing the current state.
     */
    @Override
    public void setHardEnabled(Boolean value) {
        _hardEnabled = null;
        if (value != null)
            setEnabled(value);
        _hardEnabled = value;
    }

    @Override
    public void setHardVisible(Boolean value) {
        _hardVisible = null;
        if (value != null)
            setVisible(value);
        _hardVisible = value;
    }

    public OnEndClicked getOnEndClicked() {
        return _onEndClicked;
    }

    /**
     * Switches to Review and re-lays only the current step's existing buttons, which Review hides.
     */
    public void setReadOnly() {
        setDialogState(DialogState.Review);
        Step step = getCurrentStep();
        if (step != null) {
            WizardButtons buttons = step.getWizardButtons();
            if (buttons != null) {
                setupButtons(step, buttons);
            }
        }
    }

    private OffsetValue _margin;

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    /**
     * Margins from setMargin are applied only when the params support margins, so setMargin must
     * come before the params are set.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (_margin != null && params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
        }

        super.setLayoutParams(params);
    }

    private boolean _canBeEnabled = true;
    private boolean _enabled = true;

    /**
     * False forces the view disabled while keeping _enabled, so a later true restores the
     * requested state.
     */
    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        if(value)
            enable(_enabled);
        else
            enable(false);
    }

    /**
     * Steps receive the combined flag, while the listener gets the value applied to this view.
     */
    private void enable(boolean value) {
        super.setEnabled(value);
        notifyChilds(_canBeEnabled && _enabled);
        try {
            if(_enabledChanged != null)
                _enabledChanged.enabledChanged(value);
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Covers every added step, including those with no tab.
     */
    private void notifyChilds(final boolean value) {
        for(int i=0, size = _stepList.size(); i < size; i++)
            _stepList.get(i).setCanBeEnabled(value);
    }

    public void setSwitchToSaveClicked(OnSwitchClicked onSwitchClicked) {
        _switchToSaveClicked = onSwitchClicked;
    }

    /**
     * Public entry for save, applying the save hook the same way the button does.
     */
    public void handleSaveClicked() throws Exception {
        if(_switchToSaveClicked != null ? _switchToSaveClicked.clicked() : true)
            saveClicked();
    }

    /**
     * Supplies no activity-state listener.
     */
    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

}
