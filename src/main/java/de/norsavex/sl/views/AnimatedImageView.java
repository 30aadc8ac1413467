/*
 * Shows a square bitmap that can be scrambled into a grid of tiles and restored, optionally
 * sliding each tile between its home cell and its scrambled cell. The image is scaled to a square
 * side, cut into rows × rows tiles, and the order of the images list decides which cell each tile
 * occupies. The message holds the scrambled flag and that order as a comma-separated string, so a
 * later cut can restore the same arrangement. Callers set the message and image; switchImage flips
 * the flag and rebuilds the tiles, and onDraw either paints a static result or advances the slide
 * one step per frame.
 */
package de.norsavex.sl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import de.norrebex.slmapi.models.Message;
import de.norsavex.sl.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AnimatedImageView extends AppCompatImageView {

    /**
     * True while tiles are sliding; onDraw keeps invalidating until checkAnimationState finds
     * every tile at its destination.
     */
    private boolean animated = false;
    /**
     * Tiles in scrambled order: list index k is drawn in the cell at row k / rows, column k %
     * rows. Their bitmaps are recycled after each static draw, which onDraw detects and answers by
     * cutting again.
     */
    private ArrayList<ImagePiece> images;
    private Bitmap originalImage;
    private Message message;
    /**
     * Side of the square image in pixels, also the clip bounds; rounded down to a multiple of rows
     * when layout params exist.
     */
    private int size = 0;
    private boolean clearedView = true;

    private int rows;
    private static final int INVALID_VALUE = -1;
    private static final int ANIMATION_ENCRYPTING = 1;
    private static final int ANIMATION_DECRYPTING = 2;
    /**
     * Direction of the last animated frame. INVALID_VALUE means at rest, so a new cut starts tiles
     * at their home cells and setEncryption snaps them to their scrambled cells; any other value
     * makes a new cut keep each tile's drawn position, so a switch mid-slide reverses from there.
     */
    private int animationState = INVALID_VALUE;
    private static final float SPEED_DP = 6f;
    private float speed = SPEED_DP;
    /**
     * Side of one tile, size / rows: 280 px with 7 rows gives 40 px.
     */
    private int rowSize = 0;
    private boolean resizeToDefault = true;
    private int resizeSize = 0;
    private Path clipPath;

    /**
     * One tile: x and y are its home offset, pos its row-major home index, z its draw order (set
     * equal to pos), animationX/Y where it is drawn now and destX/Y where the slide takes it.
     */
    private class ImagePiece {
        int x = 0;
        int y = 0;
        int z = 0;
        float animationX = 0;
        float animationY = 0;
        int destX = 0;
        int destY = 0;
        int pos = 0;
        Bitmap img;

        ImagePiece(Bitmap img, int x, int y, int pos) {
            this.img = img;
            this.x = x;
            this.y = y;
            this.pos = pos;
        }

        public void setImage(Bitmap img) {
            this.img = img;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public ImagePiece setZ(int z) {
            this.z = z;
            return this;
        }

        public ImagePiece setAnimationX(float x) {
            this.animationX = x;
            return this;
        }

        public ImagePiece setAnimationY(float y) {
            this.animationY = y;
            return this;
        }

        public float getAnimationX() {
            return this.animationX;
        }

        public float getAnimationY() {
            return this.animationY;
        }

        public Bitmap getImage() {
            return this.img;
        }

        int getX() {
            return this.x;
        }

        int getY() {
            return this.y;
        }

        int getZ() {
            return this.z;
        }

        int getPos() {
            return this.pos;
        }
    }

    public AnimatedImageView(Context context) {
        super(context);
        init();
    }

    public AnimatedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        saveMeasuring();
        // Speed is 6 dp scaled by display density, e.g. 12 px per frame at density 2.
        speed = SPEED_DP * getContext().getResources().getDisplayMetrics().density;
    }

    public void switchImage(boolean animated) {
        if (message != null && originalImage != null) {
            this.animated = animated;
            // The flag flips before cutting, so the branches below and the next onDraw see the new
            // state.
            message.setEncrypted(!message.getEncrypted());
            rows = Preferences.getIntPreference(Preferences.imageRowsKey, 7, getContext());
            images = cutBitmapInPieces(originalImage, rows);
            if (this.message.getEncrypted()) {
                // Scrambling stores the new random order, so each scramble gives a fresh
                // arrangement.
                message.setImageEncryption(generateEncryption());
            } else {
                // Unscrambling restores the stored order so tiles start from the cells they were
                // shown in; the string is regenerated only when missing or when its count is not
                // rows * rows, e.g. a stored 49-entry string once rows is 5.
                if (message.getImageEncryption() == null || message.getImageEncryption().split(",").length != rows * rows) {
                    message.setImageEncryption(generateEncryption());
                } else {
                    setEncryption(message.getImageEncryption());
                }
            }
            invalidate();
        }

    }

    public void setResizeSize(int size) {
        this.resizeToDefault = false;
        this.resizeSize = size;
    }

    public void setOriginalImage(Bitmap bitmap) {
        this.clearedView = false;
        // At rest, the next cut starts from home cells instead of positions carried over from the
        // previous image.
        this.animationState = INVALID_VALUE;
        saveMeasuring();
        if (bitmap != null) {
            scaleAndSetImage(bitmap);
        } else {
            this.originalImage = null;
        }
        invalidate();
    }

    private void saveMeasuring() {
        if (resizeToDefault) {
            speed = SPEED_DP * getContext().getResources().getDisplayMetrics().density;
            size = (int) (140f * getContext().getResources().getDisplayMetrics().density);
        } else {
            final int DEFAULT_SIZE = 200;
            // Speed scales with the side relative to 200 dp, with density truncated to an int in
            // the divisor: 300 px at density 3 gives 300 / 600 × 6 × 3 = 9 px per frame.
            speed = (((float) resizeSize / (float) (DEFAULT_SIZE * (int) getContext().getResources().getDisplayMetrics().density)) * SPEED_DP) * getContext().getResources().getDisplayMetrics().density;
            size = resizeSize;
        }
        rows = Preferences.getIntPreference(Preferences.imageRowsKey, 7, getContext());
        if (getLayoutParams() != null) {
            // Rounds down to whole tiles so the grid leaves no strip: 367 px with 7 rows gives 52
            // × 7 = 364 px.
            int newWidthAndHeight = (size / rows) * rows;
            getLayoutParams().height = newWidthAndHeight;
            getLayoutParams().width = newWidthAndHeight;
            requestLayout();
            size = newWidthAndHeight;
        }
        float radius = 8f * getContext().getResources().getDisplayMetrics().density;
        RectF rect = new RectF(0, 0, size, size);
        clipPath = new Path();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    public void setClearedView(boolean cleared) {
        this.clearedView = cleared;
        invalidate();
    }

    private void scaleAndSetImage(Bitmap image) {
        if (image.getWidth() == size && image.getHeight() == size) {
            originalImage = image;
        } else {
            originalImage = Bitmap.createScaledBitmap(image, size, size, true);
        }
        rows = Preferences.getIntPreference(Preferences.imageRowsKey, 7, getContext());
        rowSize = size / rows;
        invalidate();
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only once an image is set and the view is not cleared; the view's own drawable is
        // still drawn afterwards by super.onDraw.
        if (originalImage != null && !clearedView) {
            canvas.clipPath(this.clipPath);
            if (message.getEncrypted()) {
                if (animated) {
                    for (int l = 0; l < images.size(); l++) {
                        // Painting goes by z, which equals pos, so tiles are layered in home order
                        // whatever the list order.
                        ImagePiece image = getImageByZ(l);
                        if (image != null) {
                            // A tile recycled by clearCache cannot be drawn; the slide stops and
                            // the next frame takes the static branch, which cuts afresh.
                            if (image.getImage().isRecycled()) {
                                animated = false;
                                animationState = INVALID_VALUE;
                                invalidate();
                                break;
                            }
                            // Destinations are set on the first frame of a scrambling slide only:
                            // list index 10 with 7 rows is row 1, column 3, so dest is (3 ×
                            // rowSize, rowSize).
                            if (animationState != ANIMATION_ENCRYPTING) {
                                int index = images.indexOf(image);
                                int i = index / rows;
                                int j = index % rows;
                                image.destX = rowSize * j;
                                image.destY = rowSize * i;
                            }
                            calculateAnimation(image);
                            canvas.drawBitmap(image.getImage(), image.getAnimationX(), image.getAnimationY(), null);
                        }
                    }
                    // The state is recorded after the frame so later frames keep these
                    // destinations; once animated is false the next frame draws statically.
                    checkAnimationState();
                    animationState = ANIMATION_ENCRYPTING;
                    invalidate();
                } else {
                    // After clearCache recycled the tiles, a new cut plus the stored order
                    // rebuilds the same arrangement, or stores a new one if the string does not
                    // fit the grid.
                    if (images == null || images.size() == 0 || images.get(0).getImage().isRecycled()) {
                        images = cutBitmapInPieces(originalImage, rows);
                        if (message.getImageEncryption() == null || message.getImageEncryption().split(",").length != rows * rows) {
                            message.setImageEncryption(generateEncryption());
                        } else {
                            setEncryption(message.getImageEncryption());
                        }
                    }
                    animationState = INVALID_VALUE;
                    canvas.drawBitmap(bitmapArrayToBitmap(images), 0f, 0f, null);
                    clearCache();
                }
            } else {
                if (animated) {
                    for (int l = 0; l < images.size(); l++) {
                        ImagePiece image = getImageByZ(l);
                        if (image != null) {
                            if (image.getImage().isRecycled()) {
                                animated = false;
                                animationState = INVALID_VALUE;
                                invalidate();
                                break;
                            }
                            if (animationState != ANIMATION_DECRYPTING) {
                                image.destX = image.getX();
                                image.destY = image.getY();
                            }
                            calculateAnimation(image);
                            canvas.drawBitmap(image.getImage(), image.getAnimationX(), image.getAnimationY(), null);
                        }
                    }
                    checkAnimationState();
                    animationState = ANIMATION_DECRYPTING;
                    invalidate();
                } else {
                    animationState = INVALID_VALUE;
                    canvas.drawBitmap(originalImage, 0f, 0f, null);
                    clearCache();
                }
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Exact float comparison works because calculateAnimation snaps to the destination instead of
     * overshooting.
     */
    private void checkAnimationState() {
        animated = false;
        for (ImagePiece ip : images) {
            if (ip != null) {
                if (ip.getAnimationX() != ip.destX || ip.getAnimationY() != ip.destY) {
                    animated = true;
                }
            }
        }
    }

    /**
     * Moves a tile at most speed pixels per axis per frame, snapping to the destination instead of
     * overshooting, e.g. at 18 px from 0 to 52: 18, 36, 52.
     */
    private void calculateAnimation(ImagePiece image) {
        /*x*/
        if (image.getAnimationX() != image.destX) {
            if (image.destX < image.getAnimationX()) {
                if (image.getAnimationX() - speed < image.destX) {
                    image.setAnimationX(image.destX);
                } else {
                    image.setAnimationX(image.getAnimationX() - speed);
                }
            } else {
                if (image.getAnimationX() + speed > image.destX) {
                    image.setAnimationX(image.destX);
                } else {
                    image.setAnimationX(image.getAnimationX() + speed);
                }
            }
        }
        /*y*/
        if (image.getAnimationY() != image.destY) {
            if (image.getAnimationY() < image.destY) {
                if (image.getAnimationY() + speed > image.destY) {
                    image.setAnimationY(image.destY);
                } else {
                    image.setAnimationY(image.getAnimationY() + speed);
                }
            } else {
                if (image.getAnimationY() - speed < image.destY) {
                    image.setAnimationY(image.destY);
                } else {
                    image.setAnimationY(image.getAnimationY() - speed);
                }
            }
        }
    }

    /**
     * Recycles the bitmaps but keeps the list, so users of a tile must check isRecycled first.
     */
    private void clearCache() {
        if(images != null) {
            for (ImagePiece image : images) {
                image.getImage().recycle();
            }
        }
    }

    /**
     * Cuts row-major tiles of side rowSize, so rowSize must already be set by scaleAndSetImage;
     * pos runs from 0 to divider² − 1 and also becomes z.
     */
    public ArrayList<ImagePiece> cutBitmapInPieces(Bitmap bitmap, int divider) {
        ArrayList<ImagePiece> bitmapArray = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < divider; i++) {
            for (int j = 0; j < divider; j++) {
                float animX = rowSize * j;
                float animY = rowSize * i;
                // During a slide the position of the old tile with the same pos is carried over;
                // at rest a tile starts at its home cell.
                if (images != null && images.size() > 0 && animationState != INVALID_VALUE) {
                    for (ImagePiece image : images) {
                        if (image.getPos() == pos) {
                            animX = image.getAnimationX();
                            animY = image.getAnimationY();
                            break;
                        }
                    }
                }
                bitmapArray.add(new ImagePiece(Bitmap.createBitmap(bitmap, rowSize * j, rowSize * i, rowSize, rowSize), j * rowSize, i * rowSize, pos).setAnimationX(animX).setAnimationY(animY).setZ(pos));
                pos++;
            }
        }
        shuffleList(bitmapArray);
        return bitmapArray;
    }

    /**
     * Paints the first rows × rows entries row-major into a size × size RGB_565 bitmap, which
     * keeps no alpha; an empty list yields a 1 × 1 bitmap.
     */
    public Bitmap bitmapArrayToBitmap(ArrayList<ImagePiece> bitmapArray) {
        Bitmap bitmap;
        if (bitmapArray.size() > 0) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            int arrayItem = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < rows; j++) {
                    if (bitmapArray.get(arrayItem).getImage().isRecycled()) {
                        canvas.drawBitmap(Bitmap.createBitmap(bitmapArray.get(arrayItem).getImage()), rowSize * j, rowSize * i, null);
                    } else {
                        canvas.drawBitmap(bitmapArray.get(arrayItem).getImage(), rowSize * j, rowSize * i, null);
                    }
                    arrayItem++;
                }
            }
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }
        return bitmap;
    }

    private void shuffleList(ArrayList<ImagePiece> list) {
        do {
            Collections.shuffle(list);
        } while (!isWellShuffled(list));
    }

    /**
     * True only when no tile sits at the index equal to its pos: for four tiles 2,0,3,1 passes,
     * while 2,1,3,0 fails on pos 1 at index 1.
     */
    private boolean isWellShuffled(ArrayList<ImagePiece> list) {
        boolean wellShuffled = true;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPos() == i) {
                wellShuffled = false;
                break;
            }
        }
        return wellShuffled;
    }

    private ImagePiece getImageByZ(int z) {
        for (ImagePiece ip : images) {
            if (ip.getZ() == z) {
                return ip;
            }
        }
        return null;
    }

    /**
     * Joins each tile's pos in list order with commas, e.g. 2,0,3,1 for a 2 × 2 grid;
     * setEncryption reads the same format back.
     */
    public String generateEncryption() {
        String encryptionCode = "";
        for (ImagePiece ip : images) {
            if (encryptionCode.equals(""))
                encryptionCode += String.valueOf(ip.getPos());
            else
                encryptionCode += "," + String.valueOf(ip.getPos());
        }
        return encryptionCode;
    }

    public void setEncryption(String encryption) {
        ArrayList<ImagePiece> parsedList = new ArrayList<>();
        // Integer.parseInt throws NumberFormatException on a non-numeric entry; entries matching
        // no tile are dropped, so the list can come out shorter than the grid.
        String[] codes = encryption.split(",");
        for (String c : codes) {
            for (ImagePiece ip : images) {
                if (ip.getPos() == Integer.parseInt(c)) {
                    parsedList.add(ip);
                    break;
                }
            }
        }
        images = parsedList;
        // At rest tiles jump to their new cells; mid-slide their drawn positions stay so the slide
        // continues from there.
        if (animationState == INVALID_VALUE) {
            synchronizePosAndAnimation();
        }
    }

    /**
     * Places each tile at the cell of its list index, stepping by the tile's width and height,
     * which equal rowSize.
     */
    private void synchronizePosAndAnimation() {
        for (int l = 0; l < images.size(); l++) {
            ImagePiece image = images.get(l);
            int i = l / rows;
            int j = l % rows;
            image.setAnimationX(image.getImage().getWidth() * j);
            image.setAnimationY(image.getImage().getHeight() * i);
        }
    }

    @SuppressWarnings("unused")
    public Message getMessage() {
        return message;
    }

}
