/*
 * A layered progress bar with two modes, fixed when the control is built. In Normal mode, a track
 * image sits under a progress image whose ClipDrawable is cut horizontally by level, with an
 * optional centred percent label on top. setProgress clamps the value, computes a whole
 * percentage, may swap the fill drawable using a range table, and then sets the clip level. In
 * Circle mode, an inflated layout holds a platform progress bar and a text view, and one of three
 * coloured drawables is picked by threshold. Enabled and visible state follow a shared pattern: a
 * hard override blocks the ordinary setters, and a canBeEnabled flag decides whether the stored
 * enabled value is applied.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.UUID;

public class ProgressBar extends RelativeLayout implements IControl {

    /**
     * A new random id is made for each instance and returned unchanged by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private OnVisibleChanged _visibleChanged = null;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    private Object _value = null;
    private OnEnabledChanged _enabledChanged = null;
    /**
     * The range is 0.._max. _progress keeps the clamped raw value, and _percentProgress keeps its
     * floored percentage from 0 to 100.
     */
    private int _max = 100;
    private int _progress = 0;
    private int _percentProgress = 0;
    /**
     * This defaults to false, so the percent label is not added to the layout until
     * setShowPercentValue(true).
     */
    private boolean _showPercentValue;
    private android.widget.ProgressBar _progressBar;
    private TextView _txtProgress;
    private Label _percentLabel;
    private android.widget.ImageView _progressImageView;
    private android.widget.ImageView _trackImageView;

    /**
     * These are parallel arrays read by setupProgressGraphic. Entry i of the ranges is the
     * raw-progress upper bound for drawable i, and the last drawable also covers anything above.
     */
    private Drawable[] _drawables;
    private Integer[] _drawablesRange;
    /**
     * In Circle mode this is replaced with red, yellow and green drawables. In Normal mode it
     * stays an array of three nulls.
     */
    private Drawable[] stateDrawable = new Drawable[3];
    private ProgressBarType _progressBarType;

    /**
     * Podstawowy konstruktor kontrolki.
     * @param context Kontekst aplikacji.
     */
    public ProgressBar(Context context) {
        super(context);
        this._progressBarType = ProgressBarType.Normal;
        // The type must be assigned before initialize, because initialize branches on it.
        this.initialize(context);
    }

    public ProgressBar(Context context, ProgressBarType progressBarType){
        super(context);
        this._progressBarType = progressBarType;
        this.initialize(context);
    }

    /**
     * Podstawowy konstruktor kontrolki z atrybutem.
     * @param context Kontekst aplikacji.
     * @param attrs Atrybuty
     */
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // _progressBarType stays null here, so initialize and setProgress take the non-Circle
        // branch.
        this.initialize(context);
    }

    /**
     * Inicjalizacja widoków kontrolki.
     *
     * @param context
     */
    private void initialize(Context context) {
        _trackImageView = new android.widget.ImageView(context);
        // The track and progress views both span the full width, and RelativeLayout stacks
        // children in the order they are added, so the fill draws over the track.
        _trackImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _progressImageView = new android.widget.ImageView(context);
        _progressImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _percentLabel = new Label(context);
        // The label fills the whole control and centres its text, so the percentage sits over the
        // middle of the bar.
        LayoutParams lpPercentLabel = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpPercentLabel.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        _percentLabel.setLayoutParams(lpPercentLabel);
        _percentLabel.setGravity(Gravity.CENTER);
        _percentLabel.setTextColor(PercentValueTextColor);
        _percentLabel.setTypeface(Typeface.BOLD);
        _percentLabel.setShadowColor(Color.WHITE);
        _percentLabel.setShadowRadius(2);
        _percentLabel.setShadowXOffset(1);
        _percentLabel.setShadowYOffset(1);
        _percentLabel.showShadow(true);
        this.setGravity(Gravity.CENTER);

        // The Circle branch never adds the track, fill or label views. They are created above but
        // only used in Normal mode.
        if(_progressBarType == ProgressBarType.Circle){
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.circleprogressbar, null);
            Panel panel = new Panel(context);
            panel.addView(relativeLayout);

            int scale = 70;
            // 70 is scaled to pixels by DisplayMeasure and used for both sides, so the circle
            // panel is square.
            int scaleSize = DisplayMeasure.getInstance().scalePixelLength(scale);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(scaleSize, scaleSize);
            this.addView(panel, linearLayoutParams);

            // These are assigned only in this branch, so updateStatus works only in Circle mode.
            _txtProgress = relativeLayout.findViewById(R.id.txtProgress);
            _progressBar = relativeLayout.findViewById(R.id.progressBar);

            int n = 3;
            stateDrawable = new Drawable[n];
            stateDrawable[0] = ResourcesCompat.getDrawable(getResources(), R.drawable.circleprogressbar_background_red, null);
            stateDrawable[1] = ResourcesCompat.getDrawable(getResources(), R.drawable.circleprogressbar_background_yellow, null);
            stateDrawable[2] = ResourcesCompat.getDrawable(getResources(), R.drawable.circleprogressbar_background_green, null);
        } else {
            this.setupViews();
            this.setupDefaultGraphics(context);
        }
    }

    /**
     * Shows the value on the circular bar and as text such as "45 %".
     */
    private void updateStatus(int i) {
        _progressBar.setProgress(i);
        _txtProgress.setText(i + " %");
    }

    /**
     * Wysokość kontrolki w jednostce miary.
     * @return Wysokość kontrolki w jednostce miary
     */
    @Override
    public Unit getControlHeight() {
        // Measured pixels divided by density, then rounded. For example, 300 px at density 2.0
        // gives 150. Before the first measure pass this is 0.
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Panel nadrzędny.
     * @return Panel nadrzędny.
     */
    @Override
    public IControl getControlParent() {
        ViewParent viewParent = this.getParent();
        // Returns null when the view is detached or the parent is not an IControl.
        if (viewParent instanceof IControl)
            return (IControl) viewParent;
        return null;
    }

    /**
     * Szerokość kontrolki w jednostce miary.
     * @return Szerokość kontrolki w jednostce miary
     */
    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Minimalna wysokość kontrolki w jednostce miary.
     * @return Minimalna wysokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    /**
     * Minimalna szerokość kontrolki w jednostce miary.
     * @return Minimalna szerokość kontrolki w jednostce miary.
     */
    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    /**
     * Identyfikator GUID kontrolki
     */
    @Override
    public UUID getObjectId() {
        return this._guid;
    }

    public String getPropertyName(int parameterId) {
        return null;
    }

    /**
     * Własność.
     * @return Własność.
     */
    @Override
    public Object getValue() {
        return this._value;
    }

    /**
     * Określenie, czy kontrolka jest widoczna.
     * @return Wartość odpowiadająca temu, czy kontrolka jest widoczna.
     */
    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /**
     * Lengths are not checked here. Mismatched or null arrays are ignored by setupProgressGraphic,
     * and the table is applied only on the next setProgress.
     */
    public void setDrawables(Drawable[] drawables, Integer[] drawablesRange) {
        this._drawables = drawables;
        this._drawablesRange = drawablesRange;
    }

    public Drawable[] getDrawables() {
        return _drawables;
    }

    public Integer[] getRanges() {
        return _drawablesRange;
    }

    /**
     * Ustawienie stanu kontrolki.
     * @param value Wartość odpowiadająca stanowi kontrolki.
     */
    @Override
    public void setEnabled(boolean value) {
        // While a hard value is set, the call is ignored and _enabled is left as it was. When
        // _canBeEnabled is false, the value is only stored and is applied later by
        // setCanBeEnabled(true).
        if (this._hardEnabled == null) {
            this._enabled = value;
            if (this._canBeEnabled)
                this.enable(value);
        }
    }

    public void setProgress(int progress) {
        // The drawable is chosen from the raw value: above 66 is green, 34 to 66 is yellow, and 33
        // or below is red. Negative values are shown as 0. There is no upper clamp, so 120 is
        // passed through as is.
        if(_progressBarType == ProgressBarType.Circle){
            if(progress > 66){
                _progressBar.setProgressDrawable(stateDrawable[2]);
            } else if(progress > 33) {
                _progressBar.setProgressDrawable(stateDrawable[1]);
            }else {
                _progressBar.setProgressDrawable(stateDrawable[0]);
            }
            updateStatus(progress < 0? 0 : progress);
        } else {
            // For example, with _max 100, a value of 130 becomes 100 and -5 becomes 0.
            if (progress > _max)
                progress = _max;
            else if (progress < 0)
                progress = 0;

            // Order matters. The percentage is computed first, the fill drawable is chosen next
            // (its new ClipDrawable starts at level 0), and only then is the level set on the
            // current clip.
            _progress = progress;
            updatePercentValue();
            setupProgressGraphic();
            updateProgressDrawable();
        }
    }

    private void updateProgressDrawable() {
        // For example, 45% gives level 4500, which shows the left 45% of the fill.
        int realLevel = _percentProgress * 100; // ClipDrawable używa skali 0-10000

        // In Normal mode setupDefaultGraphics has already set this field, so it is null only if
        // that step never ran.
        if (_progressDrawable != null) {
            _progressDrawable.setLevel(realLevel);
        }
    }

    /**
     * Ustawienie obrazka dla kontrolki.
     * @param drawable Obraz kontrolki.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Once the views exist, the drawable goes to the track view, not to this layout's own
        // background. Before that (base constructor) it goes to this layout.
        if (_trackImageView == null) {
            super.setBackgroundDrawable(drawable);
            return;
        }
        // Only the track changes. The fill drawable is kept separately in _progressImageView.
        _trackImageView.setBackground(drawable);
    }

    private ClipDrawable _progressDrawable;

    @SuppressWarnings("deprecation")
    public void setProgressDrawable(Drawable drawable) {
        // Each call wraps the drawable in a fresh ClipDrawable at level 0. A direct call from
        // outside therefore shows an empty fill until the next setProgress restores the level.
        _progressDrawable = new ClipDrawable(drawable, Gravity.START, ClipDrawable.HORIZONTAL);
        _progressImageView.setBackground(_progressDrawable);
    }

    private void setupProgressGraphic() {
        if (_drawables != null && _drawablesRange != null && _drawablesRange.length == _drawables.length) {
            int index = 0;
            int last = _drawablesRange.length - 1;
            // Moves forward while progress exceeds the current bound, stopping at the last index.
            // With ranges {30, 70, 100} and progress 50, it passes index 0 (50 > 30) and stops at
            // 1.
            while ((index < last) && (_progress > _drawablesRange[index])) {
                index++;
            }
            Drawable drawable = _drawables[index];
            // A null entry leaves the previous fill drawable in place.
            if (drawable != null)
                setProgressDrawable(drawable);
        }
    }

    /**
     * Minimalna wysokość kontrolki.
     * @param value Minimalna wysokość kontrolki.
     */
    @Override
    public void setMinHeight(Unit value) {
        this._minHeight = value;
        // The value must be non-null, because its length is read to convert it to pixels through
        // scaleDipLength.
        super.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    /**
     * Minimalna szerokość kontrolki.
     * @param value Minimalna szerokość kontrolki.
     */
    @Override
    public void setMinWidth(Unit value) {
        this._minWidth = value;
        super.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    /**
     * Zdarzenie zmiany stanu kontrolki.
     * @param value Zdarzenie zmiany stanu kontrolki.
     */
    @Override
    public void setOnEnabledChanged(OnEnabledChanged value) {
        this._enabledChanged = value;
    }

    /**
     * Zdarzenie zmiany widoczności kontrolki.
     * @param value Zdarzenie zmiany widoczności kontrolki.
     */
    @Override
    public void setOnVisibleChanged(OnVisibleChanged value) {
        this._visibleChanged = value;
    }

    /**
     * Ustawienie wartości kontrolki.
     * @param value Wartość kontrolki.
     */
    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    private void setupDefaultGraphics(Context context) {
        Resources resources = context.getResources();

        // The defaults are a yellow fill clipped over a full-width track background.
        Drawable progressTaskDrawable = ResourcesCompat.getDrawable(resources, R.drawable.targ_prog_full_yellow_bg, null);
        Drawable trackDrawable = ResourcesCompat.getDrawable(resources, R.drawable.targ_prog_full_bg, null);

        this._trackImageView.setBackground(trackDrawable);
        this.setProgressDrawable(progressTaskDrawable);
    }

    /**
     * Ustawienie widoczności kontrolki.
     * @param value Wartość odpowiadająca temu, czy kontrolka ma być widoczna.
     */
    @Override
    public void setVisible(boolean value) {
        // A hard visibility override makes this a no-op. GONE frees the layout space. The listener
        // runs after the change, and any exception from it goes to ExceptionHandler.
        if (this._hardVisible == null) {
            try {
                if (value)
                    this.setVisibility(View.VISIBLE);
                else
                    this.setVisibility(View.GONE);
                if (this._visibleChanged != null)
                    this._visibleChanged.visibleChanged(value);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    public void setMax(int value) {
        // Values of zero or below are ignored, which keeps the divisor in updatePercentValue
        // positive. Lowering the max clamps _progress but does not redraw; for example, progress
        // 80 with max 50 becomes 50, while the label and level stay stale until the next
        // setProgress.
        if (value > 0) {
            this._max = value;
            if (this._progress > this._max)
                this._progress = this._max;
        }
    }

    public int getMax() {
        return this._max;
    }

    private Boolean _hardEnabled = null;

    @Override
    public void setHardEnabled(Boolean value) {
        // The lock is cleared first so that setEnabled passes its guard, then the lock is set.
        // Passing null unlocks without changing the state.
        this._hardEnabled = null;
        if (value != null)
            this.setEnabled(value);
        this._hardEnabled = value;
    }

    private Boolean _hardVisible = null;

    @Override
    public void setHardVisible(Boolean value) {
        // Same sequence as setHardEnabled: unlock, apply, then lock. Passing null only unlocks.
        this._hardVisible = null;
        if (value != null)
            this.setVisible(value);
        this._hardVisible = value;
    }

    private boolean _canBeEnabled = true;

    @Override
    public void setCanBeEnabled(boolean value) {
        // Passing false forces the control disabled while keeping _enabled. Passing true reapplies
        // the stored _enabled.
        this._canBeEnabled = value;
        if (value)
            this.enable(this._enabled);
        else
            this.enable(false);
    }

    private boolean _enabled = true;

    /**
     * Ustawia faktyczny stan kontrolki.
     * Ustaw false, aby wyłączyć kontrolkę
     * @param enable
     */
    private void enable(boolean enable) {
        //przypisuje ustawiony stan
        super.setEnabled(enable);

        //wywołuje zdarzenie
        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enable);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * A fixed dark colour for the percent text, which is drawn with a white shadow.
     */
    private static final int PercentValueTextColor = Color.rgb(0x1C, 0x25, 0x38); // - kolor 1C2538

    /**
     * Dodanie widoków paska postępu do kontenera.
     */
    private void setupViews() {
        // All views are cleared first so that repeated calls do not add duplicates. The add order
        // sets the z-order: track, fill, then label.
        this.removeAllViews();
        this.addView(_trackImageView);
        this.addView(_progressImageView);
        if(_showPercentValue) this.addView(_percentLabel);
    }

    /**
     * Ustawienie czy widok podpisu % wartości procentowej ma być widoczny
     *
     * @param showPercentValue
     */
    public void setShowPercentValue(boolean showPercentValue) {
        this._showPercentValue = showPercentValue;
        // Circle mode skips the rebuild, so the label never appears there, though its text is
        // still updated.
        if (_progressBarType != ProgressBarType.Circle)
            this.setupViews();
        this.updatePercentLabel();
    }

    /**
     * Aktualizacja procentowego udziału
     */
    private void updatePercentValue() {
        // Floored, so progress 2 of max 3 (66.67) gives 66. Clamping keeps the result between 0
        // and 100.
        _percentProgress =  (int)Math.floor(((double)_progress / (double)_max) * 100.0);
        this.updatePercentLabel();
    }

    /**
     * Aktualizacja podpisu z wartością procentową.
     */
    private void updatePercentLabel() {
        // The text is written only while the label is shown. Turning the label on later refreshes
        // it through setShowPercentValue.
        if (_showPercentValue) {
            _percentLabel.setText(_percentProgress + " %");
        }
    }

    public enum ProgressBarType {
        Normal,
        Circle
    }
}
