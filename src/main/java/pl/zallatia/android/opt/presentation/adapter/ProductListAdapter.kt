/*
 * Shows a product list in an Android list as a filtered, sortable view over a product list that is
 * never reordered itself. The indexes array maps each visible row to a position in productList,
 * and only its first indexesLength entries count. setSpecification fills that array, each sortBy
 * method reorders it in place, and getItem, getView and the search methods read rows through it.
 * getView reuses rows through a view holder and fills them from ProductService, ParameterManager
 * and the app variant. The sort methods also record sortFieldId and sortDirection, which the
 * letter lookup in findDisplayItemPositionByName reads later.
 */
package pl.zallatia.android.opt.presentation.adapter

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Files.IBinaryFile
import ZallaTia.Common.SortDirection
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.DisplayMeasure

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.text.CollationKey
import java.text.Collator
import java.util.Locale

import pl.zallatia.android.opt.domain.model.Price
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.service.ProductService
import pl.zallatia.android.opt.infrastructure.util.ArraysEx
import pl.zallatia.android.opt.infrastructure.util.IntComparator
import pl.zallatia.android.opt.presentation.ProductSortFields
import pl.zallatia.android.opt.tools.Validate
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeBinaryValueRepository
import pl.zallatia.android.wapromobile.utils.Conversion
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

/**
 * Implements IIndexSearch so that an index bar can jump to a row by letter. The list passed in is
 * kept by reference, not copied.
 */
class ProductListAdapter(
    private val context: Activity,
    productList: List<Product>,
    private val productService: ProductService
) : BaseAdapter(), IIndexSearch {
    /**
     * Set to PRIMARY strength in init, so sorting and letter lookup compare base letters only,
     * without regard to case or accents.
     */
    private val collator: Collator
    private var productList: List<Product>
    /**
     * The entry at position i is the productList index shown in row i. The array is sized to
     * productList.size, and entries at or beyond indexesLength are left over from earlier passes
     * and are never read.
     */
    private var indexes: IntArray
    /**
     * The accessors are renamed on the JVM so they don't clash with the explicit setMarkedPosition
     * and getMarkedPosition functions below. A value of -1 means no row is marked.
     */
    @get:JvmName("markedPositionValue") @set:JvmName("markedPositionValue")
    var markedPosition = -1
    private var showFullInformations: Boolean
    /**
     * This builder is shared by every label built in getView. Each label resets it with
     * setLength(0) before appending.
     */
    private var stringBuilder: StringBuilder
    /**
     * This field and sortFieldId are written by the sort methods and read only by
     * findDisplayItemPositionByName, to pick the compared field and the direction of the letter
     * jump.
     */
    private var sortDirection: SortDirection = SortDirection.Ascending
    private var indexesLength = 0
    private var sortFieldId = ProductSortFields.SORT_UNDEFINE
    var specTemporary: Specification<Product>? = null
    /**
     * Holds product ids, matched against getProductId, not unique ids. Rows whose product id is in
     * this set get a star icon.
     */
    private var _favouriteIds: Set<Int> = emptySet()
    /**
     * A value of -1 means the warehouse count has not been queried yet. getView fills it on first
     * use and reuses it after that.
     */
    private var WareHousesCount = -1
    /**
     * The number of decimal places applied to stock figures in getView. It is read once, with a
     * default of 2.
     */
    private var decimalPlaces = 0

    /**
     * Does not notify the list, so new stars appear only when rows are next bound.
     */
    fun setFavouriteIds(ids: Set<Int>) {
        _favouriteIds = ids
    }

    /**
     * The order matters here: productList and indexes must be assigned before
     * setSpecification(null), which reads the list size and writes into indexes.
     */
    init {
        this.productList = productList
        indexes = IntArray(productList.size)
        val collator = Collator.getInstance(Locale.getDefault())
        collator.strength = Collator.PRIMARY
        this.collator = collator
        markedPosition = -1
        setSpecification(null)
        decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces, 2)
        // Only these two variants show prices, the trade index and stock figures in getView. Other
        // variants hide them.
        showFullInformations =
            Variant.getVariant() == ApplicationVariant.MobileTrader ||
                    Variant.getVariant() == ApplicationVariant.MobileStorekeeper
        stringBuilder = StringBuilder()
    }

    /**
     * Clears the list only when it is mutable at runtime. Because the list is held by reference,
     * this also empties it for any other holder.
     */
    @Throws(Throwable::class)
    protected fun finalize() {
        (productList as? MutableList<Product>)?.clear()
    }

    /**
     * Lets callers release the list explicitly. Any throwable is passed to ExceptionHandler
     * instead of being rethrown.
     */
    fun free() {
        try {
            finalize()
        } catch (ex: Throwable) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Rebuilds the row mapping in productList order, which drops any earlier sort. With 5 products
     * and a spec that only products 1 and 3 satisfy, indexes starts with [1, 3] and indexesLength
     * becomes 2. A null spec gives the identity mapping 0..size-1.
     */
    fun setSpecification(spec: Specification<Product>?) {
        val length = productList.size
        indexesLength = 0
        if (spec == null) {

            for (index in 0 until length) {
                indexes[indexesLength++] = index
            }

            indexesLength = length
        } else {
            for (index in 0 until length) {
                if (spec.isSatisfiedBy(productList[index])) {
                    indexes[indexesLength++] = index
                }
            }
        }
        // Invalidates rather than just notifies, since the row count and order may have changed
        // completely.
        notifyDataSetInvalidated()
    }

    override fun getCount(): Int {
        return indexesLength
    }

    /**
     * Translates a row position into a product through indexes. The position must be below
     * indexesLength.
     */
    override fun getItem(position: Int): Any {
        return productList[indexes[position]]
    }

    /**
     * Returns the product id, so rows that share a product id also share an item id.
     */
    override fun getItemId(position: Int): Long {
        val product = getItem(position) as Product
        return product.getProductId().toLong()
    }

    /**
     * Scans the visible rows in display order for the first row with this unique id. Returns -1
     * when that product is filtered out or absent.
     */
    fun getPosition(productUniqueId: Int): Int {
        var index = 0
        var position = -1
        while (position == -1 && index < indexesLength) {
            val product: Product = productList[indexes[index]]
            if (product.getUniqueId() == productUniqueId) {
                position = index
            }
            index++
        }
        return position
    }

    /**
     * Type 0 means a row with a thumbnail and type 1 a row without one, so ListView only recycles
     * rows between products of the same kind.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Fetches the thumbnail just to choose the type. If loading throws, the error is reported and
     * the row becomes type 1.
     */
    override fun getItemViewType(position: Int): Int {
        val product = getItem(position) as Product
        var thumbnail: Bitmap? = null
        try {
            thumbnail = productService.getThumbnailBitmap(product)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return if (thumbnail != null) {
            0
        } else {
            1
        }
    }

    /**
     * Works in two phases: get or create the row and its holder, then bind the product. If either
     * phase throws, the error is reported and convertView is returned as it stands.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        val product = getItem(position) as Product
        val result: View
        val holder: ViewHolder
        val itemViewType: Int
        var price: Price
        try {
            // Computed before binding. Type 0 later triggers a second thumbnail fetch for the
            // image.
            itemViewType = getItemViewType(position)
            if (convertView == null) {

                val inflater = context.layoutInflater
                // Both view types inflate the same layout and differ only in how the image is
                // bound. The layout is inflated with no parent.
                convertView = inflater.inflate(R.layout.product_list_row_with_image, null)

                holder = ViewHolder()
                holder.topSpacer = convertView!!.findViewById(R.id.textViewTopSpacer)
                holder.productName = convertView.findViewById(R.id.textViewProductName)
                holder.netPrice = convertView.findViewById(R.id.textViewProductNetPrice)
                holder.grossPrice = convertView.findViewById(R.id.textViewProductGrossPrice)
                holder.productCatalogIndex =
                    convertView.findViewById(R.id.textViewProductCatalogIndex)
                holder.productTradeIndex = convertView.findViewById(R.id.textViewProductTradeIndex)
                holder.warehouseName =
                    convertView.findViewById(R.id.textViewProductWarehouseName)
                holder.saleUnit = convertView.findViewById(R.id.textViewSaleUnit)
                holder.stock = convertView.findViewById(R.id.textViewWarehouseStock)
                holder.image = convertView.findViewById(R.id.imageViewProduct)
                holder.imageDot = convertView.findViewById(R.id.imageViewDotSeparator)

                // Sets the gap in pixels between the favourite star drawable and the name text.
                if (holder.productName != null) {
                    holder.productName!!.setCompoundDrawablePadding(6)
                }

                convertView.tag = holder
                result = convertView
            } else {
                // A recycled row carries the ViewHolder stored in its tag when it was created.
                val tag: Any? = convertView.tag
                result = convertView
                holder = tag as ViewHolder
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return convertView
        }

        // Binding writes into views that may still show an earlier product, so each label set here
        // replaces a previous value.
        try {
            // BACKGROUND
            setupRowBackground(DEFAULT_ROW_BACKGROUND_COLOR, position, result)

            //Top space
            holder.topSpacer!!.height = 0

            // Name label

            var iconRes = 0
            // iconRes stays 0 for products that are not favourites, which clears a star left by an
            // earlier product on a recycled row.
            holder.productName!!.text = product.getFullNameWithParameterCheck()
            if (_favouriteIds.contains(product.getProductId())) {
                iconRes = R.drawable.ico_favourite_star
            }
            holder.productName!!.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
            // IMAGE
            if (itemViewType == 0) {
                // The slot width depends on the bitmap height, measured against scaled thresholds:
                // a height of at least scalePixelLength(96) gives width 24, at least 72 gives 36,
                // and smaller gives 48, all scaled. The height is always scaled 48. With a scale
                // of 1, a 100 px tall bitmap gets a 24 px wide slot and a 60 px one gets 48.
                val bitmap = productService.getThumbnailBitmap(product)
                if (bitmap != null) {
                    holder.image!!.setPadding(ROW_LEFT_PADDING, 0, 0, 0)
                    holder.image!!.setImageBitmap(bitmap)

                    if (bitmap.height >= DisplayMeasure.getInstance()
                            .scalePixelLength(96)
                    ) {
                        holder.image!!.layoutParams.width =
                            DisplayMeasure.getInstance().scalePixelLength(24)
                    } else if (bitmap.height >= DisplayMeasure.getInstance()
                            .scalePixelLength(72)
                    ) {
                        holder.image!!.layoutParams.width =
                            DisplayMeasure.getInstance().scalePixelLength(36)
                    } else {
                        holder.image!!.layoutParams.width =
                            DisplayMeasure.getInstance().scalePixelLength(48)
                    }

                    holder.image!!.layoutParams.height =
                        DisplayMeasure.getInstance().scalePixelLength(48)
                    // The product is stored in the image tag so that _onClickImage can tell which
                    // product was tapped.
                    holder.image!!.setOnClickListener(_onClickImage)
                    holder.image!!.tag = product
                }
            } else {
                // Without a thumbnail, the icon is chosen by product type code 0, 1, 2 or 5. Any
                // other code leaves the image the row already had.
                if (product.hasProductType()) {
                    when (product.getProductType()) {
                        0 -> holder.image!!.setImageResource(R.drawable.ico_header_product)
                        1 -> holder.image!!.setImageResource(R.drawable.ico_header_services)
                        2 -> holder.image!!.setImageResource(R.drawable.ico_header_packages)
                        5 -> holder.image!!.setImageResource(R.drawable.depositbottle)
                        else -> {
                        }
                    }
                }
            }

            //prices
            val saleUnit = product.getSaleUnit()
            // getSaleUnit must not return null here. The Price obtained is handed back through
            // productService.free once binding completes.
            price = productService.getPrice(product, saleUnit!!)
            // Variants without full information only hide the dot separator, and the price labels
            // keep whatever text they had.
            if (!showFullInformations) {
                if (holder.imageDot != null) holder.imageDot!!.visibility = View.GONE
            } else {
                // Read as an Integer, defaulting to 1. If the read throws, the value stays null
                // and none of the price-label code below changes anything. As coded, 1 shows net
                // and gross with the dot, 2 shows net only, 3 shows gross only, and 4 shows
                // neither.
                var viewDetailPricing: Int? = null
                try {
                    viewDetailPricing = ParameterManager
                        .getInteger(ParameterType.ShowPriceViewOnDocumentDetail, 1)
                } catch (ignored: Exception) {
                }

                if (holder.imageDot != null && viewDetailPricing != null && viewDetailPricing == 1) {
                    holder.imageDot!!.visibility = View.VISIBLE
                }

                // The net label is filled for every value except 3 and 4.
                if (viewDetailPricing != null && viewDetailPricing != 4 && viewDetailPricing != 3) {
                    stringBuilder.setLength(0)
                    stringBuilder.append(
                        context.resources.getString(R.string.NettoD)
                    )
                    stringBuilder.append(
                        ValueFormatter.getStringValue(price.getNetPrice(), "C")
                    )
                    holder.netPrice!!.text = stringBuilder.toString()
                    holder.netPrice!!.setTextColor(getItemColor(product, ColoredColumn.PRICE))
                }

                // The gross label is filled for every value except 2 and 4.
                if (viewDetailPricing != null && viewDetailPricing != 4 && viewDetailPricing != 2) {
                    stringBuilder.setLength(0)
                    stringBuilder.append(
                        context.resources.getString(R.string.BruttoD)
                    )
                    stringBuilder.append(
                        ValueFormatter.getStringValue(price.getGrossPrice(), "C")
                    )
                    holder.grossPrice!!.text = stringBuilder.toString()
                    holder.grossPrice!!.setTextColor(getItemColor(product, ColoredColumn.PRICE))
                }

                if (holder.imageDot != null && viewDetailPricing != null && viewDetailPricing != 1) {
                    holder.imageDot!!.visibility = View.GONE
                }

                // Visibility is only ever set to GONE in these two branches, never back to
                // VISIBLE.
                if (viewDetailPricing != null && (viewDetailPricing == 2 || viewDetailPricing == 4)) {
                    holder.grossPrice!!.visibility = View.GONE
                }

                if (viewDetailPricing != null && (viewDetailPricing == 3 || viewDetailPricing == 4)) {
                    holder.netPrice!!.visibility = View.GONE
                }
            }
            //catalog index
            stringBuilder.setLength(0)
            stringBuilder.append(context.resources.getString(R.string.IndexKatD))
            stringBuilder.append(product.getCatalogIndex())
            holder.productCatalogIndex!!.text = stringBuilder.toString()

            //trade index
            if (showFullInformations) {
                // The trade index is only shown in full-information variants and is hidden
                // otherwise.
                holder.productTradeIndex!!.visibility = View.VISIBLE
                stringBuilder.setLength(0)
                stringBuilder.append(context.resources.getString(R.string.IndexHanD))
                stringBuilder.append(product.getTradeIndex())
                holder.productTradeIndex!!.text = stringBuilder.toString()
            } else {
                holder.productTradeIndex!!.visibility = View.GONE
            }

            //warehouse
            if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab ||
                Variant.getVariant() == ApplicationVariant.MobileStocktakingBest
            ) {
                // The first bind in a stocktaking variant counts the warehouses with a database
                // query. A null result is stored as 0. With one warehouse or none, the warehouse
                // label is not written.
                if (WareHousesCount == -1) {
                    val obj: Int? = DatabaseQueryHelper.ExecuteScalar(
                        "SELECT Count(warehouseId) FROM dbo_Warehouse"
                    ) as Int?
                    WareHousesCount = obj ?: 0
                }

                if (WareHousesCount > 1) {
                    holder.warehouseName!!.text =
                        product.getWarehouse()?.name
                }
            } else {
                // All other variants always show the warehouse name, which is null when the
                // product has no warehouse.
                holder.warehouseName!!.text =
                    product.getWarehouse()?.name
            }

            //stock
            if (showFullInformations && ParameterManager
                    .getBoolean(ParameterType.ShowStockOnPositions_ON_OFF, true) &&
                product.getProductType() != ProductTypeType.Deposit.getValue()
            ) {
                // The stock line appears only in full-information variants, when the stock
                // parameter is on (default true) and the product is not a deposit. Otherwise the
                // stock label shows the unit name.
                holder.saleUnit!!.text =
                    product.getUnit()?.name
                stringBuilder.setLength(0)
                // For product type 1 the builder stays empty, so the stock label is cleared. For
                // other types the text reads "d. <available> / s. <local>". Negative available
                // stock is shown as 0, so an available stock of -3 appears as 0.
                if (product.getProductType() != 1) {
                    val doc =
                        if (product.getAvailableStock() < 0) 0.0 else product.getAvailableStock()

                    val allSKU = product.getLocalStock()
                    stringBuilder.append("d. ")
                    // Each figure goes through SysUtils.zaokr with decimalPlaces, then a %f format
                    // in the default locale, then Conversion.trimTrailingZeros.
                    stringBuilder.append(
                        Conversion.trimTrailingZeros(
                            String.format(
                                "%f",
                                SysUtils.zaokr(doc, decimalPlaces)
                            )
                        )
                    )
                    stringBuilder.append(" / s. ")
                    stringBuilder.append(
                        Conversion.trimTrailingZeros(
                            String.format(
                                "%f",
                                SysUtils.zaokr(allSKU, decimalPlaces)
                            )
                        )
                    )
                }

                holder.stock!!.setTextColor(getItemColor(product, ColoredColumn.STOCK))
                holder.stock!!.text = stringBuilder.toString()
            } else {
                holder.stock!!.text =
                    product.getUnit()?.name
            }

            // Reached only when every binding step succeeded.
            productService.free(price)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return convertView
        }

        return result
    }

    /**
     * Promotional prices are shown in magenta. For stock, the maximum-exceeded check runs first,
     * so a product over both limits is shown green rather than red. Any other case uses the
     * otherLevelColor resource.
     */
    private fun getItemColor(product: Product, column: ColoredColumn): Int {
        val defaultColor = context.resources.getColor(R.color.otherLevelColor)
        return when (column) {
            ColoredColumn.PRICE -> if (product.getPriceType() === CalculatedPriceType.PricePromotional) {
                Color.MAGENTA
            } else {
                defaultColor
            }

            ColoredColumn.STOCK -> if (product.MaximumStockExceeded()) {
                Color.rgb(0, 128, 0)
            } else if (product.MinimumStockExceeded()) {
                Color.RED
            } else {
                defaultColor
            }
        }
    }

    private enum class ColoredColumn {
        PRICE, STOCK
    }

    /**
     * Caches the view lookups for one row. A field is null when the layout lacks its id. Only
     * productName and imageDot are null-checked before use, and the other fields are dereferenced
     * with !!.
     */
    private class ViewHolder {
        var productName: TextView? = null
        var topSpacer: TextView? = null
        var image: ImageView? = null
        var imageDot: ImageView? = null
        var netPrice: TextView? = null
        var grossPrice: TextView? = null
        var productCatalogIndex: TextView? = null
        var productTradeIndex: TextView? = null
        var warehouseName: TextView? = null
        var saleUnit: TextView? = null
        var stock: TextView? = null
    }

    /**
     * Reads the tapped product from the view tag and loads the product's first gallery attribute
     * collection by catalog index. A non-empty collection is shown as the gallery. Otherwise only
     * the product's own binary value is shown, and the image viewer opens with an empty list when
     * that value is null.
     */
    private val _onClickImage: View.OnClickListener =
        object : View.OnClickListener {
            override fun onClick(view: View) {
                val currentProduct =
                    view.tag as Product
                val additionalPhoto: AttributeBinaryValue? =
                    currentProduct.getAttributeBinaryValue()

                try {
                    val attributeBL = AttributeBL(AppCardIdentifier.ProductPhoto)
                    val attributeCollection = attributeBL.getProductFirstGalleryAttributeValue(
                        currentProduct.getCatalogIndex()
                    )
                    val repository = AttributeBinaryValueRepository(null)
                    if (attributeCollection != null && attributeCollection.hasElements()) {
                        // Only AttributeBinaryValue items without a local path are loaded to file.
                        // The whole collection, including any other item types, is still passed to
                        // showImage.
                        for (attribute in attributeCollection.getCollection().filterIsInstance<AttributeBinaryValue>()
                            .filter { a: AttributeBinaryValue -> a.getPath() == null }) {
                            repository.loadFullImageToFile(attribute)
                        }

                        Application.getInstance().getApplication().showImage(
                            context,
                            attributeCollection.getCollection(),
                            additionalPhoto,
                            context.resources.getString(R.string.PhotoTitle),
                            null
                        )
                    } else {
                        // The single photo is loaded to file first when it has no local path yet.
                        if (additionalPhoto != null && additionalPhoto.getPath() == null) {
                            repository.loadFullImageToFile(additionalPhoto)
                        }

                        val imgCollection =
                            ArrayList<IBinaryFile>()
                        if (additionalPhoto != null) {
                            imgCollection.add(additionalPhoto)
                        }

                        Application.getInstance().getApplication().showImage(
                            context,
                            imgCollection,
                            additionalPhoto,
                            context.resources.getString(R.string.PhotoTitle),
                            null
                        )
                    }
                } catch (ex: Exception) {
                    // Any failure while loading or showing images is reported as a long toast with
                    // the exception message appended.
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.galleryErrorMsg)
                                + ex.message,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }

    /**
     * Changes only the direction used by the letter lookup. It does not reorder the rows.
     */
    fun setSortDirection(direction: SortDirection) {
        sortDirection = direction
    }

    /**
     * Builds collation keys once per visible product before sorting, rather than collating in each
     * comparison. The key arrays are indexed by productList index, because the comparator receives
     * values from indexes. Names are truncated to ProductNameLength (default 80), and ties are
     * broken by warehouse name. Descending order negates the whole result, so the warehouse
     * tie-break is reversed too.
     */
    fun sortByName(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_NAME
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            val nameLength =
                ParameterManager.getInteger(ParameterType.ProductNameLength, 80)
            val defaultKey = collator.getCollationKey("")
            val productNameKeys =
                arrayOfNulls<CollationKey>(productList.size)
            val warehouseKeys =
                arrayOfNulls<CollationKey>(productList.size)
            var index: Int

            for (i in 0 until indexesLength) {
                index = indexes[i]
                val product = productList[index]
                productNameKeys[index] = collator.getCollationKey(
                    product.getFullNameTruncated(nameLength)
                )
                val warehouseName: String =
                    product.getWarehouse()?.name ?: ""
                warehouseKeys[index] = collator.getCollationKey(warehouseName)
            }

            // Reorders only the visible part of indexes, the range from 0 up to indexesLength, and
            // filtered-out entries are untouched. No notify is sent, so the caller must refresh
            // the list.
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftName: CollationKey? =
                            productNameKeys[lhs] ?: defaultKey
                        var result: Int = leftName!!.compareTo(
                            productNameKeys[rhs] ?: defaultKey
                        )

                        if (result == 0) {
                            val leftWarehouse: CollationKey? =
                                warehouseKeys[lhs] ?: defaultKey
                            result = leftWarehouse!!.compareTo(
                                warehouseKeys[rhs] ?: defaultKey
                            )
                        }

                        return if (asc) {
                            result
                        } else {
                            -result
                        }
                    }
                }
            )
        }
    }

    /**
     * Compares catalog indexes with the PRIMARY-strength collator, so "abc" and "ABC" count as
     * equal.
     */
    fun sortByCatalogIndex(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_CATALOG_INDEX
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val result =
                            collator.compare(
                                leftProduct.getCatalogIndex(),
                                rightProduct.getCatalogIndex()
                            )
                        return if (asc) result else -result
                    }
                }
            )
        }
    }

    fun sortByTradeIndex(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_TRADE_INDEX
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val result =
                            collator.compare(
                                leftProduct.getTradeIndex(),
                                rightProduct.getTradeIndex()
                            )
                        return if (asc) result else -result
                    }
                }
            )
        }
    }

    /**
     * A null producer index is compared as an empty string, so those products come first in
     * ascending order and last in descending order.
     */
    fun sortByProducerIndex(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_PRODUCER_INDEX
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val result =
                            collator.compare(
                                leftProduct.getProducerIndex() ?: "",
                                rightProduct.getProducerIndex() ?: ""
                            )
                        return if (asc) result else -result
                    }
                }
            )
        }
    }

    /**
     * A product without a warehouse, or with a null warehouse name, sorts as an empty name.
     */
    fun sortByWarehouse(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_WAREHOUSE
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val result: Int = collator.compare(
                            leftProduct.getWarehouse()?.name ?: "",
                            rightProduct.getWarehouse()?.name ?: ""
                        )
                        return if (asc) result else -result
                    }
                }
            )
        }
    }

    /**
     * Products with a null or empty location always come after those with one, in either
     * direction, because the sign is only flipped for two non-empty values. In descending order,
     * "B", null and "A" sort as "B", "A", null.
     */
    fun sortByLocation(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_LOCATION
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val leftLocation = leftProduct.getLocalisation()
                        val rightLocation = rightProduct.getLocalisation()
                        var result: Int
                        val isLeftNotNull = !leftLocation.isNullOrEmpty()
                        val isRightNotNull = !rightLocation.isNullOrEmpty()
                        if (isLeftNotNull != isRightNotNull) {
                            result = if (isLeftNotNull) -1 else 1
                        } else if (!isLeftNotNull) {
                            result = 0
                        } else {
                            result = collator.compare(leftLocation, rightLocation)
                            result = if (asc) result else -result
                        }

                        return result
                    }
                }
            )
        }
    }

    /**
     * Follows the same rules as sortByLocation, but uses the location tree path: empty paths
     * always come last, and only non-empty paths follow asc.
     */
    fun sortByDynamicLocation(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = ProductSortFields.SORT_PRODUCT_DYNAMIC_LOCATION
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes, 0, indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftProduct = productList[lhs]
                        val rightProduct = productList[rhs]
                        val leftLocation = leftProduct.getLocationTreePath()
                        val rightLocation = rightProduct.getLocationTreePath()
                        var result: Int
                        val isLeftNotNull = !leftLocation.isNullOrEmpty()
                        val isRightNotNull = !rightLocation.isNullOrEmpty()
                        if (isLeftNotNull != isRightNotNull) {
                            result = if (isLeftNotNull) -1 else 1
                        } else if (!isLeftNotNull) {
                            result = 0
                        } else {
                            result = collator.compare(leftLocation, rightLocation)
                            result = if (asc) result else -result
                        }

                        return result
                    }
                }
            )
        }
    }

    /**
     * Uses the set passed in, not _favouriteIds, and leaves sortFieldId and sortDirection
     * unchanged. Favourites map to 0 and other products to 1, so favourites come first.
     */
    fun sortByFavouritesFirst(favouriteIds: Set<Int>) {
        val listSize = indexesLength
        if (listSize > 0) {
            ArraysEx.sort(
                indexes, 0, listSize,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val leftFav: Int =
                            if (favouriteIds.contains(
                                    productList[lhs].getProductId()
                                )
                            ) 0 else 1
                        val rightFav =
                            if (favouriteIds.contains(productList[rhs].getProductId())) 0 else 1
                        return leftFav - rightFav
                    }
                }
            )
        }
    }

    /**
     * The product barcode field is treated as a list of codes separated by semicolons. Wrapping
     * both sides in ';' makes contains match whole entries only: "22" does not match "111;222",
     * but "222" does. Matching unique ids are appended to the caller's list without clearing it. A
     * null or empty barcode adds nothing.
     */
    fun findProductsByBarcode(barcode: String?, selectedProductsIds: MutableList<Int>) {
        if (barcode != null && barcode.length > 0) {
            val builder = StringBuilder()
            builder.append(";")
            builder.append(barcode)
            builder.append(";")
            val searchingBarcode = builder.toString()
            var product: Product
            var productBarcode: String
            for (i in 0 until indexesLength) {
                product = productList[indexes[i]]
                builder.setLength(0)
                builder.append(";")
                builder.append(product.getBarcode())
                builder.append(";")
                productBarcode = builder.toString()
                if (productBarcode.contains(searchingBarcode)) {
                    selectedProductsIds.add(product.getUniqueId())
                }
            }
        }
    }

    /**
     * Returns the first visible row whose compared field starts at or after itemName in ascending
     * order, or at or before it in descending order. With ascending names "Apple", "Banana" and
     * "Cherry", the item name "B" returns row 1. The field follows sortFieldId. Producer index and
     * dynamic location fall to null, so every row is skipped and the result is null. Rows with an
     * empty value are skipped too.
     */
    override fun findDisplayItemPositionByName(
        columnMapping: String,
        itemName: String
    ): Int? {
        var index: Int
        var fieldValue: String?
        var fieldValueFirstLetter: String
        for (i in 0 until indexesLength) {
            index = indexes[i]
            val product = productList[index]
            fieldValue = when (sortFieldId) {
                ProductSortFields.SORT_UNDEFINE, ProductSortFields.SORT_PRODUCT_NAME -> product.getFullNameWithParameterCheck()
                ProductSortFields.SORT_PRODUCT_CATALOG_INDEX -> product.getCatalogIndex()
                ProductSortFields.SORT_PRODUCT_TRADE_INDEX -> product.getTradeIndex()
                ProductSortFields.SORT_PRODUCT_WAREHOUSE -> product.getWarehouse()?.name
                ProductSortFields.SORT_PRODUCT_LOCATION -> product.getLocalisation()
                else -> null
            }
            if (!Validate.isEmpty(fieldValue)) {
                // Only the first character is compared. Uppercasing with Locale.ROOT keeps the
                // result the same on every device.
                fieldValueFirstLetter = fieldValue!!.substring(0, 1)
                fieldValueFirstLetter = fieldValueFirstLetter.uppercase(Locale.ROOT)
                if (sortDirection === SortDirection.Ascending
                    && collator.compare(
                        fieldValueFirstLetter,
                        itemName
                    ) >= 0
                    || sortDirection === SortDirection.Descending
                    && collator.compare(
                        fieldValueFirstLetter,
                        itemName
                    ) <= 0
                ) {
                    return i
                }
            }
        }
        return null
    }

    /**
     * Notifies so that setupRowBackground can repaint the old and new marked rows.
     */
    fun setMarkedPosition(position: Int) {
        markedPosition = position
        notifyDataSetChanged()
    }

    fun getMarkedPosition(): Int {
        return markedPosition
    }

    /**
     * Works in two passes. The first finds the product id of the row with this unique id, and the
     * second collects the position of every visible row with that product id. Each position comes
     * from getPosition, which scans the rows again. For rows A(unique 7, product 3), B(unique 8,
     * product 5) and C(unique 9, product 3), unique id 7 returns [0, 2].
     */
    fun getProductPositions(productUniqueId: Int): List<Int> {
        val result: MutableList<Int> =
            ArrayList()
        var productId = 0
        var findProductID = false
        var productItem: Product
        var productItemId: Int

        //find productID of the given product
        index@ for (i in 0 until indexesLength) {
            productItem = productList[indexes[i]]
            if (productItem.getUniqueId() == productUniqueId) {
                productId = productItem.getProductId()
                findProductID = true
                break@index
            }
        }

        //find all product positions
        for (i in 0 until indexesLength) {
            productItem = productList[indexes[i]]
            productItemId = productItem.getProductId()
            if (productItemId == productId) {
                result.add(getPosition(productItem.getUniqueId()))
            }
        }

        return result
    }

    /**
     * The marked row takes ColorManager's marked colour, and other rows take baseColor (0 is fully
     * transparent). The vertical padding is reapplied on every bind.
     */
    private fun setupRowBackground(baseColor: Int, position: Int, input: View) {
        var color = baseColor

        if (markedPosition != -1 && markedPosition == position) {
            color = ColorManager.BackgroundMarkedRowColor
        }

        input.setBackground(
            createRowBackgroundDrawable(ColorDrawable(color), null)
        )

        input.setPadding(0, ROW_TOP_PADDING, 0, ROW_BOTTOM_PADDING)
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches every state,
     * so it must be added last, or the pressed state would never be picked.
     */
    private fun createRowBackgroundDrawable(
        backgroundDrawable: Drawable,
        selectorDrawable: Drawable?
    ): Drawable {
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(
                android.R.attr.state_pressed,
                -android.R.attr.state_focused
            ), selectorDrawable
        )
        drawable.addState(IntArray(0), backgroundDrawable)
        return drawable
    }

    /**
     * Replaces the list by reference, reallocates indexes to the new size, clears the mark, and
     * resets to the unfiltered identity order with an invalidate. sortFieldId and sortDirection
     * keep their earlier values.
     */
    fun updateProductList(newProductList: List<Product>) {
        productList = newProductList
        indexes = IntArray(newProductList.size)
        markedPosition = -1
        setSpecification(null)
    }

    companion object {
        private val DEFAULT_ROW_BACKGROUND_COLOR = 0
        /**
         * These pixel sizes are computed once, when the companion is first initialised, using the
         * DisplayMeasure instance as it is at that time.
         */
        private val ROW_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        private val ROW_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        private val ROW_LEFT_PADDING = DisplayMeasure.getInstance().scalePixelLength(5)
        private const val FLOAT_ZERO = 0.0f
        /**
         * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new
         * ARGB_8888 bitmap at its intrinsic size, and a missing size (such as -1 for a
         * ColorDrawable) becomes 1, giving a 1×1 bitmap.
         */
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }

            val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
            val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }
    }
}
