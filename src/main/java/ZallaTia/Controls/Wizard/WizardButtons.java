/*
 * Configures a two-button wizard bar (an action button and a cancel button) for each wizard step.
 * setupButtons picks a ButtonsMode and calls a per-mode helper. Each helper sets both buttons'
 * visibility and ButtonStyle colour, stores their texts in fields, and finally calls SetupButtons.
 * SetupButtons then pushes either those texts (Normal style) or arrow icons (Image style) to the
 * underlying BottomButtons. Click listeners and whole-bar visibility pass straight through to
 * BottomButtons.
 */
package ZallaTia.Controls.Wizard;

import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle;
import ZallaTia.Controls.Buttons.Bottom.BottomButtons;
import ZallaTia.Controls.Buttons.Bottom.ImageBottomButtons;
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.R;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class WizardButtons {
    private BottomButtons _bottomButtons;
    private BottomButtonStyle _style;
    private String _cancelButtonText;
    private String _actionButtonText;
    /**
     * Starts null, so the first non-null mode passed to setupButtons is always applied; after
     * that, passing the same mode again is skipped.
     */
    private ButtonsMode _currentMode = null;
    /**
     * Used as the action text in the BackSave and SaveCancel modes; this literal holds until
     * setSaveButtonText is called.
     */
    private String _saveButtonText = "Zapisz";
    /**
     * Read only by the SaveCancel mode, to hide the cancel button and clear its text.
     */
    private boolean _disableCancel = false;
    /**
     * Loaded lazily by InitializeIcons and then reused on every later style pass.
     */
    private Drawable _actionButtonIcon = null;
    private Drawable _cancelButtontIcon = null;

    private Resources res;

    public enum ButtonsMode {
        BackOnly,
        BackNext,
        BackSave,
        SaveCancel,
        EndOnly,
        CancelNext
    }

    /**
     * The style must match the concrete type of bottomButtons (TextBottomButtons for Normal,
     * ImageBottomButtons for Image), because SetupButtons casts to it. The texts are still null
     * here, so a Normal bar starts with null texts until setupButtons is first called.
     */
    public WizardButtons(BottomButtons bottomButtons, BottomButtonStyle style) {
        _bottomButtons = bottomButtons;
        _style = style;
        res = bottomButtons.getContext().getResources();

        SetupButtons();
    }

    /**
     * Each mode helper calls this last, after updating the text fields, so the view receives the
     * new values.
     */
    private void SetupButtons() {
        switch (_style) {
            case Normal:
                SetStyleNormal();
                break;
            case Image:
                SetStyleImage();
                break;
        }
    }

    private void SetStyleNormal() {
        TextBottomButtons b = (TextBottomButtons) _bottomButtons;
        b.setActionButtonText(_actionButtonText);
        b.setCancelButtonText(_cancelButtonText);
    }

    /**
     * In Image style the text fields are ignored, so modes differ only in visibility and
     * ButtonStyle, and both buttons keep the same arrow icons in every mode.
     */
    private void SetStyleImage() {
        ImageBottomButtons b = (ImageBottomButtons) _bottomButtons;
        InitializeIcons();
        b.setActionButtonDrawable(_actionButtonIcon);
        b.setCancelButtonDrawable(_cancelButtontIcon);
    }

    private void InitializeIcons() {
        Resources resources = _bottomButtons.getContext().getResources();
        if (_actionButtonIcon == null)
            _actionButtonIcon = ResourcesCompat.getDrawable(resources, R.drawable.arrow_r, null);
        if (_cancelButtontIcon == null)
            _cancelButtontIcon = ResourcesCompat.getDrawable(resources, R.drawable.arrow_l, null);
    }

    public void setOnActionButtonClicked(View.OnClickListener l) {
        _bottomButtons.setOnActionButtonClickListener(l);
    }

    public void setOnCancelButtonClicked(View.OnClickListener l) {
        _bottomButtons.setOnCancelButtonClickListener(l);
    }

    /**
     * An unchanged mode returns early, so setSaveButtonText or setDisableCancel take effect only
     * when a different mode is applied. Call them before switching into the mode that reads them.
     */
    public void setupButtons(ButtonsMode mode) {
        if (mode == null || mode.equals(_currentMode))
            return;
        _currentMode = mode;

        switch (mode) {
            case BackOnly:
                setupButtonsBackOnly();
                break;
            case BackNext:
                setupButtonsBackNext();
                break;
            case BackSave:
                setupButtonsBackSave();
                break;
            case EndOnly:
                setupButtonsEndOnly();
                break;
            case SaveCancel:
                setupButtonsSaveCancel();
                break;
            case CancelNext:
                setupButtonsCancelNext();
                break;
        }
    }

    private void setupButtonsBackNext() {
        //A
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = res.getString(R.string.dalej);
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        //C
        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = res.getString(R.string.wstecz);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        SetupButtons();
    }

    private void setupButtonsCancelNext() {
        //A
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = res.getString(R.string.dalej);
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        //C
        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = res.getString(R.string.anuluj);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        SetupButtons();
    }

    /**
     * The action text field is left as it was, so in Normal style the hidden button still receives
     * the previous step's text.
     */
    private void setupButtonsBackOnly() {
        //A
        _bottomButtons.setActionButtonVisibility(View.GONE);
        _bottomButtons.setActionButtonStyle(ButtonStyle.Grey);

        //C
        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = res.getString(R.string.wstecz);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        SetupButtons();
    }

    private void setupButtonsBackSave() {
        //A
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = _saveButtonText;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        //C
        _bottomButtons.setCancelButtonVisibility(View.VISIBLE);
        _cancelButtonText = res.getString(R.string.wstecz);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        SetupButtons();
    }

    /**
     * Cancel is hidden but its stored text is left unchanged, as the action text is in BackOnly.
     */
    private void setupButtonsEndOnly() {
        //A
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = res.getString(R.string.zakoncz);
        _bottomButtons.setActionButtonStyle(ButtonStyle.Grey);

        //C
        _bottomButtons.setCancelButtonVisibility(View.GONE);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        SetupButtons();
    }

    private void setupButtonsSaveCancel() {
        //A
        _bottomButtons.setActionButtonVisibility(View.VISIBLE);
        _actionButtonText = _saveButtonText;
        _bottomButtons.setActionButtonStyle(ButtonStyle.Blue);

        //C
        _bottomButtons.setCancelButtonVisibility(_disableCancel ? View.GONE : View.VISIBLE);
        _bottomButtons.setCancelButtonStyle(ButtonStyle.Grey);

        // With cancel disabled the text is set to null, so a Normal bar also clears the hidden
        // button's label.
        if (_disableCancel)
            _cancelButtonText = null;
        else
            _cancelButtonText = res.getString(R.string.anuluj);

        SetupButtons();
    }

    /**
     * Null falls back to the string resource; any non-null value is stored as given and used the
     * next time a save mode is applied.
     */
    public void setSaveButtonText(String saveText) {
        if (saveText == null)
            _saveButtonText = res.getString(R.string.zapisz);
        else
            _saveButtonText = saveText;
    }

    public void setDisableCancel(boolean disableCancel) {
        this._disableCancel = disableCancel;
    }

    /**
     * Applies to the whole bar, passing one of the View visibility constants straight through.
     */
    public void setVisibility(int visibility) {
        this._bottomButtons.setVisibility(visibility);
    }
}
