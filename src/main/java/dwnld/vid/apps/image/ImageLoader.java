/*
 * Makes the thumbnail synchronously on the calling thread. The platform decodes a small MINI_KIND
 * frame from the video file, then extractThumbnail scales and centre-crops it to a size x size
 * square.
 */
package dwnld.vid.apps.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

/**
 * Puts a video's thumbnail, cut to size x size, on an ImageView. A file that cannot be decoded
 * leaves the view empty.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void displayImage(ImageView view, String path, int size, int sample, int type) {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		// Null when no frame could be decoded. Passing null on still clears any image the view
		// held before.
		if (thumb != null)
			thumb = ThumbnailUtils.extractThumbnail(thumb, size, size);
		view.setImageBitmap(thumb);
	}
}
