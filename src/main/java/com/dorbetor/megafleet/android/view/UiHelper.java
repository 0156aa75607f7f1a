package com.dorbetor.megafleet.android.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Drawing helpers that touch no views, so they may run off the UI thread.
 */
public final class UiHelper {
	private UiHelper() {
	}

	/**
	 * Returns a new size x size bitmap holding the centre square of source as a circle, ringed by
	 * a border borderWidth pixels wide in borderColor (no border for 0). source is not changed.
	 */
	public static Bitmap getCroppedBitmap(Bitmap source, int size, int borderWidth, int borderColor) {
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The circle fills the whole bitmap.
		float radius = size / 2f;

		// The centre square is shifted to the origin and then scaled to size. Example: a 200x100
		// source with size 50 gives side 100, a shift of (-50, 0) and a scale of 0.5.
		int side = Math.min(source.getWidth(), source.getHeight());
		float scale = (float) size / side;
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
		matrix.postScale(scale, scale);
		// CLAMP repeats the edge pixels where rounding leaves a sliver outside the source.
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (borderWidth > 0) {
			paint.setColor(borderColor);
			// The border is a full disc in borderColor. The image disc is drawn on top of it,
			// smaller by borderWidth, so only a ring of the border shows.
			canvas.drawCircle(radius, radius, radius, paint);
		}
		paint.setShader(shader);
		// A border wider than the radius gives a zero image radius, never a negative one.
		canvas.drawCircle(radius, radius, Math.max(radius - borderWidth, 0), paint);

		return result;
	}
}
