package ZallaTia.Controls.Tab;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's TabHost shadow never attaches tab contents; this one lets the real TabHost run (robolectric.properties). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup { }
