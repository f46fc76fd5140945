/*
 * Builds a horizontal bar holding two image buttons, one that asks for a list mode and one that
 * asks for a grid mode. initialize creates both buttons and wires each one to a click listener
 * that sends the matching ViewMode to the OnViewModeChanged callback, if one is registered. A
 * click does not change the buttons' look by itself. The owner must call setSelectedView, which
 * first resets both buttons to their normal icons and then marks one of them as active.
 */
package ZallaTia.Controls.BinaryFile.Views;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.BinaryFile.Listeners.OnViewModeChanged;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class Footer extends LinearLayout {
    /**
     * Computed once, when the class is first loaded, so every footer uses the same width no matter
     * when or where it is created later.
     */
    private static final int ButtonWidth = DisplayMeasure.getInstance().scalePixelLength(65);
    private ImageButton _listView;
    private ImageButton _gridView;
    private OnViewModeChanged _onViewModeChanged;

    public Footer(Context context) {
        super(context);
        initialize(context);
    }

    public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * setSelectedView calls this before marking a button, so at most one button looks active at a
     * time.
     */
    private void clearAllBackground() {
        Resources resources = this.getResources();

        this._listView.setBackground(null);
        this._listView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ico_list_normal, null));

        this._gridView.setBackground(null);
        this._gridView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.thumbnails_normal, null));
    }

    private void initialize(Context context) {
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(Color.rgb(18, 29, 48));
        this.setGravity(Gravity.CENTER);

        // Both buttons must exist before they are added; the order of the addView calls puts the
        // list button on the left and the grid button on the right.
        initializeListView(context);
        initializeGridView(context);

        this.addView(this._listView);
        this.addView(this._gridView);
    }


    private void initializeGridView(Context context) {
        this._gridView = new ImageButton(context);
        // Field initializers run before the constructor body calls initialize, so _gridViewClicked
        // is already set when it is attached here.
        this._gridView.setLayoutParams(new LinearLayout.LayoutParams(ButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        this._gridView.setOnClickListener(_gridViewClicked);
    }

    private void initializeListView(Context context) {
        this._listView = new ImageButton(context);
        this._listView.setLayoutParams(new LinearLayout.LayoutParams(ButtonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        this._listView.setOnClickListener(_listViewClicked);
    }

    public void setOnViewModeChanged(OnViewModeChanged value) {
        this._onViewModeChanged = value;
    }

    /**
     * A null value throws NullPointerException at the enum switch. Any other value resets both
     * buttons and then highlights one, so calling this again with a different mode moves the
     * highlight.
     */
    public void setSelectedView(ViewMode value) {
        this.clearAllBackground();
        Resources resources = this.getResources();

        switch (value) {
            case GridView:
                this._gridView.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.active_button, null));
                this._gridView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.thumbnails_active, null));
                break;
            case ListView:
                this._listView.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.active_button, null));
                // The list mode has no separate active icon, so the normal icon is tinted with
                // colorPrimary; mutate() keeps the tint from spreading to other drawables that
                // share the same loaded resource state.
                this._listView.setImageDrawable(ColorManager.setTint(ResourcesCompat.getDrawable(resources, R.drawable.ico_list_normal, null).mutate(), resources.getColor(R.color.colorPrimary)));
                break;
        }
    }

    /**
     * Does nothing if no callback is set. An exception thrown by the callback goes to
     * ExceptionHandler and does not escape the click.
     */
    private View.OnClickListener _listViewClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.ListView);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Does the same as the list listener, but reports GridView.
     */
    private View.OnClickListener _gridViewClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (_onViewModeChanged != null) {
                    _onViewModeChanged.viewModeChanged(ViewMode.GridView);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
}
