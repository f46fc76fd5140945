package ZallaTia.Controls.Keyboard;

import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ImageButton;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * klawisz klawiatury (kod klawisza oraz przycisk (imagebutton/button)
 * w obiekcie
 */
public class Key extends LinearLayout implements View.OnClickListener {
    // rozmiar tekstu klawisza
	private static final float TextSize = 16;
	// odstêp od lewej krawêdzi do lewej krawêdzi klawisza
	public static final int KeyPaddingLeft = DisplayMeasure.getInstance().scalePixelLength(1);
	// odstêp od prawej krawêdzi do prawej krawêdzi klawisza
	public static final int KeyPaddingRight = DisplayMeasure.getInstance().scalePixelLength(1);
	// wysokoœæ klawisza klawiatury numerycznej
	private static final int NumericKeyHeight = DisplayMeasure.getInstance().scalePixelLength(36);
	// szerokoœc klawisza klawiatury funkcyjnej
	private static final int FunctionKeyWidth = DisplayMeasure.getInstance().scalePixelLength(47);
	// wysokoœæ klawisza klawiatury funkcyjnej
	private static final int FunctionKeyHeight = DisplayMeasure.getInstance().scalePixelLength(31);
	// kolor tekstu
	private static final int TextColor = Color.rgb(18, 29, 48);

	// sposób wyœwietlania klawisza
	public enum KeyView {
		// klawisz z tekstem (button)
		Text,
		// klawisz z obrazkiem (imagebutton)
		Image
	};
	
	// rodzaj klawisza
	public enum KeyType {
		// klawisz numeryczny
		Numeric,
		// klawisz funkcyjny
		Function,
		// inne - w tym pasek odstêpu
		Custom
	};

	// sposób wyœwietlania t³a klawisza
	public enum KeyBackgroundStyle {
		// klawisz œwiecony
		Primary,
		// klawisz przygaszony
		Seconary
	};
	
	/**
	 * Holds a Button when _keyView is Text and an ImageButton when it is Image, so setText works
	 * only on Text keys and setImage only on Image keys; the wrong one throws ClassCastException.
	 */
	private final int _keycode;
	private View _button; 
	private Drawable[] _drawables;
	private final KeyView _keyView;
	private final KeyType _keyType;
	private OnKeyClickListener _keyListener;
	private final KeyBackgroundStyle _keyBackgroundStyle;
	
	/**
	 * konstruktor
	 * @param context kontekst kontrolki
	 * @param keycode kod klawisza
	 * @param keyView sposób wyœwietlania klawisza
	 * @param keyType rodzaj klawisza
	 * @param keyBackgroundStyle sposób wyœwietlania t³a klawisza
	 */
	public Key(Context context, int keycode, KeyView keyView, KeyType keyType, KeyBackgroundStyle keyBackgroundStyle) {
		super(context);
		
		_keycode = keycode;
		_keyView = keyView;
		_keyType = keyType;
		_keyBackgroundStyle = keyBackgroundStyle;
		initialize();
	}
	
	/**
	 * konstruktor (dla klawiszy numerycznych i funkcyjnych)
	 * @param context kontekst kontrolki
	 * @param keycode kod klawisza
	 * @param keyView sposób wyœwietlania klawisza
	 * @param keyType rodzaj klawisza
	 */
	public Key(Context context, int keycode, KeyView keyView, KeyType keyType) {
		super(context);
		
		_keycode = keycode;
		_keyView = keyView;
		_keyType = keyType;
		// Keys built with this constructor always get the Primary background.
		_keyBackgroundStyle = Key.KeyBackgroundStyle.Primary;
		initialize();
	}
	
	/**
	 * inicjalizacja kontrolki
	 */
	private void initialize() {
		// Weight 1 makes every key in a horizontal row take an equal share of the row's width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

		setLayoutParams(layoutParams);		

		// A null keyView throws NullPointerException at this switch, so every key needs a view
		// type.
		switch (_keyView) {
			case Text:
				_button = createTextButton();
				break;
			case Image:
				_button = createImageButton();
				break;
		}
		
	    // This must run after _button is assigned, because it sets the background on _button.
	    createButtonDrawables();
		
	    addView(_button);
	}
	
	/**
	 * utworzenie rysunków z obrazkami klawiszy
	 */
	private void createButtonDrawables() {
		// Any style other than Primary, including the Seconary value, gets the secondary drawable.
		if (_keyBackgroundStyle == KeyBackgroundStyle.Primary) {
	        Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.button_style_keyboard_primary, null);
	        _button.setBackground(background);
		}
		else {
	        Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.button_style_keyboard_seconary, null);
	        _button.setBackground(background);
		}        
	}
		
	/**
	 * utworzenie obiektu klawisza (typ image button)
	 * @return obiekt klawisza
	 */
	private View createImageButton() {
		ImageButton imageButton = new ImageButton(getContext());
		
		// Clicks on the inner button are routed to this key's onClick, which forwards the keycode.
		imageButton.setOnClickListener(this);
		imageButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		return imageButton;
	}
	
	/**
	 * utworzenie parametrów przycisku (wysokoœæ, szerokoœæ)
	 * @return parametry przycisku (wysokoœæ, szerokoœæ)
	 */
	private LayoutParams createLayoutParams() {
		int width = findWidth();
		int height = findHeight();
		
		return new LinearLayout.LayoutParams(width, height);
	}
	
	/**
	 * utworzenie obiektu klawisza (typ text button)
	 * @return obiekt klawisza
	 */
	private View createTextButton() {
		Button button = new Button(getContext());
		
		button.setOnClickListener(this);
		button.setTextSize(TextSize);		
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return button;
	}
	
	/**
	 * wysokoœæ klawisza
	 * @return wysokoœæ klawisza
	 */
	private int findHeight() {
		switch (_keyType) {
			case Custom:
				return LayoutParams.MATCH_PARENT;
			case Function:
				return FunctionKeyHeight;
		   default:
			   return NumericKeyHeight;
		}
	}
	
	/**
	 * szerokoœæ klawisza
	 * @return szerokoœæ klawisza
	 */
	private int findWidth() {
		switch (_keyType) {
			case Custom:
				return LayoutParams.MATCH_PARENT;
			case Function:
				return FunctionKeyWidth;
		   default:
			   return LayoutParams.MATCH_PARENT;
		}		
	}
	
	/**
	 * zwraca obiekt klawisza (button)
	 * @return obiekt klawisza(button)
	 */
	private Button getButton() {
		// Valid only for keys built with KeyView.Text.
		return (Button)_button;
	}

	/**
	 * zwraca obiekt przycisku (image button)
	 * @return obiekt przycisku(image button)
	 */
	private ImageButton getImageButton() {
		// Valid only for keys built with KeyView.Image.
		return (ImageButton)_button;
	}

	/**
	 * klawisz - kod
	 * @return - kod klawisza
	 */
	public int getKeycode() {
		return _keycode;
	}
	
	/**
	 * klawisz klikniêty - wysy³anie informacji o klikniêtym klawiszu do inner controlki (klasa OnKeyClickListener)
	 */
	@Override
	public void onClick(View view) {
		// Clicks made before a listener is set are dropped.
		if (_keyListener != null) {
			// The listener receives the keycode fixed at construction, not the clicked view.
			_keyListener.keyClicked(_keycode);
		}
	}
	
	/**
	 * klawisz - obrazek
	 * @param drawable obrazek
	 */
	public void setImage(Drawable drawable) {
		// Only for Image keys; a Text key throws ClassCastException here.
		ImageButton imageButton = getImageButton();

		imageButton.setImageDrawable(drawable);
	}

	/**
	 * klawisz - obrazek
	 * @param resId id obrazka w zasobach
	 */
	public void setImage(int resId) {
		ImageButton imageButton = getImageButton();	
		
		imageButton.setImageResource(resId);
	}
	
	/**
	 * klawisz naciœniêty (ustalenie obiektu do wysy³ania informacji o klikniêciu na klawisz)
	 * @param listener - obiekt do wysy³ania informacji o klikniêciu na klawisz
	 */
	public void setOnKeyClickListener(OnKeyClickListener listener) {
		// Holds only one listener, so a new one replaces the old one, and null stops click
		// forwarding.
		_keyListener = listener;
	}
	
	/**
	 * klawisz - tekst
	 * @param text tekst do wyœwietlenia na klawiszu
	 */
	public void setText(String text) {
		// Only for Text keys; an Image key throws ClassCastException here.
		Button button = getButton();	
		
		button.setText(text);
	}
}
