package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import java.math.BigDecimal
import java.math.MathContext
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.MeasureUnitRepository
import pl.zallatia.android.wapromobile.repository.loyalty.LoyaltyRedemptionRepository

abstract class Document :
	BasePersistanceEntityElement(),
	Comparable<Document>,
	Cloneable {
	//endregion

	//region Inne
	private var _documentDetails: List<DocumentDetail> = ArrayList()
	// Komunikat zbudowany przez walidację minimalnego narzutu
	private var _validationText: StringBuilder? = null

	private var _cachedAvailableLoyaltyPoints: BigDecimal? = null

	// Helper: check if product type is Service or Deposit by raw type int
	private fun isServiceOrDeposit(productType: Int?): Boolean {
		// A null product type is neither Service nor Deposit, so stock checks apply to it.
		val pt = if (productType == null) null else ProductTypeType.getProductType(productType)
		return pt == ProductTypeType.Service || pt == ProductTypeType.Deposit
	}

	//region Document data validation methods

	@Throws(Exception::class)
	fun validateBaseQuantity(): Boolean {
		var result = true
		for (detail in _documentDetails) {
			// Every validator clears the same flag on each row before setting it, so flags show
			// only the outcome of the last validator that looped.
			detail.setisFlag(false)

			// Jeśli ilość główna jest większa od ilosości bazowej
			val baseConversionRate: BigDecimal = safeConversionRate(detail.conversionRate)
			val baseQuantity: BigDecimal? = detail.baseQuantity
			val userQuantity: BigDecimal = safeBigDecimal(detail.userQuantity)
			// The user quantity may not exceed the base quantity expressed in the row unit. For
			// example, a base of 12 at conversion rate 6 allows 2.
			if (baseQuantity != null &&
				userQuantity > baseQuantity.divide(baseConversionRate, MathContext.DECIMAL128)
			) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateBelowOnStock(): Boolean {
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val userQty = detail.userQuantity ?: BigDecimal.ZERO
			// Missing stock counts as zero, so any positive quantity is flagged.
			val stockAvailable = detail.localStockAvailable() ?: BigDecimal.ZERO
			if (userQty > stockAvailable && !isServiceOrDeposit(detail.productType)) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateBelowOnAvailable(): Boolean {
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val userQty = detail.userQuantity ?: BigDecimal.ZERO
			val stockAvailable = detail.stockAvailable() ?: BigDecimal.ZERO
			if (userQty > stockAvailable && !isServiceOrDeposit(detail.productType)) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateQuantityRealised(): Boolean {
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val quantity =
				(detail.userQuantity ?: BigDecimal.ZERO) ?: BigDecimal.ZERO
			// Realised is converted to the row unit. For example, realised 10 at rate 5 gives 2,
			// so a quantity of 1.5 is flagged.
			if (quantity < (detail.realised?.divide(
					safeConversionRate(detail.conversionRate),
					MathContext.DECIMAL128
				)
					?: BigDecimal.ZERO)
			) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateSaleBelowPurchasePrice(): Boolean {
		val documentType = DocumentType.getType(type ?: -1)
		// W przypadku dokumentów PZ i PW nie sprawdzamy sprzedaży poniżej ceny zakupu
		if ((documentType == DocumentType.PW) || (documentType == DocumentType.PZ)) {
			return true
		}
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val priceType: Int = detail.priceType ?: -1
			val userQuantity: BigDecimal = detail.userQuantity ?: BigDecimal.ZERO

			if (detail.state != EntityState.Deleted && userQuantity.compareTo(BigDecimal.ZERO) != 0) { //Sprawdzenie sprzedaży poniżej ceny zakupu
				// Promotional-price rows and rows paid with points are exempt from the purchase
				// price check.
				if (priceType != CalculatedPriceType.PricePromotional.value && !detail.paidWithPoints
				) {

					var convertFactor = BigDecimal.ZERO

					val detailMode: Int? =
						ParameterManager.getInteger(ParameterType.DetailSaveMode)

					if (detailMode == null || detailMode != 3) {

						// Mnożnik do przeliczenia ceny 
						convertFactor = detail
							.conversionRate
							.divide(
								detail.baseProductUnit.conversionRate,
								MathContext.DECIMAL128
							)
					}

					// Sprawdzenie czy cena sprzedaży nie jest niższa niż cena zakupu
					val purchasePrice = detail.productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO

					//Cena zakupu obliczona do jednostki, w której sprzedajemy
					val convertedPurchasePrice = DocumentMath.roundToBigDecimal(
						purchasePrice.multiply(
							convertFactor,
							MathContext.DECIMAL128
						),
						2
					)
					val discountProduct = (detail.netPriceDiscount)
					// A row is flagged when it sells at least one cent below purchase. For
					// example, purchase 10.00 with factor 6 gives 60.00, and a discounted net
					// price of 59.99 leaves 0.01, so the row is flagged.
					if (DocumentMath.roundToBigDecimal(
							convertedPurchasePrice.subtract(
								discountProduct,
								MathContext.DECIMAL128
							),
							2
						).compareTo(
							DocumentMath.OneHundredth
						) >= 0
					) {

						detail.setisFlag(true)
						result = false
					}
				}
			}
		}
		return result
	}

	/**
	 * Pobiera wartość parametru globalnego programu lojalnościowego z ParameterManager.
	 * Domyślna wartość true. Błędy ParameterManager są pomijane.
	 */
	private fun isLoyaltyProgramEnabled(): Boolean {
		return try {
			ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
		} catch (e: Exception) {
			// Any failure reading the parameter counts as the program being enabled.
			true
		}
	}

	/**
	 * Odświeża cache dostępnych punktów lojalnościowych klienta pomniejszonych
	 * o punkty oczekujące na realizację (LoyaltyRedemptionRepository).
	 */
	private fun refreshAvailableLoyaltyPointsCache() {
		// Zero is stored before any early return, so the getter treats the cache as filled and
		// never retries. For example, a customer assigned after the first read still gets zero.
		_cachedAvailableLoyaltyPoints = BigDecimal.ZERO
		if (!isLoyaltyProgramEnabled()) return

		val documentType = DocumentType.getType(type ?: -1)
		if (documentType != DocumentType.Faktura &&
			documentType != DocumentType.Paragon &&
			documentType != DocumentType.ZamowienieOdb
		) return

		val customerId = customer?.customerId ?: return
		if (customer?.loyalPrg != true) return
		val balance = BigDecimal(customer?.loyalPoints ?: 0)
		if (balance <= BigDecimal.ZERO) return

		val repo = LoyaltyRedemptionRepository()
		val pending = repo.getPendingRedeemedPoints(customerId, documentId)
		// The result is not clamped. Pending points above the balance give a negative available
		// amount.
		_cachedAvailableLoyaltyPoints = balance.subtract(pending)
	}

	/**
	 * Dostępne saldo punktów lojalnościowych klienta dla tego dokumentu,
	 * pomniejszone o punkty oczekujące na realizację.
	 * Zwraca ZERO, gdy program wyłączony, niedostępny dla typu dokumentu lub klient nie ma loyalPrg==true.
	 *
	 * Wynik jest cachowany.
	 */
	val availableLoyaltyPoints: BigDecimal
		get() {
			if (_cachedAvailableLoyaltyPoints == null) {
				refreshAvailableLoyaltyPointsCache()
			}
			return _cachedAvailableLoyaltyPoints ?: BigDecimal.ZERO
		}

	/**
	 * Suma kosztu w punktach ze wszystkich pozycji opłacanych punktami i nieusuniętych,
	 * z opcjonalnym wykluczeniem konkretnej pozycji.
	 */
	fun getLoyaltyPointsCommittedInDocument(excludeDetail: DocumentDetail?): BigDecimal {
		var committed = BigDecimal.ZERO
		for (otherDetail in _documentDetails) {
			// Rows are matched by identity, not equals, so only that exact instance is skipped.
			if (otherDetail === excludeDetail) continue
			if (otherDetail.state == EntityState.Deleted) continue
			if (!otherDetail.paidWithPoints) continue
			val qty = otherDetail.userQuantity ?: BigDecimal.ZERO
			val cost = otherDetail.productWarehouse.product?.loyalPointsCost ?: 0
			// Cost is multiplied by the row quantity. For example, cost 50 at quantity 2.5 commits
			// 125 points.
			committed = committed.add(BigDecimal(cost).multiply(qty))
		}
		return committed
	}

	/**
	 * Sprawdza, czy suma kosztu punktów ze wszystkich pozycji opłacanych punktami
	 * nie przekracza dostępnego salda. Przy przekroczeniu oznacza te pozycje flagą.
	 * Zwraca true, gdy całkowita suma <= dostępne saldo punktów.
	 */
	@Throws(Exception::class)
	fun validateLoyaltyPointsBalance(): Boolean {
		// Wyczyść poprzednie flagi niezależnie czy walidacja przejdzie
		for (detailFlag in _documentDetails) {
			detailFlag.setisFlag(false)
		}

		if (!isLoyaltyProgramEnabled()) return true

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return true

		val committed = getLoyaltyPointsCommittedInDocument(null)
		// A document with no points rows passes even when the available balance is negative.
		if (committed.compareTo(BigDecimal.ZERO) == 0) return true

		if (committed > availableLoyaltyPoints) {
			for (detail in _documentDetails) {
				if (detail.state == EntityState.Deleted) continue
				if (detail.paidWithPoints) {
					detail.setisFlag(true)
				}
			}
			return false
		}
		return true
	}

	/**
	 * Gdy suma punktów w dokumencie przekracza dostępne saldo:
	 *   tryb lojalnościowy produktu 2 = pozycja pozostaje bez zmian,
	 *   pozostałe tryby = pozycja przestaje być opłacana punktami.
	 * Zwraca 0=brak zmiany, 1=wyłączono płatność punktami, 2=pozostawiono pozycję mimo przekroczenia.
	 */
	@Throws(Exception::class)
	fun reconcileLoyaltyPointsBalance(editedDetail: DocumentDetail?): Int {
		if (editedDetail == null ||
			editedDetail.state == EntityState.Deleted ||
			!editedDetail.paidWithPoints
		) return 0

		if (!isLoyaltyProgramEnabled()) return 0

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return 0

		// Despite the name, null excludes nothing, so this total includes editedDetail itself and
		// every other non-deleted points row.
		val otherRowsCommitted = getLoyaltyPointsCommittedInDocument(null)
		if (otherRowsCommitted <= availableLoyaltyPoints) return 0 // Mieści się w budżecie, brak potrzeby redukcji

		// Przekroczono budżet: w trybie 2 pozycja pozostaje bez zmian
		val loyalMode = editedDetail.productWarehouse.product?.loyalMode
		// Mode 2 returns 2 without touching the row, and the document total stays over budget.
		if (loyalMode == 2) return 2

		// W pozostałych trybach pozycja przestaje być opłacana punktami
		editedDetail.paidWithPoints = false
		return 1
	}

	/**
	 * Ładowanie dokumentu: wykonuje uzgodnienie punktów dla pozycji opłacanych punktami
	 * z ilością większą niż zero. Wynik uzgodnienia jest pomijany.
	 */
	@Throws(Exception::class)
	private fun reconcileLoyaltyPointsOnLoad() {
		// Each call compares the whole document total, so rows earlier in the list lose points
		// payment first. The total shrinks with each change, and later rows stay paid with points
		// once it fits. Mode 2 rows never change, so the total can still exceed the balance
		// afterwards.
		for (detail in _documentDetails) {
			if (detail.state == EntityState.Deleted) continue
			if (!detail.paidWithPoints) continue
			val qty = detail.userQuantity ?: BigDecimal.ZERO
			if (qty > BigDecimal.ZERO) reconcileLoyaltyPointsBalance(detail)
		}
	}

	/**
	 * Czy ukryć produkty lojalnościowe w katalogu. Ukrywaj tylko gdy program jest włączony,
	 * dla typu dokumentu obsługującego punkty i klient nie ma loyalPrg==true.
	 * Dla typów bez punktów zawsze false.
	 */
	fun shouldHideLoyaltyPointsOnlyProducts(): Boolean {
		val enabled = isLoyaltyProgramEnabled()
		if (!enabled) return false

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return false

		// This also hides those products when the document has no customer.
		return customer?.loyalPrg != true
	}
	//region Minimalny narzut przy sprzedaży
	private fun isSaleDocumentForMinimalMarkupValidation(): Int {
		//Zwraca -1 jeśli typ dokumentu nie podlega sprawdzeniu
		//Zwraca 1 jeśli sprawdzamy dokument sprzedaży lub magazynowy (FA,PA,WZ,SU,MW,RW,PZ,PW)
		//Zwraca 0 jeśli sprawdzamy dokument zamówienia odbiorcy
		val documentType = DocumentType.getType(type ?: -1)

		return when (documentType) {
			DocumentType.Wz -> 1
			DocumentType.Faktura -> 1
			DocumentType.Paragon -> 1
			DocumentType.Su -> 1
			DocumentType.Mw -> 1
			DocumentType.RW -> 1
			DocumentType.ZamowienieOdb -> 0
			DocumentType.PZ -> 1
			DocumentType.PW -> 1
			else -> -1
		}
	}

	/**
	 * Walidacja minimalnego narzutu przy sprzedaży lub zamówieniu
	 */
	@Throws(Exception::class)
	fun validateBelowMinMarkUpSaleOrRequest(): Boolean {

		// A result of 0 selects the order parameter, 1 selects the sale parameter, and -1 skips
		// the check.
		val documentMode: Int = isSaleDocumentForMinimalMarkupValidation()

		//Jeśli dokument niezwiązany ze sprzedażą to nie sprawdzamy
		if (documentMode != 0 && documentMode != 1) {
			return true
		}

		//Pobranie parametru mówiącego czy należy sprawdzać minimalny narzut na sprzedaży lub zamówieniu
		val minimalMarkupEnabled: Boolean? =
			ParameterManager.getBoolean(
				if (documentMode == 1) ParameterType.MinimalMarkupOnSale else ParameterType.MinimalMarkupOnRequest,
				false
			)

		//Jeśli parametr nie jest włączony to nie sprawdzamy
		if (minimalMarkupEnabled == false) return true

		var result = true
		var messageBuilder: StringBuilder? = null
		for (detail in _documentDetails) {

			detail.setisFlag(false)

			val usrQuantity: BigDecimal = detail.userQuantity ?: BigDecimal.ZERO

			// Pomijamy pozycje usunięte i z zerową ilością
			if (detail.state != EntityState.Deleted && usrQuantity.compareTo(BigDecimal.ZERO) != 0) {
				/* Stosujemy minimalny narzut z produktu magazynowego */
				val minimalMarkup =
					detail.productWarehouse.minMarkUp

				if (minimalMarkup != null && minimalMarkup.compareTo(BigDecimal.ZERO) != 0) {

					var detailMode: Int? =
						ParameterManager.getInteger(
							ParameterType.DetailSaveMode
						)

					// With DetailSaveMode 3, the purchase price is compared unconverted.
					var convertFactor: BigDecimal = BigDecimal("1.0")

					if (detailMode == null || detailMode != 3) {
						// Mnożnik do przeliczenia ceny 
						val detailConvRate =
							detail.conversionRate
						val baseUnitConvRate =
							detail.baseProductUnit.conversionRate

						convertFactor =
							detailConvRate.divide(
								baseUnitConvRate,
								MathContext.DECIMAL128
							)
					}

					val warehousePrice = detail.productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO

					val convertedPurchasePrice =
						DocumentMath.roundToBigDecimal(
							warehousePrice.multiply(
								convertFactor,
								MathContext.DECIMAL128
							),
							2
						)

					val detailTotalsAllDiscount = (detail.netPriceAllDiscounts).subtract(
						convertedPurchasePrice,
						MathContext.DECIMAL128
					)

					// Markup percent is (net after all discounts - converted purchase) / purchase
					// * 100. For example, 100.00 against 80.00 gives 25.00. A zero purchase price
					// is replaced by 1.00 to avoid division by zero.
					val minMarkUpPercent =
						DocumentMath.roundToBigDecimal(
							detailTotalsAllDiscount.divide(
								if (BigDecimal.ZERO.compareTo(convertedPurchasePrice) == 0) DocumentMath.roundToBigDecimal(
									BigDecimal.ONE,
									2
								) else convertedPurchasePrice,
								MathContext.DECIMAL128
							)
								.multiply(
									BigDecimal(100),
									MathContext.DECIMAL128
								), 2
						)

					if (minMarkUpPercent < minimalMarkup) {
						detail.setisFlag(true)
						// Rows without productOpt are flagged and fail the check, but add no
						// message line.
						if (detail.productOpt != null) {
							if (messageBuilder == null) {
								messageBuilder = StringBuilder()
							}
							messageBuilder.append("- ")
							// String.format uses the default locale, so the decimal separator
							// follows the device settings.
							messageBuilder.append(
								String.format(
									"Minimalny narzut dla artykułu \"%s\" wynosi %.2f %% i jest większy niż prognozowany dla zatwierdzanej pozycji %.2f %%.",
									detail.productOpt?.name
										?: "", minimalMarkup, minMarkUpPercent
								)
							)
							messageBuilder.append("\n")
						}
						result = false
					}
				}
			}
		}
		// This overwrites any earlier text and stores null when no line was built. The early
		// returns above leave the previous text in place.
		setValidationText(messageBuilder)
		return result
	}

	private fun setValidationText(message: StringBuilder?) {
		_validationText = message
	}

	fun getValidationText(): StringBuilder? {
		return _validationText
	}
	//endregion

	@Throws(Exception::class)
	fun validateReservedUnitDivisible(): Boolean {

		val qtyDecParmVal: Int = ParameterManager.getInteger(
			ParameterType.QuantityDecPlaces
		) ?: 0

		if (qtyDecParmVal > 0) {
			val decimalPlaces: BigDecimal =
				BigDecimal(10).pow(qtyDecParmVal, MathContext.DECIMAL128)

			var result = true
			for (detail in _documentDetails) {

				detail.setisFlag(false)
				// Jeśli jednostka podstawowa pozycji jest niepodzielna
				val detailBaseUnit: ProductUnit? = detail.productUnit

				// A row without a product unit is treated as indivisible.
				if (detailBaseUnit == null || detailBaseUnit.divisible != true) {
					val reservedQuantity = detail.userReserved
					if (reservedQuantity != null) {

						// The fractional part is scaled by 10^places before rounding. For example,
						// 3 places and a reserved 2.5 gives 500, which is flagged. A negative
						// quantity gives a negative remainder and is not flagged.
						val remainder =
							reservedQuantity.remainder(BigDecimal.ONE).multiply(
								decimalPlaces,
								MathContext.DECIMAL128
							)
						if (DocumentMath.roundToBigDecimal(remainder, 2).compareTo(
								BigDecimal.ZERO
							) > 0
						) {
							detail.setisFlag(true)
							result = false
						}
					}
				}
			}
			return result
		}
		// When decimal places are zero or missing, the check passes without clearing any flags.
		return true
	}


	@Throws(Exception::class)
	fun validateUnitDivisible(): Boolean {

		// Pobranie liczby miejsc po przecinku
		val qtyDecParmVal: Int? =
			ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
		var result: Boolean = true

		var bmu: MeasureUnitRepository = MeasureUnitRepository(null)

		if (qtyDecParmVal != null && qtyDecParmVal > 0) {
			// Mnożnik do sprawdzania poprawności ilość po przecinku
			val decimalPlaces: BigDecimal =
				BigDecimal(10).pow(qtyDecParmVal, MathContext.DECIMAL128)
			// Pętla po pozycjach dokumentu

			for (detail in _documentDetails) {

				detail.setisFlag(false)

				// Jeśli jednostka podstawowa pozycji jest niepodzielna

				val isDivisible = if (detail.productUnit != null)
					// The product unit takes precedence. Otherwise the measure unit is looked up
					// by unitId, and a missing unitId or unit counts as indivisible.
					detail.productUnit?.divisible ?: false
				else
					detail.unitId?.let { unitId ->
						(bmu.find(
							EntityIdentity(
								"UnitId",
								unitId
							)
						) as MeasureUnit?)
							?.divisible ?: false
					} ?: false

				if (!isDivisible == true) {
					val userQuantity = detail.userQuantity
					if (userQuantity != null) {

						val remainder = userQuantity.remainder(BigDecimal.ONE).multiply(
							decimalPlaces,
							MathContext.DECIMAL128
						)

						if (DocumentMath.roundToBigDecimal(
								remainder,
								2
							).signum() > 0
						) {
							detail.setisFlag(true)
							result = false
						}
					}
				}
			}
		}
		return result
	}

	fun removeFromDescriptionValidationText(validText: String?, separatorInRemarks: String): String {

		// Null input gives an empty string.
		var txt = validText ?: return ""

		if (txt.length > 0) {
			var section = 0
			section = txt.indexOf(separatorInRemarks)

			// The text is cut at the first separator and trimmed. If the separator is absent or
			// sits at position 0, the text comes back unchanged and untrimmed.
			if (section > 0) {
				txt = txt.substring(0, section - 0)
				txt = txt.trim()
			}

		}
		return txt
	}
	//endregion
}
