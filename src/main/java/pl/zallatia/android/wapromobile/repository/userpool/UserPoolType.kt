/*
 * Maps each user pool kind to a fixed integer code and back. getType scans the constants in
 * declaration order and falls back to Unknown when no code matches, so getType(7) gives DocDetail
 * and getType(99) gives Unknown.
 */
package pl.zallatia.android.wapromobile.repository.userpool

enum class UserPoolType(private val _value: Int) {

  Unknown(0),
  Customer(1),
  Contact(2),
  Route(3),
  DayReport(4),
  BankAccount(5),
  Document(6),
  DocDetail(7),
  Bill(8),
  FinDoc(9),
  FinDocDetail(10),
  SurveyResult(11),
  GeolocationLog(12),
  ProductCategory(13),
  Unit(14),
  ProductWarehouse(15),
  Product(16),
  Price(17),
  Company(18),
  PriceHistory(19),

  AttributeBinaryValue(20),
  Barcode(21),
  UserCustomer(22),
  AttributeBinaryValueSignature(23),
  SignatureAssignment(24),
  Location(25),
  LocationChangeLog(26),
  CustomerVatGroup(27),
  FlatLocationChangeLog(28),
  FavouriteProduct(29),
  LoyaltyRedemption(30);

  val value: Int
    get() = _value

  companion object {
    @JvmStatic
    fun getType(value: Int): UserPoolType {
      var result: UserPoolType = Unknown
      val size = values().size
      var index = 0
      // The loop stops at the first match. A code of 0 matches Unknown itself, so the scan runs to
      // the end and still returns Unknown.
      while (index < size && result == Unknown) {
        val item = values()[index];
        if (item.value == value)
          result = item
        index++
      }
      return result
    }
  }
}
