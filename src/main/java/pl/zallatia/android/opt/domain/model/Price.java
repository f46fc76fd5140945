/*
 * Holds net and gross prices and their currency net and gross counterparts as plain doubles, each
 * 0.0 until set. No setter checks or relates them. The document lines adapter reads net and gross
 * from the service's price.
 */
package pl.zallatia.android.opt.domain.model;

public class Price {
    private double netPrice;
    private double grossPrice;
    private double currencyNetPrice;
    private double currencyGrossPrice;

    public double getNetPrice() { return netPrice; }
    public void setNetPrice(double value) { netPrice = value; }
    public double getGrossPrice() { return grossPrice; }
    public void setGrossPrice(double value) { grossPrice = value; }
    public double getCurrencyNetPrice() { return currencyNetPrice; }
    public void setCurrencyNetPrice(double value) { currencyNetPrice = value; }
    public double getCurrencyGrossPrice() { return currencyGrossPrice; }
    public void setCurrencyGrossPrice(double value) { currencyGrossPrice = value; }
}
