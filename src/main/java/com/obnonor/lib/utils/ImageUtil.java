/*
 * Converts between Bitmap, PNG bytes and Drawable, and scales images read from a file path or an
 * http URL. The file-based ResizeBitmap decodes twice through loadBitmap. The first pass reads
 * only the bounds to pick a power-of-two sample size, and the second decodes the pixels at that
 * size. Unless sampling alone is asked for, the result is then stretched to the exact size by the
 * Bitmap-based ResizeBitmap. The ResizeDrawable overloads wrap that result, and http sources have
 * their path encoded by UrlUtil before the request.
 */
package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUtil {
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array yields null without calling the decoder; the decoder also returns null
		// for bytes it cannot read.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} else {
			return null;
		}
	}

	public static Bitmap DrawableToBitmap(Drawable drawable) {
		// opaque drawables use RGB_565, all others ARGB_8888
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the bitmap size, or the drawable draws into whatever bounds it had
		// before, possibly none.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	};

	// 把根据Bitmap转换成Drawable返回
	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		return (bitmap == null ? null : new BitmapDrawable(bitmap));
	};

	/***
	 * 图片的缩放方法
	 * 
	 * @param bitmap
	 *            ：源图片资源
	 * @param newWidth
	 *            :缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return 返回缩放后图片
	 */
	public static Bitmap ResizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Float division keeps fractional factors; for a 400x300 source and a 200x200 target they
		// are 0.5 and about 0.667, so the aspect ratio is not kept.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight); // 设置缩放
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
		return newBitmap;
	}

	/***
	 * 图片的缩放方法
	 * 
	 * @param fileName
	 *            ：源图片文件完整路径
	 * @param newWidth
	 *            :缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return 返回缩放后图片
	 */
	public static Bitmap ResizeBitmap(String fileName, int newWidth,
			int newHeight) {
		return ResizeBitmap(fileName, newWidth, newHeight, false);
	}

	public static Bitmap ResizeBitmap(String fileName, int newWidth,
			int newHeight, boolean bSampleOnly) {
		// 以下是对图片的缩小处理
		int iSampleSize = 1;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This pass fills only outWidth and outHeight and allocates no pixels.
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = loadBitmap(fileName,opts);
		// If the bounds pass reported no size, a fixed sample size of 4 is used.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			iSampleSize = 4;
		} else {
			int sampledWidth = opts.outWidth;
			int sampledHeight = opts.outHeight;
			// Halves until both sides fit: for 1000x800 into 200x200 the steps are 500x400,
			// 250x200 and 125x100, giving a sample size of 8.
			while (sampledWidth > newWidth || sampledHeight > newHeight) {
				iSampleSize *= 2;
				sampledWidth /= 2;
				sampledHeight /= 2;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.outWidth = 0;
		opts.outHeight = 0;
		opts.inSampleSize = iSampleSize;
		bitmap = loadBitmap(fileName,opts);
		
		// With bSampleOnly the result is only subsampled, for example to 125x100 above, and is not
		// stretched to the requested size.
		if (bSampleOnly) 		return bitmap;
		if (bitmap == null) 		return null;
			return ResizeBitmap(bitmap, newWidth, newHeight);
	}

	/***
	 * 图片的缩放方法
	 * 
	 * @param fileName
	 *            ：源图片文件
	 * @param newWidth
	 *            :缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return 返回缩放后图片
	 */
	public static Drawable ResizeDrawable(String fileName, int newWidth,
			int newHeight) {
		return ResizeDrawable(fileName, newWidth, newHeight, false);
	}

	public static Drawable ResizeDrawable(String fileName, int newWidth,
			int newHeight, boolean bSampleOnly) {
		return BitmapToDrawable(ResizeBitmap(fileName, newWidth, newHeight,
				bSampleOnly));
	}

	private static Bitmap loadBitmap(String fileName,BitmapFactory.Options opts){
		if (fileName.startsWith("http://")) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String realUrl = fileName.substring(7); //remove "http://"
				String rootUrl = realUrl.substring(0, realUrl.indexOf("/") + 1); 
				String urlPath = realUrl.substring(realUrl.indexOf("/") + 1);
				HttpGet request = new HttpGet("http://"+ rootUrl +UrlUtil.encodePath(urlPath));
				LogUtil.d("http://"+ rootUrl +UrlUtil.encodePath(urlPath));
				HttpResponse response = httpclient.execute(request);
				InputStream input = response.getEntity().getContent();
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					httpclient.getConnectionManager().shutdown(); // closes the response's connection
				}
			} catch (Exception ex) {
				// Any failure in the request or the decoding is logged, and the method returns
				// null.
				LogUtil.e("ImageLoadTask", ex.toString());
			}
			return null;
		} else {
			try {
				// When opts.inJustDecodeBounds is set, decodeFile returns null and only fills the
				// out fields.
				return BitmapFactory.decodeFile(fileName, opts);
			} catch (Exception ex) {
				LogUtil.e("ImageLoadTask", ex.toString());
			}
			return null;
		}
	}
}
