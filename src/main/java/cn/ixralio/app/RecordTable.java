/*
 * Builds the record table: one row per date, newest first, showing weights, weight drop, meal
 * photos and text, exercise and a daily photo inside a horizontally scrolling view. show gathers
 * the dates from the day map and both photo lists, then calls populate. populate asks RecordLayout
 * for column widths and photo tile boxes and fills a RecordGrid, which draws the border and cell
 * lines over the rows. A layout listener runs populate again whenever the table's width changes,
 * and each run replaces the previous grid. The number of rows is capped by the activity's
 * recordsLimit, which the load-more button raises by 40 before calling home.
 */
package cn.ixralio.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cells get fixed widths from RecordLayout instead of letting TableLayout size the columns, so the
 * separators RecordGrid draws at the summed column widths line up with the cells.
 */
final class RecordTable {
  final MainActivity activity; final NativeUi ui; final int textHeight; final int rowHeight;
  /**
   * Text lines grow with the system font scale but never shrink below ui.dp(18), and a body row is
   * 96dp plus two text lines. For example, with ui.dp(18)=18, ui.dp(96)=96 and a font scale of
   * 1.3, textHeight rounds 23.4 to 23 and rowHeight is 142.
   */
  RecordTable(MainActivity activity){this.activity=activity;ui=activity.ui;textHeight=Math.round(ui.dp(18)*Math.max(1,activity.getResources().getConfiguration().fontScale));rowHeight=ui.dp(96)+textHeight*2;}
  /**
   * Dates come from the day keys and from the date of every meal photo and daily photo, so a day
   * that has only photos still gets a row. The TreeSet drops duplicates, and its reversed order
   * puts later ISO-style date strings first. An empty set shows only the encouragement note and
   * builds nothing else.
   */
  void show(LinearLayout parent){JSONObject days=activity.days();JSONArray meals=activity.data.optJSONArray("mealPhotos"),photos=activity.data.optJSONArray("photos");TreeSet<String> dates=new TreeSet<>(Collections.reverseOrder());dates.addAll(JournalData.dates(days));for(JSONArray media:new JSONArray[]{meals,photos}) if(media!=null) for(int i=0;i<media.length();i++) dates.add(media.optJSONObject(i).optString("date"));if(dates.isEmpty()){ui.note(parent,"还没有记录。先记下今天的体重，慢慢看见变化。");return;}
    // The scroll view sits inside a plain FrameLayout whose layout changes are watched below.
    // Overscroll effects are off and children are clipped.
    HorizontalScrollView scroll=new HorizontalScrollView(activity); scroll.setClipChildren(true); scroll.setClipToPadding(true); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); FrameLayout table=new FrameLayout(activity); table.setClipChildren(true); table.setClipToPadding(true);
    table.addView(scroll,new FrameLayout.LayoutParams(-1,-2));
    // populate fills in the hint, because its wording depends on whether the table overflows. The
    // first build uses the shell width minus both insets. Later builds use the table's real width
    // and skip zero or unchanged widths. The load-more button appears only when there are more
    // dates than recordsLimit.
    ui.add(parent,table); TextView hint=ui.text("",11,NativeUi.MUTED); hint.setPadding(ui.dp(8),ui.dp(8),ui.dp(8),0); ui.add(parent,hint);
    // Rebuild the table whenever the available width changes.
    final int[] lastWidth={activity.shellWidth()-activity.shellInset()*2};populate(scroll,hint,lastWidth[0],dates,days,meals,photos);table.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int w=r-l;if(w>0&&w!=lastWidth[0]){lastWidth[0]=w;populate(scroll,hint,w,dates,days,meals,photos);}});if(dates.size()>activity.recordsLimit)ui.add(parent,ui.button("加载更多日期",false,()->{activity.recordsLimit+=40;activity.home();}));}
  /**
   * Wide mode applies when the usable width is at least 600dp or wider than it is tall, and it
   * lets the table take exactly the available width. Otherwise RecordLayout keeps the table at
   * least 480dp wide, so narrow screens scroll. The seven labels match the seven column widths by
   * index.
   */
  private void populate(HorizontalScrollView scroll,TextView hint,int available,Set<String> dates,JSONObject days,JSONArray meals,JSONArray photos){boolean separatedHome=activity.usableWidth()>=ui.dp(600)||activity.usableWidth()>activity.usableHeight();RecordLayout layout=new RecordLayout(available,activity.getResources().getDisplayMetrics().density,separatedHome);int[] c=layout.columns;String[] labels={"日期","晨重\nkg","睡前\nkg","下降\nkg","饮食","运动","每日照片"};RecordGrid grid=new RecordGrid(c);grid.setTag("record-table");
    // The header is tall enough for two text lines plus 20dp, and never less than 60dp.
    TableRow head=new TableRow(activity);head.setBackgroundColor(0x306A9281);int labelHeight=Math.max(ui.dp(60),textHeight*2+ui.dp(20));for(int i=0;i<7;i++)addCell(head,cell(labels[i],true),c[i],labelHeight);grid.addView(head);
    // count is raised before the row is built, so at most recordsLimit rows follow the header. A
    // date known only from photos gets an empty day with empty meal and exercise lists, so the
    // lookups below still work.
    int count=0;for(String date:dates){if(count++>=activity.recordsLimit)break;JSONObject day=days.optJSONObject(date); if(day==null)day=MainActivity.obj("meals",new JSONArray(),"exercise",new JSONArray());JSONObject morning=day.optJSONObject("morning"),night=day.optJSONObject("night");
      // The first data row has count 1, so shading alternates starting with the fainter
      // background. The date cell shows month-day above year, cut from the string by position. A
      // weight cell opens the editor only when an entry exists and mine() is true. The drop cell
      // below compares against the calendar day before, not the previous recorded date. For
      // example, 7250 then 7180 gives 0.70, shown green. A gain comes out negative and is shown
      // brown. A missing morning on either day shows a green dash.
      TableRow row=new TableRow(activity);row.setBackgroundColor(count%2==0?0x28FFFFFF:0x06FFFFFF);addCell(row,cell(date.substring(5)+"\n"+date.substring(0,4),false),c[0],rowHeight);for(int i=0;i<2;i++){JSONObject e=i==0?morning:night;String period=i==0?"morning":"night";TextView weight=cell(JournalData.weight(e),false);if(e!=null&&activity.mine())weight.setOnClickListener(v->activity.other.record("weight",date,e,period));addCell(row,weight,c[i+1],rowHeight);}
      // Drop since the previous day's morning weight, values stored in hundredths of a kilogram.
      String previous=LocalDate.parse(date).minusDays(1).toString();JSONObject previousDay=days.optJSONObject(previous),prevMorning=previousDay==null?null:previousDay.optJSONObject("morning");double drop=morning!=null&&prevMorning!=null?(prevMorning.optInt("value")-morning.optInt("value"))/100.0:Double.NaN;TextView dropView=cell(Double.isNaN(drop)?"—":JournalData.amount(drop),false);dropView.setTextColor(drop<0?0xffA86C3B:NativeUi.GREEN);addCell(row,dropView,c[3],rowHeight);
    // Only this date's photos are passed on, and a missing list becomes an empty array. The
    // exercise cell shows just the first entry's text, up to three lines. Tapping it opens all of
    // that date's exercise entries with an empty media list.
    JSONArray dayMeals=JournalData.photosOn(meals==null?new JSONArray():meals,date),dayPhotos=JournalData.photosOn(photos==null?new JSONArray():photos,date),dayFoods=day.optJSONArray("meals"),dayExercise=day.optJSONArray("exercise");addCell(row,mealCell(date,dayFoods,dayMeals,layout),c[4],rowHeight);TextView exercise=cell(dayExercise!=null&&dayExercise.length()>0?dayExercise.optJSONObject(0).optString("text"):"—",false);exercise.setMaxLines(3);exercise.setEllipsize(TextUtils.TruncateAt.END);exercise.setOnClickListener(v->activity.other.entries("exercise",date,dayExercise,new JSONArray()));addCell(row,exercise,c[5],rowHeight);
    // The daily photo column shows only the day's first photo, as a dailySize square. Tapping it
    // opens the gallery over the whole photo list at that photo's position, which index finds by
    // id.
    if(dayPhotos.length()>0){JSONObject first=dayPhotos.optJSONObject(0);FrameLayout holder=new FrameLayout(activity);ImageView image=activity.photo.thumbnail(first);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(layout.dailySize,layout.dailySize,Gravity.TOP|Gravity.CENTER_HORIZONTAL);ip.topMargin=ui.dp(8);holder.addView(image,ip);image.setOnClickListener(v->activity.photo.gallery(photos,index(photos,first.optString("id"))));addCell(row,holder,c[6],rowHeight);}else addCell(row,cell("—",false),c[6],rowHeight);grid.addView(row);}
    // Clearing the scroll view first keeps repeated builds from stacking grids. The grid is laid
    // out at the layout width, and the scroll bar and swipe hint appear only when that width
    // exceeds the available width.
    scroll.removeAllViews();scroll.addView(grid,new FrameLayout.LayoutParams(layout.width,-2));scroll.setHorizontalScrollBarEnabled(layout.width>available);hint.setText(layout.width>available?"左右滑动查看完整记录，点击记录可查看或修改。":"点击记录可查看或修改。");}
  /**
   * Builds one meal cell: a photoWidth by photoHeight box centred in the column, then two
   * fixed-height text lines. Up to four thumbnails go into the boxes that mealTiles returns for
   * the same count. With six photos, the fourth tile gets a "+2" badge, and each thumbnail opens
   * the gallery at its own index. Line one shows the first food text, or else a photo-count
   * summary or a dash. Line two shows the second food, and with five foods it adds "+3条". Line
   * breaks become spaces so each text stays on one line.
   */
  LinearLayout mealCell(String date,JSONArray foods,JSONArray meals,RecordLayout layout){LinearLayout box=ui.col();box.setPadding(ui.dp(6),ui.dp(8),ui.dp(6),ui.dp(8));box.setClipChildren(true);box.setClipToPadding(true);int foodCount=foods==null?0:foods.length(),mediaCount=Math.min(4,meals.length());FrameLayout photoHost=new FrameLayout(activity);FrameLayout photoBox=new FrameLayout(activity);photoHost.setClipChildren(true);photoHost.setClipToPadding(true);photoHost.addView(photoBox,new FrameLayout.LayoutParams(layout.photoWidth,layout.photoHeight,Gravity.CENTER));RecordLayout.Box[] tiles=layout.mealTiles(mediaCount);for(int j=0;j<mediaCount;j++){FrameLayout tile=new FrameLayout(activity);ImageView image=activity.photo.thumbnail(meals.optJSONObject(j));int n=j+1;image.setContentDescription(date+" 饮食照片，第 "+n+" 张，共 "+meals.length()+" 张，点击查看");int position=j;image.setOnClickListener(v->activity.photo.gallery(meals,position));tile.addView(image,new FrameLayout.LayoutParams(-1,-1));if(j==3&&meals.length()>4){TextView more=ui.text("＋"+(meals.length()-4),11,0xffffffff);more.setPadding(ui.dp(4),ui.dp(2),ui.dp(4),ui.dp(2));more.setBackground(IxralioDesign.glass(0xB31D1D1F,ui.dp(5)));FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(-2,-2,Gravity.END|Gravity.BOTTOM);mp.setMargins(ui.dp(3),ui.dp(3),ui.dp(3),ui.dp(3));tile.addView(more,mp);}RecordLayout.Box t=tiles[j];FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(t.width,t.height,Gravity.TOP|Gravity.LEFT);tp.leftMargin=t.left;tp.topMargin=t.top;photoBox.addView(tile,tp);}box.addView(photoHost,new LinearLayout.LayoutParams(-1,layout.photoHeight));ui.space(box,8);for(int line=0;line<2;line++){String lineText=line<foodCount?foods.optJSONObject(line).optString("text"):line==0?(mediaCount>0?meals.length()+" 张照片 · 查看记录":"—"):"";TextView cell=ui.text(lineText.replace('\n',' ').replace('\r',' '),12,NativeUi.INK);cell.setSingleLine(true);cell.setEllipsize(TextUtils.TruncateAt.END);cell.setGravity(Gravity.CENTER_VERTICAL);cell.setLineSpacing(0,1);LinearLayout textLine=ui.row();textLine.setClipChildren(true);textLine.setClipToPadding(true);textLine.addView(cell,new LinearLayout.LayoutParams(0,textHeight,1));if(line==1&&foodCount>2){TextView summary=ui.text("＋"+(foodCount-2)+"条",10,NativeUi.GREEN);summary.setPadding(ui.dp(4),0,0,0);textLine.addView(summary,new LinearLayout.LayoutParams(-2,textHeight));}box.addView(textLine,new LinearLayout.LayoutParams(-1,textHeight));}box.setContentDescription(date+" 饮食记录，"+meals.length()+" 张照片，"+foodCount+" 条文字，点击查看全部");box.setFocusable(true);box.setOnClickListener(v->activity.other.entries("meals",date,foods,meals));return box;}
  /**
   * Each cell is wrapped in a clipping FrameLayout with the exact column width and row height, so
   * overflowing content is cut off instead of stretching its row or column.
   */
  private void addCell(TableRow row,View cell,int width,int height){FrameLayout box=new FrameLayout(activity);box.setClipChildren(true);box.setClipToPadding(true);box.addView(cell,new FrameLayout.LayoutParams(-1,-1));row.addView(box,new TableRow.LayoutParams(width,height));}
  /**
   * Header cells use smaller muted text, more top padding and up to three lines; body cells allow
   * two lines. index returns the first position whose id matches, or 0 when none does.
   */
  TextView cell(String value,boolean head){TextView out=ui.text(value,head?11:12,head?NativeUi.MUTED:NativeUi.INK);out.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);out.setPadding(ui.dp(5),ui.dp(head?16:8),ui.dp(5),ui.dp(8));out.setMaxLines(head?3:2);out.setEllipsize(TextUtils.TruncateAt.END);return out;}private int index(JSONArray list,String id){for(int j=0;j<list.length();j++)if(list.optJSONObject(j).optString("id").equals(id))return j;return 0;}
  // Draws the outer border, column separators and row separators over the table.
  private final class RecordGrid extends TableLayout{final Paint line=new Paint(1);final int[] columns;RecordGrid(int[] c){super(activity);columns=c;setClipChildren(true);setClipToPadding(true);line.setColor(NativeUi.TABLE_LINE);line.setStrokeWidth(Math.max(1,activity.getResources().getDisplayMetrics().density*.65f));}@Override protected void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);float offset=line.getStrokeWidth()/2,right=getWidth()-offset,bottom=getHeight()-offset;canvas.drawLine(offset,offset,right,offset,line);canvas.drawLine(offset,offset,offset,bottom,line);float x=0;for(int i=0;i<columns.length;i++){x+=columns[i];float rx=i==columns.length-1?right:x;canvas.drawLine(rx,offset,rx,bottom,line);}for(int i=0;i<getChildCount();i++){float y=Math.min(bottom,getChildAt(i).getBottom());canvas.drawLine(offset,y,right,y,line);}}}
}
