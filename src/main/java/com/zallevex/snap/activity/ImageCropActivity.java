/*
 * Lets the user position a photo under a square crop frame and saves the framed pixels as a JPEG.
 * onCreate decodes the file named by the "path" extra at roughly screen size, turns it upright
 * from its EXIF orientation, and waits for the first layout before laying a CropView over the
 * window. Once that view reports ready, drawMatrix is set so the image fills the frame. Touches on
 * the image then pan or pinch-zoom drawMatrix, with savedMatrix as the snapshot taken when a
 * gesture starts. The finish button captures the window, cuts out the frame rectangle, writes it
 * to cropPath and returns that path as the result.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallevex.snap.R;
import com.zallevex.snap.widget.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends BaseActivity implements View.OnTouchListener {
    private FrameLayout containerLayout;

    private ImageView imageView;
    private CropView cropView;

    private Bitmap sourceBitmap;
    private String imagePath;
    /**
     * Current image transform applied to imageView; first set in onCropViewReady, then changed by
     * onTouch.
     */
    private Matrix drawMatrix = new Matrix();
    /**
     * Copy of drawMatrix taken when a drag or pinch starts; each move rebuilds drawMatrix from it,
     * so changes don't pile up event by event.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Display size in pixels, filled by initScreenSize and used as the target size for decoding.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;

    /**
     * Output file in the root of external storage; every crop overwrites it, and this path is
     * returned in the "path" extra.
     */
    public String cropPath = Environment.getExternalStorageDirectory().getPath() + "/crop.jpg";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Gesture state: DRAG after one finger goes down, ZOOM after a second finger lands more than
     * 10 px away, NONE after any finger lifts.
     */
    private int touchMode = NONE;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the zoom factor is the current spacing divided by this.
     */
    private float oldDist = 1f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        // Must run before decoding, because the screen size is the decode target.
        initScreenSize();
        imagePath = getIntent().getStringExtra("path");
        // Null when the file can't be decoded; the activity then finishes.
        sourceBitmap = decodeSampledBitmap(imagePath, screenWidth, screenHeight);
        int angle = getExifRotation(imagePath);
        if (sourceBitmap != null) {
            if (angle != 0) {
                // Rotating allocates a new bitmap; at 90 or 270 degrees width and height swap, so
                // the later fitting works on the upright size.
                sourceBitmap = rotateBitmap(angle, sourceBitmap);
            }
        } else {
            finish();
        }

        containerLayout = findViewById(R.id.container_fl);
        imageView = findViewById(R.id.img_iv);
        imageView.setOnTouchListener(this);
        // getTop() of the image view is only meaningful after layout, so the crop overlay is built
        // on the first global layout pass.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the overlay is set up once and not again on later layout
                // passes.
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The image view's top offset is handed to CropView as the height of the bar above
                // the picture.
                setupCropView(imageView.getTop(), sourceBitmap);
            }
        });

        findViewById(R.id.back_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the cropped pixels to cropPath before that path is returned.
                captureCropArea();
                Intent intent = new Intent();
                intent.putExtra("path", cropPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
    
    /**
     * Decodes at reduced size when both sides are at least the target size, else at full size. The
     * bounds-only pass reads the dimensions without allocating pixels. The scale is the longer
     * source side over the matching target side, and inSampleSize is its integer part plus one:
     * 4000x3000 against 1080x1920 gives 4000/1080 ≈ 3.7, a sample size of 4 and a 1000x750 bitmap.
     * An 800x2000 image fails the size test, keeps scale 0 and decodes at sample size 1. Any
     * exception is printed and null returned.
     */
    public Bitmap decodeSampledBitmap(String path, int width, int height) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            
            double scale = 0.0;
            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;
            if (srcWidth >= width && srcHeight >= height) {
                if (srcWidth > srcHeight) {
                    scale = (double) srcWidth / width;
                    // The other target side is recomputed so the aspect ratio is kept.
                    height = (int) (srcHeight / scale);
                } else {
                    scale = (double) srcHeight / height;
                    width = (int) (srcWidth / scale);
                }
            } else {
                width = srcWidth;
                height = srcHeight;
            }
            
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = (int) scale;
            decodeOptions.inSampleSize += 1;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.outHeight = height;
            decodeOptions.outWidth = width;
            bitmap = BitmapFactory.decodeFile(path, decodeOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * Builds the overlay with a 1:1 frame and adds it over the whole window; the image is placed
     * only when CropView calls back, because the frame's size and position are known only then.
     */
    private void setupCropView(int marginTop, final Bitmap bitmap) {
        cropView = new CropView(this);
        cropView.setCutRatio(1.0);
        cropView.setCustomTopBarHeight(marginTop);
        cropView.setCropCallback(new CropView.CropCallback() {
            @Override
            public void onCropViewReady() {
                // Refreshes the frame measurements read just below.
                cropView.updateCutArea();

                final double CUT_VIEW_OFFSET = 50;

                int cutHeight = cropView.getCutHeight();
                // Fifty pixels are added to the frame width used for fitting, so width-fitted
                // images come out slightly wider than the frame.
                int cutWidth = (int) (cropView.getCutWidth() + CUT_VIEW_OFFSET);
                int cutCenterX = cropView.getCutLeftMargin() + cutWidth / 2;
                int cutCenterY = cropView.getCutTopMargin() + cutHeight / 2;

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // Portrait or square images are fitted by width and landscape ones by height, so
                // the shorter side spans the frame. Example: an 810x1080 image with a 1000 px
                // frame gives cutWidth 1050 and scale 1050/810 ≈ 1.30; a 1080x810 image with
                // cutHeight 1000 gives 1000/810 ≈ 1.23.
                float bitmapScale = cutWidth * 1.0f / bitmapWidth;

                if (bitmapWidth > bitmapHeight) {
                    bitmapScale = cutHeight * 1.0f / bitmapHeight;
                }
                float bitmapCenterX = (float) (bitmapWidth / 2);
                // Vertical centre of the scaled image sitting below the top bar; the image is
                // shifted only vertically, by the distance from this centre to the frame centre.
                float bitmapCenterY = bitmapHeight * bitmapScale / 2
                        + cropView.getCustomTopBarHeight();

                // The MATRIX scale type is needed for setImageMatrix to take effect.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);

                // Scale first, then translate, so the shift is in screen pixels and is not itself
                // scaled.
                drawMatrix.postScale(bitmapScale, bitmapScale);
                drawMatrix.postTranslate(0, cutCenterY - bitmapCenterY);
                imageView.setImageMatrix(drawMatrix);
                imageView.setImageBitmap(bitmap);
            }
        });

        // Added on top of the existing layout, covering the full window.
        addContentView(cropView, 
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Consumes every touch on the image; each event ends by pushing drawMatrix to the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v; 
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Snapshot and anchor for the drag; later moves translate by the total offset from
            // startPoint.
            savedMatrix.set(drawMatrix);
            startPoint.set(event.getX(), event.getY());
            touchMode = DRAG;
            break;
        case MotionEvent.ACTION_UP:
        // Lifting any finger stops the gesture; the remaining finger does nothing until a new
        // touch begins.
        case MotionEvent.ACTION_POINTER_UP:
            touchMode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Pinches that start with the fingers 10 px or closer are ignored, keeping oldDist
            // well away from zero in the division below.
            oldDist = spacing(event);
            if (oldDist > 10f) {
                savedMatrix.set(drawMatrix);
                calcMidPoint(midPoint, event);
                touchMode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (touchMode == DRAG) {
                // Rebuilt from the snapshot each time, so the offset is the whole distance from
                // the gesture start.
                drawMatrix.set(savedMatrix);
                drawMatrix.postTranslate(event.getX() - startPoint.x, event.getY()
                        - startPoint.y);
            } else if (touchMode == ZOOM) {
                float newDist = spacing(event);
                if (newDist > 10f) {
                    drawMatrix.set(savedMatrix);
                    // Fingers 200 px apart at the start and 300 px now give a factor of 1.5 around
                    // the starting midpoint.
                    float scale = newDist / oldDist;
                    drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }
            }
            break;
        default:
            break;
        }
        view.setImageMatrix(drawMatrix);
        return true;
    }

    /**
     * Straight-line distance between the first two pointers; only called while at least two are
     * down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into point, reusing the caller's object.
     */
    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
    /**
     * Returns a new bitmap rotated clockwise by degree; createBitmap sizes it to hold the rotated
     * content.
     */
    private Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
    }
    
    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; normal, mirrored or missing
     * orientations and read errors all give 0.
     */
    private int getExifRotation(String filepath) {
        try {
            ExifInterface exifInterface = new ExifInterface(filepath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            }
            return rotate;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Cuts from a capture of the whole window, so the result is what is on screen. The frame's top
     * margin is offset by rect.top, the top of the visible window area: with a 72 px status bar
     * and a 300 px top margin the cut starts at y 372.
     */
    private Bitmap captureCropArea() {
        View cacheView = getWindow().getDecorView();
        cacheView.setDrawingCacheEnabled(true);
        cacheView.buildDrawingCache();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int top = rect.top;
        Bitmap cacheBitmap = cacheView.getDrawingCache();
        Bitmap bitmap =
                Bitmap.createBitmap(cacheBitmap, 
                        cropView.getCutLeftMargin(),
                        top + cropView.getCutTopMargin(), 
                        cropView.getCutWidth(), 
                        cropView.getCutHeight());
        saveBitmap(bitmap);
        // Releases the window's drawing cache once the cut has been saved.
        cacheView.destroyDrawingCache();
        return bitmap;
    }
    
    /**
     * Writes the bitmap to cropPath as a JPEG at quality 100, truncating any existing file.
     * Compression runs outside the try, and flush or close errors are only printed.
     */
    public void saveBitmap(Bitmap bitmap) {
        File file = new File(cropPath);
        FileOutputStream out = null;
        try {
            // If the file cannot be created or opened, nothing is written.
            file.createNewFile();
            out = new FileOutputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
