package ZallaTia.Common.Controller.Photo;

/** A photo was taken or picked; photo is null when none was obtained. */
public interface OnSelectedPhoto
{
	void selectedPhoto(PhotoFile photo, int choice) throws Exception;
}
