/*
 * Plain text field on top of BaseTextBox. Callers can add keyboard input flags to the current
 * input type. On every text change it fires the value-changed callback, a TextValue property
 * event, hides any shown error and passes the text to the change listener.
 */
package ZallaTia.Controls.TextBox;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.KeyboardType;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Obican text box
 */
public class TextBox extends BaseTextBox {

    public TextBox(Context context) {
        super(context);
    }

    public TextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pomocna metoda za setovanje keyboard type koja automatski hendluje kombinovanje vise madova
     */
    public void setKeyboardType(KeyboardType keyboardType) {
        int type = getInputType();

        // Flags are OR-ed into the current type, so earlier modes are kept and none can be removed
        // this way.
        type = type | keyboardType.getValue();
        setInputType(type);
        _lastInputType = type;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // There is no from-code flag here, so text set from code is reported too; listener
        // exceptions go to ExceptionHandler.
        try {
            if (_valueChanged != null) {
                _valueChanged.valueChanged();
            }

            onPropertyChange("TextValue", text.toString());

            if (_controlExtension != null) {
                _controlExtension.hideError();
            }

            if (_onTextChanged != null) {
                _onTextChanged.changed(text.toString());
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

}
