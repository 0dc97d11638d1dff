/*
 * Hosts two FreshSnapFragment lists in one container, a topic list (argument 1) and a fresh list
 * (argument 2), switched by two header buttons. The TAB extra picks the starting tab: "topic"
 * opens the topic list, and any other value, or none, opens the fresh list. switchTab keeps one
 * fragment per tab and adds each to the container once, tagged with its tab name. It hides the
 * previous fragment instead of removing it, so switching back reuses the existing fragment.
 */
package com.zallevex.snap.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.FreshSnapFragment;
import ui.statusbar.StatusBarUtils;

public class FreshActivity extends BaseActivity {

  private enum Tab {
    TOPIC,
    FRESH
  }

  private Tab defaultTab = Tab.TOPIC;

  private Tab currentTab;

  private TextView topicButton;
  private TextView freshButton;
  private Fragment topicFragment;
  private Fragment freshFragment;
  /**
   * Fragment currently visible; switchTab hides it before showing the next one.
   */
  private Fragment shownFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String nickname = getIntent().getStringExtra("TAB");
    setContentView(R.layout.activity_fresh);
    initViews();
    // After recreation, the fragment manager restores fragments tagged TOPIC or FRESH. They are
    // removed here because the forced switchTab below builds new instances, which would otherwise
    // sit beside the restored ones in the same container.
    if (savedInstanceState != null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      for (Tab tab : Tab.values()) {
        Fragment old = fm.findFragmentByTag(tab.name());
        if (old != null) {
          transaction.remove(old);
        }
      }
      transaction.commit();
    }
    if ("topic".equals(nickname)) {
      switchTab(Tab.TOPIC, true);
    } else {
      switchTab(Tab.FRESH, true);
    }
    StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
  }

  private void initViews() {
    // 话题、追新切换
    topicButton = (TextView) findViewById(R.id.topic);
    freshButton = (TextView) findViewById(R.id.fresh);
    topicButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            switchTab(Tab.TOPIC, false);
          }
        });
    freshButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            switchTab(Tab.FRESH, false);
          }
        });
    // 返回
    findViewById(R.id.back_btn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            finish();
          }
        });
  }

  private synchronized void switchTab(Tab tab, boolean force) {
    // force skips the same-tab return and replaces the tab's fragment with a new instance; a
    // normal tap on the current tab returns here unchanged.
    if (!force && currentTab == tab) {
      return;
    }
    Fragment toShow = null;
    switch (tab) {
      case TOPIC:
        if (topicFragment == null || force) {
          topicFragment = FreshSnapFragment.newInstance(1);
        }
        toShow = topicFragment;
        break;
      case FRESH:
        if (freshFragment == null || force) {
          freshFragment = FreshSnapFragment.newInstance(2);
        }
        toShow = freshFragment;
        break;
    }
    if (toShow != null) {
      currentTab = tab;
      // The active tab's button is disabled, white and bold, and the other is enabled and grey;
      // for example, after switching to FRESH the topic button becomes clickable again.
      topicButton.setEnabled(Tab.TOPIC != currentTab);
      topicButton.setTextColor(Color.parseColor(Tab.TOPIC == currentTab ? "#ffffff" : "#b9b9b9"));
      topicButton.getPaint().setFakeBoldText(Tab.TOPIC == currentTab);
      freshButton.setEnabled(Tab.FRESH != currentTab);
      freshButton.setTextColor(Color.parseColor(Tab.FRESH == currentTab ? "#ffffff" : "#b9b9b9"));
      freshButton.getPaint().setFakeBoldText(Tab.FRESH == currentTab);
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      if (shownFragment != null) {
        transaction.hide(shownFragment);
      }
      // isAdded stops a fragment already in the container from being added twice; for example,
      // TOPIC, FRESH, TOPIC adds the topic fragment once and afterwards only hides and shows it.
      if (!toShow.isAdded()) {
        transaction.add(R.id.container, toShow, tab.name());
      }
      transaction.show(toShow);
      transaction.commit();
      shownFragment = toShow;
    }
  }

}
