/*
 * Shop screen plus a static store of unlock state. The menu picks an offer by its label, and
 * tryUnlock asks for confirmation, calls AchievementUploader through showRewardAd, then grants
 * items, points or levels or sets an unlock flag. The three flags and the list of unlocked ids are
 * written to the "unlock" record by saveState and restored by loadState. Because all of this state
 * is static, it is shared by every instance and by callers of tryUnlock and redeemCode outside
 * this screen.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UnlockScreen extends BaseScreen {

  public UnlockScreen() {
    super("商城");
  }

  public final void paint(Graphics g, int originX, int originY) {
    super.paintChildren(g, originX, originY);
  }

  /**
   * Set by tryUnlock cases 3, 4 and 7 respectively, and stored in that order at the start of the
   * record.
   */
  public static boolean unlock3 = false;
  public static boolean unlock4 = false;
  public static boolean unlock7 = false;
  /** 解锁成功提示 */
  private static String rewardMessage = "购买成功！";
  /** 各编号确认对话框的标题 */
  private static final String[] titles = { "复活神兽，继续战斗？", // 0
      "购买合成石5个？", // 1
      "购买金钱5000？", // 2
      "开通双倍经验？", // 3
      "开启珍贵宝箱？", // 4
      "全部神兽提升5级？", // 5
      "购买金钱5000？", // 6
      "开通徽章栏2和3？" // 7
  };
  /** 各编号交给 AchievementUploader 的标识 */
  private static final String[] adSlots = { "", // 0
      "", // 1
      "", // 2
      "", // 3
      "", // 4
      "", // 5
      "", // 6
      "" // 7
  };

  private TextListMenu menu = new TextListMenu();

  /**
   * These labels must match the strings compared in keyPressed, because the selection is resolved
   * by label rather than by position.
   */
  private static String[] menuItems = { "双倍经验",
      "神兽升级",
      "金钱礼包",
      "合成石"
  };

  private static final String[] buttons = { "确定", "取消" };

  public final void layout() {
    menu.x = 4;
    menu.y = 4;
    menu.width = width - 8;
    menu.height = height - 8;

    // 已解锁 unlock3 时跳过第一项
    int menuIndex = unlock3 ? 1 : 0;
    for (int i = menuIndex; i < menuItems.length; ++i) {
      menu.addItem(menuItems[i], null);
    }
    addChild(menu);
  }

  public final boolean keyPressed(int key, int repeat) {
    switch (key) {
    // 50, 56 and 53 are the character codes of the keys '2', '8' and '5', the same values as
    // Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5.
    case 50:
      menu.moveUp();
      break;

    case 56:
      menu.moveDown();
      break;

    case 53:
      String item = menu.getSelectedLabel();
      if (item == null) {
        break;
      }
      // Maps the label to a tryUnlock number, for example "合成石" gives 1; an unmatched label keeps
      // -1, which no case handles, so tryUnlock returns false.
      int index = -1;
      if (item.equals("双倍经验")) {
        index = 3;

      } else if (item.equals("神兽升级")) {
        index = 5;

      } else if (item.equals("金钱礼包")) {
        index = 2;

      } else if (item.equals("合成石")) {
        index = 1;
      }
      tryUnlock(index);
      break;

    default:
      break;
    }
    // This screen never reports that it is finished.
    return false;
  }

  public final void onEnter() {
  }

  public final void onExit() {
  }

  /** 按编号确认并执行解锁，成功时保存状态 */
  public static boolean tryUnlock(int index) {
    boolean ok = false;
    MessageDialog dialog;
    switch (index) {
    case 0:
      dialog = new MessageDialog(titles[0], buttons, true);
      dialog.run();
      // Counts as confirmed only when getDepth() is not 1 and the chosen button is not "取消". In
      // the next line, showRewardAd runs only after confirmation, and ok becomes its result.
      ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));

      if (ok && (ok = showRewardAd(0))) {
        GameWorld.instance.addItem(28, 1);
        new MessageBox(rewardMessage, 2000).run();
      }
      break;

    case 1:
      dialog = new MessageDialog(titles[1], buttons, true);
      dialog.run();
      ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));

      if (ok) {
        // The full-inventory check comes before showRewardAd, so the upload is never attempted
        // when there is no room.
        if (GameWorld.instance.isInventoryFull()) {
          new MessageBox("背包已满", -1).run();
          ok = false;

        } else if (ok = showRewardAd(1)) {
          GameWorld.instance.addItem(740, 5);
          GameWorld.instance.addItem(28, 1);
          new MessageBox(rewardMessage, 2000).run();
          showHelpIfNeeded();
        }
      }
      break;

    case 2:
    // Indexes 2 and 6 run the same money offer; only index 2 offers to save the game afterwards.
    case 6:
      dialog = new MessageDialog(titles[2], buttons, true);
      dialog.run();
      ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));

      if (ok) {
        if (GameWorld.instance.isInventoryFull()) {
          new MessageBox("背包已满", -1).run();
          ok = false;
        } else if ((ok = showRewardAd(2))) {
          GameWorld.instance.addItem(28, 1);
          GameWorld.instance.addPoints(5000);
          new MessageBox(rewardMessage, 2000).run();
          if (index == 2) {
            showHelpIfNeeded();
          }
        }
      }
      break;

    case 3:
      // When already unlocked, the case reports it and returns true without a dialog or upload,
      // and the saveState at the end still runs.
      if (unlock3) {
        new MessageBox("已开通双倍经验", -1).run();
        ok = true;
      } else {
        dialog = new MessageDialog(titles[3], buttons, true);
        dialog.run();
        ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));
        if (ok && (ok = showRewardAd(3))) {
          unlock3 = true;
          saveState();
          new MessageBox(rewardMessage, 2000).run();
        }
      }
      break;

    case 4:
      dialog = new MessageDialog(titles[4], buttons, true);
      dialog.run();
      ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));
      if (ok && (ok = showRewardAd(4))) {
        unlock4 = true;
        saveState();
        new MessageBox(rewardMessage, 2000).run();
      }
      break;

    case 5:
      if (GameWorld.instance.party == null) {
        ok = false;

      } else {
        // 所有成员等级都不低于 30 时不再处理
        int maxLevelCount = 0;
        // Counts members at level 30 or above; for example, levels 30, 12 and 30 give 2 of 3, so
        // the offer goes ahead. Every party entry must be non-null.
        for (int i = 0; i < GameWorld.instance.party.length; ++i) {
          if (GameWorld.instance.party[i].getLevel() >= 30) {
            ++maxLevelCount;
          }
        }
        if (maxLevelCount == GameWorld.instance.party.length) {
          new MessageBox("神兽都已达到30级", 2000).run();
          ok = false;

        } else {
          dialog = new MessageDialog(titles[5], buttons, true);
          dialog.run();
          ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));

          if (ok) {
            if (GameWorld.instance.isInventoryFull()) {
              new MessageBox("背包已满", -1).run();
              ok = false;

            } else if ((ok = showRewardAd(5))) {
              // Each member gets five levelUp calls, including members already at 30 or above.
              for (int i = 0; i < GameWorld.instance.party.length; ++i) {
                for (int j = 0; j < 5; ++j) {
                  GameWorld.instance.party[i].levelUp();
                }
              }
              GameWorld.instance.addItem(28, 1);
              new MessageBox(rewardMessage, 2000).run();
              showHelpIfNeeded();
            }
          }
        }
      }
      break;

    case 7:
      if (unlock7) {
        new MessageBox("徽章栏已开通", -1).run();
        ok = true;
      } else {
        dialog = new MessageDialog(titles[7], buttons, true);
        dialog.run();
        ok = (dialog.getDepth() != 1 && !dialog.getSelectedText().equals("取消"));

        if (ok && (ok = showRewardAd(7))) {
          unlock7 = true;
          saveState();
          new MessageBox(rewardMessage, 2000).run();
        }
      }
      break;
    }

    // Any success is saved here again, including cases 3, 4 and 7, which already saved inside
    // their branches.
    if (ok) {
      saveState();
    }

    return ok;
  }

  /**
   * 用编号对应的标识调用 AchievementUploader，成功后记录该编号
   * 
   * @return 上传成功：true；否则：false
   */
  private static boolean showRewardAd(int index) {
    // An index outside adSlots returns false without calling the uploader.
    if (index < 0 || index >= adSlots.length) {
      return false;
    }

    boolean ok = AchievementUploader.upload(
        GameMIDlet.midlet,
        GameScreen.instance,
        adSlots[index],
        "",
        Integer.toString(index),
        "",
        200,
        false
    );
    if (ok) {
      // Only a successful upload is recorded, under the index as text with 0.
      AchievementUploader.record(Integer.toString(index), 0);
    }

    // Repaints the screen stack and flushes the display after the call, whether or not the upload
    // succeeded.
    Screen.paintStack(GameScreen.gfx);
    GameScreen.instance.flushGraphics();
    return ok;
  }

  /**
   * Shows a confirmation with the code text and then uploads with the code as the identifier. Only
   * on success does it show the reward message, add id to the unlocked list and save.
   */
  public static boolean redeemCode(String code, int id) {
    if (!MessageDialog.confirm(code, true)) {
      return false;
    }

    boolean ok = AchievementUploader.upload(
        GameMIDlet.midlet,
        GameScreen.instance,
        code,
        "",
        Integer.toString(id),
        "",
        200,
        false
    );
    if (ok) {
      AchievementUploader.record(Integer.toString(id), 0);
    }

    Screen.paintStack(GameScreen.gfx);
    GameScreen.instance.flushGraphics();

    if (ok) {
      new MessageBox(rewardMessage, 2000).run();
      markUnlocked(id);
      saveState();
    }
    return ok;
  }

  /** 已解锁的编号 */
  private static Vector unlockedIds = new Vector();

  /**
   * Keeps unlockedIds free of duplicates.
   */
  private static void markUnlocked(int id) {
    if (!isUnlocked(id)) {
      unlockedIds.addElement(new Integer(id));
    }
  }

  /**
   * Offers to save the game. Closing the dialog (depth 1) or choosing "不存档" does nothing; choosing
   * "存档" saves and reports the result.
   */
  private static void showHelpIfNeeded() {
    MessageDialog dialog;
    dialog = new MessageDialog("是否存档？", hintButtons, true);
    dialog.run();
    if (dialog.getDepth() == 1) {
      return;
    }

    if (dialog.getSelectedText().equals("存档")) {
      new MessageBox(GameResources.saveGame(GameWorld.instance) ? "存档成功" : "存档失败").run();
    }
  }

  private static final String[] hintButtons = { "存档", "不存档" };

  /**
   * Record format: three booleans, a count byte, then one byte per id from newest to oldest.
   * byteValue keeps only the low 8 bits, so an id of 300 would be stored as 44.
   */
  private static boolean saveState() {
    ByteArrayOutputStream bytebuf = new ByteArrayOutputStream();
    DataOutputStream buffer = new DataOutputStream(bytebuf);
    try {
      buffer.writeBoolean(unlock3);
      buffer.writeBoolean(unlock4);
      buffer.writeBoolean(unlock7);

      int size = unlockedIds.size();
      buffer.writeByte(size);
      for (int i = size - 1; i >= 0; --i) {
        buffer.writeByte(((Integer) unlockedIds.elementAt(i)).byteValue());
      }
      byte[] data = bytebuf.toByteArray();
      DrawUtil.writeRecord("unlock", data);

    } catch (IOException e) {
      e.printStackTrace();
      return false;

    } finally {
      DrawUtil.close(bytebuf);
      DrawUtil.close(buffer);
    }
    return true;
  }

  /**
   * A missing record leaves the current values untouched. A read error stops partway, keeping
   * whatever was already loaded.
   */
  public static void loadState() {
    byte[] data = DrawUtil.readRecord("unlock");
    if (data == null) {
      return;
    }
    ByteArrayInputStream bytebuf = new ByteArrayInputStream(data);
    DataInputStream buffer = new DataInputStream(bytebuf);
    try {
      unlock3 = buffer.readBoolean();
      unlock4 = buffer.readBoolean();
      unlock7 = buffer.readBoolean();

      int count = buffer.readByte();

      // markUnlocked appends, and the ids were written newest first, so the list order is reversed
      // on reload; isUnlocked does not depend on order.
      for (int i = 0; i < count; ++i) {
        int id = buffer.readByte();
        markUnlocked(id);
      }

    } catch (IOException e) {
      e.printStackTrace();

    } finally {
      DrawUtil.close(bytebuf);
      DrawUtil.close(buffer);
    }
  }

  /**
   * Linear scan from the end; returns false for an empty list.
   */
  public static boolean isUnlocked(int id) {
    Integer existId;
    for (int i = unlockedIds.size() - 1; i >= 0; --i) {
      if ((existId = (Integer) unlockedIds.elementAt(i))
          .intValue() == id) {
        return true;
      }
    }
    return false;
  }

}
