/*
 * Callback for the search button; it returns a boolean and may throw.
 */
package ZallaTia.Common;

public interface OnSearchButtonPressed
{
	boolean pressed() throws Exception;
}
