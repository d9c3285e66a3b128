/*
 * Decodes the image file at a path into a Drawable sized by the given width and height, run as a
 * task on a task pool.
 */
package com.obnonor.lib.cache.image;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.utils.ImageUtil;

public class ImageDecodeTask extends SixTask {
	
	String mPath;
	int mWidth;
	int mHeight;
	boolean mRough;
	
	public ImageDecodeTask(String path, int width, int height, boolean rough) {
		super(path);
		mPath = path;
		mWidth = width;
		mHeight = height;
		mRough = rough;
	}

	@Override
	public boolean exec() {
		Drawable drawable = ImageUtil.ResizeDrawable(mPath, mWidth, mHeight, mRough);
		// Left in the inherited item field for listeners to read; success means a non-null result.
		item = drawable;
		if (drawable != null)
			return true;
		return false;
	}

	@Override
	public boolean onStop() {
		return false;
	}
}
