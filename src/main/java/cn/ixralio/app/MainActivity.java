/*
 * The activity runs every screen of the app inside one host FrameLayout, which sits in a root
 * FrameLayout that absorbs the window insets. The screen helper objects are built with `this` and
 * share the activity's fields: `user`, `data`, `billing`, `members`, `page` and `selected`. Server
 * calls go through run/runDetailed. Each call runs on a single background thread, and its result
 * returns to the main thread only if `epoch` has not changed since the call began. Insets, size
 * changes and fold info call scheduleFit, which runs fitWindow and then scheduleReflow, which
 * re-renders when the width or density changes. A privacy gate leads to start(), which either
 * loads the home data or shows login. A Retained object carries loaded state across configuration
 * changes.
 */
package cn.ixralio.app;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are package-private, so any class in this package, including the screen helpers given
 * `this`, can read and change them.
 */
public final class MainActivity extends Activity {
  /**
   * Background job for run/runDetailed that runs on the `network` thread; anything it throws goes
   * to the failure callback and then error().
   */
  interface Work { JSONObject get() throws Exception; }
  /**
   * Receives a Work result on the main thread; an exception thrown here is handled like a Work
   * failure, first by the failure callback and then by error().
   */
  interface Done { void accept(JSONObject value) throws Exception; }

  NativeUi ui; Api api;
  CameraAccess cameraAccess;
  NotificationAccess notificationAccess; MessageMonitor messageMonitor;
  WindowInfoTrackerCallbackAdapter tracker;
  WindowLayoutInfo foldInfo;
  Rect usableHinge;
  /**
   * Coalescing flags, so that any number of requests before the posted pass runs produce one fit
   * or one reflow.
   */
  boolean fitQueued, reflowQueued;
  /**
   * `loading` stops loadHome from starting a second load while one is in flight; `members` starts
   * as an empty array and logoutLocal resets it to a new one.
   */
  FrameLayout root, host; JSONObject user, data, billing, updateInfo, authConfig; JSONArray members = new JSONArray(); boolean loading;
  UpdateInstaller updater;
  /**
   * An empty `selected` means the signed-in user's own journal. `range` is the chart span in days,
   * where 0 means all. lastW/lastH/lastDensity hold the last reflowed size. `refreshedAt` uses
   * elapsedRealtime while `updateCheckedAt` uses wall-clock millis, so the two must never be
   * compared.
   */
  String selected = "", page = "home"; int range = 7, recordsLimit = 40, lastW, lastH, lastDensity, updateGeneration, messageUnread, manualOrientation = SCREEN_ORIENTATION_UNSPECIFIED; long updateCheckedAt, refreshedAt; boolean updateChecking, updateManualRequested;
  /**
   * Generation counter raised on destroy, on local logout and on member switches; runDetailed
   * drops any result whose captured value no longer matches.
   */
  int epoch;
  /**
   * A single thread, so server calls run one at a time in the order they were submitted.
   */
  final ExecutorService network = Executors.newSingleThreadExecutor();
  final ExecutorService images = Executors.newFixedThreadPool(2);
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Notification target captured from an Intent, possibly before the user is known;
   * applyMessageIntent consumes it and then clears it.
   */
  String pendingMessageOwner = "", pendingMessageRoute = "";
  TextView status; MethodScreens methods; PhotoScreens photo;
  OtherScreens other; ToolsScreen tools; IngredientScreens ingredients; RecipeScreens recipes; MessageScreens inbox; PartnerScreens partners; AccountScreens account; MembershipScreen membership;
  /**
   * Every loop over this list works on a copy, so code run by dismiss or fitDialog can change the
   * list without breaking the iteration.
   */
  final List<Dialog> dialogs = new ArrayList<>();

  /**
   * Shorthand used with alternating keys and values, as in obj("unread", 0).
   */
  static JSONObject obj(Object... v) { return JournalData.json(v); }
  static String requestId() { return UUID.randomUUID().toString(); }
  /**
   * Stores the newest fold layout and asks for a refit; it is registered in onStart and removed in
   * onStop, so updates arrive only while the activity is started.
   */
  final Consumer<WindowLayoutInfo> folds = initial -> { foldInfo = initial; scheduleFit(); };

  /**
   * The message intent is captured before the saved state is read, so a route from a notification
   * intent takes precedence over one saved in the Bundle.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); ui = new NativeUi(this); api = new Api(new SessionStore(this));
    account = new AccountScreens(this); membership = new MembershipScreen(this); photo = new PhotoScreens(this); other = new OtherScreens(this); tools = new ToolsScreen(this); ingredients = new IngredientScreens(this); recipes = new RecipeScreens(this); methods = new MethodScreens(this); partners = new PartnerScreens(this); inbox = new MessageScreens(this); notificationAccess = new NotificationAccess(this); cameraAccess = new CameraAccess(this); messageMonitor = new MessageMonitor(this); captureMessageIntent(getIntent());
    // Root padding takes the system insets, and host margins later keep content clear of a hinge,
    // so the two adjustments never overwrite each other.
    root = new FrameLayout(this); root.setBackground(IxralioDesign.backdrop()); host = new FrameLayout(this);
    root.addView(host, new FrameLayout.LayoutParams(-1, -1)); setContentView(root);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // From API 30 the IME inset is included, so the keyboard shrinks the host. Older versions
      // fall back to the system window insets. The insets are returned unconsumed.
      if (Build.VERSION.SDK_INT >= 30) { Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); view.setPadding(value.left, value.top, value.right, value.bottom); }
      else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      scheduleFit(); return insets;
    });
    // Only real size changes count, not moves. A root size change recomputes the hinge margins,
    // and a host size change only re-lays out the content.
    root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right-left != oldRight-oldLeft || bottom-top != oldBottom-oldTop) scheduleFit(); });
    host.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right-left != oldRight-oldLeft || bottom-top != oldBottom-oldTop) scheduleReflow(); });
    tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(this));
    // The page, selection, chart range and orientation are restored from the Bundle, and the
    // listed helpers restore their own saved keys.
    if (saved != null) {
      selected = saved.getString("selected", ""); page = saved.getString("page", "home"); range = saved.getInt("range", 7); manualOrientation = saved.getInt("manualOrientation", SCREEN_ORIENTATION_UNSPECIFIED); inbox.restore(saved); cameraAccess.restore(saved); ingredients.restore(saved); recipes.restore(saved); methods.restore(saved);
      if (pendingMessageRoute.isEmpty()) { pendingMessageRoute = saved.getString("pendingMessageRoute", ""); pendingMessageOwner = saved.getString("pendingMessageOwner", ""); }
    }
    // A Retained object from the previous instance hands over the same UpdateInstaller, and attach
    // binds it to this activity.
    Retained retained = getLastNonConfigurationInstance() instanceof Retained ? (Retained) getLastNonConfigurationInstance() : null;
    updater = retained == null ? new UpdateInstaller(this, api) : retained.updater;
    updater.attach(this);
    // When retained data exists the screen is rebuilt at once and onCreate returns, skipping the
    // consent check and the network load. With retained but null data, control falls through and
    // loads again.
    if (retained != null) { manualOrientation = retained.manualOrientation; user = retained.user; data = retained.data; billing = retained.billing; members = retained.members; updateInfo = retained.updateInfo; updateCheckedAt = retained.updateCheckedAt; refreshedAt = retained.refreshedAt; inbox.acceptSnapshot(retained.inbox); if (data != null) { applyMessageIntent(); render(); photo.update(data, false); scheduleFit(); return; } }
    // First run shows the consent dialog; once the "privacy-v1" flag is stored in this activity's
    // preferences, start() runs directly.
    if (!getPreferences(MODE_PRIVATE).getBoolean("privacy-v1", false)) consent(); else start();
  }

  /**
   * The dialog cannot be cancelled, so the user must pick a button. Declining closes the activity.
   * The neutral button opens the legal page. Accepting stores the flag before calling start().
   */
  void consent() { new AlertDialog.Builder(this).setTitle("欢迎使用轻身笺").setMessage("轻身笺由示例运营方运营。账号、体重、饮食、运动及你主动上传的照片会保存至云端。你可按朋友分别控制查看权限，减肥照默认私密。手机号仅用于账号验证，不向伙伴展示。支付宝SDK仅在你主动购买时调用。请阅读隐私政策后选择是否继续。").setNegativeButton("暂不使用", (d,w)->finish()).setNeutralButton("阅读完整政策", (d,w)->account.legal("privacy")).setPositiveButton("同意并继续", (d,w)->{getPreferences(MODE_PRIVATE).edit().putBoolean("privacy-v1", true).apply(); start();}).setCancelable(false).show(); }
  /**
   * A stored session goes straight to loading data; otherwise the login screen opens with an empty
   * message.
   */
  void start() { if (api.signedIn()) loadHome(); else account.login(""); }
  /**
   * Posted to the root view's queue, so the conditions are checked again when it runs; logout or
   * finishing may have happened in between.
   */
  void askNotificationAccess() { root.post(() -> { if (user != null && !fixture() && !isFinishing() && !isDestroyed()) notificationAccess.firstOpen(); }); }

  /**
   * Fold tracking delivers on the main executor, so `folds` can touch views and fields directly.
   */
  @Override protected void onStart() { super.onStart(); tracker.addWindowLayoutInfoListener(this, ContextCompat.getMainExecutor(this), folds); }
  @Override protected void onStop() { tracker.removeWindowLayoutInfoListener(folds); super.onStop(); }
  /**
   * A signed-in user gets a reload when the last successful load is more than 60 s old: for
   * example, refreshedAt 100000 and now 170000 gives 70000 > 60000, so the home reloads.
   * checkForUpdate(false) applies its own six-hour throttle.
   */
  @Override protected void onResume() { super.onResume(); updater.resume(); messageMonitor.resume(); cameraAccess.resume(); notificationAccess.refreshStatus(); if (user != null && !fixture()) { askNotificationAccess(); membership.recover(); if (SystemClock.elapsedRealtime() - refreshedAt > 60_000) loadHome(); checkForUpdate(false); } }
  @Override protected void onPause() { messageMonitor.pause(); updater.pause(); super.onPause(); }

  /**
   * `epoch` is raised first so any result already posted is dropped. The updater is disposed only
   * when no configuration change is under way, because Retained passes it on otherwise.
   * shutdownNow interrupts running network tasks.
   */
  @Override protected void onDestroy() { epoch++; messageMonitor.destroy(); updater.detach(this); if (!isChangingConfigurations()) updater.dispose(); photo.lock(); ingredients.destroy(); recipes.destroy(); methods.destroy(); handler.removeCallbacksAndMessages(null); network.shutdownNow(); images.shutdownNow(); super.onDestroy(); }

  /**
   * Zeroing lastDensity makes the next reflow count as a layout change even at the same size,
   * which forces a re-render. The insets are requested again so the root padding matches the new
   * configuration.
   */
  @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); lastDensity = 0; root.requestApplyInsets(); scheduleFit(); }
  /**
   * Only small values go into the Bundle; the loaded JSON survives rotation through Retained, and
   * after process death it is fetched again.
   */
  @Override protected void onSaveInstanceState(Bundle out) { out.putString("page", page); out.putString("selected", selected); out.putInt("range", range); out.putInt("manualOrientation", manualOrientation); out.putString("pendingMessageRoute", pendingMessageRoute); out.putString("pendingMessageOwner", pendingMessageOwner); inbox.save(out); cameraAccess.save(out); ingredients.save(out); recipes.save(out); methods.save(out); super.onSaveInstanceState(out); }

  /**
   * Before the host is laid out its width is 0, so the display width is used instead.
   */
  int usableWidth() { return host.getWidth() > 0 ? host.getWidth() : getResources().getDisplayMetrics().widthPixels; }
  int usableHeight() { return host.getHeight() > 0 ? host.getHeight() : getResources().getDisplayMetrics().heightPixels; }
  /**
   * Two-pane threshold: at least 840 dp wide, or a usable hinge is present.
   */
  boolean wide() { return usableWidth() >= ui.dp(840) || usableHinge != null; }

  /**
   * Passes references, not copies: the next instance gets the same JSON objects and the same
   * updater.
   */
  @Override public Object onRetainNonConfigurationInstance() { Retained retained = new Retained(); retained.updater = updater; retained.manualOrientation = manualOrientation; retained.user = user; retained.data = data; retained.billing = billing; retained.members = members; retained.updateInfo = updateInfo; retained.updateCheckedAt = updateCheckedAt; retained.refreshedAt = refreshedAt; retained.inbox = inbox.snapshot(); return retained; }

  /**
   * fitQueued is cleared when the post starts running, so a request made during fitWindow queues
   * one more pass instead of being lost.
   */
  void scheduleFit() { if (!fitQueued && !isDestroyed()) { fitQueued = true; root.post(() -> { fitQueued = false; fitWindow(); }); } }
  /**
   * postOnAnimation runs the reflow on the next frame, after the host's new size has been laid
   * out.
   */
  void scheduleReflow() { if (!reflowQueued && !isDestroyed()) { reflowQueued = true; host.postOnAnimation(() -> {
    // Returns early when the host is unsized or when width, height and density all match the last
    // pass.
    reflowQueued = false; if (isDestroyed()) return; int w = host.getWidth(), h = host.getHeight(), density = getResources().getDisplayMetrics().densityDpi; if (w <= 0 || h <= 0 || (w == lastW && h == lastH && density == lastDensity)) return;
    // Only a width or density change re-renders. A height-only change, such as 2000 to 1200 px
    // when the keyboard opens, keeps the current views, so focused fields and scroll stay intact.
    boolean layout = w != lastW || density != lastDensity; lastW = w; lastH = h; lastDensity = density; if (user != null && layout) renderKeepingScroll();
    else if (user == null && layout) for (int i=0; i<host.getChildCount(); i++) { View v=host.getChildAt(i); ViewGroup.LayoutParams p=v.getLayoutParams(); p.width=Math.min(w, ui.dp(page.equals("login") ? 500 : 1040)); v.setLayoutParams(p); }
    // Dialogs are refitted on every pass that gets past the early return, including height-only
    // changes.
    for (Dialog dialog : new ArrayList<>(dialogs)) ui.fitDialog(dialog);
  }); } }
  /**
   * Works in the root's content box, inside the inset padding.
   */
  void fitWindow() {
    int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight(), height = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom(); if (width <= 0 || height <= 0) return;
    // The first folding feature that separates or fully occludes becomes the hinge. Its window
    // bounds are shifted into host coordinates: with the root at y=80, 40 px top padding and a
    // fold top of 1000, the hinge top becomes 880.
    int[] location = new int[2]; root.getLocationInWindow(location); Rect hinge = null; if (foldInfo != null) for (DisplayFeature feature : foldInfo.getDisplayFeatures()) if (feature instanceof FoldingFeature && (((FoldingFeature) feature).isSeparating() || ((FoldingFeature) feature).getOcclusionType() == FoldingFeature.OcclusionType.FULL)) { hinge=new Rect(feature.getBounds()); hinge.offset(-location[0]-root.getPaddingLeft(), -location[1]-root.getPaddingTop()); break; }
    // Margins are ordered left, top, right, bottom; with no hinge all four are zero.
    int[] margins=hinge == null ? new int[4] : WindowPane.margins(width,height,hinge.left,hinge.top,hinge.right,hinge.bottom);
    usableHinge=null;
    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)host.getLayoutParams();
    // The LayoutParams are replaced only when a margin differs, so an unchanged window does not
    // trigger another layout pass.
    if (params.leftMargin != margins[0] || params.topMargin != margins[1] || params.rightMargin != margins[2] || params.bottomMargin != margins[3]) { params = new FrameLayout.LayoutParams(-1,-1); params.setMargins(margins[0], margins[1], margins[2], margins[3]); host.setLayoutParams(params); }
    // Always scheduled; the reflow itself returns early if nothing changed.
    scheduleReflow();
  }

  /**
   * Convenience form with no failure action; the error is still reported through error().
   */
  void run(Button button, Work work, Done done) { run(button, work, done, () -> {}); }
  /**
   * Adapts a plain Runnable to the detailed callback by ignoring the exception.
   */
  void run(Button button, Work work, Done done, Runnable failure) { runDetailed(button, work, done, error -> failure.run()); }
  /**
   * The button is disabled while the work runs. The result is applied on the main thread only if
   * `epoch` still matches and the activity is alive; when dropped, the button is not re-enabled
   * and neither callback runs.
   */
  void runDetailed(Button button, Work work, Done done, java.util.function.Consumer<Exception> failure) {
    int token = epoch; if (button != null) button.setEnabled(false); network.execute(() -> {
      // The button is re-enabled before `done`, so `done` may disable it again or replace the
      // screen.
      try { JSONObject value = work.get(); handler.post(() -> { if (token != epoch || isFinishing() || isDestroyed()) return; if (button != null) button.setEnabled(true); try { done.accept(value); } catch (Exception e) { failure.accept(e); error(e); } }); }
      catch (Exception e) { handler.post(() -> { if (token != epoch || isFinishing() || isDestroyed()) return; if (button != null) button.setEnabled(true); failure.accept(e); error(e); }); }
    });
  }
  /**
   * An Api.Failure shows its own message, and other exceptions show a generic connection notice. A
   * 401 while a session exists logs out locally and opens login, with no toast. Otherwise the text
   * goes to the current status line, if any, and to a toast.
   */
  void error(Exception e) { String text = e instanceof Api.Failure ? e.getMessage() : "连接失败，内容尚未确认保存，请检查网络后重试"; if (e instanceof Api.Failure && ((Api.Failure) e).status == 401 && (user != null || api.signedIn())) { logoutLocal(); account.login("登录已过期，请重新登录"); return; } else { if (status != null) status.setText(text); Toast.makeText(this, text, Toast.LENGTH_LONG).show(); } }

  /**
   * Raising `epoch` drops pending results, and raising updateGeneration drops a pending update
   * check. `user` is nulled before applyPageOrientation, so orientation falls back to
   * manualOrientation. The listed screen helpers are replaced with fresh instances, which discards
   * their state.
   */
  void logoutLocal() { epoch++; ingredients.closeViewer(); recipes.closeViewer(); messageMonitor.logout(); cameraAccess.cancel(); pendingMessageOwner = ""; pendingMessageRoute=""; messageUnread=0; loading=false; updateGeneration++; updateChecking=false; updateManualRequested=false; api.clear(); user=null; applyPageOrientation(); data=null; billing=null; members=new JSONArray(); selected=""; for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); photo.lock(); photo.clear(); other = new OtherScreens(this); partners = new PartnerScreens(this); membership = new MembershipScreen(this); account = new AccountScreens(this); inbox = new MessageScreens(this); }

  /**
   * True only while the displayed journal belongs to the signed-in user.
   */
  boolean mine() { return user != null && selected.equals(user.optString("id")); }
  /**
   * Returns the journal's `state.days` map, or an empty object when nothing is loaded.
   */
  JSONObject days() { return data == null ? new JSONObject() : data.optJSONObject("state").optJSONObject("days"); }

  void loadHome() {
    // `selected` is copied into `wanted` now, so the background job and the callbacks all use the
    // value from when the load began.
    if (loading) return; loading = true; String wanted = selected;
    // With no user yet, a placeholder with a status line, a retry button and a local-photos button
    // replaces the host content.
    if (user == null) { LinearLayout box = ui.col(); box.setPadding(ui.dp(24), ui.dp(48), ui.dp(24), 0); status = ui.text("正在同步你的记录…", 18, NativeUi.INK); ui.add(box, status); ui.add(box, ui.button("重新连接", false, this::loadHome)); ui.add(box, ui.button("查看本机照片", false, photo::openLocal)); host.removeAllViews(); host.addView(box); }
    run(null, () -> {
      // The profile, member list and journal are fetched in order. If someone else's journal fails
      // with 403 or 404, the own journal is loaded instead: a wanted "b" that returns 404 becomes
      // me.id and is fetched again. Any other failure, or a failure on the own journal, is
      // rethrown.
      JSONObject me = api.call("/api/me", "GET", null).getJSONObject("user"); String id = wanted.isEmpty() ? me.getString("id") : wanted; JSONObject membersResponse = api.call("/api/members", "GET", null); JSONObject journal; try { journal = api.call("/api/journals/" + id, "GET", null); } catch (Api.Failure e) { if (id.equals(me.getString("id")) || (e.status != 403 && e.status != 404)) throw e; id = me.getString("id"); journal = api.call("/api/journals/" + id, "GET", null); }
      // A 404 from the billing endpoint is replaced with a local default that has payments
      // disabled and an inactive membership; other failures abort the load.
      JSONObject plan; try { plan = api.call("/api/billing/config", "GET", null); } catch (Api.Failure e) { if (e.status != 404) throw e; plan = obj("paymentEnabled", false, "notice", "会员服务尚未上线", "membership", obj("active", false)); }
      // A 404 from the messages endpoint is treated as zero unread.
      JSONObject messages; try { messages = api.call("/api/messages?app=ixralio", "GET", null); } catch (Api.Failure e) { if (e.status != 404) throw e; messages = obj("unread", 0); }
      // Everything is bundled into one object so the main thread applies the user, journal,
      // billing and inbox together.
      return obj("user", me, "members", membersResponse.getJSONArray("members"), "data", journal, "billing", plan, "inbox", messages, "selected", id);
    }, value -> { loading = false; refreshedAt = SystemClock.elapsedRealtime(); if (!wanted.isEmpty() && !wanted.equals(value.getString("selected"))) for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); user=value.getJSONObject("user"); members=value.getJSONArray("members"); data=value.getJSONObject("data"); billing=value.getJSONObject("billing"); inbox.acceptSnapshot(value.optJSONObject("inbox") == null ? obj("unread", 0) : value.optJSONObject("inbox")); selected=value.getString("selected"); applyMessageIntent(); renderKeepingScroll(); inbox.markVisibleRead(); messageMonitor.refresh(); askNotificationAccess(); cameraAccess.resume(); photo.update(data,false); membership.recover(); checkForUpdate(false); }, () -> { loading=false; if (user==null && status!=null) status.setText("同步未完成，请检查网络后点击重新连接。"); if (user!=null && !mine()) { for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); data=null; selected=user.optString("id"); page="home"; host.removeAllViews(); LinearLayout box=ui.col(); ui.note(box,"伙伴记录暂时不可用，请重新加载本人记录。"); ui.add(box, ui.button("加载我的记录",true,this::loadHome)); host.addView(box); } });
  }

  /**
   * An update is offered only when versionCode exceeds this build's VERSION_CODE and the download
   * URL, positive size and 64-character hex sha256 all pass.
   */
  boolean updateAvailable() { return updateInfo != null && updateInfo.optInt("versionCode", 0) > BuildConfig.VERSION_CODE && Api.validDownload(updateInfo.optString("downloadUrl", "")) && updateInfo.optLong("size", 0) > 0 && updateInfo.optString("sha256", "").matches("[A-Fa-f0-9]{64}"); }
  /**
   * The "checking" label appears only while a manual check is in flight; an automatic check keeps
   * the plain label.
   */
  String updateLabel() { return updateAvailable() ? "更新版本" : updateChecking && updateManualRequested ? "正在检查…" : "检查更新"; }
  void checkForUpdate(boolean manual) {
    long now = System.currentTimeMillis();
    // While a check runs, a manual request marks it manual so its result is reported, and no
    // second request is sent.
    if (updateChecking) { if (manual) { updateManualRequested=true; updater.checking(); refreshUpdateAction(); } return; }
    // Automatic checks wait six hours (21,600,000 ms) since the last success. updateCheckedAt
    // starts at 0 and changes only on success, so a failed check is retried on the next resume.
    // The incremented updateGeneration lets logout invalidate the request.
    if (!manual && now - updateCheckedAt < 6 * 60 * 60_000) return; updateChecking=true; updateManualRequested=manual; if (manual) updater.checking(); refreshUpdateAction(); int token=++updateGeneration; network.execute(() -> {
      // The response is validated on the background thread, and invalid fields throw into the
      // failure path. A valid response for the same or an older version still counts as a
      // successful check. The manual flag is read at completion because it may have been set while
      // the check was running.
      try { JSONObject value = api.call("/api/app/update", "GET", null); if (value.optInt("versionCode",0) <= 0 || value.optString("versionName").trim().isEmpty() || !Api.validDownload(value.optString("downloadUrl")) || value.optLong("size",0) <= 0 || !value.optString("sha256").matches("[A-Fa-f0-9]{64}")) throw new IOException("无效的版本信息"); handler.post(() -> { if (token != updateGeneration || isFinishing() || isDestroyed()) return; boolean manualRequested=updateManualRequested; updateInfo=value; updateCheckedAt=System.currentTimeMillis(); updateChecking=false; updateManualRequested=false; refreshUpdateAction(); if (manualRequested) updater.checked(updateAvailable() ? value : null); if (manualRequested && !updateAvailable()) Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_LONG).show(); }); }
      catch (Exception e) { handler.post(() -> { if (token != updateGeneration || isFinishing() || isDestroyed()) return; boolean manualRequested=updateManualRequested; updateChecking=false; updateManualRequested=false; refreshUpdateAction(); if (manualRequested) updater.checked(null); if (manualRequested) Toast.makeText(this, "检查更新失败，请检查网络后重试", Toast.LENGTH_LONG).show(); }); }
    });
  }
  /**
   * Only home and settings show the update action, so other pages are not rebuilt.
   */
  void refreshUpdateAction() { if (user != null && (page.equals("home") || page.equals("settings"))) renderKeepingScroll(); }

  /**
   * Replaces the journal and refreshes both the current screen and the photo helper with it.
   */
  void accept(JSONObject value) { data=value; renderKeepingScroll(); photo.update(value,false); }
  /**
   * Viewers belonging to recipes or ingredients are closed on leaving those pages. fitWindow runs
   * synchronously so the host margins are current before render() builds the page.
   */
  void go(String next) { if(!next.equals("recipes"))recipes.closeViewer(); if(!next.equals("ingredients"))ingredients.closeViewer(); page=next; messageMonitor.visibility(); fitWindow(); render(); }
  /**
   * Signed in, the ingredients and recipes pages force portrait; everywhere else the user's manual
   * choice applies, which is unspecified by default.
   */
  void applyPageOrientation() { int want=user!=null&&(page.equals("ingredients")||page.equals("recipes")) ? SCREEN_ORIENTATION_PORTRAIT : manualOrientation; if(getRequestedOrientation()!=want) setRequestedOrientation(want); }
  void render() {
    applyPageOrientation(); if(user==null) return;
    // "sharing" is an alias that gets normalized to "partners", and any unknown page name falls
    // back to home.
    switch(page) { case "membership": membership.show(); break; case "localphotos": photo.local(); break; case "methods": methods.show(); break; case "foods": tools.foods(); break; case "ingredients": ingredients.show(); break; case "recipes": recipes.show(); break; case "partners": case "sharing": page="partners"; partners.show(); break; case "feedback": inbox.show(); break; case "messages-admin": inbox.showAdmin(); break; case "messages-platform": inbox.showPlatform(); break; case "settings": account.settings(); break; default: page="home"; home(); }
  }
  /**
   * The scroll offset of a ScrollView first child is captured, and after the re-render it is
   * restored once the new view is laid out. The restore is skipped if the page changed or the
   * ScrollView was detached in the meantime.
   */
  void renderKeepingScroll() { String wanted=page; int offset=host.getChildCount()>0&&host.getChildAt(0) instanceof ScrollView?host.getChildAt(0).getScrollY():0; render(); if(host.getChildCount()>0&&host.getChildAt(0) instanceof ScrollView){ScrollView scroll=(ScrollView)host.getChildAt(0); scroll.post(()->{if(page.equals(wanted)&&scroll.getParent()==host)scroll.scrollTo(0,offset);}); } }
  /**
   * The methods screen may consume back itself. Signed out, back shows the consent dialog again.
   * Without data it reloads. Message sub-pages return to "feedback" and everything else returns to
   * home.
   */
  void back() { if(page.equals("methods")&&methods.back())return; if (user==null) consent(); else if (data==null) { page="home"; loadHome(); } else go(page.startsWith("messages-") ? "feedback" : "home"); }

  /**
   * Builds the standard sub-page shell, with a back button and title bar plus a note, and returns
   * the empty body for the caller to fill.
   */
  LinearLayout page(String value, String note) {
    host.removeAllViews(); LinearLayout content = ui.col(); content.setPadding(shellInset(), ui.dp(16), shellInset(), ui.dp(24));
    LinearLayout top = ui.row(); top.setPadding(ui.dp(12), ui.dp(15), ui.dp(12), ui.dp(15)); IxralioDesign.style(top, IxralioDesign.Surface.PANEL, 0, ui.dp(22), true);
    top.addView(ui.button("‹ 返回", false, this::back), new LinearLayout.LayoutParams(ui.dp(84), -2));
    ui.grow(top, ui.title(value, 24), 1); ui.add(content, top); ui.space(content, 18); ui.note(content, note);
    // The scroll view is capped at shellWidth and centred horizontally.
    LinearLayout body = ui.col(); ui.add(content, body); ScrollView scroll = ui.scroll(content); host.addView(scroll, new FrameLayout.LayoutParams(shellWidth(), -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    return body;
  }

  /**
   * Layout breakpoints: 700 dp or less counts as mobile; the shell is at most 1320 dp wide, with
   * 16 dp or 44 dp side insets.
   */
  boolean mobile() { return usableWidth() <= ui.dp(700); }
  int shellWidth() { return Math.min(usableWidth(), ui.dp(1320)); }
  int shellInset() { return ui.dp(mobile() ? 16 : 44); }
  /**
   * Needs the active flag and an expiry still in the future; a missing expiresAt defaults to
   * Long.MAX_VALUE and never expires.
   */
  boolean membershipActive() { JSONObject value=billing==null?null:billing.optJSONObject("membership"); return value!=null&&value.optBoolean("active")&&value.optLong("expiresAt",Long.MAX_VALUE)>System.currentTimeMillis(); }
  void home() {
    if(data==null) return; host.removeAllViews(); LinearLayout box=ui.col(); box.setPadding(shellInset(), ui.dp(mobile()?16:28), shellInset(), ui.dp(24));
    LinearLayout top=ui.row(); top.setPadding(ui.dp(12), ui.dp(15), ui.dp(12), ui.dp(15)); IxralioDesign.style(top, IxralioDesign.Surface.PANEL, 0, ui.dp(mobile()?22:26), true);
    top.addView(ui.brand(false), new LinearLayout.LayoutParams(0,-2,1));
    LinearLayout shortcuts=ui.row(); shortcuts.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); top.addView(shortcuts);
    // The button offers the opposite of the current orientation.
    boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    boolean active=membershipActive();
    // An inactive membership tints the icon grey; the selected state and the description follow
    // `active`.
    android.widget.ImageButton membershipIcon=new android.widget.ImageButton(this); membershipIcon.setImageResource(R.drawable.ic_membership); membershipIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); membershipIcon.setPadding(ui.dp(9),ui.dp(9),ui.dp(9),ui.dp(9)); if(!active) membershipIcon.setColorFilter(0xFF92999D,PorterDuff.Mode.SRC_IN); membershipIcon.setTag("home-membership"); membershipIcon.setSelected(active); membershipIcon.setContentDescription(active?"我的会员，已开通":"我的会员，未开通"); IxralioDesign.style(membershipIcon, IxralioDesign.Surface.ICON, active?0x40EFCF76:0, ui.dp(22), false); membershipIcon.setOnClickListener(view->{go("membership"); membership.refresh();}); shortcuts.addView(membershipIcon,new LinearLayout.LayoutParams(ui.dp(44),ui.dp(44)));
    // The choice is stored in manualOrientation so that applyPageOrientation keeps it on later
    // renders.
    FrameLayout orientationWrap=new FrameLayout(this); android.widget.ImageButton orientation=new android.widget.ImageButton(this); orientation.setImageResource(landscape?R.drawable.ic_phone_portrait:R.drawable.ic_phone_landscape); orientation.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); orientation.setPadding(ui.dp(10),ui.dp(10),ui.dp(10),ui.dp(10)); orientation.setTag("home-orientation"); orientation.setContentDescription("切换到"+(landscape?"竖屏":"横屏")); IxralioDesign.style(orientation, IxralioDesign.Surface.ICON, 0, ui.dp(22), false); orientation.setOnClickListener(view->{manualOrientation=landscape?SCREEN_ORIENTATION_PORTRAIT:SCREEN_ORIENTATION_LANDSCAPE;setRequestedOrientation(landscape?SCREEN_ORIENTATION_PORTRAIT:SCREEN_ORIENTATION_LANDSCAPE);}); orientationWrap.addView(orientation,new FrameLayout.LayoutParams(ui.dp(44),ui.dp(44))); shortcuts.addView(orientationWrap,homeIconParams());
    // The unread count feeds both the badge and the spoken description.
    android.widget.ImageButton messageIcon=new android.widget.ImageButton(this); messageIcon.setImageResource(R.drawable.ic_message); messageIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); messageIcon.setPadding(ui.dp(10),ui.dp(10),ui.dp(10),ui.dp(10)); messageIcon.setContentDescription(messageUnread>0?"消息，"+messageUnread+"条未读":"消息"); IxralioDesign.style(messageIcon, IxralioDesign.Surface.ICON, 0, ui.dp(22), false); messageIcon.setOnClickListener(view->inbox.open()); BadgeAnchor inboxBadge=new BadgeAnchor(this,messageIcon,messageUnread,true); inboxBadge.setTag("home-message"); shortcuts.addView(inboxBadge,homeIconParams());
    android.widget.ImageButton settings=new android.widget.ImageButton(this); settings.setImageResource(R.drawable.ic_settings); settings.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); settings.setPadding(ui.dp(10),ui.dp(10),ui.dp(10),ui.dp(10)); settings.setOnClickListener(v->go("settings")); settings.setContentDescription("账号与设置"); IxralioDesign.style(settings, IxralioDesign.Surface.ICON, 0, ui.dp(22), false); BadgeAnchor settingsBadge=new BadgeAnchor(this,settings,updateAvailable()?-1:0,true); settingsBadge.setTag("home-settings"); shortcuts.addView(settingsBadge,homeIconParams());
    ui.add(box, top); ui.space(box, mobile()?26:32);
    partners.home(box);
    ui.space(box, mobile()?22:28);
    // The user's own journal gets a dated greeting, the record actions and the tool grid; a
    // partner's journal gets a note naming its owner instead.
    if (mine()) { LinearLayout heading=ui.row(); ui.grow(heading, ui.title("今天，也照顾好自己", mobile()?20:24), 1); TextView longDate=ui.text(LocalDate.parse(JournalData.today()).format(DateTimeFormatter.ofPattern("M 月 d 日 · E", Locale.CHINA)), mobile()?10:12, NativeUi.MUTED); longDate.setGravity(Gravity.END); heading.addView(longDate); ui.add(box, heading); ui.space(box,18); actions(box); ui.space(box,22); healthTools(box); ui.space(box,30); } else ui.note(box,"正在查看 "+data.optJSONObject("owner").optString("name")+" 的记录 · 按伙伴授权展示");
    LinearLayout card=ui.col(); IxralioDesign.style(card, IxralioDesign.Surface.PANEL, 0, ui.dp(mobile()?25:30), true);
    LinearLayout head=ui.col(); head.setPadding(ui.dp(mobile()?20:30), ui.dp(mobile()?24:30), ui.dp(20), ui.dp(22));
    ui.add(head, ui.eyebrow("YOUR EVERYDAY, IN VIEW")); ui.space(head,8); LinearLayout line=ui.row(); line.addView(ui.title("每一天的变化", mobile()?28:31)); TextView count=ui.text(JournalData.dates(days()).size()+" 天", 10, NativeUi.MUTED); count.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5)); IxralioDesign.style(count, IxralioDesign.Surface.BUTTON, 0, ui.dp(16), false); LinearLayout.LayoutParams counted=new LinearLayout.LayoutParams(-2,-2); counted.leftMargin=ui.dp(10); line.addView(count, counted); ui.add(head, line); ui.add(card, head);
    statistics(card);
    // The chart starts from the stored `range`, so re-renders keep the chosen span.
    LinearLayout chart=ui.col(); chart.setPadding(ui.dp(mobile()?14:24), ui.dp(mobile()?18:22), ui.dp(mobile()?14:24), ui.dp(12)); IxralioDesign.style(chart, IxralioDesign.Surface.METRIC, 0, ui.dp(23), false); ui.add(chart, ui.title("晨重曲线", 21)); ui.space(chart, 5); ui.note(chart,"每天一个晨重，看看变化。"); LinearLayout ranges=ui.row(); ranges.setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5)); ranges.setBackground(IxralioDesign.glass(0x12677D98, ui.dp(12))); WeightChart graph=new WeightChart(this, JournalData.points(days()), range);
    // Each button's tag holds its day count, where 0 means all. A click updates `range`, changes
    // the chart in place and restyles the buttons, with no re-render.
    for (int dayCount : new int[]{7,30,365,0}) { String text=dayCount==7?"近一周":dayCount==30?"近一月":dayCount==365?"近一年":"总计"; Button b=ui.compact(text,()->{range=dayCount; graph.setRange(range); styleRanges(ranges);}); b.setTag(dayCount); b.setTextSize(13); ui.grow(ranges,b,1); } styleRanges(ranges); ui.add(chart, ranges); chart.addView(graph, new LinearLayout.LayoutParams(-1, ui.dp(mobile()?200:240))); ui.note(chart, "仅使用晨重 · 点击曲线查看数值"); LinearLayout.LayoutParams chartParam=new LinearLayout.LayoutParams(-1,-2); chartParam.setMargins(ui.dp(mobile()?16:26), 0, ui.dp(mobile()?16:26), ui.dp(18)); card.addView(chart, chartParam);
    // `status` now points at this line, so error() writes its messages here.
    status=ui.text("● 最新日期在前 · 点击记录可查看或修改",10,NativeUi.MUTED); status.setPadding(ui.dp(16),ui.dp(12),ui.dp(16),ui.dp(12)); ui.add(card,status); recordTable(card); TextView hint=ui.text("下降为绿色，增加为橙色；缺少相邻两天晨重时显示「—」。\n✓ 数据保存在云端",10,NativeUi.MUTED); hint.setPadding(ui.dp(16),ui.dp(16),ui.dp(16),ui.dp(18)); ui.add(card,hint); ui.add(box, card);
    ui.space(box, 24); ui.note(box, "一点记录，一点改变。                         轻身笺"); host.addView(ui.scroll(box), new FrameLayout.LayoutParams(shellWidth(), -1, Gravity.CENTER_HORIZONTAL));
  }

  /**
   * Shared size for the home icons: 44 dp square with a 4 dp gap on the left.
   */
  LinearLayout.LayoutParams homeIconParams() { LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ui.dp(44),ui.dp(44)); params.leftMargin=ui.dp(4); return params; }

  void actions(LinearLayout box) {
    // The weight tile hints at the next entry: bedtime if today already has a morning reading,
    // otherwise morning fasted.
    String[] titles={"记录体重","记录饮食","记录运动","记录照片"}, names={"下一笔 · "+(days().optJSONObject(JournalData.today())!=null&&days().optJSONObject(JournalData.today()).optJSONObject("morning")!=null?"睡前体重":"早上空腹"),"拍照或文字 · 按次保存","每一次行动都算数","一天一张，看见变化"};
    int[] tones={0xFF245342,0xFF785B34,0xFF3E5C83,0xFF6C5485}, iconTile={0x80B8DCC7,0x80EDD7AD,0x80ACCBEB,0x80D2B6E9}; int[] icons={R.drawable.scene_weight,R.drawable.scene_food,R.drawable.scene_move,R.drawable.scene_photo};
    // There are 4 columns at 760 dp or more, otherwise 2, giving 4/columns rows. Tiles stack the
    // icon above the text with 4 columns or at 600 dp or less; at 700 dp they use 2 columns with
    // the text beside the icon.
    int columns=usableWidth()>=ui.dp(760)?4:2; boolean stacked=columns==4||usableWidth()<=ui.dp(600); for (int row=0; row<4/columns; row++) { LinearLayout line=ui.row(); line.setGravity(Gravity.TOP); for (int column=0; column<columns; column++) {
      // `key` = row*columns+column indexes the parallel title, tone, tile and icon arrays.
      int key=row*columns+column; LinearLayout tile=stacked?ui.col():ui.row(); tile.setPadding(ui.dp(14),ui.dp(mobile()?18:25),ui.dp(14),ui.dp(mobile()?18:25)); IxralioDesign.style(tile, IxralioDesign.Surface.ACTION, iconTile[key], ui.dp(mobile()?22:26), true); FrameLayout icon=new FrameLayout(this); IxralioDesign.style(icon, IxralioDesign.Surface.ICON, 0, ui.dp(mobile()?15:19), false); ImageView photoIcon=new ImageView(this); photoIcon.setImageResource(icons[key]); icon.addView(photoIcon,new FrameLayout.LayoutParams(ui.dp(mobile()?40:50),ui.dp(mobile()?40:50),Gravity.CENTER)); tile.addView(icon,new LinearLayout.LayoutParams(ui.dp(mobile()?46:60),ui.dp(mobile()?46:60))); LinearLayout words=ui.col(); TextView actionTitle=ui.title(titles[key],mobile()?18:20); actionTitle.setTextColor(tones[key]); ui.add(words,actionTitle); ui.space(words,5); ui.add(words,ui.text(names[key],11,0xFF4F5D63)); LinearLayout.LayoutParams wordsParam=new LinearLayout.LayoutParams(stacked?-1:0,-2,stacked?0:1); if(stacked)wordsParam.topMargin=ui.dp(13); else wordsParam.leftMargin=ui.dp(11); tile.addView(words,wordsParam); tile.setMinimumHeight(ui.dp(mobile()?120:132)); tile.setContentDescription(titles[key]); tile.setFocusable(true); tile.setOnClickListener(v->openAction(key)); LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0,-1,1); if(column>0)param.leftMargin=ui.dp(mobile()?14:16); line.addView(tile,param);
    }
    // The spacer goes only between rows, never after the last one.
    ui.add(box,line); if(row+1<4/columns)ui.space(box,mobile()?14:16);
    }
  }
  /**
   * Key order matches the tiles: weight, meals, exercise, photo.
   */
  void openAction(int key) {
    // The meal sheet offers text or photo entry and is dismissed before either flow opens.
    if(key==0) other.record("weight",null,null,null);
    else if(key==1) { LinearLayout choice=ui.col(); ui.note(choice,"拍照或文字，按次保存。"); Dialog sheet=ui.dialog("记录饮食",choice); ui.add(choice,ui.button("文字记录 · 免费",false,()->{sheet.dismiss(); other.record("meals",null,null,null);})); ui.space(choice,10); ui.add(choice,ui.button("拍照记录 · 年会员",false,()->{sheet.dismiss(); photo.choose(true);})); ui.fitDialog(sheet); }
    else if(key==2) other.record("exercise",null,null,null);
    else photo.choose(false);
  }

  /**
   * Six tiles in three rows of two; below 600 dp the padding and text sizes shrink.
   */
  void healthTools(LinearLayout box) {
    int count=6,width=usableWidth(); boolean stacked=width < ui.dp(600);
    String[] titles={"食物热量表", "基础代谢速算", "常见减脂食材", "减脂食谱", "减脂方法解析", "减脂代餐"};
    String[] notes={"查营养，吃得更明白","了解身体的静息消耗","图解认识日常食材","跟着图解做饭菜","看懂原理与适用范围", "功能筹备中"};
    int[] icons={R.drawable.tool_calories, R.drawable.tool_metabolism, R.drawable.tool_ingredients, R.drawable.tool_recipes, R.drawable.tool_methods, R.drawable.tool_meal_replacement}, surfaces={0x66F0DFBD,0x77DCD5EE};
    for (int row=0; row<3; row++) {
      LinearLayout line=ui.row(); line.setGravity(Gravity.TOP); for (int column=0; column<2 && row*2+column<count; column++) {
        // The tile background alternates between two tints by even and odd index.
        int index=row*2+column; LinearLayout tile=ui.row(); tile.setPadding(ui.dp(stacked?10:22),ui.dp(16),ui.dp(stacked?10:22),ui.dp(16)); IxralioDesign.style(tile, IxralioDesign.Surface.METRIC, surfaces[index%2], ui.dp(20), true);
        ImageView icon=new ImageView(this); icon.setImageResource(icons[index]); tile.addView(icon,new LinearLayout.LayoutParams(ui.dp(34),ui.dp(38)));
        LinearLayout words=ui.col(); ui.add(words,ui.title(titles[index],stacked?15:19)); ui.space(words,4); ui.add(words,ui.text(notes[index],stacked?10:11,NativeUi.MUTED)); LinearLayout.LayoutParams wordsParam=new LinearLayout.LayoutParams(0,-2,1); wordsParam.leftMargin=ui.dp(10); tile.addView(words,wordsParam);
        tile.setFocusable(true); tile.setContentDescription(titles[index]); tile.setOnClickListener(v->{
          // The tile index picks the page or tool; the last tile only shows a toast.
          if(index==0) go("foods");
          else if(index==1) tools.bmr();
          else if(index==2) go("ingredients");
          else if(index==3) go("recipes");
          else if(index==4) go("methods");
          else Toast.makeText(this, "减脂代餐功能正在开发中", Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0,-1,1); if(column>0)param.leftMargin=ui.dp(12); line.addView(tile,param);
      }
      ui.add(box,line); if(row<2)ui.space(box,12);
    }
  }

  void statistics(LinearLayout box) {
    // Weights are stored as integer hundredths, so 7250 becomes 72.5. `previous` is the morning
    // entry for the day before the latest reading, or null when that day or its morning is
    // missing.
    JournalData.Stats stats=new JournalData.Stats(days()); String latest=stats.latest==null?"—":JournalData.amount(stats.latest.value/100.0); JSONObject previous=stats.latest==null?null:days().optJSONObject(LocalDate.parse(stats.latest.date).minusDays(1).toString())==null?null:days().optJSONObject(LocalDate.parse(stats.latest.date).minusDays(1).toString()).optJSONObject("morning");
    // The drop is previous minus latest, in kg: 7300 and 7250 give 0.5. A gain comes out negative,
    // and a missing reading gives NaN.
    double drop=stats.latest==null||previous==null?Double.NaN:(previous.optInt("value")-stats.latest.value)/100.0;
    // NaN and the no-data case both display as a dash.
    String[] titles={"最近晨重  kg","较昨晨下降  kg","累计减重  kg","峰谷减重  kg"}, values={latest,Double.isNaN(drop)?"—":JournalData.amount(drop),stats.latest==null?"—":JournalData.amount(stats.total),stats.latest==null?"—":JournalData.amount(stats.peak)};
    String[] notes={stats.latest==null?"等待第一次记录":stats.latest.date,Double.isNaN(drop)?"缺少相邻两天晨重":"同一时段，更好比较",stats.latest==null?"最高晨重 − 最新晨重":"最高晨重 − 最新晨重\n"+stats.high.date+" 至 "+stats.latest.date+"\n共 "+stats.elapsed+" 天",stats.latest==null?"全部晨重 · 最高 − 最低":"全部晨重 · 最高 − 最低\n最高 "+JournalData.amount(stats.high.value/100.0)+" · "+stats.high.date+"\n最低 "+JournalData.amount(stats.low.value/100.0)+" · "+stats.low.date};
    // Four columns at 1000 dp or more, otherwise two; `index` advances inside the inner loop, so
    // each row takes as many metrics as it has columns.
    LinearLayout grid=ui.col(); grid.setPadding(ui.dp(mobile()?16:26), 0, ui.dp(mobile()?16:26), ui.dp(18)); int columns=usableWidth()>=ui.dp(1000)?4:2; for (int index=0; index<4;) {
      // On narrow screens the last two metrics get a full-width row each.
      LinearLayout line=ui.row(); line.setGravity(Gravity.TOP); boolean singlePerRow=usableWidth()<ui.dp(600)&&index>=2; int rowColumns=singlePerRow?1:columns; for (int column=0; column<rowColumns && index<4; column++, index++) {
        // Full-width rows put the text on the left and the value on the right; grid tiles stack
        // the title, value and note.
        LinearLayout tile=singlePerRow?ui.row():ui.col(); tile.setPadding(ui.dp(mobile()?13:18),ui.dp(mobile()?15:20),ui.dp(mobile()?13:18),ui.dp(mobile()?15:20)); IxralioDesign.style(tile, IxralioDesign.Surface.METRIC, 0, ui.dp(20), false);
        // The first value uses ink. The second turns orange when the drop is negative, for example
        // -0.3. All the others are green.
        TextView value=ui.text(values[index],mobile()?32:38,index==0?NativeUi.INK:index==1&&drop<0?0xFFA66437:NativeUi.GREEN); value.setLetterSpacing(-0.035f);
        if(singlePerRow){LinearLayout text=ui.col(); ui.add(text,ui.text(titles[index],11,0xFF59626D)); ui.space(text,7); ui.add(text,ui.text(notes[index],10,0xFF76767C)); tile.addView(text,new LinearLayout.LayoutParams(0,-2,1)); tile.addView(value);} else{ui.add(tile,ui.text(titles[index],11,0xFF59626D)); ui.space(tile,7); ui.add(tile,value); ui.space(tile,4); ui.add(tile,ui.text(notes[index],10,0xFF76767C));}
        LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(0,-2,1); if(column>0)param.leftMargin=ui.dp(mobile()?10:14); line.addView(tile,param);
      }
      // A spacer follows a row only while metrics remain.
      ui.add(grid,line); if(index<4)ui.space(grid,mobile()?10:14);
    }
    ui.add(box,grid);
  }

  /**
   * Ignored while a load is running. Raising `epoch` drops pending results, and clearing `data`
   * keeps the old journal from being drawn before the new one arrives.
   */
  void selectMember(String id) {
    if(loading)return; epoch++; inbox.cancelPending(); for(Dialog dialog:new ArrayList<>(dialogs))dialog.dismiss(); partners.cancelLoading(); selected=id; data=null; page="home"; host.removeAllViews(); loadHome();
  }
  /**
   * The Integer tag is unboxed and compared with `range`, so exactly the button for the current
   * span is styled active.
   */
  void styleRanges(LinearLayout ranges) { for(int i=0;i<ranges.getChildCount();i++){Button button=(Button)ranges.getChildAt(i); boolean active=(Integer)button.getTag()==range; button.setTextColor(active?0xFFFFFFFF:NativeUi.MUTED); button.setTypeface(ui.font,active?Typeface.BOLD:Typeface.NORMAL); IxralioDesign.style(button,active?IxralioDesign.Surface.RANGE:IxralioDesign.Surface.BUTTON,0,ui.dp(8),false); button.setSelected(active);} }

  void recordTable(LinearLayout parent) { new RecordTable(this).show(parent); }
  /**
   * The caller sets the width; header cells are 60 dp tall and body cells 185 dp.
   */
  TextView cell(String value,int width,boolean header){TextView text=ui.text(value,header?11:12,header?NativeUi.MUTED:NativeUi.INK);text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);text.setPadding(ui.dp(5),ui.dp(16),ui.dp(5),ui.dp(10));text.setLayoutParams(new TableRow.LayoutParams(width,ui.dp(header?60:185)));return text;}

  /**
   * Holds references handed from one activity instance to the next during a configuration change.
   */
  static final class Retained { UpdateInstaller updater; int manualOrientation; JSONObject user, data, billing, updateInfo; JSONArray members; long updateCheckedAt, refreshedAt; JSONObject inbox; }
  /**
   * Returns false here, so the conditions that check it never skip the notification prompt or the
   * resume work.
   */
  boolean fixture() { return false; }
  /**
   * setIntent makes getIntent return the newest intent. With a user signed in, the route is
   * applied at once; otherwise it waits for the next successful load.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); captureMessageIntent(intent); if (user != null) { applyMessageIntent(); renderKeepingScroll(); inbox.markVisibleRead(); if (inbox.visible()) inbox.refresh(false); } }
  /**
   * Only the two message routes are accepted. Clearing the action makes a later pass over the same
   * Intent object ignore it.
   */
  void captureMessageIntent(Intent intent) { if (intent != null && MessageNotifications.ACTION.equals(intent.getAction())) { String route=intent.getStringExtra(MessageNotifications.ROUTE); if ("messages-admin".equals(route) || "messages-platform".equals(route)) { pendingMessageRoute=route; pendingMessageOwner=intent.getStringExtra(MessageNotifications.OWNER); intent.setAction(null); } } }
  void applyMessageIntent() {
    // Waits while there is no user or nothing is pending; the route stays stored until the next
    // call.
    if (user==null || pendingMessageRoute.isEmpty()) return;
    // The route opens only for the account the notification was addressed to; any other signed-in
    // account gets a toast instead.
    if (user.optString("id").equals(pendingMessageOwner)) page=pendingMessageRoute; else Toast.makeText(this,"请登录接收通知的账号查看消息",Toast.LENGTH_LONG).show();
    // The pending route is cleared in both cases, so a notification is acted on once.
    pendingMessageRoute=""; pendingMessageOwner=""; messageMonitor.visibility();
  }
  /**
   * Each permission result goes to both the notification and camera helpers.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) { super.onRequestPermissionsResult(requestCode, permissions, results); notificationAccess.result(requestCode, permissions, results); cameraAccess.result(requestCode, permissions, results); }
  /**
   * Off the home page, back navigates inside the app; on home it leaves the activity.
   */
  @Override public void onBackPressed() { if(!page.equals("home")) back(); else super.onBackPressed(); }
  /**
   * Activity results are passed on to the photo helper.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); photo.result(request, result, data); }
}
