/*
 * Landing screen that loops a bundled background video and offers phone login, phone registration
 * and WeChat login. The video starts on resume, pauses on pause and is stopped on destroy; its
 * completion listener restarts it, which makes the loop. WeChat login starts here through
 * WeChatHelper. onResume checks WeChatHelper's static authCode, and whenever a code is present as
 * the screen comes back, LoginHandler.fetchWechatUser is called.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.zallevex.snap.R;
import com.zallevex.snap.wxapi.WeChatHelper;
import ui.statusbar.StatusBarUtils;

public class EntryActivity extends BaseActivity {

  private VideoView videoView;

  /**
   * Built together with this activity and used only from onResume to fetch the WeChat user.
   */
  private LoginHandler weixinManager = new LoginHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_entry);
    initView();
    StatusBarUtils.setTransparent(context);
  }

  @Override
  protected void onResume() {
    super.onResume();
    playVideo();
    if (WeChatHelper.authCode != null) {
      weixinManager.fetchWechatUser();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    pauseVideo();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    videoView.stopPlayback();
  }

  private void initView() {
    videoView = (VideoView) findViewById(R.id.video_view);
    // The video is read from this app's own package through an android.resource URI.
    videoView.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/2131623936"));
    videoView.setOnCompletionListener(
        new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer player) {
            playVideo();
          }
        });

    findViewById(R.id.mobile_login).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openLogin();
          }
        });
    findViewById(R.id.weixin_login).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            loginWithWeixin();
          }
        });
    findViewById(R.id.mobile_register).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openRegister();
          }
        });
  }

  // 开始播放视频
  private void playVideo() {
    // Guards against a call arriving before initView has assigned the view.
    if (videoView != null) {
      videoView.start();
    }
  }

  // 暂停播放视频
  private void pauseVideo() {
    if (videoView != null) {
      videoView.pause();
    }
  }

  // 登录
  private void openLogin() {
    startActivity(new Intent(this, LoginActivity.class));
  }

  // 注册
  private void openRegister() {
    startActivity(new Intent(this, RegisterActivity.class));
  }

  // 微信登录
  private void loginWithWeixin() {
    WeChatHelper.login(context);
  }

}
