/*
 * Success and error-message callbacks for a web service response.
 */
package pl.zallatia.android.wapromobile.synchronize

interface OnWebServiceResponse {
    @Throws(Exception::class)
    fun onOk()

    @Throws(Exception::class)
    fun onError(message: String)
}
