/*
 * An image-styled view that opens a photo source chooser dialog when tapped and forwards the
 * chosen photo to a listener. The dialog is built in the constructor with the given directory.
 * Later setters pass the directory, photo listener and hide flag through to it. Single-photo mode,
 * together with the collection size set from outside, decides whether a tap opens the chooser or
 * only shows a short message. The validation hooks report no entries, and an error refocuses the
 * button and repeats the tap.
 */
package ZallaTia.Controls.PhotoChoice;

import ZallaTia.Common.Controller.Photo.OnSelectedPhoto;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.ImageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoChoiceButton extends ImageView implements IValidationInfoSupport {

    /**
     * Resolved once when the class loads, so it keeps the text returned at that moment.
     */
    private final static String CantAddPhotoMessage =  Dictionary.getInstance().translate("e6533008-303e-48a0-9374-786b97cd92e5", "Nie można dodać więcej zdjęć do tego pytania.", ContextType.UserMessage);
    private PhotoSourceChoiceDialog _dialog;
    private boolean _singlePhoto;
    /**
     * Exceptions from the click go to the shared handler instead of escaping the click callback.
     */
    private View.OnClickListener _clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                handleClick();
           } catch (Exception e){
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * Number of photos already attached. It stays 0 until setPhotoCollectionSize is called and
     * only matters in single-photo mode.
     */
    private int _photoCollectionSize=0;
    private File _directory;

    public PhotoChoiceButton(final Context context, File dir){
        this(context, null, dir);
    }

    public PhotoChoiceButton(final Context context, final AttributeSet attrs, File dir){
        this(context, attrs, 0, dir);
    }

    /**
     * All constructors end here. The directory is stored before initialize so that the dialog is
     * created with it.
     */
    public PhotoChoiceButton(final Context context, final AttributeSet attrs, final int defStyle, File dir) {
        super(context, attrs, defStyle);
        _directory = dir;
        initialize(context);
    }

    protected void handleClick() throws Exception {
        // This reduces to single-photo mode with a nonzero count. With singlePhoto true and size
        // 1, the message is shown and the chooser stays closed. With size 0, or with singlePhoto
        // false, the chooser opens.
        if(_singlePhoto && (!_singlePhoto || _photoCollectionSize!=0) ){
           Toast.makeText(getContext().getApplicationContext(),CantAddPhotoMessage,Toast.LENGTH_SHORT).show();
           return;
        }
        _dialog.showList();
       // Asks the parent to bring this view into focus once the dialog is shown. getParent must be
       // non-null, so the button has to be attached.
       getParent().requestChildFocus(this, this);
    }

    @Override
    public void setEnableValidation(boolean isValidationEnabled) {
       //nothing to do
    }

    private void initialize(Context context) {
        _dialog = new PhotoSourceChoiceDialog(context,_directory);
        setClickable(true);
        setOnClickListener(_clickListener);
    }

    public void setOnSelectedPhoto(OnSelectedPhoto selectedPhoto){
        _dialog.onSelectedPhoto(selectedPhoto);
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
    }

    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        return new ArrayList<PropertyValidation>();
    }

    public void setSinglePhoto(boolean singlePhoto) {
        _singlePhoto = singlePhoto;
    }

    /**
     * The button never counts photos itself, so the caller has to keep this value in step.
     */
    public void setPhotoCollectionSize(int photoCollectionSize) {
        _photoCollectionSize = photoCollectionSize;
    }

    /**
     * Focuses the button and runs the same check as a tap. In single-photo mode with a photo
     * already present, it only shows the message.
     */
    @Override
    public void onError() throws Exception {
        requestFocus();
        handleClick();
    }

    /**
     * Updates both the field and the dialog, so the controllers created on the next choice use the
     * new directory.
     */
    public void setDirectory(File directory){
        _directory = directory;
        if(_dialog!=null){
            _dialog.setDirectory(directory);
        }

    }

    /**
     * Only passes the flag on; the dialog decides what true and false do.
     */
    public void setHideSelectPhoto(boolean isHide){
        if(_dialog!=null)
            _dialog.setHideSelectPhoto(isHide);
    }
}
