/*
 * A vertical panel with a white background that lists photo rows for a set of content items and
 * can be rebuilt at any time. initParams supplies the delete callback, root view and title that
 * every row receives. setReadOnly sets the flag passed to rows built afterwards.
 */
package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.Files.IContentItem;
import ZallaTia.Controls.R;
import ZallaTia.Controls.VerticalSpacer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ContentView extends LinearLayout implements IContentView {

    private OnEntityDeleted _photoDeleted;
    private View _rootView;
    /**
     * Holds the non-deleted files of the last rebuild. The same list instance is given to every
     * row builder.
     */
    private ArrayList<IBinaryFile> _imageCollection=new ArrayList<IBinaryFile>();
    private boolean _isDone;
    private String _photoTitleName;

    public ContentView(Context context) {
        this(context,null);
    }

    public ContentView(Context context, AttributeSet attrs){
        super(context,attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.white_bg);
    }

    /**
     * Call this before rebuildContentPanel, since rows capture these values when they are built.
     */
    public void initParams(final OnEntityDeleted photoDeleted, View view, String photoTitleName) {
        _photoDeleted = photoDeleted;
        this._rootView = view;
        _photoTitleName = photoTitleName;
    }

    @Override
    public int rebuildContentPanel(Context context, List<? extends IContentItem> contentItems) throws Exception {
        removeAllViews();
        _imageCollection.clear();
        int currentIndex = 0;

        if(contentItems!=null) {

            for(IBinaryFile contentItem: (List<IBinaryFile>)(List)contentItems){
                if(contentItem.isDeleted()){
                    continue;
                }
                if(currentIndex>0){
                    addView(new VerticalSpacer(context));
                }


               // The file is added before its row is built, so the shared list already holds it
               // and keeps growing as later items are added.
               _imageCollection.add(contentItem);
                addView(new PhotoRowBuilder(context, contentItem,_photoDeleted, _isDone, _rootView, _imageCollection, _photoTitleName,contentItem).build());
                currentIndex++;
            }
        }
        return currentIndex;
    }

    @Override
    public void setReadOnly(boolean isDone){
        _isDone = isDone;
    }
}
