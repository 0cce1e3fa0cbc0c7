/*
 * Loads the picture named in the starting Intent at a reduced size and shows it in a CropView,
 * which keeps a fixed-shape frame in picture pixels. On save, the framed part is written back over
 * the same file as JPEG. onCreate reads the extras and builds the view. onSaveClick takes the
 * frame from the view, cuts it from the loaded bitmap and may scale it. Every exit path calls
 * setResult before finish. The crop is cut from the downsampled bitmap, not from the full-size
 * file.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import unnamed.R;

/**
 * The photo crop screen. Extras: "image-path" (the picture, overwritten with the cropped one),
 * "aspectX"/"aspectY" (the shape of the crop, 1:1 when not given) and "scale" (the crop may be
 * scaled down to "outputX"/"outputY" when those are given). The crop frame starts as the largest
 * frame of that shape in the middle of the picture and can be dragged; "save" returns RESULT_OK
 * with "image-path", back or "cancel" RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private static final int MAX_IMAGE_SIZE = 1024;

	private String imagePath;
	private boolean scale;
	private int outputX, outputY;
	private Bitmap bitmap;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		scale = intent.getBooleanExtra("scale", false);
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);

		// A null path or a file that cannot be decoded ends the screen as canceled before any view
		// is built.
		bitmap = loadBitmap(imagePath);
		if (bitmap == null) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}

		// Non-positive aspect values become 1, because CropView divides by both of them.
		cropView = new CropView(this, bitmap, aspectX > 0 ? aspectX : 1, aspectY > 0 ? aspectY : 1);
		((FrameLayout) findViewById(R.id.crop_image_container)).addView(cropView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Decodes the picture at most MAX_IMAGE_SIZE pixels on its longer side.
	 */
	private static Bitmap loadBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sampleSize = 1;
		// Halves until the longer side fits, using integer division: for 3000x2000 the checks are
		// 3000, 1500 and 750, giving a sampleSize of 4. If the bounds pass could not read the
		// file, the sizes are not positive, the loop does not run and the second decode decides
		// the result.
		while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public void onSaveClick(View view) {
		Rect crop = cropView.getCropRect();
		// The rectangle is in the loaded bitmap's pixels, which getCropRect has already clamped to
		// its bounds.
		Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		// Scaling needs the flag and both sizes to be positive, and it may change the crop's shape
		// to outputX:outputY.
		if (scale && outputX > 0 && outputY > 0) {
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		try {
			// Overwrites the input file in place, so the picture returned under "image-path" is
			// the same path that was passed in.
			FileOutputStream out = new FileOutputStream(imagePath);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			// A write failure reports cancel, so the caller does not read a half-written file as a
			// result.
			e.printStackTrace();
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("image-path", imagePath);
		setResult(RESULT_OK, result);
		finish();
	}

	public void onCancelClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Shows the picture fitted to the view, dims everything outside the crop frame and moves the
	 * frame with the finger. The frame is kept in picture pixels.
	 */
	static class CropView extends View {

		/**
		 * viewScale is screen pixels per picture pixel. onDraw sets it, and onTouchEvent divides
		 * by it, so it stays 1 until the first draw.
		 */
		private final Bitmap image;
		private final RectF crop;
		private final Paint dimPaint = new Paint();
		private final Paint framePaint = new Paint();
		private final RectF shown = new RectF();
		private float viewScale = 1f;
		private float lastX, lastY;

		CropView(Context context, Bitmap image, int aspectX, int aspectY) {
			super(context);
			this.image = image;
			float width = image.getWidth();
			// For an 800x600 picture at 1:1 the width starts at 800. The height of 800 exceeds
			// 600, so the frame becomes 600x600 with left 100 and top 0.
			float height = width * aspectY / aspectX;
			if (height > image.getHeight()) {
				height = image.getHeight();
				width = height * aspectX / aspectY;
			}
			float left = (image.getWidth() - width) / 2f;
			float top = (image.getHeight() - height) / 2f;
			crop = new RectF(left, top, left + width, top + height);
			dimPaint.setColor(Color.argb(125, 50, 50, 50));
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(3f);
		}

		Rect getCropRect() {
			// Edges are rounded to whole pixels, and the intersection trims any rounding that
			// would reach past the picture.
			Rect r = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
			r.intersect(0, 0, image.getWidth(), image.getHeight());
			return r;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}
			// The scale fits the whole picture inside the view: a 600x800 picture in a 1080x1920
			// view takes min(1.8, 2.4) = 1.8.
			viewScale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
			float w = image.getWidth() * viewScale;
			float h = image.getHeight() * viewScale;
			shown.set((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
			canvas.drawBitmap(image, null, shown, null);

			RectF frame = new RectF(shown.left + crop.left * viewScale, shown.top + crop.top * viewScale,
					shown.left + crop.right * viewScale, shown.top + crop.bottom * viewScale);
			// The top and bottom strips span the full width and the side strips only the frame's
			// height, so the translucent paint never covers a corner twice.
			canvas.drawRect(shown.left, shown.top, shown.right, frame.top, dimPaint);
			canvas.drawRect(shown.left, frame.bottom, shown.right, shown.bottom, dimPaint);
			canvas.drawRect(shown.left, frame.top, frame.left, frame.bottom, dimPaint);
			canvas.drawRect(frame.right, frame.top, shown.right, frame.bottom, dimPaint);
			canvas.drawRect(frame, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getX();
					lastY = event.getY();
					return true;
				case MotionEvent.ACTION_MOVE:
					// Finger movement in screen pixels becomes picture pixels. At a viewScale of
					// 2, a 10 px drag moves the frame 5.
					float dx = (event.getX() - lastX) / viewScale;
					float dy = (event.getY() - lastY) / viewScale;
					lastX = event.getX();
					lastY = event.getY();
					// The frame moves inside the picture only.
					dx = Math.max(-crop.left, Math.min(dx, image.getWidth() - crop.right));
					dy = Math.max(-crop.top, Math.min(dy, image.getHeight() - crop.bottom));
					crop.offset(dx, dy);
					invalidate();
					return true;
				default:
					// Every event is consumed. Returning true on ACTION_DOWN is what keeps the
					// later moves of the gesture coming here.
					return true;
			}
		}
	}
}
