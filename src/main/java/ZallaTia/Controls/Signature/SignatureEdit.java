/*
 * Form field for a signature. It has a framed picture that the user taps to draw on in a dialog,
 * an optional person combo box, and an optional reason text box that the switch button shows in
 * place of the picture. Saving a drawing writes a PNG into the cache directory, wraps it in a
 * SignatureFile and fires "SignatureFile" so bindings pick it up. Both the picture and the reason
 * count towards hasValue, which colors the required label and drives validation. Whether a
 * signature is required depends on the chosen person through enabledWhen, and otherwise on the
 * control extension.
 */
package ZallaTia.Controls.Signature;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.ComboBox.ComboBox;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.TextBox.TextBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A signature field: who signs (an optional combo box), the signature picture, which a tap lets
 * the user draw, and a switch to a text box for the reason why there is no signature. A drawn
 * signature is saved as a PNG file and bound through "SignatureFile".
 */
public class SignatureEdit extends Panel implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport
{
	private static final String ValidationName = "Podpis";
	private static final String RequiredMessage = "Podpis jest wymagany.";
	private static final String SignatureNeededMessage = "Podpis jest wymagany, sam powód jego braku nie wystarcza.";
	private static final String NoSignatureText = "Brak podpisu";
	private static final String SignatureText = "Podpis";
	private static final String NewContactText = "Dodaj osobę kontaktową";
	private static final String SaveText = "Zapisz";
	private static final String CancelText = "Anuluj";
	private static final String ClearText = "Wyczyść";
	private static final String FileType = ".png";
	/**
	 * Heights scaled once when the class loads: the picture in the form, the drawing area in the
	 * dialog, and the stored thumbnail.
	 */
	private static final int PictureHeight = DisplayMeasure.getInstance().scalePixelLength(86);
	private static final int CanvasHeight = DisplayMeasure.getInstance().scalePixelLength(200);
	private static final int ThumbnailHeight = DisplayMeasure.getInstance().scalePixelLength(43);

	private final ControlExtension _controlExtension;
	private final PropertyChangeHandler _propertyHandler = new PropertyChangeHandler(this);
	private final List<Binding> _bindings = new ArrayList<>();
	private final ComboBox _editOptions;
	private final TextBox _requestTextBox;
	/**
	 * Maps a combo box value (the selected person) to whether a signature is required for it;
	 * values missing from the map fall back to the extension's required flag.
	 */
	private final Map<Integer, Boolean> _enabledWhen;
	/**
	 * When true, a reason without a drawn picture fails validation.
	 */
	private final boolean _requestCancelBlocksSave;
	private final ImageView _picture;
	private final Button _switchButton;
	private View _requestView;
	private TextView _requiredInfoLabel;
	/**
	 * The picture currently shown; a non-null value counts as a value in hasValue.
	 */
	private Drawable _signaturePicture;
	private SignatureFile _signatureFile;
	/**
	 * True while the reason box is shown instead of the picture.
	 */
	private boolean _lackReasonMode;
	/**
	 * While true, tapping cannot open the paint dialog; clearSignature and saveSignature reset it.
	 */
	private boolean _signatureInDatabase;
	/**
	 * Last dialog opened, kept so isPaintDialogOpen and handleCancelClick can reach it.
	 */
	private Dialog _paintDialog;

	public SignatureEdit(Context context, ComboBox editOptions, TextBox requestTextBox, Map<Integer, Boolean> enabledWhen,
			boolean requestCancelBlocksSave, View.OnClickListener newContactListener, boolean enabledHasContactPerson)
	{
		super(context);
		setOrientation(VERTICAL);
		_controlExtension = new ControlExtension(context, this);
		_editOptions = editOptions;
		_requestTextBox = requestTextBox;
		_enabledWhen = enabledWhen;
		_requestCancelBlocksSave = requestCancelBlocksSave;
		if (editOptions != null)
		{
			addView(ControlExtension.createExtendedView(context, editOptions));
			editOptions.addOnSelectedChanged(this::updateRequiredInfo);
		}
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		_picture = new ImageView(context);
		_picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(Color.WHITE);
		frame.setStroke(DisplayMeasure.getInstance().scalePixelLength(1), Color.GRAY);
		_picture.setBackground(frame);
		// Taps on the picture are forwarded to the panel's own click listener, which opens the
		// paint dialog.
		_picture.setOnClickListener(v -> performClick());
		row.addView(_picture, new LayoutParams(0, PictureHeight, 1f));
		_switchButton = new Button(context);
		_switchButton.setButtonStyle(ButtonStyle.Grey);
		_switchButton.setText(NoSignatureText);
		_switchButton.setOnClickListener(v -> setLackReasonMode(!_lackReasonMode));
		// Without a reason box the switch would have nothing to switch to, so it is hidden.
		_switchButton.setVisibility(requestTextBox != null ? VISIBLE : GONE);
		row.addView(_switchButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (requestTextBox != null)
		{
			_requestView = ControlExtension.createExtendedView(context, requestTextBox);
			_requestView.setVisibility(GONE);
			addView(_requestView);
			// Typing a reason can give the field its value, so the label color is recomputed after
			// each change.
			requestTextBox.setOnTextChanged(text -> updateRequiredInfo());
		}
		// The new-contact button is added only when a listener is given and contact persons are
		// enabled.
		if (newContactListener != null && enabledHasContactPerson)
		{
			Button newContact = new Button(context);
			newContact.setButtonStyle(ButtonStyle.Grey);
			newContact.setText(NewContactText);
			newContact.setOnClickListener(newContactListener);
			addView(newContact, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setOnClickListener(v -> openPaintDialog());
	}

	public SignatureFile getSignatureFile() { return _signatureFile; }

	public void setSignatureFile(SignatureFile signatureFile)
	{
		_signatureFile = signatureFile;
		// The file's value is used as the bitmap to display; a null file empties the picture. No
		// property change is fired here.
		showPicture(signatureFile != null ? new BitmapDrawable(getResources(), signatureFile.getValue()) : null);
	}

	public Drawable getSignaturePicture() { return _signaturePicture; }

	/** A stored picture; bytes that are no image leave the field empty. */
	public void setSignaturePicture(byte[] picture)
	{
		// decodeByteArray returns null for data it cannot decode, and that empties the picture
		// just like null bytes do.
		Bitmap bitmap = picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
		showPicture(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
	}

	/** Shows a picture; with drawn set it also becomes a new signature file, as if the user had drawn it. */
	public void setSignaturePicture(Drawable picture, boolean drawn) throws Exception
	{
		// A drawn bitmap goes through saveSignature, which creates a file and fires a property
		// change; any other drawable is only displayed.
		if (drawn && picture instanceof BitmapDrawable)
			saveSignature(((BitmapDrawable)picture).getBitmap());
		else
			showPicture(picture);
	}

	/** The reason why there is no signature. */
	public String getText()
	{
		// Returns the empty string when there is no reason box, so hasValue then depends on the
		// picture alone.
		return _requestTextBox != null ? _requestTextBox.getText().toString() : "";
	}

	public void setText(String reason)
	{
		if (_requestTextBox == null)
			return;
		_requestTextBox.setText(reason);
		// A non-empty reason switches to reason mode, which clears any signature. A null or empty
		// one switches back, which empties the box.
		setLackReasonMode(reason != null && !reason.isEmpty());
	}

	public boolean hasValue()
	{
		return _signaturePicture != null || getText().length() > 0;
	}

	public void clearSignature()
	{
		// Clearing also lifts the stored-signature lock so a new signature can be drawn.
		_signatureInDatabase = false;
		showPicture(null);
		// The property change fires only when a file was set, so clearing an already empty field
		// notifies nobody.
		if (_signatureFile != null)
		{
			_signatureFile = null;
			onPropertyChange("SignatureFile", null);
		}
	}

	/** The signature stored with the document is kept: it cannot be drawn again. */
	public void setSignatureInDatabase(boolean inDatabase) { _signatureInDatabase = inDatabase; }

	/** The stored reason for the missing signature is kept: it cannot be edited. */
	public void setLackReasonInDatabase(boolean inDatabase)
	{
		if (_requestTextBox != null)
			_requestTextBox.setEnabled(!inDatabase);
		// Can only disable: a switch already disabled through setSwitchButtonEnabled stays
		// disabled even when inDatabase is false.
		_switchButton.setEnabled(!inDatabase && _switchButton.isEnabled());
	}

	public void setSwitchButtonEnabled(boolean enabled) { _switchButton.setEnabled(enabled); }

	/** A label that turns green once the signature or the reason is given. */
	public void setIsRequiredInfoLabel(TextView label)
	{
		_requiredInfoLabel = label;
		updateRequiredInfo();
	}

	public boolean isPaintDialogOpen() { return _paintDialog != null && _paintDialog.isShowing(); }

	public void handleCancelClick()
	{
		if (_paintDialog != null)
			_paintDialog.dismiss();
	}

	private void setLackReasonMode(boolean lackReason)
	{
		// Without a reason box, or when the mode does not change, nothing happens; this makes
		// repeated setText calls harmless.
		if (_requestTextBox == null || lackReason == _lackReasonMode)
			return;
		_lackReasonMode = lackReason;
		_picture.setVisibility(lackReason ? GONE : VISIBLE);
		_requestView.setVisibility(lackReason ? VISIBLE : GONE);
		_switchButton.setText(lackReason ? SignatureText : NoSignatureText);
		// Switching discards the input of the side being hidden: entering reason mode clears the
		// signature, and leaving it empties the reason.
		if (lackReason)
			clearSignature();
		else
			_requestTextBox.setText("");
		updateRequiredInfo();
	}

	private void showPicture(Drawable picture)
	{
		// Every picture change goes through here so the field, the image view and the label color
		// stay in step.
		_signaturePicture = picture;
		_picture.setImageDrawable(picture);
		updateRequiredInfo();
	}

	private void updateRequiredInfo()
	{
		if (_requiredInfoLabel != null)
			_requiredInfoLabel.setTextColor(hasValue() ? ColorManager.GreenColor : ColorManager.ColorPrimary);
	}

	private void openPaintDialog()
	{
		// No dialog while the field is disabled, locked by a stored signature, in reason mode, or
		// when one is already showing.
		if (!isEnabled() || _signatureInDatabase || _lackReasonMode || isPaintDialogOpen())
			return;
		Context context = getContext();
		final SignatureCanvas canvas = new SignatureCanvas(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(VERTICAL);
		content.addView(canvas, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CanvasHeight));
		Button clear = new Button(context);
		clear.setButtonStyle(ButtonStyle.Grey);
		clear.setText(ClearText);
		clear.setOnClickListener(v -> canvas.clear());
		content.addView(clear, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		String label = getLabelText();
		// The title is the field label, or the generic signature text when the label is null or
		// empty.
		_paintDialog = new Dialog.Builder(context)
				.setContentView(content)
				.setTitle(label != null && !label.isEmpty() ? label : SignatureText)
				.setActionButtonText(SaveText)
				.setActionButtonListener(v -> {
					// With nothing drawn no file is written and the listener returns false; a save
					// failure is reported, and the listener still returns true.
					if (canvas.isEmpty())
						return false;
					try
					{
						saveSignature(canvas.getBitmap());
					}
					catch (Exception e)
					{
						ExceptionHandler.handleException(e);
					}
					return true;
				})
				.setCancelButtonText(CancelText)
				.setCancelButtonListener(v -> true)
				.create();
		_paintDialog.show();
	}

	/** Writes the picture to a PNG file, which becomes the signature file of the field. */
	private void saveSignature(Bitmap bitmap) throws Exception
	{
		File directory = new File(getContext().getCacheDir(), "signatures");
		// An existing directory is reused; if mkdirs cannot create it, an IOException is thrown
		// before any file is written.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Nie można utworzyć katalogu " + directory);
		// A random UUID name gives each save its own file, so earlier signature files are never
		// overwritten.
		File file = new File(directory, UUID.randomUUID() + FileType);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Scales the width to keep the aspect ratio at the thumbnail height. Example: with a
		// 600x200 bitmap and a height of 43, the width is 600*43/200 = 129 after integer
		// truncation. The max(1, ...) calls guard against division by zero and a zero width.
		int thumbnailWidth = Math.max(1, bitmap.getWidth() * ThumbnailHeight / Math.max(1, bitmap.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, ThumbnailHeight, true);
		// A fresh drawing is not the stored signature, so the lock is lifted.
		_signatureInDatabase = false;
		setSignatureFile(new SignatureFile(file.getPath(), bitmap, thumbnail, FileType, file.length()));
		// Fired here because setSignatureFile itself does not notify the bindings.
		onPropertyChange("SignatureFile", _signatureFile);
		// Refreshes the validation messages now that the field has a value; the returned list is
		// not used.
		getValidationInfo();
	}

	private boolean isSignatureRequired() throws Exception
	{
		// The person is looked up only when both the combo box and the map exist. Example: a map
		// {3: false} with person 3 selected makes the signature optional even if the control is
		// marked required.
		Integer person = _editOptions != null && _enabledWhen != null ? _editOptions.getSelectedValue() : null;
		Boolean required = person != null ? _enabledWhen.get(person) : null;
		// A null from the map (no person selected, or a person missing from the map) falls back to
		// the control's required flag.
		return required != null ? required : _controlExtension.isRequired();
	}

	// Validation

	@Override
	public List<PropertyValidation> getValidationInfo() throws Exception
	{
		List<PropertyValidation> result = new ArrayList<>();
		// Validations of bindings that have a validated object come first.
		for (Binding binding : _bindings)
			if (binding.getValidatedObject() != null && binding.getValidation() != null)
				result.add(binding.getValidation());
		// A missing required value takes precedence. Only otherwise is the reason-only rule
		// applied. Example: with no picture and reason "x", the first check passes, and the second
		// adds an error only when _requestCancelBlocksSave is set.
		if (isSignatureRequired() && !hasValue())
			result.add(PropertyValidation.getErrorValidation(ValidationName, RequiredMessage));
		else if (_requestCancelBlocksSave && _signaturePicture == null && getText().length() > 0)
			result.add(PropertyValidation.getErrorValidation(ValidationName, SignatureNeededMessage));
		_controlExtension.setValidationInfoCollection(result);
		return result;
	}

	@Override
	public void onError()
	{
		// Takes the user to what can fix the error: the reason box in reason mode, otherwise the
		// paint dialog through performClick.
		if (_lackReasonMode)
			_requestTextBox.requestFocus();
		else
			performClick();
	}

	@Override
	public void setEnableValidation(boolean enable) { _controlExtension.setValidationEnabled(enable); }

	/** The signature is checked by the rules above only. */
	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation) { }

	// Binding

	@Override
	public List<Binding> getBindings() { return _bindings; }

	@Override
	public PropertyChangeHandler getPropertyHandler() { return _propertyHandler; }

	@Override
	public void onPropertyChange(String propertyName, Object newValue) { _propertyHandler.firePropertyChange(propertyName, newValue); }

	// Control extension

	@Override
	public ControlExtension getControlExtension() { return _controlExtension; }

	@Override
	public String getLabelText() { return _controlExtension.getLabelText(); }

	@Override
	public void setLabelText(String labelText) { _controlExtension.setLabelText(labelText); }

	@Override
	public String getNotificationInfo() { return _controlExtension.getNotificationInfo(); }

	@Override
	public void setNotificationInfo(String notificationInfo) { _controlExtension.setNotificationInfo(notificationInfo); }

	@Override
	public IControl getValidationView() { return _controlExtension.getValidationView(); }

	@Override
	public void setValidationView(IControl validationView) { _controlExtension.setValidationView(validationView); }

	@Override
	public boolean isDialogMode() { return _controlExtension.isDialogMode(); }

	@Override
	public void setDialogMode(boolean dialogMode) { _controlExtension.setDialogMode(dialogMode); }

	@Override
	public boolean isHideValidation() { return _controlExtension.isHideValidation(); }

	@Override
	public void setHideValidation(boolean hide) { _controlExtension.setHideValidation(hide); }

	@Override
	public boolean isRequired() { return _controlExtension.isRequired(); }

	@Override
	public void setRequired(boolean required) { _controlExtension.setRequired(required); }

	/**
	 * A null hard-required flag means not required.
	 */
	@Override
	public void setHardRequired(Boolean required) { _controlExtension.setRequired(required != null && required); }

	/** Drawing surface of the paint dialog. */
	static class SignatureCanvas extends View
	{
		/**
		 * A single path holds all strokes; each ACTION_DOWN starts a new subpath in it.
		 */
		private final Path _path = new Path();
		private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignatureCanvas(Context context)
		{
			super(context);
			setBackgroundColor(Color.WHITE);
			_paint.setColor(Color.BLACK);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeCap(Paint.Cap.ROUND);
			_paint.setStrokeJoin(Paint.Join.ROUND);
			_paint.setStrokeWidth(DisplayMeasure.getInstance().scalePixelLength(3));
		}

		/**
		 * True until a line has been added to the path; clear makes it true again.
		 */
		boolean isEmpty() { return _path.isEmpty(); }

		void clear()
		{
			_path.reset();
			invalidate();
		}

		Bitmap getBitmap()
		{
			// Renders the path on white at the view's size; max(1, ...) keeps createBitmap from
			// throwing on a view with zero size.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(_path, _paint);
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawPath(_path, _paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					// Keeps parent views, such as a scrolling container, from taking over the
					// gesture while the user draws.
					getParent().requestDisallowInterceptTouchEvent(true);
					_path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// Also adds the historical points batched into one event, so fast strokes keep
					// their curve instead of becoming straight chords.
					for (int i = 0; i < event.getHistorySize(); i++)
						_path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					_path.lineTo(event.getX(), event.getY());
					break;
				default:
					// Other actions, such as cancel, are not consumed and leave the path as it is.
					return false;
			}
			invalidate();
			return true;
		}
	}
}
