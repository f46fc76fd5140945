/*
 * Holds the barcode reader settings, loading them from AppConfigurationPref on construction and
 * writing them back in save. Property setters store the value, raise onPropertyChange and mark the
 * entity modified. getBehaviors turns the current reader id into visibility rules for the sound
 * and broadcast fields. Setting UseReader also republishes those rules and resets the dependent
 * flags for the chosen reader type, so it should be set before any SoundConfirm value meant to be
 * kept.
 */
package pl.zallatia.android.wapromobile.barcodescanner

import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior

import android.content.Context

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

public class BarcodeScannerConfiguration (context: Context) : BasePersistanceEntityElement(null) {

    private var _context: Context = context
    /**
     * Set by loadPreferences during init, so it is non-null afterwards. The UseReader setter
     * relies on that.
     */
    private var _prefs: AppConfigurationPref? = null

    private var useReader: Int? = null
    private var soundConfirm: Boolean? = null
    var readerUsesBroadcastReceiverAPI: Boolean? = null
    private var broadcastAction: String? = null
    private var broadcastExtra: String? = null

    init {
        loadPreferences()
    }


    /**
     * Reads the stored id fresh instead of using the cached field, and replaces _prefs with a new
     * instance as a side effect. A non-numeric stored value makes parseInt throw
     * NumberFormatException.
     */
    fun getUsedReader(): Int{
        _prefs = AppConfigurationPref(_context)
        var savedUseReader : String = _prefs!!.getValue("UseReader", "0") ?: "0"
        return Integer.parseInt(savedUseReader)
    }

    fun loadPreferences() {
        _prefs = AppConfigurationPref(_context)

        // The reader id is stored as a string. An absent value falls back to "0", which parses to
        // reader 0.
        var savedUseReader : String = _prefs!!.getValue("UseReader", "0") ?: "0"
        this.useReader = Integer.parseInt(savedUseReader)

        this.soundConfirm = _prefs!!.getValue("ReaderSoundConfirm", true)

        this.readerUsesBroadcastReceiverAPI = _prefs!!.getValue("ReaderUsesBroadcastReceiverAPI", false)

        this.broadcastAction = _prefs!!.getValue("ReaderBroadcastAction", "")

        this.broadcastExtra = _prefs!!.getValue("ReaderBroadcastExtras", "")
    }

    fun save() {
        if(_prefs != null) {
            // Null fields are written as "0" or false, so a later load sees those values rather
            // than missing keys.
            _prefs!!.setValue("UseReader", this.useReader?.toString() ?: "0")
            _prefs!!.setValue("ReaderSoundConfirm", this.soundConfirm ?: false)
            _prefs!!.setValue("ReaderUsesBroadcastReceiverAPI", this.readerUsesBroadcastReceiverAPI ?: false)
            _prefs!!.setValue("ReaderBroadcastAction", this.broadcastAction)
            _prefs!!.setValue("ReaderBroadcastExtras", this.broadcastExtra)

            _prefs!!.Save()
        }
    }

    override fun getBehaviors(propertyName: String): PropertyBehavior {
        var readerBehavior: Behavior? = null

        // Negative ids count as broadcast readers, so -6 or -7 make the action and extra fields
        // visible. Ids 1, 2 and -3 make the sound option visible, which means -3 shows all three
        // fields.
        val useIntentsBroadcast = (this.useReader != null && this.useReader !! < 0)
        val useSpecializedG2WSCannerIntent = (this.useReader != null && (this.useReader == 1 || this.useReader == 2 || this.useReader == -3))

        if(propertyName == "SoundConfirm")
        {
            var behaviors: MutableList<Behavior> = ArrayList<Behavior>()
            readerBehavior = Behavior()
            readerBehavior.behaviorType = BehaviorType.Visible
            readerBehavior.setValue(useSpecializedG2WSCannerIntent)
            behaviors.add(readerBehavior)
            return PropertyBehavior(propertyName, behaviors)
        }


        if(propertyName == "BroadcastAction")
        {
            var behaviors: MutableList<Behavior> = ArrayList<Behavior>()
            readerBehavior = Behavior()
            readerBehavior.behaviorType = BehaviorType.Visible
            readerBehavior.setValue(useIntentsBroadcast)
            behaviors.add(readerBehavior)
            return PropertyBehavior(propertyName, behaviors)
        }


        if(propertyName == "BroadcastExtra")
        {
            var behaviors: MutableList<Behavior> = ArrayList<Behavior>()
            readerBehavior = Behavior()
            readerBehavior.behaviorType = BehaviorType.Visible
            readerBehavior.setValue(useIntentsBroadcast)
            behaviors.add(readerBehavior)
            return PropertyBehavior(propertyName, behaviors)
        }


        // Any other property name gets the base class rules unchanged.
        return super.getBehaviors(propertyName)
    }

    fun getUseReader(): Int? = useReader

    var UseReader: Int?
        @JvmName("UseReader") get() = this.useReader
        set(value) {
            this.useReader = value

            onPropertyChange("UseReader", value)

            modified()

            // Visibility is recomputed only after the field is assigned, because getBehaviors
            // reads this.useReader.
            var behavior = getBehaviors("SoundConfirm")
            onPropertyBehaviorChange(behavior)

            behavior = getBehaviors("BroadcastAction")
            onPropertyBehaviorChange(behavior)

            behavior = getBehaviors("BroadcastExtra")
            onPropertyBehaviorChange(behavior)


            // Reader 0 ends with the broadcast API off and SoundConfirm true. Each SoundConfirm
            // assignment runs its setter, so listeners see a change to false and then a change to
            // true.
            if (value == 0)
            {
                readerUsesBroadcastReceiverAPI = false;
                SoundConfirm = false
                readerUsesBroadcastReceiverAPI = false;
                SoundConfirm = true
            }
            else
            {
                if (value == 1 || value == 2 || value == 3)
                {
                    readerUsesBroadcastReceiverAPI = false;
                    SoundConfirm = true
                }
                else if(value == BARCODESCANNER_HONEYWELL_EDA50k) {
                    readerUsesBroadcastReceiverAPI = false;
                }
                else
                {
                    readerUsesBroadcastReceiverAPI = true;
                    SoundConfirm = false
                }
            }

            _prefs!!.Save()

        }

    var SoundConfirm: Boolean?
        get() = this.soundConfirm
        set(value) {
            // Changes only this flag; unlike UseReader, it recomputes no behaviors.
            this.soundConfirm = value
            onPropertyChange("SoundConfirm", value)
            modified()
        }

    var BroadcastAction: String?
        get() = this.broadcastAction
        set(value) {
            this.broadcastAction = value
            onPropertyChange("BroadcastAction", value)
            modified()
        }

    var BroadcastExtra: String?
        get() = this.broadcastExtra
        set(value) {
            this.broadcastExtra = value
            onPropertyChange("BroadcastExtra", value)
            modified()
        }

    public companion object {
        public const val BARCODESCANNER_G2W_ACTION_DATA: String = "com.amarula.barcodescanner.DECODE_RESULTS"
        public const val BARCODESCANNER_G2W_ACTION_EXTRA: String = "SCAN_RESULT"

        /**
         * Negative, so it falls in the broadcast group of getBehaviors. This id also makes
         * BarcodeBroadcastReceiver strip the scanned text.
         */
        public const val BARCODESCANNER_G2W_RP1600: Int = -7
        public const val BARCODESCANNER_G2W_RP1600_NAME: String = "Gen2Wave RP"

        public const val BARCODESCANNER_HONEYWELL_EXTRA_PROPERTIES: String = "com.honeywell.aidc.extra.EXTRA_PROPERTIES"
        public const val BARCODESCANNER_HONEYWELL_ACTION_CLAIM_SCANNER: String = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"
        public const val BARCODESCANNER_HONEYWELL_ACTION_RELEASE_SCANNER: String = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"
        public const val BARCODESCANNER_HONEYWELL_ACTION_DATA: String = "pl.wapro.honeywell"
        public const val BARCODESCANNER_HONEYWELL_ACTION_EXTRA: String = "data"

        public const val BARCODESCANNER_HONEYWELL_EDA50k: Int = -6
        public const val BARCODESCANNER_HONEYWELL_EDA50k_NAME: String = "Honeywell EDA50k"

        public const val G2W_MODEL_1100 : Int = 1100
        public const val G2W_MODEL_1200 : Int = 1200
        public const val G2W_MODEL_1300 : Int = 1300
        public const val G2W_MODEL_1400 : Int = 1400
        public const val G2W_MODEL_1500 : Int = 1500
        public const val G2W_MODEL_1600 : Int = 1600
    }

}
