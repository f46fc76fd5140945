package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Common.ValueFormatter
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.widget.Toast
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange

/**
 * Base for documents whose line checks, payment state and profit summary all work on
 * _documentDetails.
 */
abstract class Document : 
    BasePersistanceEntityElement(), Cloneable, Comparable<Document> {

    /**
     * Must be assigned before any validation or profit call. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _documentDetails: List<DocumentDetail>

    private var _onValueChange: OnValueChange? = null

    private var _type: Int? = null

    /**
     * Returns false on the first line whose user quantity exceeds available stock, unless
     * SaleBelowStock allows it. Otherwise it sums per product how far user quantity times
     * conversion rate differs from base quantity. A toast is shown for every product whose sum is
     * not zero.
     */
    fun canCreateWZorFV(): Boolean {
        val context = Application.getInstance().getApplication().getApplicationContext()
        val packedOrderValidation = ParameterManager.getBoolean(ParameterType.SaleBelowStock)

        var canCreate = true
        val quantityDifferences = HashMap<String, BigDecimal>()
        val zapLine = "Ilość pozycji powyżej stanu, możliwość realizacji na inny dokument zablokowana."
        for (documentDetail in _documentDetails) {
            val userQuantity = safeBigDecimal(documentDetail.getUserQuantity())
            val stock = safeBigDecimal(documentDetail.stockAvailable())

            if (!packedOrderValidation && userQuantity > stock) {
                Toast.makeText(context, zapLine, Toast.LENGTH_SHORT).show()
                return false
            } else if (safeBigDecimal(documentDetail.getBaseQuantity()).compareTo(userQuantity) != 0) {
                // Equals userQuantity * rate - baseQuantity. For example, user 2, rate 6 and base
                // 10 give +2.
                val quantityDifference = safeBigDecimal(documentDetail.getBaseQuantity()).subtract(userQuantity.multiply(safeConversionRate(documentDetail.getConversionRate()), MathContext.DECIMAL128)).negate()
                // Lines without a catalog index are grouped by product unique id, so one product
                // split over several lines is summed together.
                val catalogIndex = documentDetail.getProductWarehouse()?.product?.catalogIndex ?: documentDetail.getProductUniqueId().toString()
                if(quantityDifferences.containsKey(catalogIndex))
                    // Subtracting the negated value adds it, so an excess on one line can cancel a
                    // shortage on another line of the same product.
                    quantityDifferences.put(catalogIndex, (quantityDifferences[catalogIndex]!!.subtract(quantityDifference.negate())))
                else
                    quantityDifferences.put(catalogIndex!!, quantityDifference)
            }
        }
        for(productInfo: MutableMap.MutableEntry<String, BigDecimal> in quantityDifferences.entries){
            if(productInfo.value.compareTo(BigDecimal.valueOf(0.0)) != 0){
                canCreate = false
                Toast.makeText(context, "Niezgodności produktów, możliwość realizacji na inny dokument zablokowana.", Toast.LENGTH_SHORT).show()
            }
        }
        return canCreate
    }

    /**
     * Returns only the text to add. The existing description is used only to avoid repeating the
     * "all consistent" line.
     */
    fun validateToMuchOrderForDescription(description: String?, separatorInRemarks: String): String {
        val messageBuilder = StringBuilder()
        val quantityDifferences = HashMap<String, BigDecimal>()
        val productsUnit = HashMap<String, String>()
        val originalDesc = resetOldMessages((description ?: ""))
        for (documentDetail in _documentDetails) {
            val baseQuantity = safeBigDecimal(documentDetail.getBaseQuantity())
            val userQuantity = safeBigDecimal(documentDetail.getUserQuantity())
            if (baseQuantity.compareTo(userQuantity) != 0) {
                val quantityDifference = baseQuantity.subtract(userQuantity.multiply(safeConversionRate(documentDetail.getConversionRate()), MathContext.DECIMAL128)).negate()
                val catalogIndex = documentDetail.getProductWarehouse()?.product?.catalogIndex ?: documentDetail.getProductUniqueId().toString()
                val actualConversionRate = safeConversionRate(documentDetail.getConversionRate())
                val productName = documentDetail.getProductUnit()?.name ?: ""
                // The difference is put back into the line's unit. For example, +2 with rate 6
                // gives 0.333…, shown as "+0.3".
                val productDifference = quantityDifference.divide(actualConversionRate, MathContext.DECIMAL128)
                if (quantityDifferences.containsKey(catalogIndex))
                    quantityDifferences[catalogIndex] = quantityDifferences[catalogIndex]!!.subtract(productDifference.negate())
                else
                    quantityDifferences[catalogIndex] = productDifference

                if (!productsUnit.containsKey(catalogIndex))
                    productsUnit[catalogIndex] = productName
            }
        }
        for (productInfo: MutableMap.MutableEntry<String, BigDecimal> in quantityDifferences.entries) {
            val catalogIndex = productInfo.key
            val difference = productInfo.value
            if (difference.compareTo(BigDecimal.valueOf(0.0)) != 0) {
                // The header is written once, before the first mismatching product.
                if(!messageBuilder.toString().contains("Niezgodności produktów:"))
                    messageBuilder.append(separatorInRemarks + " " + "Niezgodności produktów:\n")
                // The scale is cut toward zero before abs(), so -0.35 prints as " -0.3". A
                // difference below 0.1 prints as "+0.0" or "-0.0".
                messageBuilder.append(catalogIndex)
                        .append(if (difference.compareTo(BigDecimal.valueOf(0.0)) > 0) " +" else " -")
                        .append(difference.setScale(1, RoundingMode.DOWN).abs())
                        .append(if(productsUnit[catalogIndex] != null) " " + productsUnit[catalogIndex] else "")
                        .append("; ")
            }
        }
        if(messageBuilder.toString().isEmpty() && originalDesc.contains("Wszystkie pozycje zgodne ilościowo.") == false)
            // No space follows the separator here, unlike the header line.
            messageBuilder.append(separatorInRemarks + "Wszystkie pozycje zgodne ilościowo.")
        return messageBuilder.toString()
    }

    // Removes as many old messages as were found in the text, taken in list order.
    private fun resetOldMessages(originalDesc: String): String{
        val listOfOldMessages: ArrayList<String> = ArrayList<String>()
        listOfOldMessages.add("Niezgodności produktów:")
        listOfOldMessages.add("Wszystkie pozycje zgodne ilościowo.")
        var oldMessagesCount = if (originalDesc.contains(listOfOldMessages[0])) 1 else 0
        if (originalDesc.contains(listOfOldMessages[1]))
            oldMessagesCount++
        var oldMessegesInString = originalDesc
        for(i in 0 until oldMessagesCount){
            oldMessegesInString = oldMessegesInString.replace(listOfOldMessages[i], "")
        }
        return oldMessegesInString
    }

    fun validateBelowStock(): Boolean {
        val type = DocumentType.getType(_type ?: -1)

        // Document types that are not checked against the stock
        when (type.ordinal) {
            9, 4, 3 -> return true
            11, 15, 7 -> return true
        }
        // Each detail's flag is cleared first, so after the call only lines failing this check are
        // flagged.
        ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
        var validateSuccessful = true
        for (documentDetail in _documentDetails) {
            documentDetail.setisFlag(false)
            var productType = documentDetail.getProductType()
            // Checked first with the detail's own type, then again below with the warehouse
            // product's type when one is present.
            if (isServiceOrDeposit(productType))
                continue

            val previousQuantity = documentDetail.getPreviousQuantity() ?: BigDecimal.ZERO
            val productWarehouse = documentDetail.getProductWarehouse()
            productType = productWarehouse?.getProduct()?.productType ?: documentDetail.getProductType()
            val isServiceOrDeposit = isServiceOrDeposit(productType)
            val quantity = documentDetail.getQuantity() ?: BigDecimal.ZERO
            // Deleted lines are never flagged, but their flag is still cleared above.
            if (documentDetail.getState() != EntityState.Deleted) {
                if (isServiceOrDeposit || quantity.compareTo(BigDecimal.ZERO) == 0)
                    continue

                val localStock = productWarehouse?.getLocalStock() ?: BigDecimal.ZERO
                val localReserved = productWarehouse?.getLocalReserved() ?: BigDecimal.ZERO
                // Stock left for this line. For example, stock 10, reserved 4 and previous
                // quantity 3 give 9, so quantity 10 flags the line and quantity 9 passes.
                val value = localStock
                        .subtract(localReserved, MathContext.DECIMAL128)
                        .add(previousQuantity, MathContext.DECIMAL128)

                if (value.compareTo(quantity) < 0) {
                    documentDetail.setisFlag(true)
                    validateSuccessful = false
                }
            }
        }
        return validateSuccessful
    }

    /**
     * Clears every flag, then flags lines whose product is not available and whose quantity is
     * zero or missing.
     */
    fun validateProductsUnavailable(): Boolean {
        var validationSucceeded = true
        for (documentDetail in _documentDetails) {
            documentDetail.setisFlag(false)
            val product = documentDetail.getProductOpt()
            if (product != null && !product.isAvailable() && safeBigDecimal(documentDetail.getQuantity()).compareTo(BigDecimal.ZERO) == 0) {
                documentDetail.setisFlag(true)
                validationSucceeded = false
            }
        }
        return validationSucceeded
    }

    fun canDocumentEdit(): Boolean {
        val accessDefinition = AccessDefinitionRepository(null)
        val code = StringBuffer()
        // A read-only document is checked for read access, otherwise for modify access. A missing
        // type is passed as -1. When access is denied, the reason written into code becomes the
        // document message.
        if (accessDefinition!!.CheckAccessDefinition(DocumentType.getType(if (type != null) type!! else -1), if (isReadOnly) AccessRange.KOdczyt else AccessRange.KModyfikacja, null, code))
            return true
        else {
            setMessage(code.toString())
            return false
        }
    }

    fun AddPayment(aAmount: BigDecimal) {
        // Both worthPayments and worthGross must be non-null, or the !! throws.
        worthPayments = worthPayments!!.add(aAmount, MathContext.DECIMAL64)
        if (!FinancialDocument.isPLN(currencySymbol)) {
            // In a foreign currency, the converted total is worthPayments / currencyConverter
            // rounded half-up to 2 places.
            setCurrencyWorthPayments(worthPayments!!.divide(currencyConverter, 2, RoundingMode.HALF_UP))
        }
        // The document counts as paid when payments and gross differ by less than 0.01 after
        // rounding to 2 places.
        setPaid(if(abs(SysUtils.zaokr(worthPayments!!.toDouble() - worthGross!!.toDouble(), 2)) < 0.01) 1 else 0)
    }

    fun getOnValueChange(): OnValueChange? {
        return _onValueChange
    }

    fun setOnValueChange(onValueChange: OnValueChange?) {
        _onValueChange = onValueChange
    }


    fun getProfitText(selectedDetail: DocumentDetail?): String {
        var profitDiff: BigDecimal = BigDecimal.ONE;
        var pozProfitNetto:Double = 0.0;
        var pozProfitBrutto:Double = 0.0;
        var pozProfitDifferenceNetto = BigDecimal.ZERO;
        var pozProfitDifferenceBrutto = BigDecimal.ZERO;
        var documentationProfitDifferenceNetto = BigDecimal.ZERO;
        var documentationProfitDifferenceBrutto = BigDecimal.ZERO;
        val isSimpleSaving = 3;

        // The "on item" figures stay zero when no detail is selected or the selection is
        // DocumentDetail.EMPTY.
        if(selectedDetail != null && !selectedDetail.sameAs(DocumentDetail.EMPTY) ){
            val productWarehouse = selectedDetail.productWarehouse

            val mode =  ParameterManager.getInteger(ParameterType.DetailSaveMode);
            // Except in DetailSaveMode 3, the purchase price is scaled by the detail rate over the
            // unit's rate. For example, rate 12 over 1 turns a price of 2.50 into 30.00.
            if (mode == null || mode != isSimpleSaving)
            {
                var quantity = BigDecimal.ONE;

                val unitId = productWarehouse.unitId  ?: 0;
                var productUnit = ProductUnit.find(productWarehouse.productUniqueId ?: 0, unitId);
                if(productUnit == null)
                    // A missing unit falls back to a generated one, so scaling still uses some
                    // conversion rate.
                    productUnit = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId ?: 0, unitId);

                quantity = productUnit?.conversionRate ?: BigDecimal.ONE;

                val detailConversionRate = selectedDetail.conversionRate ?: BigDecimal.ONE;
                profitDiff = detailConversionRate.divide(quantity, MathContext.DECIMAL128);

            }

            val purchaseNetPrice  = productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO;
            val diffPurchaseNetPrice = DocumentMath.roundToBigDecimal(purchaseNetPrice.multiply(profitDiff, MathContext.DECIMAL128), 2);

            val netPriceDiscount = selectedDetail.netPriceDiscount;
            val quant = selectedDetail.userQuantity ?: BigDecimal.ZERO
            pozProfitDifferenceNetto = DocumentMath.roundToBigDecimal(
                    quant.multiply(netPriceDiscount.subtract(diffPurchaseNetPrice, MathContext.DECIMAL128)), 2);
            val vat = DocumentMath.vatN(pozProfitDifferenceNetto, selectedDetail.taxValue);
            pozProfitDifferenceBrutto = pozProfitDifferenceNetto.add(vat);
        }

        for (documentDetail in _documentDetails) {
            val productWarehouse = documentDetail.productWarehouse

            val quant = documentDetail.userQuantity ?: BigDecimal.ZERO
            // Lines with zero or negative user quantity add nothing to the totals or the margin.
            if(quant.compareTo(BigDecimal.ZERO) <= 0)
                continue

            var profitDiff = BigDecimal.ONE;

            val mode =  ParameterManager.getInteger(ParameterType.DetailSaveMode);
            if (mode == null || mode != isSimpleSaving)
            {
                var quantity = BigDecimal.ONE;

                val unitId = productWarehouse.unitId  ?: 0;
                var productUnit = ProductUnit.find(productWarehouse.productUniqueId ?: 0, unitId);
                if(productUnit == null)
                    productUnit = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId ?: 0, unitId);

                quantity = productUnit?.conversionRate ?: BigDecimal.ONE;

                val detailConversionRate = documentDetail.conversionRate ?: BigDecimal.ONE;
                profitDiff = detailConversionRate.divide(quantity, MathContext.DECIMAL128);

            }

            val purchaseNetPrice = productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO
            val netPriceDiscount = documentDetail.netPriceDiscount

            val diffPurchaseNetPrice = DocumentMath.roundToBigDecimal(purchaseNetPrice.multiply(profitDiff, MathContext.DECIMAL128), 2);

            // Despite the names, pozProfitNetto collects purchase cost and pozProfitBrutto
            // collects net sales value, both as Double.
            val purchaseNetto = diffPurchaseNetPrice.toDouble() * quant.toDouble();
            val purchaseBrutto = netPriceDiscount.toDouble() * quant.toDouble();

            val profitNetto = DocumentMath.roundToBigDecimal(
                    quant.multiply(netPriceDiscount.subtract(diffPurchaseNetPrice, MathContext.DECIMAL128)), 2);

            val vat = DocumentMath.vatN(profitNetto, documentDetail.taxValue);
            val profitBrutto = profitNetto.add(vat);

            pozProfitNetto += purchaseNetto;
            pozProfitBrutto += purchaseBrutto;

            documentationProfitDifferenceNetto = documentationProfitDifferenceNetto.add(profitNetto, MathContext.DECIMAL128);
            documentationProfitDifferenceBrutto = documentationProfitDifferenceBrutto.add(profitBrutto, MathContext.DECIMAL128);
        }

        // Margin is (sales - cost) / sales * 100. For example, sales 100 and cost 80 give 20. It
        // is 0 when there are no sales.
        var profitPercentage:Double = if(pozProfitBrutto == 0.0) 0.0 else {
             ((pozProfitBrutto - pozProfitNetto) / pozProfitBrutto) * 100.0;
        }


        val labelText = SpannableStringBuilder();

        labelText.append(SpannableTextUtils.createFormatedText("Zysk na pozycji\n", Color.BLACK, 9.8f, Typeface.NORMAL));


        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tnetto: ${ValueFormatter.formatBigDecimalValue(pozProfitDifferenceNetto, "C")} zł" + "\n",
                Color.BLACK, 9.8f, Typeface.BOLD));
        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tbrutto: ${ValueFormatter.formatBigDecimalValue(pozProfitDifferenceBrutto, "C")} zł" + "\n\n",
                Color.BLACK, 9.8f, Typeface.BOLD));


        labelText.append(SpannableTextUtils.createFormatedText("Zysk razem\n", Color.BLACK, 9.8f, Typeface.NORMAL))

        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tnetto: ${ValueFormatter.formatBigDecimalValue(documentationProfitDifferenceNetto, "C")} zł" + "\n",
                Color.BLACK, 9.8f ,Typeface.BOLD));
        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tbrutto: ${ValueFormatter.formatBigDecimalValue(documentationProfitDifferenceBrutto, "C")} zł" + "\n\n",
                Color.BLACK, 9.8f, Typeface.BOLD));



        labelText.append(SpannableTextUtils.createFormatedText("Marża\n", Color.BLACK, 9.8f, Typeface.NORMAL));

        labelText.append(SpannableTextUtils.createFormatedText("\t\t" + ValueFormatter.formatBigDecimalValue (BigDecimal(profitPercentage) ,"C")
                + " %\n", Color.BLACK, 9.8f, Typeface.BOLD));


        return labelText.toString();
    }
}
