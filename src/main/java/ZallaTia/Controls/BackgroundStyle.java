/*
 * Names of the background styles a control can use; the enum carries no values of its own.
 */
package ZallaTia.Controls;

public enum BackgroundStyle
{
	Dashboard, AddressOld, Address, ButtonDefault, Button, Error, Frame, WaproGray, WaproWhite, YellowBackground,
	GradientGreyBackground, GradientBlueBackground, GradientBlueBrightBackgroud, GradientBrightBackground,
	HeaderDark, HeaderBright, HeaderError, HeaderFiltered, HeaderToolbar
}
