package pl.zallatia.android.wapromobile.printing.prints;

import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase;
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType;
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref;

/**
 * Offer printout for 80 mm paper: the 59 mm layout, whose document font density (2) becomes 3, or
 * 1 on Compart printers, as in the other 80 mm prints. Sections take the density when created.
 */
public class OfferDocumentPrint80sign extends OfferDocumentPrint59sign {

    private final PrintOptionsBase mOptions;

    public OfferDocumentPrint80sign(PrintOptionsBase printOptions) {
        super(printOptions);
        mOptions = printOptions;
    }

    @Override
    public void setFontDensity(int fontDensity) {
        PrinterConfigurationPref printerConfigurationPref = new PrinterConfigurationPref(mOptions.getContext(), false);
        _printerThermalModelType = printerConfigurationPref.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue());
        super.setFontDensity(_printerThermalModelType == ThermalPrinterModelType.COMPART.getValue() ? 1 : 3);
    }
}
