/*
 * Builds the account screens: phone login by password or SMS code, registration, password reset
 * and appeal, the account settings page with profile edits, and the legal text dialogs. Each
 * screen builds its views through the shared NativeUi helper and sends JSON to server paths with
 * activity.run, whose success callback updates activity.user, activity.page and related fields.
 * All SMS flows share one challenge state (challenge, challengePhone, challengeExpiresAt,
 * resendAt), which smsButton fills and each form's submit handler reads, so a code must be
 * requested for the same phone before submitting. Screens that need the server's auth
 * configuration fetch it first and then rebuild themselves.
 */
package cn.ixralio.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The fields below outlive any single screen, so each flow clears the challenge state when it
 * opens to avoid submitting a challenge issued for a different flow.
 */
final class AccountScreens {
    final MainActivity activity;
    final NativeUi ui;
    /**
     * Consent checkbox that smsButton checks before sending login or register codes; register
     * swaps in its own box and restores this one on dismiss.
     */
    CheckBox loginConsent;
    /**
     * Chosen login mode; it survives the rebuilds done by login(), because the mode tabs set it
     * and then call login("").
     */
    boolean sms = false;
    /**
     * Challenge id returned by the last successful send and the phone it was sent to; an empty
     * challenge means no code has been requested in this flow.
     */
    String challenge = "", challengePhone = "";
    /**
     * Both are epoch milliseconds; resendAt blocks new sends until it passes, and 0 means no wait.
     */
    long resendAt = 0, challengeExpiresAt = 0;
    /**
     * Opening paragraph of the privacy policy text assembled in legal().
     */
    static final String PRIVACY_SUMMARY = "轻身笺由示例软件工作室运营。账号、体重、饮食、运动及你主动上传的照片会保存至云端。你可按朋友分别控制查看权限，减肥照默认私密。手机号仅用于账号验证，不向伙伴展示。支付宝SDK仅在你主动购买时调用。请阅读隐私政策后选择是否继续。";

    /**
     * Takes ui from the activity, so activity.ui must already be set when this is constructed.
     */
    AccountScreens(MainActivity activity) { this.activity = activity; ui = activity.ui; }

    /**
     * Rebuilds the whole host view on every call; message is placed in the status label, and any
     * earlier challenge is dropped.
     */
    void login(String message) {
        activity.page = "login"; activity.host.removeAllViews(); challenge = ""; challengePhone = "";
        LinearLayout root = ui.col(); root.setPadding(ui.dp(16),ui.dp(24),ui.dp(16),ui.dp(24));
        LinearLayout card = ui.card(); card.setPadding(ui.dp(24),ui.dp(28),ui.dp(24),ui.dp(28));
        ui.add(card,ui.brand(true)); ui.space(card,30); ui.add(card,ui.title("欢迎回来",25)); ui.space(card,12);
        ui.note(card,"记录自己的每一天，也看看伙伴们的变化。\n手机号是登录账号，昵称仅用于展示。");
        // Without auth config, shows a placeholder card, fetches /api/auth/config and calls
        // login(message) again, which then passes this branch. The card width is capped at the
        // smaller of the usable width and 500dp.
        if (activity.authConfig==null){ ui.note(card,"正在获取登录方式…"); ui.add(root,card); activity.host.addView(ui.scroll(root),new FrameLayout.LayoutParams(Math.min(activity.usableWidth(),ui.dp(500)),-1,1)); activity.run(null,()->activity.api.call("/api/auth/config","GET",null),r->{activity.authConfig=r;login(message);}); return;}
        boolean smsEnabled=activity.authConfig.optBoolean("smsEnabled"); LinearLayout tabs=ui.row();
        // Switching tabs rebuilds the screen with an empty message, so text already typed into the
        // fields is discarded.
        ui.grow(tabs,ui.button("手机号密码",!sms,()->{sms=false;login("");}),1);ui.grow(tabs,ui.button("手机验证码",sms,()->{sms=true;login("");}),1);ui.add(card,tabs);ui.space(card,12);
        ui.add(card,ui.title(sms?"手机验证码登录":"手机号密码登录",23));
        EditText phone=ui.input(card,"手机号","中国大陆11位手机号",android.text.InputType.TYPE_CLASS_PHONE);
        // One field serves as the password in password mode and as the numeric code in SMS mode.
        EditText secret=ui.input(card,sms?"短信验证码":"密码",sms?"6位验证码":"输入密码",sms?android.text.InputType.TYPE_CLASS_NUMBER:android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        // When the server reports SMS as disabled, the refresh button clears authConfig so the
        // next login() call fetches it again.
        if(sms){secret.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); secret.setAutofillHints("smsOTPCode"); if(smsEnabled)ui.add(card,smsButton(phone,"login")); else { ui.note(card,"短信验证码暂未启用，请选择“手机号密码”登录。"); ui.add(card,ui.button("刷新验证码服务状态",false,()->{activity.authConfig=null;login("");})); } ui.note(card,"已绑定手机号直接登录原账号；新手机号验证后自动注册，昵称默认为手机号后6位，可在登录后修改。");}
        // Kept in loginConsent so smsButton can require consent before sending a login code.
        CheckBox consent=new CheckBox(activity);loginConsent=consent;consent.setText("我已阅读隐私政策及账号说明");consent.setTextColor(NativeUi.INK);ui.add(card,consent);ui.add(card,ui.button("阅读隐私政策",false,()->legal("privacy")));
        // The activity keeps a reference to this label in activity.status; the dialogs below point
        // it at their own labels.
        TextView status=ui.text(message,13,0xffa85843);activity.status=status;ui.add(card,status);
        // Checks run in order: consent, phone format (13812345678 matches: a 1, a digit 3–9, then
        // nine digits), and in SMS mode a challenge for this exact phone, a six-digit code and an
        // unexpired challenge. The button is disabled in SMS mode while SMS is off. The password
        // is sent untrimmed. On success the returned user becomes the selected user and the home
        // page loads.
        Button confirm=ui.button(sms?"验证并登录":"登录",true,()->{});confirm.setEnabled(!sms||smsEnabled);confirm.setOnClickListener(v->{if(!consent.isChecked()){status.setText("请先阅读并确认隐私政策");return;}String value=phone.getText().toString().trim();if(!value.matches("1[3-9][0-9]{9}")){status.setText("请输入正确的11位手机号");return;}if(sms&&(!value.equals(challengePhone)||challenge.isEmpty())){status.setText("请先获取此手机号的验证码");return;}if(sms&&!secret.getText().toString().trim().matches("[0-9]{6}")){status.setText("请输入6位短信验证码");return;}if(sms&&System.currentTimeMillis()>=challengeExpiresAt){status.setText("验证码已过期，请重新获取");return;}JSONObject d=sms?MainActivity.obj("phone",value,"code",secret.getText().toString().trim(),"challengeId",challenge,"purpose","login","shareConsent",true):MainActivity.obj("phone",value,"password",secret.getText().toString());String path=sms?"/api/auth/sms/verify":"/api/login";activity.run(confirm,()->activity.api.call(path,"POST",d),r->{activity.user=r.getJSONObject("user");activity.selected=activity.user.optString("id");activity.page="home";activity.loadHome();});});ui.add(card,confirm);ui.add(card,ui.button("注册账号",false,this::register));ui.add(card,ui.button("忘记密码？",false,this::forgotPassword)); ui.space(root,20);ui.add(root,card);ui.note(root,"体重、文字饮食和运动记录免费使用。照片上传当前可用，会员购买暂未开放。");activity.host.addView(ui.scroll(root),new FrameLayout.LayoutParams(Math.min(activity.usableWidth(),ui.dp(500)),-1,1));}
    /**
     * Same as the three-argument form with no original phone.
     */
    Button smsButton(EditText phone,String purpose){return smsButton(phone,purpose,null);}
    /**
     * Taps before resendAt are ignored. Login and register sends need consent; purpose "password"
     * skips the phone check and sends an empty phone. On success the defaults are 300 s expiry and
     * 60 s retry, so retryAfter 60 sets resendAt to now plus 60000 ms. The final tick(b) shows any
     * cooldown still running when the button is created.
     */
    Button smsButton(EditText phone,String purpose,EditText oldPhone){Button b=ui.button("获取验证码",false,()->{});b.setOnClickListener(v->{if(System.currentTimeMillis()<resendAt)return;if(purpose.equals("login")||purpose.equals("register")){if(loginConsent==null||!loginConsent.isChecked()){Toast.makeText(activity,"请先阅读并确认隐私政策",Toast.LENGTH_LONG).show();return;}}String value=phone==null?"":phone.getText().toString().trim();if(!purpose.equals("password")&&!value.matches("1[3-9][0-9]{9}")){Toast.makeText(activity,"请输入正确的11位手机号",Toast.LENGTH_LONG).show();return;}activity.run(b,()->activity.api.call("/api/auth/sms/send","POST",MainActivity.obj("phone",value,"purpose",purpose,"shareConsent",true,"originalPhone",oldPhone==null?"":oldPhone.getText().toString().trim())),r->{challenge=r.getString("challengeId");challengePhone=value;challengeExpiresAt=System.currentTimeMillis()+r.optInt("expiresIn",300)*1000L;resendAt=System.currentTimeMillis()+r.optInt("retryAfter",60)*1000L;tick(b);Toast.makeText(activity,"验证码已发送，5分钟内有效",Toast.LENGTH_LONG).show();});});tick(b);return b;}
    /**
     * Rounds the remaining time up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2. Past
     * deadlines clamp to 0, which enables the button. It reschedules itself every second only
     * while the button stays attached, so the countdown stops once the screen is gone.
     */
    void tick(Button b){long s=Math.max(0,(resendAt-System.currentTimeMillis()+999)/1000);b.setEnabled(s==0);b.setText(s==0?"获取验证码":s+"秒后重发");if(s>0)activity.handler.postDelayed(()->{if(b.isAttachedToWindow())tick(b);},1000);}
    /**
     * Saves the login screen's consent box and status label and restores them on dismiss, because
     * smsButton and activity.status read shared fields. Submit requires a nickname, a 6–128
     * character password, consent, and a challenge issued for the entered phone. The password
     * field is cleared on success before the dialog closes and the user is logged in.
     */
    void register(){CheckBox parentConsent=loginConsent;TextView parentStatus=activity.status;challenge="";challengePhone="";LinearLayout d=ui.col();EditText name=ui.input(d,"昵称","1–40个字符");EditText password=ui.input(d,"密码","6–128位",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText phone=ui.input(d,"手机号","中国大陆11位手机号",android.text.InputType.TYPE_CLASS_PHONE);EditText code=ui.input(d,"短信验证码","6位验证码",android.text.InputType.TYPE_CLASS_NUMBER);name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});CheckBox ok=new CheckBox(activity);ok.setText("我已阅读隐私政策及账号说明");loginConsent=ok;ui.add(d,ok);ui.add(d,ui.button("阅读隐私政策",false,()->legal("privacy")));boolean smsEnabled=activity.authConfig!=null&&activity.authConfig.optBoolean("smsEnabled");if(smsEnabled)ui.add(d,smsButton(phone,"register"));else ui.note(d,"短信服务暂未启用，注册需待短信服务开通后使用。");TextView s=ui.text("",13,0xffa85843);ui.add(d,s);activity.status=s;Dialog x=ui.dialog("注册账号",d);x.setOnDismissListener(v->{activity.dialogs.remove(x);loginConsent=parentConsent;activity.status=parentStatus;challenge="";challengePhone="";});Button b=ui.button("验证手机并注册",true,()->{});b.setEnabled(smsEnabled);ui.add(d,b);b.setOnClickListener(v->{String value=phone.getText().toString().trim();String n=name.getText().toString().trim();String p=password.getText().toString();if(n.isEmpty()||p.length()<6||p.length()>128){s.setText("请填写昵称和6–128位密码");return;} if(!ok.isChecked()){s.setText("请先阅读并同意隐私政策");return;} if(challenge.isEmpty()||!value.equals(challengePhone)){s.setText("请先获取此手机号的验证码");return;}JSONObject data=MainActivity.obj("purpose","register","phone",value,"nickname",n,"password",p,"challengeId",challenge,"code",code.getText().toString().trim(),"shareConsent",true);activity.run(b,()->activity.api.call("/api/auth/sms/verify","POST",data),r->{password.setText("");x.dismiss();activity.user=r.getJSONObject("user");activity.selected=activity.user.optString("id");activity.page="home";activity.loadHome();});});ui.fitDialog(x);}
    /**
     * Each choice dismisses this chooser before opening the next dialog.
     */
    void forgotPassword(){LinearLayout d=ui.col();ui.note(d,"请选择找回方式。");Dialog x=ui.dialog("忘记密码",d);ui.add(d,ui.button("绑定手机验证并重置密码",true,()->{x.dismiss();resetPassword();}));ui.space(d,12);ui.add(d,ui.button("向管理员申诉",false,()->{x.dismiss();appeal();}));ui.fitDialog(x);} 
    /**
     * The existence check only reports whether the old phone has an account and does not gate
     * submission. The code is sent to the new phone with purpose "appeal", and the old phone goes
     * along as originalPhone. k[0] holds the last submitted body and k[1] its request id. The body
     * is serialized before requestId is added, so a retry with unchanged fields reuses the id, and
     * editing any field produces a new one.
     */
    void appeal(){challenge="";challengePhone="";LinearLayout d=ui.col();ui.note(d,"填写原账号信息供管理员核对，并验证需要新绑定的手机号。审核通过后，用新手机号验证码登录原账号。");EditText oldP=ui.input(d,"原注册手机号","原账号当前绑定的11位手机号",android.text.InputType.TYPE_CLASS_PHONE);oldP.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});TextView findStatus=ui.text("",13,NativeUi.MUTED);Button find=ui.button("验证账号是否存在",false,()->{});ui.add(d,find);ui.add(d,findStatus);find.setOnClickListener(v->activity.run(find,()->activity.api.call("/api/password-appeal/check","POST",MainActivity.obj("phone",oldP.getText().toString().trim())),r->findStatus.setText(r.optBoolean("exists")?"该账号存在，请继续填写申诉资料":"该账号不存在")));EditText regTime=ui.input(d,"注册时间","填写大致日期，不确定可注明");EditText buy=ui.input(d,"会员购买情况","购买日期、时长等；未购买请填写未购买");EditText logTime=ui.input(d,"最近一次登录时间","填写大致日期或时间");EditText newP=ui.input(d,"需新绑定的手机号","中国大陆11位手机号",android.text.InputType.TYPE_CLASS_PHONE);EditText code=ui.input(d,"新手机号短信验证码","6位验证码",android.text.InputType.TYPE_CLASS_NUMBER);newP.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});boolean smsEnabled=activity.authConfig!=null&&activity.authConfig.optBoolean("smsEnabled");if(smsEnabled)ui.add(d,smsButton(newP,"appeal",oldP));else ui.note(d,"短信服务暂未启用，验证新手机号后才能提交换绑申诉。");TextView s=ui.text("",13,0xffa85843);ui.add(d,s);activity.status=s;Dialog x=ui.dialog("账号换绑申诉",d);Button b=ui.button("提交申诉",true,()->{});b.setEnabled(smsEnabled);ui.add(d,b);String[] k=new String[]{"",""};b.setOnClickListener(v->{String value=newP.getText().toString().trim();if(!value.equals(challengePhone)||challenge.isEmpty()){s.setText("请先获取新手机号的验证码");return;}JSONObject data=MainActivity.obj("phone",oldP.getText().toString().trim(),"newPhone",value,"registeredAt",regTime.getText().toString().trim(),"purchase",buy.getText().toString().trim(),"lastLoginAt",logTime.getText().toString().trim(),"challengeId",challenge,"code",code.getText().toString().trim());String body=data.toString();/* keep the same request id while the submitted content is unchanged */if(!body.equals(k[0])){k[0]=body;k[1]=MainActivity.requestId();}try{data.put("requestId",k[1]);}catch(Exception ignored){}activity.run(b,()->activity.api.call("/api/password-appeal","POST",data),r->{x.dismiss();Toast.makeText(activity,"申诉已提交。审核通过后，请用新手机号验证码登录并设置新密码。",Toast.LENGTH_LONG).show();});});ui.fitDialog(x);} 
    /**
     * Fetches auth config first if needed, then resets all challenge state, including resendAt, so
     * the send button starts enabled. Submit checks phone format, a challenge for this phone,
     * expiry, a six-digit code, a 6–128 character password and a matching confirmation, in that
     * order. Success logs the user in and opens home.
     */
    void resetPassword(){if(activity.authConfig==null){activity.run(null,()->activity.api.call("/api/auth/config","GET",null),r->{activity.authConfig=r;resetPassword();});return;}challenge="";challengePhone="";resendAt=0;challengeExpiresAt=0;LinearLayout d=ui.col();ui.note(d,"使用原账号绑定的手机号接收验证码，验证后会重置密码并自动登录。");EditText phone=ui.input(d,"原账号绑定手机号","中国大陆11位手机号",android.text.InputType.TYPE_CLASS_PHONE);EditText code=ui.input(d,"短信验证码","6位验证码",android.text.InputType.TYPE_CLASS_NUMBER);phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});if(activity.authConfig.optBoolean("smsEnabled"))ui.add(d,smsButton(phone,"reset"));else ui.note(d,"短信服务暂未启用，可返回选择向管理员申诉。");EditText n=ui.input(d,"新密码","6–128位",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText c=ui.input(d,"确认新密码","再次输入",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);TextView s=ui.text("",13,0xffa85843);ui.add(d,s);activity.status=s;Dialog x=ui.dialog("忘记密码",d);Button b=ui.button("验证并设置新密码",true,()->{});b.setEnabled(activity.authConfig.optBoolean("smsEnabled"));b.setOnClickListener(v->{String value=phone.getText().toString().trim();String entered=code.getText().toString().trim();String pass=n.getText().toString();if(!value.matches("1[3-9][0-9]{9}")){s.setText("请输入原账号绑定的11位手机号");return;}if(challenge.isEmpty()||!value.equals(challengePhone)){s.setText("请先获取此手机号的验证码");return;}if(System.currentTimeMillis()>=challengeExpiresAt){s.setText("验证码已过期，请重新获取");return;}if(!entered.matches("[0-9]{6}")){s.setText("请输入6位短信验证码");return;}if(pass.length()<6||pass.length()>128){s.setText("新密码长度需为6–128位");return;}if(!pass.equals(c.getText().toString())){s.setText("两次输入的新密码不一致");return;}JSONObject data=MainActivity.obj("purpose","reset","phone",value,"code",entered,"challengeId",challenge,"newPassword",pass);activity.run(b,()->activity.api.call("/api/auth/sms/verify","POST",data),r->{activity.user=r.getJSONObject("user");activity.selected=activity.user.optString("id");x.dismiss();activity.page="home";activity.loadHome();});});ui.add(d,b);ui.fitDialog(x);}
    /**
     * Built into the root returned by activity.page. The bind button appears only when the user
     * has no phone. Logout asks for confirmation, posts /api/logout, then clears local state and
     * shows the login screen.
     */
    void settings(){LinearLayout root=activity.page("账号与数据","记录保存至云端，同一账号可在不同设备继续使用。");LinearLayout profile=ui.card();ui.add(profile,ui.title(activity.user.optString("name"),26));ui.note(profile,identityText()+"\n登录手机号："+(activity.user.optBoolean("hasPhone")?activity.user.optString("phoneMasked"):"未绑定"));ui.add(profile,ui.button("复制身份码",false,this::copyIdentityCode));ui.add(profile,ui.button("修改昵称",false,this::nickname));if(!activity.user.optBoolean("hasPhone"))ui.add(profile,ui.button("绑定手机号",false,this::bindPhone));ui.add(profile,ui.button("修改密码",false,this::password));ui.add(root,profile);ui.space(root,12);LinearLayout more=ui.card();ui.add(more,ui.button("照片年会员 · ¥9.99 / 年",true,()->{activity.go("membership");activity.membership.refresh();}));ui.space(more,10);ui.add(more,ui.button("本机照片",false,activity.photo::openLocal));ui.add(more,ui.button("清除缓存",false,activity.photo::clearCache));ui.add(more,ui.button("用户反馈与客服",false,()->activity.inbox.openDetail("messages-admin")));ui.add(more,ui.button("打开消息通知",false,activity.notificationAccess::open));ui.note(more,activity.notificationAccess.status());ui.add(more,ui.button("隐私政策",false,()->legal("privacy")));ui.add(more,ui.button("会员服务协议",false,()->legal("membership")));ui.add(more,ui.button("使用说明",false,()->legal("help")));ui.add(more,ui.button("退出登录",false,()->ui.confirm("退出登录","只退出当前设备，云端记录保留。",()->activity.run(null,()->activity.api.call("/api/logout","POST",new JSONObject()),r->{activity.logoutLocal();activity.account.login("");}))));ui.add(more,updateAction());ui.note(more,"轻身笺 "+BuildConfig.VERSION_NAME+" · 原生安卓客户端");ui.add(root,more);}
    /**
     * A tap opens the updater when an update is known; otherwise it starts a manual check. The
     * button is disabled only while a manual check is running and no update is known. The badge
     * count is -1 with an update and 0 without, and the wrapper is tagged "update-action".
     */
    View updateAction(){Button button=ui.button(activity.updateLabel(),false,()->{if(activity.updateAvailable())activity.updater.open(activity.updateInfo);else activity.checkForUpdate(true);});button.setEnabled(!activity.updateChecking||!activity.updateManualRequested||activity.updateAvailable());BadgeAnchor badge=new BadgeAnchor(activity,button,activity.updateAvailable()?-1:0,false);badge.setTag("update-action");return badge;}
    /**
     * The same labelled sentence is shown on the settings page and copied by copyIdentityCode.
     */
    String identityText(){return "我的轻身笺身份码："+activity.user.optString("code");}
    /**
     * Copies the whole labelled sentence, not only the code.
     */
    void copyIdentityCode(){ android.content.ClipboardManager clipboard=(android.content.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE); clipboard.setPrimaryClip(android.content.ClipData.newPlainText("轻身笺身份码",identityText())); Toast.makeText(activity,"身份码已复制",Toast.LENGTH_SHORT).show();}
    /**
     * Prefills the current name and sends the field text untrimmed; the returned user replaces
     * activity.user and home is reloaded.
     */
    void nickname() {
        LinearLayout d = ui.col();
        EditText value = ui.input(d, "我的昵称", "1–40个字符");
        value.setText(activity.user.optString("name"));
        Dialog x = ui.dialog("修改昵称", d);
        Button b = ui.button("保存昵称", true, () -> {});
        b.setOnClickListener(v -> activity.run(b,
                () -> activity.api.call("/api/profile", "POST",
                        MainActivity.obj("nickname", value.getText().toString())),
                r -> { activity.user = r.getJSONObject("user"); x.dismiss(); activity.loadHome(); }));
        ui.add(d, b);
        ui.fitDialog(x);
    }
    /**
     * Clears the challenge and sends codes with purpose "bind". Phone, code and challenge are
     * submitted as entered. On success the returned user replaces the current one and the settings
     * page is rebuilt to show the bound phone.
     */
    void bindPhone(){challenge="";LinearLayout d=ui.col();ui.note(d,"验证后绑定到当前账号，体重、照片和伙伴保持连续。一个手机号只能绑定一个账号；已绑定的号码不能在此更换。");EditText phone=ui.input(d,"手机号","11位中国大陆手机号",android.text.InputType.TYPE_CLASS_PHONE);EditText code=ui.input(d,"短信验证码","6位验证码",android.text.InputType.TYPE_CLASS_NUMBER);ui.add(d,smsButton(phone,"bind"));TextView s=ui.text("",13,0xffa85843);ui.add(d,s);activity.status=s;Dialog x=ui.dialog("绑定手机号",d);Button b=ui.button("验证并绑定",true,()->{});b.setOnClickListener(v->{JSONObject data=MainActivity.obj("phone",phone.getText().toString().trim(),"code",code.getText().toString().trim(),"challengeId",challenge,"purpose","bind");activity.run(b,()->activity.api.call("/api/auth/sms/verify","POST",data),r->{activity.user=r.getJSONObject("user");x.dismiss();settings();Toast.makeText(activity,"手机号已绑定，其他设备需重新登录",Toast.LENGTH_LONG).show();});});ui.add(d,b);ui.fitDialog(x);} 
    /**
     * Fetches auth config first if needed. Code verification can be chosen only when the user has
     * a phone and SMS is on. The send button gets a null phone field and purpose "password", so
     * smsButton sends an empty phone. Ticking the box swaps the old password field for the code
     * field and send button. Both oldPassword and code are always sent, and method tells the
     * server which one applies. Locally only the confirmation match is checked.
     */
    void password(){if(activity.authConfig==null){activity.run(null,()->activity.api.call("/api/auth/config","GET",null),r->{activity.authConfig=r;password();});return;}challenge="";LinearLayout d=ui.col();CheckBox useSms=new CheckBox(activity);useSms.setText("使用已绑定手机的验证码验证");useSms.setEnabled(activity.user.optBoolean("hasPhone")&&activity.authConfig!=null&&activity.authConfig.optBoolean("smsEnabled"));ui.add(d,useSms);EditText old=ui.input(d,"原密码","原密码",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText sent=ui.input(d,"验证码","手机验证时填写",android.text.InputType.TYPE_CLASS_NUMBER);Button send=smsButton(null,"password");ui.add(d,send);send.setVisibility(View.GONE);sent.setVisibility(View.GONE);useSms.setOnCheckedChangeListener((v,checked)->{old.setVisibility(checked?View.GONE:View.VISIBLE);sent.setVisibility(checked?View.VISIBLE:View.GONE);send.setVisibility(checked?View.VISIBLE:View.GONE);});EditText n=ui.input(d,"新密码","6–128位",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);EditText c=ui.input(d,"确认新密码","再次输入",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);TextView s=ui.text("",13,0xffa85843);ui.add(d,s);activity.status=s;Dialog x=ui.dialog("修改密码",d);Button b=ui.button("保存新密码",true,()->{});b.setOnClickListener(v->{if(!n.getText().toString().equals(c.getText().toString())){s.setText("两次输入的密码不一致");return;}JSONObject data=MainActivity.obj("method",useSms.isChecked()?"sms":"password","oldPassword",old.getText().toString(),"newPassword",n.getText().toString(),"code",sent.getText().toString().trim(),"challengeId",challenge);activity.run(b,()->activity.api.call("/api/password","POST",data),r->{x.dismiss();Toast.makeText(activity,"密码已修改，其他设备登录已退出",Toast.LENGTH_LONG).show();});});ui.add(d,b);ui.fitDialog(x);} 
    /**
     * Any type other than "membership" or "privacy" shows the help text. Only the privacy dialog
     * adds a button that opens the SDK notice in the system browser. With no user logged in,
     * dismissing the dialog removes it from activity.dialogs and calls activity.consent() when the
     * "privacy-v1" preference is not yet true.
     */
    void legal(String type){String title,text;if(type.equals("membership")){title="会员服务协议";text="提供方：示例软件工作室\n\n轻身笺照片年会员价格9.99元，单次购买有效期365天，不自动续费。生效时间以服务器核实支付宝到账的时间为准；提前续费从原有效期末顺延。\n\n会员权益仅包括上传饮食照片和每日减肥照。体重、饮食文字、运动、统计、食物热量表、代谢速算、伙伴和权限管理等功能免费。到期后暂停照片上传，已有照片可按原权限查看和删除，不因到期删除历史记录。\n\n上传仍遵守当前照片格式、容量及数量限制；饮食照每张压缩后最多1MB，每日减肥照最多3MB，每类当前最多3000张。每日减肥照按北京时间每天保留最后一次成功提交。\n\n会员绑定轻身笺账号，请在购买前确认当前账号。退款、订单异常或误购请通过“用户反馈与客服”提交订单号；我们核实后依据实际情况及适用规则处理。不得通过反复支付、伪造通知或共享账号滥用服务。\n\n隐私和查看权限不因购买改变。请在购买前阅读本协议和隐私政策。";}else if(type.equals("privacy")){title="隐私政策";text=PRIVACY_SUMMARY+"\n\n一、账号与数据\n手机号是唯一登录账号，昵称仅用于展示；服务端保存加密哈希密码和会话，不在客户端保存明文密码。你填写的昵称、体重、饮食、运动和主动上传的照片保存到云端，用于展示记录和统计。照片会去除EXIF/GPS并添加时间及晨重水印。\n\n二、分享与安全\n只有添加的伙伴能按你设置的权限查看；新增好友默认共享体重、饮食和运动，减肥照默认私密。可按朋友关闭类别或移除查看权限。已被他人保存的截图无法撤回。手机号不向伙伴提供，反馈内容仅用于客服处理。\n\n三、短信验证\n短信服务由阿里云提供，发送你主动请求的验证码需要向其提供手机号。验证码5分钟有效，有频率及错误次数限制；不会要求读取短信或通讯录权限。\n\n四、支付宝支付SDK\n提供方：支付宝（中国）网络技术有限公司。仅当你同意会员协议并主动点击支付时调用，用于完成付款、身份安全校验和防欺诈。SDK可能处理设备、系统、网络及应用信息，具体以支付宝SDK隐私说明为准。轻身笺服务器保存订单、金额、支付状态及交易编号，不保存银行卡号或支付宝支付密码。可通过系统浏览器阅读支付宝官方SDK隐私说明。\n\n五、设备权限与保存\n消息通知用于接收系统消息、会员权益通知及管理员会话消息。新安装或更新后首次登录时向Android申请通知授权，每个版本最多自动申请一次，拒绝后同一版本不再自动申请；也可在设置点击“打开消息通知”直接授权或进入本App专属通知设置。拒绝不影响其他功能，消息仍可在App内查看；可随时在系统中关闭。后台按系统允许的时机联网检查消息，不上传通知权限状态或额外设备标识。锁屏通知内容按手机的通知隐私设置展示。\n\n仅在你点击拍照时申请相机权限，每次拍照前检查授权，允许后调用系统相机。拒绝后下次点击拍照仍可申请；系统禁止再次弹窗时提供本App权限设置入口。使用系统文件选择器获取你选择的照片，从相册选择不申请相机权限；无需读取整个相册或通讯录。登录会话由AndroidKeyStore加密保存，不进行系统备份。临时上传文件在处理后清理。已上传和已查看的照片会按账号加密保存在本App私有目录，供再次查看及离线使用，不进行系统备份；联网确认照片删除或权限变化后清理相应本机文件。设置中的“清除缓存”仅清除饮食照片和每日减肥照的本机高清缓存，保留预览图及目录。食材和食谱图片从阿里云OSS按需下载，下载成功后持久保存在本App私有目录，清除缓存时保留；卸载App或清除系统应用数据会删除本机照片。\n\n六、联系与权利\n可在App删除自己的记录和照片、调整分享权限、退出登录；手机号更换、账号注销、个人信息查阅或其他请求请通过“用户反馈与客服”联系运营方处理。未成年人应在监护人指导下使用。\n\n更新日期：2026年10月28日。";}else {title="使用说明";text="每天第一次新增体重记为晨重，第二次及以后新增更新睡前体重。点击原记录可单独修改或删除。\n\n饮食文字、运动按次追加。照片会员可拍照或从相册选择；上传成功才代表同步，失败不会覆盖原照片。每日减肥照每天只保留最后一次成功上传，饮食照片按次保留。\n\n统计仅使用晨重：每日下降=昨日晨重-今日晨重；累计减重=最高晨重-最新晨重；峰谷减重=最高晨重-最低晨重。缺失相邻晨重时每日下降显示横线。\n\n通过身份码添加伙伴，在首页点击昵称查看，更多伙伴进入“详情”。在“伙伴管理”中按类别和朋友分别设置观看权限或删除伙伴，其他人不能修改你的数据。\n\n使用绑定手机号和原密码登录，也可选择手机验证码；短信暂未启用时会明确提示。昵称只作展示，不用于登录。\n\n直板竖屏记录表可左右滑动；折叠展开和手机横屏完整显示七列。饮食图片区固定占位，三张按品字形、四张按田字形排列，文字最多预览两条，点击查看完整内容。\n\n账号页和添加伙伴窗口可一键复制“我的轻身笺身份码：”及本人的身份码。";}LinearLayout d=ui.col();ui.add(d,ui.text(text,15,NativeUi.INK));if(type.equals("privacy"))ui.add(d,ui.button("支付宝SDK隐私说明（系统浏览器）",false,()->activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://opendocs.alipay.com/open/54/01g6qm")))));Dialog x=ui.dialog(title,d);if(activity.user==null)x.setOnDismissListener(v->{activity.dialogs.remove(x);if(!activity.getPreferences(Context.MODE_PRIVATE).getBoolean("privacy-v1",false))activity.consent();});}
}
