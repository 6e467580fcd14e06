/*
 * Renders the partner views: a compact grid of up to six people for the home page, and a full
 * management page with per-partner viewing switches, global switches, removal and restore. Both
 * views build their person list from people(), which puts the signed-in user first and then the
 * members, with duplicate ids dropped. The management page caches the sharing response in
 * permissions; when it is null, show() fetches sharing and members together and redraws itself
 * once they arrive. Every change action is refused while busy, disables all registered controls,
 * posts to the API, then replaces cached state and redraws at the saved scroll offset.
 */
package cn.ixralio.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PartnerScreens {
  /**
   * True while the combined sharing and members fetch is in flight, so repeated show() calls start
   * only one request.
   */
  boolean loading;
  /**
   * True while a change request is pending; the change methods return at once when it is set.
   */
  boolean busy;
  /**
   * permissions holds the sharing response, and null means show() must fetch it first; controls
   * collects the views that setBusy toggles, and is cleared on each full render.
   */
  JSONObject permissions; final List<View> controls = new ArrayList<>(); final MainActivity activity; final NativeUi ui;

  PartnerScreens(MainActivity app){activity=app;ui=app.ui;}

  void invalidate(){permissions=null;}
  void cancelLoading(){loading=false;busy=false;}
  void open(){invalidate();cancelLoading();activity.go("partners");}
  /**
   * Keys a LinkedHashMap by id so insertion order is kept and a duplicate id keeps its first
   * entry; the user goes in first and so always leads. Example: user "a" with members [a, b] gives
   * [user, b].
   */
  List<JSONObject> people(){LinkedHashMap<String,JSONObject>map=new LinkedHashMap<>();map.put(activity.user.optString("id"),activity.user);for(int i=0;i<activity.members.length();i++){JSONObject m=activity.members.optJSONObject(i);if(!map.containsKey(m.optString("id")))map.put(m.optString("id"),m);}return new ArrayList<>(map.values());}

  // Without any explicit home flag, the first six people are shown.
  void home(LinearLayout c){List<JSONObject>all=people();List<JSONObject>p=new ArrayList<>();for(JSONObject x:all)if(x.optString("id").equals(activity.user.optString("id"))||x.optBoolean("home",false))p.add(x);boolean configured=false;for(JSONObject x:all)if(x.has("home")){configured=true;break;}if(!configured){p.clear();int n=Math.min(6,all.size());p.addAll(all.subList(0,n));}LinearLayout head=ui.row();head.addView(ui.text("我和伙伴 · "+p.size()+" 人",12,NativeUi.INK),new LinearLayout.LayoutParams(0,-2,1));head.addView(ui.compact("＋ 添加伙伴",activity.other::addPartner));LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,-2);gp.leftMargin=ui.dp(6);head.addView(ui.compact("详情 ›",this::open),gp);ui.add(c,head);
    // Packs cells into columns that are about 108dp wide, clamped to between 2 and 6 columns.
    // Example at density 1 with w=700: 700/108 gives 6 columns, and cellW=(700-8*5)/6=110.
    ui.space(c,10);int w=activity.shellWidth()-activity.shellInset()*2;int gap=ui.dp(8);int columns=Math.min(6,Math.max(2,w/ui.dp(108)));int cellW=(w-gap*(columns-1))/columns;int shown=Math.min(6,p.size());
    // Each pass builds one row of up to columns cells; only non-first cells get the gap margin.
    // The badge is the first code point, so a surrogate-pair character stays whole; an empty name
    // shows "伴" instead. Row spacing is added only when another row follows.
    for(int start=0;start<shown;start+=columns){LinearLayout grid=ui.row();grid.setGravity(Gravity.TOP);for(int i=start;i<Math.min(start+columns,shown);i++){JSONObject m=p.get(i);boolean sel=m.optString("id").equals(activity.selected);LinearLayout item=ui.row();item.setPadding(ui.dp(8),ui.dp(8),ui.dp(8),ui.dp(8));IxralioDesign.style(item,sel?IxralioDesign.Surface.MEMBER:IxralioDesign.Surface.BUTTON,0,ui.dp(18),false);String name=m.optString("name","伙伴");TextView mark=ui.text(name.isEmpty()?"伴":name.substring(0,name.offsetByCodePoints(0,1)),12,sel?0xffffffff:NativeUi.GREEN);mark.setGravity(Gravity.CENTER);IxralioDesign.style(mark,IxralioDesign.Surface.ICON,sel?0x35ffffff:0x80eaf3df,ui.dp(14),false);item.addView(mark,new LinearLayout.LayoutParams(ui.dp(28),ui.dp(28)));TextView label=ui.text(name+(m.optString("id").equals(activity.user.optString("id"))?" · 我":""),12,sel?0xffffffff:NativeUi.INK);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=ui.dp(6);item.addView(label,lp);item.setMinimumHeight(ui.dp(48));item.setFocusable(true);item.setSelected(sel);item.setContentDescription(name+(sel?"，当前查看":"，点击查看"));item.setOnClickListener(v->activity.selectMember(m.optString("id")));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(cellW,-2);if(i>start)cp.leftMargin=gap;grid.addView(item,cp);}ui.add(c,grid);if(start+columns<shown)ui.space(c,8);}
    // Tapping the hint reloads the home data; the "more" suffix appears only when more than six
    // people qualify.
    ui.space(c,8);TextView hint=ui.text("已同步云端 · 点击刷新"+(p.size()>6?" · 更多伙伴请点详情":""),10,NativeUi.MUTED);hint.setOnClickListener(v->activity.loadHome());ui.add(c,hint);}

  /**
   * When permissions is missing, this shows a loading note and returns early. The success callback
   * re-renders only if the user is still on the partners page; the failure callback adds a retry
   * button that clears the cache.
   */
  void show(){LinearLayout c=activity.page("伙伴管理","选择伙伴查看记录，也可以设置对方观看你的内容或删除伙伴。");controls.clear();Button add=ui.button("＋ 添加伙伴",false,activity.other::addPartner);ui.add(c,add);controls.add(add);ui.space(c,12);if(permissions==null){ui.note(c,"正在同步伙伴与观看权限…");if(!loading){loading=true;activity.run(null,()->MainActivity.obj("sharing",activity.api.call("/api/sharing","GET",null),"members",activity.api.call("/api/members","GET",null)),r->{loading=false;permissions=r.getJSONObject("sharing");activity.members=r.getJSONObject("members").getJSONArray("members");if(activity.page.equals("partners"))show();},()->{loading=false;if(activity.page.equals("partners")){ui.note(c,"未能加载，请重试。");ui.add(c,ui.button("重新加载",false,()->{invalidate();show();}));}});}return;}
    // Viewers whose id is not among people() are appended, so someone who can view the user but is
    // not a member still gets a card; authIds keeps only the member ids.
    JSONArray viewers=permissions.optJSONArray("viewers");List<JSONObject>partnerList=people();Set<String>authIds=new HashSet<>();for(JSONObject p:partnerList)authIds.add(p.optString("id"));for(int k=0;k<viewers.length();k++){JSONObject v=viewers.optJSONObject(k);if(!authIds.contains(v.optString("id")))partnerList.add(v);}ui.add(c,ui.title("我和伙伴 · "+partnerList.size()+" 人",20));ui.space(c,12);
    // The view button is enabled only for member ids, and only those buttons join controls, so
    // setBusy never re-enables it for appended viewers. The user's own card gets no home,
    // permission or remove buttons.
    for(JSONObject m:partnerList){String id=m.optString("id"),name=m.optString("name","伙伴");boolean me=id.equals(activity.user.optString("id"));LinearLayout card=ui.card();Button view=ui.button(name+(me?" · 我":"")+"   查看记录 ›",false,()->{if(!busy)activity.selectMember(id);});view.setEnabled(authIds.contains(id));ui.add(card,view);if(authIds.contains(id))controls.add(view);if(!me){Button home=ui.button(m.optBoolean("home",false)?"取消首页展示":"首页展示",false,()->toggleHome(id,!m.optBoolean("home",false)));ui.add(card,home);controls.add(home);
        // Per-partner switches appear only when this id has a viewers entry, and their state is
        // read from that entry's grants.
        JSONObject mine=find(viewers,id);if(mine!=null){ui.space(card,10);ui.note(card,"允许 "+name+" 查看我的：");for(int i=0;i<fields.length;i++)permissionSwitch(card,labels[i],fields[i],mine.optJSONObject("grants").optBoolean(fields[i]),id);ui.note(card,"运动记录随伙伴关系共享。");}else ui.note(card,"对方目前没有查看你的记录的权限。");
        Button remove=ui.button("删除伙伴",false,()->ui.confirm("删除伙伴","删除后，双方都将从伙伴列表移除，无法继续查看对方的记录。双方账号与历史记录保留；以后可通过身份码重新添加。",()->remove(id)));ui.add(card,remove);controls.add(remove);}
      ui.add(c,card);ui.space(c,12);}
    // With no viewers, each switch takes the global value. Otherwise it compares every viewer's
    // grant with the first viewer's; any difference marks the category mixed, shown off with a
    // suffix. Example: weight grants true and false give mixed, so the switch is off and labelled
    // "· 部分开启".
    LinearLayout global=ui.card();ui.add(global,ui.title("统一观看权限",20));ui.note(global,"修改某一类，会同步当前所有伙伴的该类权限。之后仍可单独调整。");JSONObject g=permissions.optJSONObject("global");for(int i=0;i<fields.length;i++){String f=fields[i];boolean v=g.optBoolean(f);boolean mixed=false;if(viewers.length()>0){v=viewers.optJSONObject(0).optJSONObject("grants").optBoolean(f);for(int k=1;k<viewers.length();k++)if(v!=viewers.optJSONObject(k).optJSONObject("grants").optBoolean(f))mixed=true;}permissionSwitch(global,labels[i]+(mixed?" · 部分开启":""),f,!mixed&&v,null);}ui.add(c,global);
    ui.space(c,12);JSONArray blocked=permissions.optJSONArray("blocked");if(blocked.length()>0){ui.add(c,ui.title("已取消查看资格",20));ui.note(c,"恢复资格后，仍需通过身份码重新添加。");for(int i=0;i<blocked.length();i++){JSONObject b=blocked.optJSONObject(i);Button b2=ui.button("恢复 "+b.optString("name")+" 的添加资格",false,()->restore(b.optString("id")));ui.add(c,b2);controls.add(b2);}}
    // Re-applies the current busy state to the newly built controls, so a redraw during a pending
    // request keeps them disabled.
    Button refresh=ui.button("刷新伙伴与权限",false,()->{invalidate();show();});ui.add(c,refresh);controls.add(refresh);setBusy(busy);}
  /**
   * Linear scan by id; returns null when no entry matches.
   */
  JSONObject find(JSONArray a,String id){for(int i=0;i<a.length();i++)if(id.equals(a.optJSONObject(i).optString("id")))return a.optJSONObject(i);return null;}
  /**
   * Parallel arrays: labels[i] is the display name for fields[i].
   */
  final String[] fields={"weight","meals","photos"}, labels={"体重","饮食","每日照片"};
  /**
   * A null viewer means global scope. setChecked runs before the listener is attached, so the
   * initial state sends no request.
   */
  void permissionSwitch(LinearLayout c,String label,String field,boolean on,String viewer){Switch s=new Switch(activity);s.setText(label);s.setChecked(on);s.setPadding(0,ui.dp(8),0,ui.dp(8));s.setOnCheckedChangeListener((b,v)->changePermission(field,v,viewer));ui.add(c,s);controls.add(s);}
  void setBusy(boolean next){busy=next;for(View v:controls)v.setEnabled(!next);}
  /**
   * Returns 0 unless the host's first child is a ScrollView.
   */
  int scrollY(){return activity.host.getChildCount()>0&&activity.host.getChildAt(0) instanceof ScrollView?((ScrollView)activity.host.getChildAt(0)).getScrollY():0;}
  /**
   * Posting the scroll defers it until the rebuilt page has been laid out; it does nothing if the
   * user has left the page.
   */
  void redraw(int y){if(!activity.page.equals("partners"))return;show();View v=activity.host.getChildAt(0);v.post(()->{if(v instanceof ScrollView)((ScrollView)v).scrollTo(0,y);});}
  /**
   * The scroll offset is read before the request starts; on failure only busy is cleared and the
   * page is left as it is.
   */
  void toggleHome(String id,boolean show){if(busy)return;int y=scrollY();setBusy(true);activity.run(null,()->activity.api.call("/api/members/home","POST",MainActivity.obj("memberId",id,"show",show,"requestId",MainActivity.requestId())),response->{activity.members=response.getJSONArray("members");setBusy(false);redraw(y);Toast.makeText(activity,show?"已置顶到首页快捷入口":"已从首页快捷入口移除",Toast.LENGTH_SHORT).show();},()->setBusy(false));}
  /**
   * Sends the cached revision and a fresh requestId. On success the response replaces permissions.
   * On failure the cache is cleared, so the redraw refetches and the switch returns to the server
   * state.
   */
  void changePermission(String category,boolean enabled,String viewer){if(busy)return;int y=scrollY();setBusy(true);JSONObject body=MainActivity.obj("scope",viewer==null?"global":"friend","category",category,"enabled",enabled,"viewerId",viewer,"revision",permissions.optInt("revision"),"requestId",MainActivity.requestId());activity.run(null,()->activity.api.call("/api/sharing","POST",body),p->{permissions=p;setBusy(false);redraw(y);},()->{setBusy(false);invalidate();redraw(y);});}
  /**
   * If the removed person was being viewed, selection falls back to the user and cached data is
   * cleared. Their photos are revoked, and permissions is cleared so the redraw refetches.
   */
  void remove(String id){if(busy)return;int y=scrollY();setBusy(true);activity.run(null,()->activity.api.call("/api/members/remove","POST",MainActivity.obj("memberId",id)),response->{activity.members=response.getJSONArray("members");if(activity.selected.equals(id)){activity.selected=activity.user.optString("id");activity.data=null;}activity.photo.revokeOwner(id);invalidate();setBusy(false);redraw(y);Toast.makeText(activity,"已删除伙伴，双方历史记录保留",Toast.LENGTH_SHORT).show();},()->setBusy(false));}
  /**
   * Clearing permissions makes the redraw refetch, so the blocked list reflects the restore.
   */
  void restore(String id){if(busy)return;int y=scrollY();setBusy(true);activity.run(null,()->activity.api.call("/api/viewers/permission","POST",MainActivity.obj("viewerId",id,"allow",true)),response->{invalidate();setBusy(false);redraw(y);},()->setBusy(false));}
}
