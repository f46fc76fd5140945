/*
 * Holds a chooser with two entries, take a photo or add one from the gallery, and shows it in a
 * titled dialog. The list view is created in the constructor. The adapter and dialog are built
 * only on the first showList call and are then reused. Tapping a row records it, dismisses the
 * dialog and starts the matching photo controller with the current directory and the listener set
 * through onSelectedPhoto. The context must also implement IActivity, because both controllers
 * receive it through a cast.
 */
package ZallaTia.Controls.PhotoChoice;

import ZallaTia.Common.Controller.Photo.OnSelectedPhoto;
import ZallaTia.Common.Controller.Photo.SelectPhotoController;
import ZallaTia.Common.Controller.Photo.TakePhotoController;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IActivity;
import ZallaTia.Controls.ChoiceList.ChoiceList;
import ZallaTia.Controls.ChoiceList.ChoiceListCollectionAdapter;
import ZallaTia.Controls.ChoiceList.ChoiceListRow;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Drawable.DividerDrawable;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoSourceChoiceDialog {
    /**
     * Row ids. handleSingleChoice switches on these, so they must match the ids given to the rows
     * in the data source.
     */
    private static final int TakePhotoId=0;
    private static final int SelectPhotoId=1;
    /**
     * Last row picked. It is null until the first choice and is exposed through getSelectedItem.
     */
    private ChoiceListRow _selectedItem;
    private final Context _context;
    private OnSelectedPhoto _selectedPhoto;
    private static final String PhotoChoiceTitleText = Dictionary.getInstance().translate("025ea9e3-23a7-40ab-b395-9e329edebc77", "Wybierz zdjęcie", ContextType.UserMessage);
    private static final String ErrorMessage =Dictionary.getInstance().translate("5858940d-1191-40a8-8f0e-ee8bf9c5f929", "Karta pamięci jest wymagana do zrobienia zdjęcia.", ContextType.UserMessage);
    private static final String TakePhotoText = Dictionary.getInstance().translate("0cad8243-3453-435d-b9fc-a6a206840497", "Zrób zdjęcie", ContextType.UserMessage);
    private static final String SelectPhotoText = Dictionary.getInstance().translate("8eab319c-177e-4c81-a790-6f6d894eced6", "Dodaj z galerii", ContextType.UserMessage);

    private ChoiceList _listView;

    private Dialog _dialog;

    private final DividerDrawable _dividerDrawable = new DividerDrawable();
    /**
     * Rows shown in the list, in display order. The constructor fills it, and setHideSelectPhoto
     * cuts it down to one row.
     */
    private final List<ChoiceListRow> _photoTypeDataSource = new ArrayList<ChoiceListRow>();
    private File _directory;

    public PhotoSourceChoiceDialog(final Context context, File directory) {
        _context = context;
        _directory = directory;
        _photoTypeDataSource.add(new ChoiceListRow(TakePhotoId, TakePhotoText));
        _photoTypeDataSource.add(new ChoiceListRow(SelectPhotoId, SelectPhotoText));
        initialize(context);

    }

    /**
     * The argument is used as an index into the data source. With both rows present, 0 starts the
     * camera and 1 the gallery. The dialog is dismissed before the controller starts. An id
     * matching neither case does nothing beyond recording the row.
     */
    protected void handleSingleChoice(final int position) {
        _selectedItem = _photoTypeDataSource.get(position);
        _dialog.dismiss();

        switch (_selectedItem.getId()) {
            case TakePhotoId: {
                takePhoto();
                break;
            }
            case SelectPhotoId:{
                selectPhoto();
                break;
            }
        }
    }

    /**
     * No exception is caught here, unlike in takePhoto. If onSelectedPhoto was never called, null
     * is handed to the controller.
     */
    private void selectPhoto() {
        SelectPhotoController photoController = new SelectPhotoController((IActivity)_context, _directory);
        photoController.setOnSelectedPhoto(_selectedPhoto);
        photoController.takePhoto();

    }

    private void takePhoto() {

        // An IOException from creating or starting the camera controller becomes a short message
        // instead of being thrown.
        try {
            TakePhotoController photoController = new TakePhotoController((IActivity) _context, _directory);
            photoController.setOnSelectedPhoto(_selectedPhoto);
            photoController.takePhoto();
        } catch (IOException e) {
            Toast.makeText(_context.getApplicationContext(),ErrorMessage,Toast.LENGTH_SHORT).show();
            return;
        }
    }

    private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the adapter's item id, not the position, to handleSingleChoice.
            handleSingleChoice((int) id);
        }
    };

    /**
     * The null check makes the adapter and dialog setup run only once; later calls just show the
     * existing dialog.
     */
    public void showList() throws Exception {
        if(_dialog==null){
            appendAdapter();
            createDialog();
        }
        _dialog.show();
    }

    /**
     * Builds a single-choice adapter over the data source. The selector's only state matches every
     * state and draws a fully transparent color, so rows show no selection highlight.
     */
    private void appendAdapter() {
        ChoiceListCollectionAdapter adapterList = new ChoiceListCollectionAdapter(
                _context, _photoTypeDataSource,
                ListView.CHOICE_MODE_SINGLE );

        _listView.setAdapter(adapterList);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{}, new ColorDrawable(0x0));
        _listView.setSelector(drawable);

    }

    /**
     * appendAdapter must run first, because initializeSingleChoiceList casts the list's custom
     * adapter. The list is wrapped in a vertical layout that fills the dialog, then the title is
     * set and the dialog is created.
     */
    private void createDialog() throws Exception {

        Dialog.Builder dialogBuilder = new Dialog.Builder(_context);
        LinearLayout linearLayout = new LinearLayout(_context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.addView(_listView);
        dialogBuilder.setContentView(linearLayout);

        dialogBuilder.setTitle(PhotoChoiceTitleText);
        initializeSingleChoiceList(dialogBuilder);
        _dialog = dialogBuilder.create();
    }

    /**
     * The builder argument is not used. The click listener is set on the adapter rather than on
     * the list view.
     */
    private void initializeSingleChoiceList(Dialog.Builder builder) {
        ((ChoiceListCollectionAdapter) _listView.getCustomAdapter()).setOnItemClickListener(_singleChoiceListener);
    }

    private void initialize(final Context context) {
        createList(context);
    }

    /**
     * The divider height is taken from the drawable so the gap matches what it draws. A cache
     * color hint of 0 turns off the opaque cache-color optimization while scrolling.
     */
    private void createList(final Context context) {
        _listView = new ChoiceList(context);
        _listView.setCacheColorHint(0);
        _listView.setDivider(_dividerDrawable);
        _listView.setDividerHeight(_dividerDrawable.getHeight());
    }

    public ChoiceListRow getSelectedItem() throws LibraryException {
        return _selectedItem;
    }

    /**
     * Only stored here. Each controller built later reads the current value when a row is tapped.
     */
    public void onSelectedPhoto(OnSelectedPhoto selectedPhoto) {
        _selectedPhoto = selectedPhoto;
    }

    /**
     * Takes effect on the next choice, because a new controller is created for each tap.
     */
    public void setDirectory(File directory) {
        _directory = directory;
    }

    /**
     * Passing true rebuilds the data source with only the camera row. Passing false leaves the
     * rows as they are, so the gallery row is not restored.
     */
    public void setHideSelectPhoto(boolean isHideSelectPhoto){
        if(isHideSelectPhoto){
            _photoTypeDataSource.clear();
            _photoTypeDataSource.add(new ChoiceListRow(TakePhotoId, TakePhotoText));
        }
    }

}
