/*
 * Numeric text field that keeps a BigDecimal value in step with its text. Typed input passes key
 * listeners that limit the accepted characters, then input filters that reject an edit by
 * returning "" or rewrite '.' to the locale separator. onTextChanged parses accepted text into
 * _decimal, rescales it and raises property events. The typed setters go the other way: they store
 * _decimal, render it with getControlText and set _setFromCode so the following onTextChanged does
 * not parse it again. initialize sets the separator and _format first because the key listeners
 * read the separator and updatePrecision writes to _format.
 */
package ZallaTia.Controls.TextBox;

import ZallaTia.Common.BigDecimalConverter;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Keyboard.Keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sadrzi ogranicenja za numericke unose (int ili decimal)
 */
public class NumericTextBox extends BaseTextBox {
    /**
     * Cap on the number of digits, with sign and separator not counted, enforced by checkLength.
     */
    private final static int MaxNumericLength = 15;
    private final static Integer DefaultPrecision = 2;
    /**
     * The matchers are static, so every instance shares them and resets them before each use.
     * NumericMatcher accepts an optional '-', at least one digit, an optional '.' or ',' and more
     * digits: "-12,5" and "12." match, ".5" does not.
     */
    private final static Matcher NumericMatcher;
    /**
     * Accepts incomplete starts that NumericMatcher rejects: an optional 0 followed by a single
     * separator or minus, such as "-" or ",", so the user can keep typing.
     */
    private final static Matcher SpecialMatcher;
    private boolean _isDecimal;
    private BigDecimal _maxValue = null;
    private BigDecimal _minValue = null;
    /**
     * Current value; null means no value.
     */
    private BigDecimal _decimal = null;
    private Integer _precision = null;
    /**
     * Resolved once from the default locale by initDecimalSeparator.
     */
    private Character _decimalSeparator = null;
    /**
     * When true, text that fails NumericMatcher parses to null instead of zero.
     */
    private boolean _emptyDefaultValue = false;

    static {
        Pattern numericPattern = Pattern.compile("(^-?([0-9]+(\\.|\\,)?[0-9]*)$)");
        NumericMatcher = numericPattern.matcher("");

        Pattern startingPattern = Pattern.compile("(^0?((\\.|\\,)|-)$)");
        SpecialMatcher = startingPattern.matcher("");
    }

    private NumberFormat _format;
    /**
     * While true, setIsDecimal swaps in the default range for the chosen mode; setMaxValue clears
     * it.
     */
    private boolean _useDefaultMaxValue = true;
    private boolean _trimTrailingZeros = false;
    /**
     * Installed only when a keyboard is attached (see setupFilters). Returning null keeps the
     * inserted text, "" drops it, any other value replaces it.
     */
    private final InputFilter _inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String newString = source.toString().substring(start, end);
            boolean decimalPresent = dest.toString().contains(_decimalSeparator.toString());

            String result = null;
            // A separator is refused in integer mode or when the existing text already holds one.
            if (newString.contains(_decimalSeparator.toString())) {
                // nije dozvoljeno uneti drugi separator
                if (!isDecimal() || decimalPresent) {
                    result = "";
                }
            }

            // A '.' is rewritten to the locale separator, e.g. "." becomes "," in a comma locale.
            if (result == null && newString.contains(".")) {
                return newString.replace('.', _decimalSeparator.charValue());
            }

            return result;
        }
    };

    /**
     * Always installed. Builds the text as it would read after the edit and drops the edit if the
     * fraction is too long, the value leaves the min/max range, there are more than 15 digits, or
     * the text is neither a number nor an accepted partial start.
     */
    private final InputFilter _precisionFilter = new InputFilter() {
        @SuppressWarnings("CatchMayIgnoreException")
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = null;
            try {
                String addStr = source.toString().substring(start, end);
                String destStr = dest.toString();

                boolean hasSeparator = destStr.contains(".") || destStr.contains(",");

                // The added text is placed at dstart, ahead of the rest of dest.
                String desired = destStr.substring(0, dstart) + addStr + destStr.substring(dstart);

                // Fraction length is checked only when dest already holds a separator. With
                // precision 2, dest "1.25" plus "3" at the end gives "1.253", three digits after
                // the separator, so the edit is dropped.
                if (hasSeparator && dstart > 0) {

                    int sepPos = desired.indexOf(".");
                    if (sepPos == -1) {
                        sepPos = desired.indexOf(",");
                    }

                    if (sepPos != -1) {
                        String restStr = desired.substring(sepPos + 1);
                        if (_precision != null && restStr.length() > _precision) {
                            result = "";
                        }
                    }
                }

                if (result == null) {
                    // Complete numbers get the range and length checks; anything else must match
                    // SpecialMatcher, so "-" passes but "1-" is dropped.
                    if (NumericMatcher.reset(desired).find()) {
                        // ako je proso regex, proveravamo min i max vrednosti
                        // prekidamo ceo proces ako je min ili max uslov narusen ili prekoracena maksimalna duzina broja
                        if (!checkRange(desired)) {
                            result = "";
                        }
                        if (!checkLength(desired)) {
                            result = "";
                        }
                    } else {
                        if (!SpecialMatcher.reset(desired).find()) {
                            result = "";
                        }
                    }
                }

                if (result == null) {
                    if (addStr.contains(".")) {
                        result = addStr.replace('.', _decimalSeparator);
                    }

                    // Reached only when desired is exactly ".", because ".5" and longer fail both
                    // matchers above; typing '.' into an empty box therefore inserts "-".
                    if (addStr.startsWith(".") && desired.startsWith(".")) {

                        String ret = "-";
                        if (desired.length() > 1) {
                            ret += desired.substring(1);
                        }

                        return ret;
                    }

                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
            return result;
        }
    };


    /**
     * Shared by the setters, focus loss and onTextChanged: true makes the next onTextChanged skip
     * parsing, and onTextChanged clears it afterwards.
     */
    private boolean _setFromCode = false;
    private NumberKeyListener _numberFilter;
    private NumberKeyListener _decimalNumberFilter;
    private boolean _useDefaultMinValue = true;
    /**
     * Selects the key listeners without '-' in setupKeyboard.
     */
    private boolean _onlyNatural = false;
    private NumberKeyListener _numberOnlyNaturalFilter;
    private NumberKeyListener _decimalOnlyNaturalNumberFilter;

    public NumericTextBox(Context context) {
        super(context);

        initialize();
    }

    public NumericTextBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public NumericTextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    public void setEmptyDefaultValue(boolean value) {
        _emptyDefaultValue = value;
    }

    // provera da li je trenutna vrednost broja uneta u dozvoljenom opsegu
    private boolean checkRange(String value) throws ParseException {
        // Empty text counts as in range. The value is rescaled first, so it is compared as it
        // would be stored: in integer mode "99.5" becomes 100 before the check. A null bound is
        // skipped, and compareTo != 1 lets a value equal to the max pass.
        if (value.length() > 0) {
            BigDecimal newValue = parseStringValue(value);
            newValue = setupDecimalScale(newValue);

            boolean result = true;
            result = _maxValue == null || newValue.compareTo(_maxValue) != 1;
            if (result) {
                result = _minValue == null || newValue.compareTo(_minValue) != -1;
            }

            return result;
        }

        return true;
    }

    // provera da li broj cifara ne prelazi maksimalnu duzinu (broje se samo cifre)
    private boolean checkLength(String value) {
        if (value != null) {
            // Every non-digit is stripped, so "-1234,56" counts as 6 digits against the limit of
            // 15.
            return value.replaceAll("\\D", "").length() <= MaxNumericLength;
        }

        return true;
    }

    /**
     * Podesavanje pocetnih vrednosti i ogranicenja
     */
    private void initialize() {
        initDecimalSeparator();
        initFilterKeyboard();

        _format = NumberFormat.getInstance();
        updatePrecision();

        setIsDecimal(false);
        setMaxValue(BigDecimalConverter.DefaultMaxValue);
        setMinValue(BigDecimalConverter.DefaultMinValue);
        setPrecision(DefaultPrecision);

        // The range setters called above clear these flags, so they are set back to true for later
        // setIsDecimal calls.
        _useDefaultMaxValue = true;
        _useDefaultMinValue = true;

        setSelectAllOnFocus(true);

        // setKeyboard and setMaxLength rebuild the filters later.
        setupFilters();
    }

    private void initFilterKeyboard() {
        // Four listeners cover decimal or integer, signed or unsigned; setupKeyboard picks one.
        // The decimal ones accept both the locale separator and '.', which the filters then
        // rewrite.
        _decimalNumberFilter = new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', _decimalSeparator, '.'};
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
        };

        _decimalOnlyNaturalNumberFilter = new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', _decimalSeparator, '.'};
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
        };

        _numberFilter = new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'};
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
        };

        _numberOnlyNaturalFilter = new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }
        };
    }

    private void updatePrecision() {
        // A null precision falls back to 2 places in decimal mode and 0 otherwise; trimming
        // trailing zeros lowers the minimum to 0 so the format may drop them.
        int precision = _precision == null ? (_isDecimal ? 2 : 0) : _precision;
        _format.setMaximumFractionDigits(precision);

        int value = _trimTrailingZeros ? 0 : precision;
        _format.setMinimumFractionDigits(value);
    }

    /**
     * BigDecimal vrednost
     */
    public BigDecimal getBigDecimalValue() {
        return _decimal;
    }

    /**
     * BigInteger vrednost
     */
    public BigInteger getBigIntegerValue() {
        if (_decimal == null) {
            return null;
        }

        // toBigInteger drops the fraction without rounding, e.g. 2.9 gives 2.
        return _decimal.toBigInteger();
    }

    /**
     * Vrednost tipa float
     */
    public Float getFloatValue() {
        if (_decimal == null) {
            return null;
        }

        return _decimal.floatValue();
    }

    /**
     * Vrednost tipa double
     */
    public Double getDoubleValue() {
        if (_decimal == null) {
            return null;
        }

        return _decimal.doubleValue();
    }

    /**
     * Vrednost tipa integer
     */
    public Integer getIntegerValue() {
        if (_decimal == null) {
            return null;
        }

        // intValue drops the fraction and keeps only the low 32 bits of larger values.
        return _decimal.intValue();
    }

    /**
     * BigDecimal vrednost maksimalnog moguceg broja koji se moze uneti
     */
    public BigDecimal getMaxValue() {
        return _maxValue;
    }

    /**
     * BigDecimal vrednost minimalnog moguceg broja koji se moze uneti
     */
    public BigDecimal getMinValue() {
        return _minValue;
    }

    private void initDecimalSeparator() {
        // Read only once, so a later change of the default locale does not reach an existing box.
        if (_decimalSeparator == null) {
            Locale locale = Locale.getDefault();
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
            _decimalSeparator = dfs.getDecimalSeparator();
        }
    }

    /**
     * Da li se uno mogu uneti i separator-i specificni za decimaluyzadde
     */
    public boolean isDecimal() {
        return _isDecimal;
    }

    private void notifyPropertyChanged() throws Exception {
        BigInteger bigIntegerValue = null;
        Integer integerValue = null;
        Double doubleValue = null;
        String stringValue = null;
        // Derived values stay null when _decimal is null, so every property is announced as null.
        if (_decimal != null) {
            bigIntegerValue = _decimal.toBigInteger();
            integerValue = _decimal.intValue();
            doubleValue = _decimal.doubleValue();
            stringValue = getTextValue();
        }

        // The events fire in this order on every call, even when the value did not change.
        onPropertyChange("BigDecimalValue", _decimal);
        onPropertyChange("DoubleValue", doubleValue);
        onPropertyChange("BigIntegerValue", bigIntegerValue);
        onPropertyChange("IntegerValue", integerValue);
        onPropertyChange("StringValue", stringValue);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Gaining focus selects the whole text for overwriting and forces the soft keyboard open.
        if (focused) {
            _setFromCode = false;
            selectAll();
            _inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        } else {
            // Losing focus redraws the text from _decimal, e.g. "1.5" becomes "1.50" with
            // precision 2; _setFromCode keeps that redraw from being parsed again.
            _setFromCode = true;
            if (_isDecimal && _decimal != null && _precision != null) {
                String text = getControlText();
                setTextKeepState(text);
            }
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Podesavanje vrednosti tipa BigDecimal
     */
    public void setBigDecimalValue(BigDecimal bigDecimalValue) throws Exception {
        // Stored as given, without setupDecimalScale, unlike the other typed setters; only the
        // displayed text is rounded.
        _decimal = bigDecimalValue;
        String controlText = getControlText();
        // Set between rendering and setTextKeepState, so the onTextChanged it triggers skips
        // parsing.
        _setFromCode = true;
        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Podesavanje vrednosti tipa BigInteger
     */
    public void setBigIntegerValue(BigInteger bigIntegerValue) throws Exception
    {
        if (bigIntegerValue == null) {
            _decimal = null;
        } else {
            _decimal = new BigDecimal(bigIntegerValue);
            // Rescaled to the mode's scale, so in decimal mode with precision 2 the value 5 is
            // stored as 5.00.
            _decimal = setupDecimalScale(_decimal);
        }

        String controlText = getControlText();
        _setFromCode = true;
        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Pivatan metod za vracanje stringa validnog za kontrolu, na... osnovu vrednosti u polju
     */
    private String getControlText() {
        String controlText = "";

        if (_decimal == null) {
            controlText = "";
        } else {
            BigDecimal decimal = _decimal;
            // Integer mode rounds half up to a whole number, decimal mode to _precision places:
            // 2.345 with precision 2 shows "2.35", and 2.5 in integer mode shows "3".
            // toPlainString always writes '.', never the locale separator.
            if (_isDecimal == false) {
                decimal = decimal.setScale(0, RoundingMode.HALF_UP);
            } else if (_precision != null) {
                decimal = decimal.setScale(_precision, RoundingMode.HALF_UP);
            }

            String value = decimal.toPlainString();
            if (_trimTrailingZeros) {
                value = trimTrailingZeros(value);
            }

            controlText = value;
        }

        return controlText;
    }

    /**
     * Setovanje vrednosti tipa Float
     */
    public void setFloatValue(Float floatValue) throws Exception {
        if (floatValue == null) {
            _decimal = null;
        } else {
            // new BigDecimal(float) keeps the exact binary value, so 0.1f is slightly above 0.1;
            // setupDecimalScale then rounds it, to 0.10 with precision 2.
            _decimal = new BigDecimal(floatValue);
            _decimal = setupDecimalScale(_decimal);
        }

        String controlText = getControlText();
        _setFromCode = true;
        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Setovanje vrednosti tipa Double
     */
    public void setDoubleValue(Double doubleValue) throws Exception {
        if (doubleValue == null) {
            _decimal = null;
        } else {
            // The same exact binary conversion as for float, then rounded by setupDecimalScale.
            _decimal = new BigDecimal(doubleValue);
            _decimal = setupDecimalScale(_decimal);
        }

        String controlText = getControlText();
        _setFromCode = true;
        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Postavljanje da li sledeca promena teksta dolazi iz koda
     */
    public void setFromCode(boolean b) {
        // true makes the next onTextChanged skip parsing and events.
        _setFromCode = b;
    }

    /**
     * Konvertovanje vrednosti tipa Integer u vrednost tipa BigDecimal
     */
    public void setIntegerValue(Integer integerValue) throws Exception {
        if (integerValue == null) {
            _decimal = null;
        } else {
            _decimal = new BigDecimal(integerValue);
            _decimal = setupDecimalScale(_decimal);
        }

        String controlText = getControlText();
        _setFromCode = true;
        setTextKeepState(controlText);

        notifyPropertyChanged();
    }

    /**
     * Postavljanja da li moze uneti .5 ili ne
     */
    public void setIsDecimal(boolean value) {
        _isDecimal = value;

        int valueType = 0;
        if (value) {
            valueType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            valueType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        // The overridden setInputType also reinstalls the key listener, so the listener follows
        // the mode.
        setInputType(valueType);
        _lastInputType = valueType;

        // The defaults replace the range only while the flags are true. setMaxValue and
        // setMinValue clear them, so only the first call after initialize swaps the range and
        // later calls keep the current bounds.
        if (_useDefaultMaxValue) {
            setMaxValue(isDecimal() ? BigDecimalConverter.DefaultDecimalMaxValue :
                    BigDecimalConverter.DefaultMaxValue);
        }

        if (_useDefaultMinValue) {
            setMinValue(isDecimal() ? BigDecimalConverter.DefaultDecimalMinValue :
                    BigDecimalConverter.DefaultMinValue);
        }

        // Re-derives the format's fraction digits for the new mode.
        updatePrecision();
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        // Every input type change reinstalls the key listener that matches _isDecimal and
        // _onlyNatural.
        setupKeyboard();
    }

    private void setupKeyboard() {
        if (_isDecimal) {
            if (_onlyNatural == false) {
                setKeyListener(_decimalNumberFilter);
            } else {
                setKeyListener(_decimalOnlyNaturalNumberFilter);
            }
        } else {
            if (_onlyNatural == false) {
                setKeyListener(_numberFilter);
            } else {
                setKeyListener(_numberOnlyNaturalFilter);
            }
        }
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        // The filter array is rebuilt because it depends on whether a keyboard is attached.
        setupFilters();
    }

    /**
     * Setovanje maksimalne vrednosti koja se moze uneti
     */
    public void setMaxValue(BigDecimal value) {
        _maxValue = value;
        // Marks the bound as explicit, so setIsDecimal no longer replaces it; a null bound turns
        // off the upper check in checkRange.
        _useDefaultMaxValue = false;
    }

    /**
     * Setovanje minimalne vrednosti koja se moze uneti
     */
    public void setMinValue(BigDecimal value) {
        _minValue = value;
        _useDefaultMinValue = false;
    }

    /**
     * Setovanje preciznosti. Automatski rounduje broj na odredjeni broj mesta.
     */
    public void setPrecision(int value) {
        // Only the format and later edits see the new precision; the current text and _decimal are
        // not rescaled here.
        _precision = value;
        updatePrecision();
    }

    @Override
    public void setMaxLength(int maxLength) {
        super.setMaxLength(maxLength);
        // setupFilters runs after super, so its array is the one left in place.
        setupFilters();
    }

    private void setupFilters() {
        // With _keyboard set, both filters run, the precision filter first; otherwise only the
        // precision filter runs.
        boolean withKeyboard = _keyboard != null;
        int numberFilters = 1;
        if (withKeyboard) {
            numberFilters++;
        }

        InputFilter[] filters = new InputFilter[numberFilters];
        int filterIndex = 0;
        // precision uvek podesen
        filters[filterIndex++] = _precisionFilter;
        if (withKeyboard) {
            filters[filterIndex++] = _inputFilter;
        }

        setFilters(filters);
    }

    /**
     * Konvertovanje vrednosti BigDecimal u String
     */
    public void setStringValue(String stringValue) throws Exception {
        String controlText = "";
        // null clears the value. Other strings are parsed as in onTextChanged but not rescaled, so
        // text that fails NumericMatcher becomes zero, or null after setEmptyDefaultValue(true).
        if (stringValue == null) {
            _decimal = null;
            controlText = "";
        } else {
            setupValue(stringValue);
            controlText = getControlText();
        }

        _setFromCode = true;
        setTextKeepState(controlText);

        // Only StringValue is announced, and it carries the raw argument rather than the rendered
        // text.
        onPropertyChange("StringValue", stringValue);
    }

    /**
     * Vracanje vrednosti tipa String
     */
    public String getStringValue() {
        String value = getTextValue();
        if (value != null) {
            // e.g. "3.10" is returned as "3.1".
            if (_trimTrailingZeros) {
                value = trimTrailingZeros(value);
            }
        }
        return value;
    }

    /**
     * Postavljanja da moze uneti samo pozitivne celobrojne brojeve
     */
    public void setOnlyNatural(boolean value) {
        _onlyNatural = value;
        // Takes effect at once by reinstalling the listener; the range and the filters are not
        // changed.
        setupKeyboard();
    }

    /**
     * Postavljanja da li da obrisu se nule na desnoj strani
     */
    public void setTrimTrailingZeros(boolean value) {
        // Affects only later renders; the format's minimum fraction digits change at the next
        // updatePrecision call.
        _trimTrailingZeros = value;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);

        // Only user edits are parsed. Incomplete text such as "-" fails NumericMatcher and yields
        // zero, or null with the empty default.
        if (_setFromCode == false) {
            setupValue(text.toString());

            // Rescaled so the stored value fits the mode, e.g. "7.5" typed in integer mode stores
            // 8.
            _decimal = setupDecimalScale(_decimal);

            try {
                // TODO proveriti da li ovo treba raditi i pored eventa ovde...
                if (_valueChanged != null) {
                    _valueChanged.valueChanged();
                }

                notifyPropertyChanged();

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

        // Cleared on every call, so one setTextKeepState suppresses exactly one change.
        _setFromCode = false;
    }

    /**
     * Konvertovanje teksta u BigDecimal u skladu sa koraknama
     */
    private void setupValue(String text) {
        _decimal = parseStringValue(text);
    }

    /**
     * Parsiranje stringa u BigDecimal, ako je prosao regex
     *
     */
    private BigDecimal parseStringValue(String text) {
        BigDecimal result = null;
        if (NumericMatcher.reset(text).find()) {
            // zamenjuje zarez u tacku kada je string u pitanju
            String str = text.replace(',', '.');

            result = new BigDecimal(str);
        } else {
            if (_emptyDefaultValue) {
                result = null;
            } else {
                result = BigDecimal.ZERO;
            }
        }

        return result;
    }

    /**
     * Konvertovanje BigDecimal vrednosti u skladu sa koraknama
     */
    private BigDecimal setupDecimalScale(BigDecimal value) {
        BigDecimal result = null;

        int scale = 0;
        // null stays null. Integer mode rounds half up to scale 0, decimal mode to _precision
        // places or 2.
        if (value != null) {
            if (_isDecimal) {
                // ako je decimalni oblik, 2 (default) osim ako odredjena preciznost nije podesena
                scale = _precision == null ? DefaultPrecision : _precision;
            }

            result = value.setScale(scale, RoundingMode.HALF_UP);
        }

        return result;
    }

    @Override
    protected PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation validation = null;
        if (_onControlValidation != null) {
            Number numberValue;
            String controlPropertyName;

            // Decimal mode validates the BigDecimal, integer mode the truncated Integer; with no
            // value or no validator, null is returned.
            if (isDecimal()) {
                numberValue = getBigDecimalValue();
                controlPropertyName = "BigDecimalValue";
            } else {
                numberValue = getIntegerValue();
                controlPropertyName = "IntegerValue";
            }

            if (numberValue != null) {
                validation = _onControlValidation.validateControlProperty(this,
                        controlPropertyName, numberValue);
            }
        }

        return validation;
    }

    /**
     * Brisanje nula (i separatora) na kraju decimalnog dela broja
     */
    private String trimTrailingZeros(String value) {
        int position = value.length() - 1;
        // Values without a separator come back unchanged, so "100" keeps its zeros. Otherwise
        // trailing zeros and then a bare separator are dropped: "12.500" gives "12.5" and "12.00"
        // gives "12".
        if (value.contains(".") || value.contains(",")) {
            while (position > 0 && value.charAt(position) == '0') {
                position--;
            }

            if (value.charAt(position) == ',' || value.charAt(position) == '.') {
                position--;
            }
        }

        return value.substring(0, position + 1);
    }

}
