package ZallaTia.Controls.Tab;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run, with {@link RealTabHost}. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec { }
