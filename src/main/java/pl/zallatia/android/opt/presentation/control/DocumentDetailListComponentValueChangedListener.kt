/*
 * Calls the supplied no-argument function on every value change and passes nothing to it.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Controls.Events.OnValueChanged

class DocumentDetailListComponentValueChangedListener(private val updateVoiceSupportItem: Function0<Unit>) : OnValueChanged {
    override fun valueChanged() {
        updateVoiceSupportItem();
    }
}
