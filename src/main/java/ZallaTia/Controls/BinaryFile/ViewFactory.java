/*
 * Creates the display view for a mode lazily and keeps one instance per mode, so switching back
 * and forth reuses the same grid or list view; the list view gets both callbacks, the grid view
 * only the review callback.
 */
package ZallaTia.Controls.BinaryFile;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.BinaryFile.Listeners.OnSelectedBinaryFile;
import ZallaTia.Controls.BinaryFile.Views.Grid.GridView;
import ZallaTia.Controls.BinaryFile.Views.IDisplayView;
import ZallaTia.Controls.BinaryFile.Views.List.ListView;
import ZallaTia.Controls.BinaryFile.Views.ViewMode;

import android.content.Context;

public class ViewFactory {

    private IDisplayView _gridView;
    private IDisplayView _listView;

    private final OnSelectedBinaryFile _onSelectedBinaryFile;
    private final OnSelectedBinaryFile _onReviewClicked;

    public ViewFactory(OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked){
        _onSelectedBinaryFile = onSelectedBinaryFile;
        _onReviewClicked = onReviewClicked;
    }

    public IDisplayView getView(Context cxt, ViewMode viewMode) throws LibraryException {

        switch(viewMode){
            case GridView:
                // The context of the first call builds the view; later calls with another context
                // still get the cached instance.
                if(_gridView == null) _gridView = new GridView(cxt, _onReviewClicked);
                return _gridView;

            case ListView:
                if(_listView == null) _listView = new ListView(cxt, _onSelectedBinaryFile, _onReviewClicked);
                return _listView;
        }

        // Returned for any mode the switch does not handle.
        return null;
    }
}
