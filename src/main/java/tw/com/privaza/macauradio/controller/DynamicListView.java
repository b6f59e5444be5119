/*
 * A ListView whose rows can be long-pressed and dragged into a new order, and whose taps play a
 * favorite channel. A long press snapshots the row into an outlined bitmap, hides the real row,
 * and marks the list as dragging. Each move then shifts that bitmap, swaps it with a neighbor once
 * it crosses that neighbor's top, and auto-scrolls near the edges. On release the bitmap slides
 * into its slot and a background thread saves the new order to the database. The drag state lives
 * in shared fields that the touch, scroll and animation callbacks all read and reset.
 */
package tw.com.privaza.macauradio.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.alarm.ChannelType;
import app.alarm.FavoriteChannelDao;
import app.fragment.FragmentCallback;
import app.prefs.RadioSettings;
import app.stream.FavoriteListAdapter;

import tw.com.privaza.macauradio.R;

/**
 * 可長按拖動排序的列表
 */
public class DynamicListView extends ListView {

	/**
	 * Makes database save threads from quick successive drops run one after another instead of
	 * overlapping.
	 */
	public final Object lock = new Object();
	
    public BitmapDrawable dragDrawable; // 一個代表被拖動的對象的位圖
    public boolean longPressed = false; // 代表當前的長按過程是否已被觸發
    public int currentY = -1; // 手指在拖動過程中的位置
    public int downY = -1; // 手指的初始按下的位置
    public int downX = -1; // 手指的初始按下的位置
    public Rect cellBounds; // 單元格的邊緣
    public Rect dragBounds; // dragDrawable的邊界
    public int dragOffset = 0; // 拖動過程中因交換位置而累計的偏移量
    public boolean dragging = false; // 表示用戶目前是否處于拖動狀態
    public boolean autoScrolling = false;  // 表示拖動過程中是否需要自動捲動列表
    public int autoScrollDistance = 0; // 自動捲動的距離（每次自動捲動多少個像素點）
    public long aboveItemId = -1; // 正在被拖動的單元格上面的單元格的id
    public long draggedItemId = -1; // 正在被拖動的單元格的id
    public long belowItemId = -1; // 正在被拖動的單元格下面的單元格的id
    public int activePointerId = -1; // 當前持有事件的觸摸點ID
    public boolean dropPending = false; // 放開時列表仍在滾動，等滾動停止後再結束拖動
    public int scrollState = OnScrollListener.SCROLL_STATE_IDLE; // 記錄列表的滾動狀態，用于判斷是否可以結束拖動
    
    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setOnItemLongClickListener(itemLongClickListener);
        setOnItemClickListener(itemClickListener);
        setOnScrollListener(scrollListener);
        // Auto-scroll step scales with screen density.
        autoScrollDistance = (int) (context.getResources().getDisplayMetrics().density * 15);
    }
    
    public void setCallback(FragmentCallback fragmentCallback){
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A null adapter is accepted with no checks, which clears the list.
        if(adapter==null){
            return;
        }
        // Row IDs must stay tied to items across swaps because views are found again by ID; this
        // is enforced only below API level KITKAT_WATCH.
        if(!adapter.hasStableIds()&&Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH)
            throw new IllegalArgumentException("adapter must have stable ids");

        // reorderItems casts the adapter for swapping, so any other adapter type is rejected here.
        if(!(adapter instanceof SwappableAdapter)){
            throw new IllegalArgumentException("adapter must implement "
                    + SwappableAdapter.class.getSimpleName());
        }
    }

    /**
     * 畫完列表後再畫出拖動中的對象
     */
	@Override
    public void dispatchDraw(Canvas c) {
        // Drawing after the children keeps the dragged bitmap on top of every row.
        super.dispatchDraw(c);
        if (dragDrawable != null)
            dragDrawable.draw(c);
    }
    
    /**
     * 透過id求view
     */
    public View getViewForId(long id){
    	 try{
    		 int firstVisiblePosition = getFirstVisiblePosition();
    	        // Only on-screen children are scanned, so an item scrolled out of view gives null,
    	        // and getPositionForId then gives -1.
    	        for(int i = 0; i < getChildCount(); i++){
    	            View v = getChildAt(i);
    	            // A child's adapter position is the first visible position plus its index
    	            // among the children.
    	            if(getAdapter().getItemId(firstVisiblePosition + i) == id)
    	                return v;
    	        }
    	 }catch(Exception e){
    		e.printStackTrace(); 
    	 }
    	 return null;
       
    }
    
    /**
     * 透過id求positon
     */
    public int getPositionForId(long id){
        View child = getViewForId(id);
        if(child != null)
            return getPositionForView(child);
        else
            return -1;
    }
    
    /**
     * 更新相鄰節點對應的id
     */
    public final void updateNeighborIds(long id){
    	try {
    		// For the first or last row one lookup goes past the list, and the result depends on
    		// the adapter; an exception leaves the previous neighbor IDs as they were.
    		int position = getPositionForId(id);
        	ListAdapter adapter = getAdapter();
            aboveItemId = adapter.getItemId(position - 1);
            belowItemId = adapter.getItemId(position + 1);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * 使拖動單元格設置動畫，并在結束時做響應的清理
     */
    public final void finishDrag(){
    	try {
    		final View view = getViewForId(draggedItemId);
            // dropPending lets a drop that was put off while scrolling pass this check a second
            // time, even though dragging is already false.
            if(dragging || dropPending){
                dragging = false;
                dropPending = false;
                autoScrolling = false;
                activePointerId = -1;
                // While the list is still moving, the drop waits: onScrollStateChanged calls
                // finishDrag again once the list is idle.
                if(scrollState != OnScrollListener.SCROLL_STATE_IDLE){
                    dropPending = true;
                    return;
                }
                // The target is the row's current slot, so the animator slides the bitmap from
                // where the finger left it into that slot through rectEvaluator.
                dragBounds.offsetTo(cellBounds.left, view.getTop());
                ObjectAnimator animator = ObjectAnimator.ofObject(dragDrawable, "bounds", rectEvaluator, dragBounds);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    
                    @Override
                    public void onAnimationUpdate(ValueAnimator arg0) {
                        // Each frame needs a redraw because the bitmap is painted by hand in
                        // dispatchDraw, not by a child view.
                        invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation){
                        // Disabling the list during the slide stops a new touch from starting a
                        // drag over a half-finished one.
                        setEnabled(false);
                    }
                    
                    @Override
                    public void onAnimationEnd(Animator animation){
                        // Only after the slide ends is the real row shown and the overlay dropped,
                        // so the swap from bitmap to row is not visible.
                        aboveItemId = -1;
                        draggedItemId = -1;
                        belowItemId = -1;
                        view.setVisibility(VISIBLE);
                        dragDrawable = null;
                        setEnabled(true);
                        invalidate();
                    }
                });
                animator.start();
            }else{
                // No drag was active, so only the flags are reset.
                cancelDrag();
            }
        } catch (Exception e) {
        	// For example, if the dragged row is off-screen its view is null and getTop throws;
        	// the drag is then ended without animation.
        	cancelDrag();
        	e.printStackTrace();
        }
    }

    /**
     * 拖動到列表頂部/底部邊緣時自動捲動
     */
    public boolean scrollToEdge(Rect rect){
        // Scrolls up by autoScrollDistance when the drag rect touches the top and the list is not
        // at its start, and down when the rect's bottom reaches the view's height and more content
        // lies below. For example, with height 800, a rect at top 760 and height 100 gives 860 >=
        // 800, so the list scrolls down. Returns whether a scroll was started.
        final int firstPosition = this.computeVerticalScrollOffset();
        final int visibleRange = this.getHeight();
        final int scrollExtent = this.computeVerticalScrollExtent();
        final int scrollRange = this.computeVerticalScrollRange();

        final int top = rect.top;
        final int height = rect.height();
        boolean reachEdge = false;
        if(top <= 0 && firstPosition > 0){
            this.smoothScrollBy(-autoScrollDistance, 0);
            reachEdge = true;
        }else if(top + height >= visibleRange && firstPosition + scrollExtent < scrollRange){
            this.smoothScrollBy(autoScrollDistance, 0);
            reachEdge = true;
        }

        return reachEdge;
    }
    
    /**
     * Used to animate the drag bounds. For example, at fraction 0.5 a top of 100 moving to 300
     * becomes 200.
     */
    public static final TypeEvaluator<Rect> rectEvaluator = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            // Each edge is interpolated linearly and truncated to int.
            return new Rect(interpolate(startValue.left, endValue.left, fraction)
                    , interpolate(startValue.top, endValue.top, fraction)
                    , interpolate(startValue.right, endValue.right, fraction)
                    , interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        public int interpolate(int start, int end, float fraction) {
            // Cast to int truncates toward zero: start 0, end 5, fraction 0.5 gives 2.
            return (int) (start + fraction * (end - start));
        }
    };

    /**
     * 可交換項目位置的adapter需實作此介面
     */
    public interface SwappableAdapter {
        /**
         * Exchanges the items at two adapter positions; positions are those of rows currently on
         * screen.
         */
        void swapItems(int positionOne, int positionTwo);
    }
    
    public final void updateAutoScroll(){
        // Called when the list goes idle, so auto-scrolling goes on step by step for as long as
        // the bitmap stays at an edge.
        autoScrolling = scrollToEdge(dragBounds);
    }
    
    /**
     * 取消dragging, autoScrolling 和 activePointerId.
     */
    public final void cancelDrag(){
    	// The item IDs and overlay are cleared only while dragging, but the flags below are always
    	// reset.
    	View view = getViewForId(draggedItemId);
        if(dragging){
            aboveItemId = -1;
            draggedItemId = -1;
            belowItemId = -1;
            view.setVisibility(VISIBLE);
            dragDrawable = null;
            invalidate();
        }
        dragging = false;
        autoScrolling = false;
        activePointerId = -1;
    }
    
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            try {
            	// The tapped position indexes favoriteChannels directly, and a channel whose name
            	// contains "*Closed*" does nothing on tap.
            	FavoriteChannel favoriteChannel = FavoriteListAdapter.favoriteChannels.get(position);
            	if(favoriteChannel.getChannelName().contains("*Closed*")){
            		return;
            	}
            	// Stored one-based, so the first row saves 1.
            	RadioSettings.setFavoritePosition(getContext(), position+1);
            	NetworkChangeReceiver.playChannel(getContext(), favoriteChannel.getChannelID(),ChannelType.FavoriteChannel);
            }catch (Exception e){
            	e.printStackTrace();
            }
        }
    };

    public OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> av, final View view, int position, long id) {
            try {
            	dragOffset = 0;
            	
                // The row is taken from the ACTION_DOWN point, not from the position argument. If
                // something fails before dragging is set, the list does not enter drag mode.
                position = pointToPosition(downX, downY);
                int offset = position - getFirstVisiblePosition();

                View selected = getChildAt(offset);
                draggedItemId = getAdapter().getItemId(position);
                dragDrawable = createDragDrawable(selected);
                selected.setVisibility(INVISIBLE);
                dragging = true;
                updateNeighborIds(draggedItemId);
                longPressed = true;
            }catch (Exception e){
            	e.printStackTrace();
            }
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };
    

    public OnScrollListener scrollListener = new OnScrollListener() {
        private int firstVisible;
        private int visibleCount;
        private int lastScrollState;
        private int prevFirstVisible = -1;
        private int prevVisibleCount = -1;

        @Override
        public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int arg3) {
            this.firstVisible = firstVisible;
            this.visibleCount = visibleCount;

            // The first call only seeds the previous values, so it never triggers a reorder.
            if(prevFirstVisible == -1)
                prevFirstVisible = this.firstVisible;
            if(prevVisibleCount == -1)
                prevVisibleCount = this.visibleCount;

            if(firstVisible != prevFirstVisible)
                if(dragging && (draggedItemId != -1)){
                    updateNeighborIds(draggedItemId);
                    checkReorder();
                }
            if(firstVisible + visibleCount != prevFirstVisible + prevVisibleCount)
                if(dragging && (draggedItemId != -1)){
                    updateNeighborIds(draggedItemId);
                    checkReorder();
                }

            prevFirstVisible = firstVisible;
            prevVisibleCount = visibleCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView arg0, int scrollState) {
        	lastScrollState = scrollState;
            DynamicListView.this.scrollState = scrollState;
            // Each smoothScrollBy step ends in idle, so this both chains the next auto-scroll step
            // and completes a drop that was put off.
            if((visibleCount > 0) && (lastScrollState == SCROLL_STATE_IDLE)){
                if(dragging && autoScrolling)
                    updateAutoScroll();
                else if(dropPending)
                    finishDrag();
            }
        }
    };

    /**
     * 檢查是否需要重新調整item位置
     */
    private void checkReorder() {
        // Only passes the call to reorderItems.
        reorderItems();
    }

    /**
     * 重新調整item位置
     */
    public final void reorderItems() {
        try {
        	// downY is reset to currentY after each swap, and dragOffset takes up the old delta,
        	// so cellBounds.top + dragOffset + delta stays the bitmap's top. For example, with top
        	// 200 and a swap after 70 pixels, a further 5-pixel move gives 200 + 70 + 5 = 275.
        	final int delta = currentY - downY;
            // Current top of the drag image.
            int dragViewTop = cellBounds.top + dragOffset + delta;
            View belowView = getViewForId(belowItemId);
            View mobileView = getViewForId(draggedItemId);
            View aboveView = getViewForId(aboveItemId);
            // A swap happens once the bitmap's top passes a neighbor's top: with the row below at
            // top 280, a drag top of 281 swaps down.
            boolean isBelow = (belowView != null) && (dragViewTop > belowView.getTop());
            boolean isAbove = (aboveView != null) && (dragViewTop < aboveView.getTop());

            if(isBelow || isAbove){
                final long switchId = isBelow ? belowItemId : aboveItemId;
                View switchView = isBelow ? belowView : aboveView;
                final int originalItem = getPositionForView(mobileView);

                if(switchView == null){
                    updateNeighborIds(draggedItemId);
                    return;
                }

                final SwappableAdapter adapter = (SwappableAdapter) getAdapter();
                final int switchPosition = getPositionForView(switchView);
                ((FavoriteListAdapter) adapter).swapItems(originalItem, switchPosition);
                downY = currentY;
                // The switch row's top is taken before the new layout so the pre-draw step can
                // measure how far it jumped.
                final int switchTop = switchView.getTop();

                mobileView.setVisibility(View.VISIBLE);
                switchView.setVisibility(View.INVISIBLE);

                updateNeighborIds(draggedItemId);

                final ViewTreeObserver observer = getViewTreeObserver();
                // Runs once, after the swap is laid out: it removes itself, finds the swapped row
                // again by ID, and sets it back to its old top with a translation, then animates
                // that to 0 over 150 ms. For example, an old top of 280 and a new top of 200 give
                // a starting translation of 80.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        View switchView = getViewForId(switchId);
                        dragOffset += delta;
                        int switchNewTop = switchView.getTop();
                        int delta = switchTop - switchNewTop; 
                        switchView.setTranslationY(delta);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(switchView,
                        		View.TRANSLATION_Y, 0);
                        animator.setDuration(150);
                        animator.start();
                        // Returning true lets this frame draw.
                        return true;
                    }
                });
            }
        }catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**創造合成彩色的方框
     * New a bitmap
     * Draw a rectangle on the bitmap 
     * BitmapDrawable dragDrawable = new BitmapDrawable(bitmap)
     */
    public final BitmapDrawable createDragDrawable(View view) {
        // Snapshots the row into an ARGB bitmap and outlines it with a 12-pixel stroke. The stroke
        // uses the primary color, or the night accent when the stored theme is not 0. cellBounds
        // keeps the row's original rectangle, while dragBounds is a copy that moves with the
        // finger.
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

 		Canvas canvas = new Canvas(bitmap);
 		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

 		Paint paint = new Paint();
 		paint.setStyle(Paint.Style.STROKE);
 		paint.setStrokeWidth(12);
 		int theme = R.color.colorPrimary;
 		try {
 			if(RadioSettings.getCurrentTheme(getContext()) != 0){
 				theme = R.color.colorAccentNight;
 			}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 		paint.setColor(getResources().getColor(theme));
 		canvas.drawBitmap(bitmap, 0, 0, null);
 		canvas.drawRect(rect, paint);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        cellBounds = new Rect(left, top, left + width, top + height);
        dragBounds = new Rect(cellBounds);

        drawable.setBounds(dragBounds);
        return drawable;
    }
    
    @Override  
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		
		return super.dispatchTouchEvent(ev);
	}
    
    /**
	 * 獲取相應的觸屏事件，1.按下 2. 滑動 3. 提起， 4.取消，以及重繪界面 
	 * 
	 */
	@Override  
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer-index bits, so multi-touch events match the plain action
		// constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:// 記錄按下時的XY值與觸摸點
			downX = (int) event.getX();
			downY = (int) event.getY();
			activePointerId = event.getPointerId(0);
			break;  
		case MotionEvent.ACTION_POINTER_DOWN:  
			break;  
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting the finger that started the drag ends it, while other fingers are ignored.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = event.getPointerId(pointerIndex);
			if (pointerId == activePointerId)
				finishDrag();//finish the drag to reset the view
			break;
		case MotionEvent.ACTION_MOVE:
			if(activePointerId != -1){
				// Follows the tracked pointer, not index 0, so a second finger does not move the
				// drag.
				currentY = (int) event.getY(event.findPointerIndex(activePointerId));
	            final int deltaY = currentY - downY;

	            if(dragging){

	                // Only the vertical position follows the finger, while x stays at the row's
	                // left edge.
	                dragBounds.offsetTo(cellBounds.left, cellBounds.top + deltaY + dragOffset);
	                dragDrawable.setBounds(dragBounds);
	                invalidate();

	                reorderItems();
	                autoScrolling = false;
	                autoScrolling = scrollToEdge(dragBounds);
	                
	                // Returning false skips the ListView's own handling, so the list does not
	                // scroll under the finger during a drag.
	                return false;
	            }
			}
			break;  
		case MotionEvent.ACTION_UP:
			// After a reorder, a worker thread saves the order under lock in one transaction. It
			// walks displayChannels from last to first and pauses 2 ms between rows.
			if (longPressed) {//紀錄順位
				longPressed = false;
				
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						if (FavoriteListAdapter.displayChannels != null) {
							synchronized (lock) {
								SQLiteDatabase db = FavoriteChannelDao.openWritableDatabase(getContext());
								try {
									db.beginTransaction();
									for (int i = FavoriteListAdapter.displayChannels
											.size() - 1; i >= 0; i--) {
										FavoriteChannelDao.updateLastUpdate(
												db,
												FavoriteListAdapter.displayChannels.get(i).getChannelID());
										try {
											Thread.sleep(2);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Marked successful only if every row was updated;
									// endTransaction in finally then commits, or rolls back after
									// an exception.
									db.setTransactionSuccessful();
								} catch (Exception e) {
		                    		e.printStackTrace();
		                    	}finally{
		                    		db.endTransaction();
		                    	}
							}
						}
					};
				}.start();

			}

			// Runs on every release; without an active drag it falls through to cancelDrag.
			finishDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture resets the drag at once, without animation.
			cancelDrag();
			break;
		}
		// Events not handled above still go to the ListView for normal scrolling and clicks.
		return super.onTouchEvent(event);
	}
}
