/*
 * Maps a PIC_FROM source type to a new handler instance; the caller then sets its owner activity.
 */
package com.cyvatix.modules.picture;

public class PictureHandlerFactory {

	public static PictureHandler createHandler(int type) {
		PictureHandler handler = null;
		switch (type) {
		case PictureHandler.PIC_FROM_CAMERA:
			handler = new CameraHandler();
			break;
		case PictureHandler.PIC_FROM_GALLERY:
			handler = new GalleryHandler();
			break;
		case PictureHandler.PIC_FROM_DEFAULT:
			handler = new DefaultHandler();
			break;
		case PictureHandler.PIC_FROM_IMAGE_INPUT:
			handler = new ImageInputHandler();
			break;
		}
		// Returns null for any other type, including PIC_FROM_HAOYUN.
		return handler;
	}
	
}
