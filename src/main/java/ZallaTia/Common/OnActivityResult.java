/*
 * Callback for a finished started activity, with request code, result code and returned intent; it
 * may throw.
 */
package ZallaTia.Common;

import android.content.Intent;

public interface OnActivityResult
{
	void closed(int requestCode, int resultCode, Intent data) throws Exception;
}
