/*
 * The four display states of a control: valid, invalid, selected or disabled.
 */
package ZallaTia.Common.Theme.Enums;

public enum ControlState
{
	Valid, Invalid, Selected, Disabled
}
