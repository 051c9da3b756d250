package com.fenverex.unipluginlearn;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Field bag filled by fastjson from the JS options. Boxed fields left null mean "not set" and are
 * skipped when building; the defaults below apply when a key is absent.
 */
public class NotificationParam {
    // 通知ID
    public Integer notificationId;
    // 标题
    public String title;
    // 正文
    public String text;
    // 小图标
    public String smallIcon;
    // 优先级
    public Integer priority = NotificationCompat.PRIORITY_HIGH;
    // 渠道id
    public String channelId = "uniNotification1";
    // 渠道优先级
    public Integer channelPriority = NotificationManagerCompat.IMPORTANCE_HIGH;
    // 渠道名称
    public String channelName = "uniNotification";
    // 渠道描述
    public String channelDesc = "Android端的Notification的Uni插件";
    // 大图标
    public String largeIcon;
    // 大文本
    public String bigText;
    // 大图
    public String bigPicture;
    // 角标
    public Integer badgeNumber;
    // 是否震动
    public Boolean isVibration = false;
    // 震动模式
    public long[] vibrationPatternArr;
    // 灯光颜色
    public int[] lightColorArr;
    // 进度条
    public Integer progressMax;
    /**
     * Must be given together with progressMax, because FrontService unboxes it.
     */
    public Integer progressCurrent;
    public Boolean progressAnimation = false;
    // 小图标颜色
    public int[] smallIconColorArr;
    // 是否显示时间
    public Boolean isShowWhen;
    // 自定义时间
    public Long when;
    // 分类
    public String category;
    // inbox
    public String[] inboxArr;
    // 是否显示媒体样式
    public boolean isMedia;
    // 按钮集合
    public String[][] btnArr = {};
    // 是否自动关闭
    public boolean autoCancel;
    // 声音
    public String sound;
    // 通知组
    public String group;
    // 是否取消通知
    public boolean isCancel;
    // 是否取消所有通知
    public boolean isCancelAll;
    // 是否前台服务
    public boolean isFrontService;
    // 自动取消时间
    public Long timeoutAfter;
    // 点击事件
    public String clickStr = "";
    // 是否销毁前台服务
    public boolean cancelFront = false;
}
