/*
 * Turns touch events on a note grid into a long-press drag of one item onto a colour strip or a
 * trash panel. onDragDrop is fed each MotionEvent. On DOWN it records the position and posts a 250
 * ms check. If the finger is still down and has moved less than 10 px, and the pressed item's tag
 * parses to a positive id, the drag starts: the device vibrates, the drag panel and its colour
 * items are built from the callback on first use, and the item is snapshotted into a floating
 * NxDragView. MOVE moves that view and reports enter, over and exit on the drop items. UP passes
 * the drop target to Callback.onEndDragDrop and ends the drag. The gesture state is shared through
 * fields such as isDragging, onTouchDownStart and mLastDropTarget.
 */
package org.cydelin.nx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

/**
 * 處理拖拽行為的核心類別
 * <pre>
 * 拖拽順序
 * 1. onDragDrop 的 Down：記錄按下位置，onTouchDownStart: true，延遲 250ms 檢查長按
 * 2. Runnable 長按成立：isDragging: true，顯示拖拽面板
 * 3. 拖拽移動 onDragDrop 的 Move：移動拖拽圖並通知落點項目
 * 4. 拖拽放下 onDragDrop 的 Up：處理落點，isEndDrag: true
 * </pre>
 */
public class NxDragController {

  private static final String TAG = "NxDragController";
  private final Context context;
  private final Callback callback;

  /** 跟隨手指移動的拖拽圖 */
  private NxDragView mDragView;
  /** 啟動了拖拽行為的子項目 */
  private NxGridItem mDragSource;
  /** 上一次經過的落點項目 */
  private NxDropItem mLastDropTarget;
  /**
   * A scratch array reused for screen coordinates by findDropTarget and startDragSetting; each
   * call overwrites it, so its contents are not kept between calls.
   */
  private final int[] mCoordinatesTemp = new int[2];
  /**
   * A reused rect, so no allocation is needed on every move event.
   */
  private final Rect mRectTemp = new Rect();
  /**
   * The threshold in raw pixels for dragWithinArea: a finger that ends 14 px from the press still
   * counts as within the area, one that ends 15 px away does not.
   */
  private static final int ON_CLICK_AREA = 15;
  /**
   * True from DOWN until UP, CANCEL or OUTSIDE. The delayed long-press check requires it, so a
   * finger that has already lifted never starts a drag, and it also stops a second DOWN from
   * posting another check.
   */
  private boolean onTouchDownStart = false;
  /** 是否正在拖拽 */
  public boolean isDragging = false;
  /** 是否以放下結束了拖拽行為 */
  public boolean isEndDrag = false;
  /**
   * The id parsed from the dragged item's tag and passed to onEndDragDrop.
   */
  private int dragMsgID;
  /**
   * Raw screen coordinates of the press; used for the stillness test, the touch offset and
   * dragWithinArea.
   */
  private int downRawX;
  private int downRawY;
  /**
   * Event-local coordinates that are passed to gridView.pointToPosition, so they must match the
   * grid's coordinate space.
   */
  private int downX;
  private int downY;
  /**
   * Raw coordinates of the lift; read only by dragWithinArea.
   */
  private int upX;
  private int upY;
  /**
   * The last raw move position. DOWN resets it to the press point, so a press with no moves counts
   * as still.
   */
  private int moveX;
  private int moveY;
  /** 拖拽的項目位置 */
  private int dragItemRecordPosition;

  /** 初始化拖拽行為監聽器 */
  public NxDragController(Context context, View dragAreaView, Callback callback) {
    // The panel fields stay null here; startDragSetting fills them on the first drag.
    this.context = context;
    this.callback = callback;
    this.dragAreaView = dragAreaView;
  }

  /** 拖拽放咭行為，處理所有拖拽路經 */
  private void endDragDrop(int rx, int ry) {
    // The drag point in x/y
    int[] vCoordinate = mCoordinatesTemp;

    // Drop OK, not trash can
    NxDropItem colorPanel = findDropTarget(rx, ry, vCoordinate, NxDragController.this.colorPanel);
    // The colour panel is tested first, and each branch returns, so the callback runs at most
    // once; a drop over neither panel produces no callback.
    if (colorPanel != null) {
      callback.onEndDragDrop(colorPanel, dragMsgID, false);
      return;
    }

    // Trash out
    NxDropItem trashPanel = findDropTarget(rx, ry, vCoordinate, NxDragController.this.trashPanel);
    if (trashPanel != null) {
      callback.onEndDragDrop(trashPanel, dragMsgID, true);
      return;
    }
  }

  /** 結束拖拽設置 */
  private void endDragSetting() {
    // Cleared first, so the touch handling stops treating later events as part of the drag.
    isDragging = false;

    // mDragView can be null when snapshotting the item failed before the drag view was created.
    if (mDragView != null) {
      mDragView.dismiss();
      mDragView = null;
    }

    mDragSource = null;
    // dragPanel is set by this point because startDragSetting assigns it before any path that can
    // reach here.
    dragPanel.setVisibility(View.GONE);
  }

  /** 通過 x, y 找出落點項目 */
  private NxDropItem findDropTarget(int x, int y, int[] dropCoordinates, ViewGroup viewGroup) {
    // Returns the first child, in child order, whose screen rectangle contains the point; every
    // child is cast to NxDropItem.
    final Rect r = mRectTemp;
    final int count = viewGroup.getChildCount();

    for (int i = 0; i < count; i++) {
      final NxDropItem child = (NxDropItem) viewGroup.getChildAt(i);
      child.getHitRect(r);
      child.getLocationOnScreen(dropCoordinates);
      // The hit rect is in parent coordinates, so it is shifted by the child's screen position
      // minus its left and top. Example: left 20, top 0, on screen at (120, 800), hit rect
      // (20,0,80,40) becomes (120,800,180,840).
      r.offset(dropCoordinates[0] - child.getLeft(), dropCoordinates[1] - child.getTop());

      if (r.contains(x, y)) {
        // On a hit, the coordinates become the point relative to the child: (130, 810) in the
        // example above gives (10, 10). On a miss they hold the last child's screen location.
        dropCoordinates[0] = x - dropCoordinates[0];
        dropCoordinates[1] = y - dropCoordinates[1];
        return child;
      }
    }

    return null;
  }

  /** 取出 View 的圖形，供 startDrag(...) 使用。 */
  private Bitmap getViewBitmap(NxGridItem v) {
    // Clears focus and pressed state so the snapshot shows the item in its normal state.
    v.clearFocus();
    v.setPressed(false);

    // Remember the cache setting so it can be restored afterwards.
    final boolean willNotCache = v.willNotCacheDrawing();
    v.setWillNotCacheDrawing(false);

    // Draw with a transparent cache background; the original color is restored afterwards.
    int color = v.getDrawingCacheBackgroundColor();
    v.setDrawingCacheBackgroundColor(0x00000000);

    // A cache built with a non-transparent background is discarded, so the rebuild uses the
    // transparent one.
    if (color != 0) {
      v.destroyDrawingCache();
    }

    v.buildDrawingCache();
    Bitmap cacheBitmap = v.getDrawingCache();

    if (cacheBitmap == null) {
      // A new exception is logged only to record the stack; returning null makes startDragSetting
      // end the drag.
      Log.e(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
      return null;
    }

    // The cache is copied because it is destroyed on the next line.
    Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
    v.destroyDrawingCache();
    v.setWillNotCacheDrawing(willNotCache);
    v.setDrawingCacheBackgroundColor(color);

    return bitmap;
  }

  /**
   * The finger's position inside the dragged item, passed to the drop items on every move.
   */
  private float mTouchOffsetX;
  private float mTouchOffsetY;

  /** 建立並顯示 mDragView */
  private void startDrag(Bitmap bmp, int screenX, int screenY, int textureLeft, int textureTop, int textureWidth,
      int textureHeight, NxDragSource source) {
    // 隱藏鍵盤
    AxTools.hideKeyboard(dragAreaView);

    // Example: a press at (300, 900) on an item drawn at (250, 860) gives an offset of (50, 40),
    // so the floating image keeps the finger at the same point on the item.
    mTouchOffsetX = downRawX - screenX;
    mTouchOffsetY = downRawY - screenY;

    mDragView = new NxDragView(context, bmp, downRawX - screenX, downRawY - screenY, textureLeft, textureTop,
        textureWidth, textureHeight);
    mDragView.show(this.windowToken, downRawX, downRawY);
  }

  /**
   * 震動提示，初始化並顯示拖拽面板，再呼叫 startDrag(...)
   *
   * @param gridItem
   *          grid 中被拖拽的項目
   */
  private void startDragSetting(NxGridItem gridItem) {
    // 震动
    AxDebug.debug(this, "Vibrate");
    // The vibration signals that the long press has turned into a drag.
    AxTools.vibrate(context);

    // Init drag panel and set visibility
    if (colorPanel == null) {
      // A null colorPanel means the panel has not been built yet; building happens once, and later
      // drags reuse the same panels and colour items.
      dragPanel = callback.getDragPanel();
      dragPanel.setVisibility(View.GONE);
      trashPanel = dragPanel.findViewById(R.id.xmlTrashPanel);
      colorPanel = dragPanel.findViewById(R.id.xmlColorPanel);
      dragTextView = dragPanel.findViewById(R.id.xmlMainDragTextView);

      // All colour items share one LayoutParams instance; a weight of 1 on each splits the panel
      // equally, less the 2 dp margins.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT);
      int lpw = AxTools.dp2px(2.0f);
      int colorLength = MyTool.getTabColorLength();

      for (int colorIndex = 0; colorIndex < colorLength; colorIndex++) {
        NxDropItem imageview = new NxDropItem(context);
        lp.setMargins(lpw, lpw, lpw, lpw);
        lp.weight = 1.0f;
        imageview.setLayoutParams(lp);
        // Each item receives both the colour and its index.
        imageview.setColorByTag(MyTool.getTabColor(colorIndex), colorIndex);
        imageview.setBackgroundColor(AxGraphics.rgbToArgb(MyTool.getTabColor(colorIndex)));
        colorPanel.addView(imageview);
      }
    }

    // Made visible before the snapshot; if the snapshot fails, endDragSetting hides the panel
    // again.
    dragPanel.setVisibility(View.VISIBLE);

    // Start the drag
    Bitmap bmp = getViewBitmap(gridItem);

    // This also resets isDragging, which the long-press check set before calling here.
    if (bmp == null) {
      endDragSetting();
      return;
    }

    int[] texturePos = mCoordinatesTemp;
    // The item's screen position is needed to work out the touch offset in startDrag.
    gridItem.getLocationOnScreen(texturePos);
    startDrag(bmp, texturePos[0], texturePos[1], 0, 0, bmp.getWidth(), bmp.getHeight(), gridItem);
    // The bitmap is released once the drag view has been created from it.
    bmp.recycle();
  }

  /** 是否在指定範圍內 */
  public boolean dragWithinArea() {
    // Meaningful only after an UP, since it compares the lift point with the press point. Example:
    // press (100, 200), lift (110, 205) gives 10 and 5, both under 15, so the result is true.
    return Math.abs(upX - downRawX) < ON_CLICK_AREA && Math.abs(upY - downRawY) < ON_CLICK_AREA;
  }

  /** 取得拖拽項目的序號 */
  public int getDragItemPosition() {
    // Reads -1 after each DOWN until the long-press check stores the adapter's last touched
    // position.
    return dragItemRecordPosition;
  }

  /** 處理觸控事件以進行拖拽 */
  public boolean onDragDrop(final GridView gridView, final View view, final MotionEvent event) {
    // Raw screen coordinates are used because drop targets are hit-tested in screen space.
    final int actRawX = (int) event.getRawX();
    final int actRawY = (int) event.getRawY();

    // Only these five actions are handled; any other action returns false.
    switch (event.getAction()) {
      // Cancel and outside both abandon the drag without any drop callback.
      case MotionEvent.ACTION_CANCEL: {
        onTouchDownStart = false;

        if (isDragging) {
          endDragSetting();
        }

        break;
      }
      case MotionEvent.ACTION_OUTSIDE: {
        onTouchDownStart = false;

        if (isDragging) {
          endDragSetting();
        }

        break;
      }
      case MotionEvent.ACTION_UP: {
        upX = (int) event.getRawX();
        upY = (int) event.getRawY();
        onTouchDownStart = false;

        // The drop target is resolved before teardown, while the panels are still shown; isEndDrag
        // tells callers that the gesture ended in a drop, and returning true consumes the UP.
        if (isDragging) {
          endDragDrop(actRawX, actRawY);
          isEndDrag = true;
          endDragSetting();
          return true;
        }

        float offsetDowmX = Math.abs(event.getRawX() - downRawX);
        float offsetDowmY = Math.abs(event.getRawY() - downRawY);

        if (offsetDowmX < 10 && offsetDowmY < 10) {
        }

        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // Updated even before the drag starts, so the pending long-press check can see that the
        // finger moved.
        moveX = (int) event.getRawX();
        moveY = (int) event.getRawY();

        if (isDragging) {
          // 移动拖动视图
          mDragView.moveTo(moveX, moveY);

          // 找出手指下的颜色条或垃圾桶项目
          final int[] coords = mCoordinatesTemp;
          // The colour strip takes priority over the trash panel when looking for a target.
          NxDropItem dropTarget = findDropTarget(actRawX, actRawY, coords, colorPanel);

          if (dropTarget == null) {
            dropTarget = findDropTarget(actRawX, actRawY, coords, trashPanel);
          }

          if (dropTarget != null) {
            // Staying on the same target reports over. Reaching a new target exits the old one
            // first and then enters the new one.
            if (mLastDropTarget == dropTarget) {
              // Still over the same drop target
              dropTarget.onDragOver(mDragSource, coords[0], coords[1], (int) mTouchOffsetX, (int) mTouchOffsetY,
                  mDragView, null/* dragInfo */);
              callback.onDragOverText(dropTarget, dragTextView);
            } else {
              // Moving into a new drop target
              if (mLastDropTarget != null) {
                // Exit old
                mLastDropTarget.onDragExit(mDragSource, coords[0], coords[1], (int) mTouchOffsetX, (int) mTouchOffsetY,
                    mDragView, null/* dragInfo */);
                callback.onDragExitText(dropTarget, dragTextView);
              }
              // Enter new
              dropTarget.onDragEnter(mDragSource, coords[0], coords[1], (int) mTouchOffsetX, (int) mTouchOffsetY,
                  mDragView, null/* dragInfo */);
              callback.onDragEnterText(dropTarget, dragTextView);
            }
          } else {
            // No drop target under the finger
            // 离开 原颜色条
            if (mLastDropTarget != null) {
              mLastDropTarget.onDragExit(mDragSource, coords[0], coords[1], (int) mTouchOffsetX, (int) mTouchOffsetY,
                  mDragView, null/* dragInfo */);
              callback.onDragExitText(dropTarget, dragTextView);
            }
          }
          // 設定原颜色条
          mLastDropTarget = dropTarget;
        }
        break;
      }
      case MotionEvent.ACTION_DOWN : {
        // Per-gesture results are reset at the start of every press.
        isEndDrag = false;
        setDragItemPosition(-1);

        // A DOWN that arrives while still dragging only clears the flag and schedules no
        // long-press check.
        if (isDragging) {
          isDragging = false;
          break;
        }

        // A repeated DOWN before the finger lifts skips this block and returns false.
        if (!onTouchDownStart) {
          onTouchDownStart = true;
          downRawX = (int) event.getRawX();
          downRawY = (int) event.getRawY();
          downX = (int) event.getX();
          downY = (int) event.getY();
          moveX = downRawX;
          moveY = downRawY;

          // 長按 250ms 且未移動時開始拖拽
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              // The finger must still be down and have moved less than 10 px on each axis.
              // Example: press (300, 900), last move (306, 905) passes; a last move of (312, 900)
              // does not.
              if (onTouchDownStart && Math.abs(downRawX - moveX) < 10 && Math.abs(downRawY - moveY) < 10) {

                NxGridAdapter adapter = (NxGridAdapter) gridView.getAdapter();
                int lastTouchDownPosition = adapter.lastTouchDownPosition;

                // The position is stored even when it is -1, so getDragItemPosition reports that
                // no item was pressed.
                setDragItemPosition(lastTouchDownPosition);

                if (lastTouchDownPosition == -1) {
                  return;
                }

                // The adapter position minus the first visible position gives the child index; for
                // example, position 14 with 12 first visible is child 2. A miss gives -1, and
                // getChildAt then returns null.
                int dragPos = gridView.pointToPosition(downX, downY);
                // 此处取得可见部分中被按下的子项
                int firstPos = gridView.getFirstVisiblePosition();
                View v = gridView.getChildAt(dragPos - firstPos);
                Log.e(TAG, " dragPos=" + dragPos + " view=" + (v == null ? "null" : "found"));

                if (v != null && v.getTag() != null) {
                  Rect frame = new Rect();
                  v.getGlobalVisibleRect(frame);

                  // Requires the press to fall inside the visible part of that child.
                  if (frame.contains(downRawX, downRawY)) {
                    // The tag's text must be an integer; any other text throws
                    // NumberFormatException.
                    dragMsgID = Integer.parseInt(v.getTag().toString());

                    // Only positive ids start a drag.
                    if (dragMsgID > 0) {
                      isDragging = true;
                      // the pagers and the left menu around the grid leave the dragged note's moves to it
                      gridView.requestDisallowInterceptTouchEvent(true);
                      // The same child as v; it becomes the source reported to the drop items.
                      mDragSource = (NxGridItem) gridView.getChildAt(dragPos - gridView.getFirstVisiblePosition());

                      startDragSetting(mDragSource);
                    }
                  }
                }
              }
            }
          }, 250);

          // Returning true claims the press for this handler.
          return true;
        }
        break;
      }
    }

    return false;
  }

  /**
   * 设置拖拽项目的序号
   *
   * @param index
   *          拖拽位置
   */
  public void setDragItemPosition(int index) {
    dragItemRecordPosition = index;
  }

  /**
   * Built once in startDragSetting from callback.getDragPanel; null before the first drag.
   */
  private LinearLayout trashPanel;
  private LinearLayout colorPanel;
  private RelativeLayout dragPanel;

  private IBinder windowToken;
  /**
   * Passed to each text callback so the host can update it as the finger moves over targets.
   */
  private TextView dragTextView;
  /**
   * Used only to hide the keyboard when a drag starts.
   */
  private final View dragAreaView;

  /**
   * The host supplies the drag panel, which must contain xmlTrashPanel, xmlColorPanel and
   * xmlMainDragTextView, and receives the text updates and the drop result.
   */
  abstract public static class Callback {
    public abstract RelativeLayout getDragPanel();

    public abstract void onDragOverText(NxDropItem dropTarget, TextView dragTextView);

    public abstract void onDragExitText(NxDropItem dropTarget, TextView dragTextView);

    public abstract void onDragEnterText(NxDropItem dropTarget, TextView dragTextView);

    /**
     * ditchTheTab is true only for a drop on the trash panel.
     */
    public abstract void onEndDragDrop(NxDropItem dropItem, int messageId, boolean ditchTheTab);
  }

  private static final boolean PROFILE_DRAWING_DURING_DRAG = false;
}
