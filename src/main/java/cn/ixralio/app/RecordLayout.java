package cn.ixralio.app;

final class RecordLayout {
  static final int PHOTO_HEIGHT = 72;
  /**
   * Widths are in pixels. The seven columns always sum to width: each edge is rounded from the
   * running share total, and the last edge is exactly width. Width 1000 gives 120, 100, 100, 100,
   * 220, 180, 180.
   */
  final int[] columns = new int[7]; final int width; final int photoWidth; final int photoHeight; final int dailySize; private final int gap;
  // Narrow screens get a minimum table width so the table scrolls sideways; columns take fixed shares of it.
  RecordLayout(int available, float density, boolean wide){width=wide?available:Math.max(Math.round(480*density),available);float[] shares={.12f,.10f,.10f,.10f,.22f,.18f,.18f};int right=0;float sum=0;for(int i=0;i<columns.length;i++){sum+=shares[i];int edge=i==columns.length-1?width:Math.round(width*sum);columns[i]=edge-right;right=edge;} photoWidth=Math.min(Math.round(88*density),columns[4]-Math.round(12*density)); photoHeight=Math.round(PHOTO_HEIGHT*density); dailySize=Math.min(photoHeight,columns[6]-Math.round(12*density)); gap=Math.round(4*density);}
  // Places up to four meal photos inside the photo area: one full, two side by side, three as a triangle, four as a grid.
  Box[] mealTiles(int count){int n=Math.max(0,Math.min(4,count));Box[] out=new Box[n];int w=(photoWidth-gap)/2,h=(photoHeight-gap)/2;for(int i=0;i<n;i++)out[i]=n==1?new Box(0,0,photoWidth,photoHeight):n==2?new Box(i==0?0:photoWidth-w,0,w,photoHeight):n==3?new Box(i==0?(photoWidth-w)/2:i==1?0:photoWidth-w,i==0?0:photoHeight-h,w,h):new Box(i%2==0?0:photoWidth-w,i<2?0:photoHeight-h,w,h);return out;}
  /**
   * Tile position and size in pixels, relative to the top-left of the photo area.
   */
  static final class Box{final int left,top,width,height;Box(int l,int t,int w,int h){left=l;top=t;width=w;height=h;}}
}
