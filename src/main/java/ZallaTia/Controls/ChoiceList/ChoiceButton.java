package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.ImageView;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Kontrolka reprezentuj¹ca przycisk, który wyœwietla dialog z list¹ 
 * umo¿liwiaj¹c¹ wybór elementów.
 */
public class ChoiceButton extends ImageView implements IValidationInfoSupport
{
	/**
	 * Created once in initialize; every list setting and selection call of this button is passed
	 * on to it.
	 */
	private ChoiceListDialog _dialog;
		
	/**
	 * onClick cannot throw checked exceptions, so anything thrown while opening the list goes to
	 * ExceptionHandler.
	 */
	private OnClickListener _clickListener = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				handleClick();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	public ChoiceButton(Context context) 
	{
		super(context);
		// Every constructor calls initialize, so the dialog exists before any setter can be
		// called.
		initialize(context);
	}
	
	public ChoiceButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(context);
	}
	
	public ChoiceButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Obs³uga zdarzenia klikniêcia przycisku.
	 * @throws LibraryException
	 * @throws Exception
	 */
	protected void handleClick() throws LibraryException, Exception
	{
		_dialog.showList();
		// Moves focus to this button after the list is shown; the button must already have a
		// parent view.
		getParent().requestChildFocus(this, this);
	}
	
	private void initialize(Context context)
	{
		_dialog = new ChoiceListDialog(context);
		setClickable(true);
		setOnClickListener(_clickListener);
	}
	
	/**
	 * Ustala tytu³ dialogu wyboru
	 * @param title Tytu³
	 */
	public void setChoiceDialogTitle(String title)
	{
		_dialog.setChoiceDialogTitle(title);
	}
	
	/**
	 * Ustala nazwê kolumny mapowanej na identyfikator listy. Kolumna zawierj¹ca wartoœæ
	 * Id dodawanych elementów musi mieœciæ wartoœæ typu Integer.
	 * @param idMapping Nazwa kolumny
	 */
	public void setIdMapping(String idMapping)
	{
		_dialog.setIdMapping(idMapping);
	}
	
	/**
	 * Ustala nazwê kolumny mapowanej na tekst wyœwietlany. Kolumna musi mieœciæ wartoœæ 
	 * tekstow¹.
	 * @param displayMapping Nazwa kolumny
	 */
	public void setDisplayMapping(String displayMapping)
	{
		_dialog.setDisplayMapping(displayMapping);
	}
	
	/**
	 * Ustala Ÿrodlo danych dla listy
	 * @param dataSource Ÿród³o danych
	 */
	public void setDataSource(IDataSource dataSource)
	{
		_dialog.setDataSource(dataSource);
	}
	
	/**
	 * £aduje dane do listy (muszê byæ ustawione Ÿród³o i mapowania)
	 * @throws LibraryException 
	 * @throws Exception 
	 */
	public void loadList() throws LibraryException, Exception
	{
		_dialog.loadList();
	}
	
	/**
	 * Ustala tryb lisy listy (pojedynczego lub wielokrotnego wyboru).
	 * @param mode Tryb wyboru listy
	 * @see ListView
	 */
	public void setChoiceMode(int mode)
	{
		_dialog.setChoiceMode(mode);
	}

	/**
	 * Ustala callback wywo³ywany podczas zmiany wybranych wartoœci.
	 * @param callback Callback zdarzenia zmiany wartoœci.
	 */
	public void setOnSelectedValues(OnSelectedChanged callback)
	{
		_dialog.setOnSelectedValues(callback);
	}
	
	/**
	 * Ustala elementy domyœlne listy.
	 * @param itemIds Id elementów.
	 * @throws NumberFormatException Id jest w niew³aœciwym formacie.
	 * @throws LibraryException 
	 */
	public void setSelectedItems(List<Integer> itemIds) throws NumberFormatException, LibraryException
	{
		_dialog.setSelectedItems(itemIds);
	}
	
	/**
	 * Pobiera lose wybranych elementów z listy.
	 * @return Lista wybranych elementów.
	 */
	public List<DataRow> getSelectedItems()
	{
		return _dialog.getSelectedItems();
	}
	
	/**
	 * Ustala element domyœlny listy.
	 * @param id Id elementu.
	 * @throws NumberFormatException Id jest w niew³aœciwym formacie.
	 * @throws LibraryException 
	 */
	public void setSelectedItem(Integer id) throws NumberFormatException, LibraryException
	{
		_dialog.setSelectedItem(id);
	}
	
	/**
	 * Pobiera dane wiersza wybranego elementu.
	 * @return Element zawieraj¹cy dane.
	 * @throws LibraryException 
	 */
	public DataRow getSelectedItem() throws LibraryException
	{
		return _dialog.getSelectedItem();
	}

	@Override
	public List<PropertyValidation> getValidationInfo() throws Exception {
		
		// Declares no validation rules: always a new, empty list.
		return new ArrayList<PropertyValidation>();
	}

	/**
	 * On a validation error, focuses the button and opens the list again so the user can pick a
	 * value.
	 */
	@Override
	public void onError() throws Exception {
		
		this.requestFocus();
		handleClick();
	}

	/**
	 * Validation callbacks are ignored, and so is enabling validation.
	 */
	@Override
	public void setOnControlValidation(OnControlValidation callback) {
	}

	@Override
	public void setEnableValidation(boolean enable) {
	}
	
	public ChoiceListDialog getDialog()
	{
		return _dialog;
	}
}
