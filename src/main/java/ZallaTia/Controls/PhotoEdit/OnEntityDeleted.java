/*
 * Callback receiving the deleted content item; it may throw.
 */
package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Common.Files.IContentItem;

public interface OnEntityDeleted
{
	void deleted(IContentItem item) throws Exception;
}
