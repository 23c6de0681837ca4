/*
 * Builds every binary and media file the game loads and writes them into the directory named by
 * the first argument. main writes UI and tile packs, standalone images, MIDI songs, text, sprite
 * banks, item, monster, fusion, encounter and world-map tables, then calls map1 and map2 for the
 * two map files. Each file's bytes are assembled through the chainable big-endian writer B, with
 * small encoder methods nesting script nodes into larger ones. Sprite sets collect in the shared
 * sprites map and are only written once every set() call has run, and write depends on out being
 * assigned first in main.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads (build step, run as `java src/build/DataGen.java <outputDir>`).
 * Each writer mirrors its reader: ResourcePack, ResourceIndex, SpriteLibrary/Sprite/Animation(2),
 * GameResources.load*, StatusEffect.readFrom, MonsterData.read, Header.readHeader, TileMap.load,
 * MapObject.readFrom, ScriptAction.read, GameWorld.loadMap (encounters), ScriptAction.loadMapTable (world map).
 * Art is plain placeholder PNGs, music one short MIDI per song.
 */
public class DataGen {
    /**
     * Target directory; assigned at the top of main before any write call resolves file names
     * against it.
     */
    static File out;
    /**
     * Insertion-ordered, so the name list in ref.dat and the entries in s.pak come out in the
     * order set() added them.
     */
    static Map<String, byte[]> sprites = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        // A missing argument throws ArrayIndexOutOfBoundsException; if mkdirs cannot create the
        // directory, the first write fails with UncheckedIOException.
        out = new File(args[0]);
        out.mkdirs();
        // c.pak: UI pieces read by SplashScreen (num/num_big/o are 13-glyph digit strips, select 3 frames)
        pack("c.pak", "border", 8, 8, "num", 78, 8, "num_big", 104, 12, "o", 104, 12, "arrow0", 8, 8,
                "me", 24, 12, "in", 24, 12, "r", 24, 12, "select", 48, 16, "hp", 12, 8, "mp", 12, 8, "exp", 12, 8,
                "level", 12, 8, "battle", 12, 8, "dialog1", 40, 14, "bigarrow", 8, 12, "alert_b1", 6, 6,
                "alert_b2", 6, 6, "alert_b3", 6, 6, "alert_b4", 6, 6, "alert_b5", 6, 6, "alert_b6", 6, 6);
        // Arguments are name, width, height triples; each name becomes a "<name>.png" entry in the
        // pack.
        pack("battle.pak", "arrow1", 8, 8, "bg_battle", 176, 40, "crit", 24, 12, "aphla", 24, 12,
                "zt_0", 10, 10, "zt_1", 10, 10, "zt_2", 10, 10, "zt_3", 10, 10, "zt_4", 10, 10, "zt_5", 10, 10,
                "zt_6", 10, 10, "zt_7", 10, 10, "zt_8", 10, 10, "weak", 20, 10,
                "b_i_0", 16, 16, "b_i_1", 16, 16, "b_i_2", 16, 16, "b_i_3", 16, 16, "b_i_4", 16, 16,
                "b_0", 40, 14, "b_1", 40, 14, "b_2", 40, 14, "b_3", 40, 14, "b_4", 40, 14,
                "b_menu0", 60, 30, "b_menu1", 60, 30, "b_hl_0", 20, 20, "b_hl_1", 20, 20);
        pack("menu.pak", "atk", 12, 12, "def", 12, 12, "hp2", 12, 12, "mp2", 12, 12, "spd", 12, 12, "inte", 12, 12);
        // 64x16 holds four 16x16 tiles, matching tile byte values 0 to 3 used in the map layouts.
        pack("m0.pak", "t1", 64, 16); // tile sheets: 4 tiles of 16x16 (grass, wall, path, water); TileMap.loadImages
        pack("m1.pak", "t2", 64, 16); // opens /m0.pak, then /m1.pak
        // Same name, width, height triples as pack(); a misaligned entry fails the casts below
        // with ClassCastException.
        Object[] loose = {"startup", 120, 60, "logo1", 120, 60, "title", 176, 208, "titleLogo", 140, 40,
                "menu_main", 80, 16, "bg_menu", 16, 16, "menu_item", 80, 16, "item", 96, 16, "menu_char", 80, 16,
                "menu_pets", 80, 16, "bg_pets", 45, 60, "star", 10, 10, "menu_pic", 80, 16, "bg0", 240, 320,
                "bg1", 240, 320, "worldmap", 160, 160, "redball", 8, 8, "greenball", 8, 8, "maphead", 12, 12,
                "pic1", 80, 60};
        for (int i = 0; i < loose.length; i += 3)
            write(loose[i] + ".png", png((String) loose[i], (Integer) loose[i + 1], (Integer) loose[i + 2]));
        for (int n = 1; n <= 9; n++)
            write("head" + n + ".png", png("head" + n, 40, 40));
        // midi(n) shifts the pitch by the song number, so each of the five files sounds different.
        for (int n = 1; n <= 5; n++)
            write(n + ".mid", midi(n)); // 1 title, 2 map 1, 3 map 2, 4 wild battle, 5 boss/trainer battle
        // One tip per newline-terminated line, encoded as UTF-8 without a length prefix.
        write("tips.dat", "按5键与人交谈或打开宝箱。\n按0键查看身上的神兽。\n在黑风林行走会遇到野生神兽。\n"
                .getBytes(StandardCharsets.UTF_8));
        write("help.dat", ("2/4/6/8键行走，5键交谈、确认。\n0键神兽，*键物品，7键人物，＃键任务，9键系统。\n"
                + "战斗中可用捕兽网捕捉野生神兽，两只神兽可在合成配方中合成新神兽。").getBytes(StandardCharsets.UTF_8));

        // sprite sets: every set has animations 0..6 (walkers use 0-5, battle sets 0-6, effects 0, chests 0-3)
        for (String s : new String[] {"a_r1", "a_r2", "a_r3", "a_r4", "a_r5", "a_r6", "a_r7", "a_r8", "a_r9",
                "a_save", "a_box"})
            set(s, 16, 24);
        for (String s : new String[] {"a_r1s", "a_r8s", "a_r9s"})
            set(s, 24, 32);
        for (String s : new String[] {"a_p1", "a_p2", "a_p3", "a_p4", "a_p8", "a_p9", "a_p10", "a_p12", "a_p13",
                "a_p14", "a_unknow", "a_dead"})
            set(s, 32, 32);
        for (String s : new String[] {"a_m1", "a_m2", "a_m3", "a_m4", "a_m5", "a_m6", "a_e0", "a_e1", "a_e2",
                "a_e3", "a_e4", "a_e5", "a_e6", "a_r128", "a_r130"})
            set(s, 16, 16);
        set("a_cloud", 48, 24);
        set("a_open", 64, 64); // with the extra sheet cg8 the title draws as a bar
        // Layout is s16 1, the UTF pack name, s16 entry count, then every entry name. The count
        // covers both .s and .f entries plus cg8.f: 43 sets give 87 names. This must come after
        // all set() calls.
        B ref = new B().s(1).u("s.pak").s(sprites.size());
        for (String name : sprites.keySet())
            ref.u(name);
        write("ref.dat", ref.get());
        // Same pack layout as the UI packs, built from the accumulated sprite entries.
        write("s.pak", packBytes(sprites));

        // /c.dat: s8 count; {s8 id; UTF name; UTF sprite set; s16 equipment}
        write("c.dat", new B().b(2).b(0).u("少年", "a_r1").s(-1).b(1).u("小妹", "a_r2").s(-1).get());

        // /i.dat records: s8 fileType; s16 code; UTF name; UTF description; s16 power; body
        Map<Integer, byte[]> items = new java.util.TreeMap<>();
        family(items, 301, "龙族", "龙族元神：水之力，擅长法术。");
        family(items, 302, "禽族", "禽族元神：火之力，身手敏捷。");
        family(items, 303, "兽族", "兽族元神：金之力，攻击凶猛。");
        family(items, 304, "灵族", "灵族元神：土之力，防御坚固。");
        skill(items, 2001, "普通攻击", "最基本的攻击。", 1, 0, 0, 0, 1, 1);
        skill(items, 2002, "水龙击", "以水流冲击敌人。", 2, 4, 20, 5, 1, 0);
        skill(items, 2003, "烈焰", "喷出火焰。", 3, 8, 20, 5, 1, 0);
        skill(items, 2004, "虎啸", "震慑所有敌人。", 4, 1, 0, 8, 2, 2);
        skill(items, 2005, "龙卷", "卷起狂风攻击所有敌人。", 5, 2, 10, 8, 2, 2);
        skill(items, 2006, "落石", "砸向所有敌人。", 6, 16, 10, 8, 2, 2);
        potion(items, 28, "仙丹", "恢复全部生命和内力。", 500, 1, 0, 100, 0, 100, 0);
        potion(items, 71, "小还丹", "恢复50点生命。", 50, 1, 50, 0, 0, 0, 0);
        potion(items, 72, "大还丹", "恢复全部生命。", 200, 1, 0, 100, 0, 0, 0);
        potion(items, 73, "回神丹", "恢复30点内力。", 80, 1, 0, 0, 30, 0, 0);
        potion(items, 76, "还魂散", "解除异常并复活。", 150, 1, 20, 0, 0, 0, 64);
        potion(items, 91, "群体还丹", "恢复全体神兽50点生命。", 120, 2, 50, 0, 0, 0, 0);
        potion(items, 92, "速效丹", "恢复30点生命，不耗回合。", 100, 1, 30, 0, 0, 0, 0, false);
        capture(items, 53, "捕兽网", "捕捉野生神兽。", 60, 20);
        capture(items, 59, "金丝网", "更容易捕捉神兽。", 150, 50);
        capture(items, 60, "神兽环", "必定捕捉成功。", 1000, 100);
        special(items, 740, "合成石", "合成神兽时消耗一个。");
        special(items, 741, "金钱礼包", "获得5000金钱。");
        badge(items, 501, "桃园徽章", "套装徽章。", 300, 2, 2, 2, 2);
        badge(items, 502, "回春徽章", "战后恢复生命。", 300, 0, 0, 5, 0);
        badge(items, 503, "聚灵徽章", "战后恢复内力。", 300, 0, 0, 0, 5);
        badge(items, 601, "初级驯兽徽章", "10级以下神兽听从指挥。", 200, 5, 0, 0, 0);
        badge(items, 602, "中级驯兽徽章", "20级以下神兽听从指挥。", 400, 5, 0, 0, 0);
        badge(items, 603, "高级驯兽徽章", "所有神兽听从指挥。", 800, 5, 0, 0, 0);
        // The index is s32 count, then per record s16 code and s32 offset into the data block.
        // Offsets grow as each record is appended.
        B idx = new B().i(items.size());
        B data = new B();
        for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
            idx.s(e.getKey()).i(data.size());
            data.raw(e.getValue());
        }
        // The total data length follows the last index entry, giving an end bound after the final
        // offset.
        write("i.dat", idx.i(data.size()).raw(data.get()).get());

        // /monster.dat: id, name, family, anim, w, h, description, element, evolve level, evolve to, level,
        // capture bonus, hp, mp, exp to level, exp reward, rare drop, 6 growths, 7 skills (start, levels 5..30)
        Object[][] monsters = {
                {1, "小青龙", 301, "p1", "东海龙族的幼兽。", 4, 10, 8, 71, 2001, 2002, 2005},
                {2, "小火雀", 302, "p2", "浴火而生的灵禽。", 8, 0, -1, 71, 2001, 2003, -1},
                {3, "小白虎", 303, "p3", "山林之王的后代。", 1, 0, -1, 71, 2001, 2004, -1},
                {4, "黄巾兽", 303, "p4", "黄巾贼驯养的凶兽。", 1, 0, -1, 72, 2001, 2004, -1},
                {8, "青龙", 301, "p8", "长大的青龙，呼风唤雨。", 4, 0, -1, 72, 2002, 2005, 2006},
                {9, "野猪兽", 303, "p9", "黑风林常见的野兽。", 1, 0, -1, 71, 2001, -1, -1},
                {10, "山猫兽", 303, "p10", "行动迅捷的野兽。", 1, 0, -1, 71, 2001, 2004, -1},
                {12, "石灵", 304, "p12", "野猪兽与山猫兽合成的灵兽。", 16, 0, -1, -1, 2006, -1, -1},
                {13, "雷鸟", 302, "p13", "火雀与野猪兽合成的神鸟。", 8, 0, -1, -1, 2003, -1, -1},
                {14, "玄武", 301, "p14", "青龙与石灵合成的神兽。", 4, 0, -1, -1, 2002, 2006, -1}};
        // Unlike i.dat, the count here is s16.
        B mIdx = new B().s(monsters.length);
        B mData = new B();
        for (Object[] m : monsters) {
            mIdx.s((Integer) m[0]).i(mData.size());
            // Only the table's columns vary. The level is fixed at 1, capture bonus 10, hp 60, mp
            // 30, exp 20 and 10, and the growths 300 then five 150s. The three table skills are
            // padded with four -1s to seven. For example, 小青龙 has element 4, evolves at level 10
            // into id 8, and drops item 71.
            mData.s((Integer) m[0]).u((String) m[1]).s((Integer) m[2]).u((String) m[3]).s(32, 32).u((String) m[4])
                    .b((Integer) m[5], (Integer) m[6]).s((Integer) m[7]).b(1, 10).s(60, 30, 20, 10, (Integer) m[8])
                    .s(300, 150, 150, 150, 150, 150).s((Integer) m[9], (Integer) m[10], (Integer) m[11], -1, -1, -1, -1);
        }
        write("monster.dat", mIdx.i(mData.size()).raw(mData.get()).get());

        // /smr.dat: 3 tiers of {s8 n; n x (s16 a, s16 b, s16 result)}
        write("smr.dat", new B().b(1).s(9, 10, 12).b(1).s(2, 9, 13).b(1).s(1, 12, 14).get());

        // encounter table: s8 areas; {s8 map, s8 min, s8 max, s8 rate%, s8 background, s8 n, n x (s16 monster,
        // s8 min level, s8 max level, s8 weight, s8 rare drop%)}
        write("enemy.dat", new B().b(1).b(2, 1, 2, 8, 1, 2).s(9).b(2, 4, 5, 100).s(10).b(2, 4, 5, 100).get());
        // world-map table: s8 n; {s8 map, s8 x, s8 y, UTF name, s16 screen x, s16 screen y, s16, s16}
        write("worldmap.dat", new B().b(2).b(1, 26, 24).u("桃园村").s(40, 110, 0, 0)
                .b(2, 25, 10).u("黑风林").s(110, 50, 0, 0).get());

        map1();
        map2();
    }

    // ---- maps: /<id>.m as TileMap.load/loadSceneData and MapObject.readFrom read it ----

    static void map1() {
        // 30 columns by 28 rows gives 840 tile bytes, stored row-major.
        int rows = 28, cols = 30;
        byte[] tiles = new byte[rows * cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                tiles[y * cols + x] = (byte) (x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? 1 : y == 25 ? 2 : 0);
        // The s16 count must equal the number of objects appended: 7 NPCs, 3 chests and the exit
        // make 11. Each chest tail is s16, s16, boolean.
        byte[] objects = new B().s(11)
                .raw(npc(1, "村长", "a_r2", 20, 23, 2), npc(2, "老兵", "a_r3", 26, 23, 0), npc(3, "商人", "a_r4", 24, 23, 0),
                        npc(4, "郎中", "a_r5", 22, 23, 0), npc(5, "存档石", "a_save", 28, 23, 0),
                        npc(6, "猎户", "a_r6", 18, 23, 1), npc(10, "驿站", "a_r7", 16, 23, 0),
                        obj(7, "宝箱", "a_box", 22, 26, 1, 5, 0, 3, 3, new B().s(-1, 500).z(false).get()),
                        obj(8, "宝箱", "a_box", 23, 26, 1, 5, 0, 3, 3, new B().s(71, 3).z(false).get()),
                        obj(9, "宝箱", "a_box", 24, 26, 1, 5, 0, 3, 3, new B().s(60, 1).z(true).get()),
                        obj(11, "村口", "", 1, 25, 2, 6, 0, 1, 1, null))
                .get();
        // Scene keys pair with bodies. -2 and -1 are map-level scenes, and the other keys match
        // object ids. The -1 intro runs in the branch for var 0 equal to 0 and then sets var 0 to
        // 1.
        map(1, "桃园村", 1, cols, rows, "t1", tiles, objects,
                -2, seq(music(2), sys(17)),
                -1, ifVar(0, 1, 0, sayAs("旁白", "桃园村的少年啊，去找老兵领一只神兽，开始你的冒险吧！"),
                        quest(0, true, "神兽之路", "向老兵领取神兽，再去黑风林历练。"), setVar(0, 1)),
                1, seq(say(1, "少年，这里是桃园村。"),
                        choice("你想知道什么？", "神兽", L(say(1, "神兽是我们的伙伴，这是神兽图。"), picture("神兽图", "pic1")),
                                "出村", L(say(1, "村西口通往黑风林，小心野兽。让小妹陪你去吧。"), companion(1)),
                                "训兽场", L(say(1, "神兽可以寄养在训兽场。"), new B().b(74).get()), "没事", L())),
                2, seq(ifVar(1, 1, 1, say(2, "好好照顾你的神兽。")),
                        ifVar(1, 1, 0, say(2, "这三只神兽，你挑一只吧。"),
                                choice("选择神兽", "小青龙", L(beast(1)), "小火雀", L(beast(2)), "小白虎", L(beast(3))),
                                setVar(1, 1))),
                3, seq(say(3, "看看我的货吧。"), shop(71, 72, 73, 76, 53, 59, 502, 601)),
                4, seq(say(4, "让我看看你的神兽。"), sys(1), sys(17), msg("神兽都恢复了！")),
                5, seq(say(5, "要记录冒险吗？"), save()),
                6, seq(ifVar(2, 1, 2, say(6, "多谢你把信送到！")),
                        ifVar(2, 1, 1, say(6, "樵夫就在黑风林里。")),
                        ifVar(2, 1, 0, say(6, "帮我把这封信交给黑风林的樵夫吧。"),
                                quest(1, false, "送信", "把猎户的信交给黑风林的樵夫。"), setVar(2, 1))),
                10, seq(say(10, "要去哪里？"), sys(2)),
                11, seq(ifVar(1, 1, 0, sayAs("旁白", "没有神兽，林子里太危险了，先去找老兵吧。"), warp(1, 2, 25)),
                        ifVar(1, 1, 1, warp(2, 27, 10))));
    }

    static void map2() {
        // 30 by 20 gives 600 tiles.
        int rows = 20, cols = 30;
        byte[] tiles = new byte[rows * cols];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                tiles[y * cols + x] = (byte) (x == 0 || y == 0 || x == cols - 1 || y == rows - 1 ? 1
                        : y == 10 ? 2 : y == 15 && x > 3 && x < 26 ? 3 : 0);
        // Trainer tail for the kind-2 object below. 1 | 5 << 16 packs 5 into the high and 1 into
        // the low 16 bits, giving 327681.
        byte[] trainer = new B().i(1 | 5 << 16).s(10, -1, -1).b(4, 0, 0).u("a_r9s").b(4)
                .u("站住！和我比试比试！", "你赢了，真厉害。").s(100).get();
        // Nine objects with ids 1 to 9, matching the count.
        byte[] objects = new B().s(9)
                .raw(obj(1, "村口", "", 28, 10, 2, 6, 0, 1, 1, null), npc(2, "樵夫", "a_r2", 24, 8, 0),
                        npc(3, "货郎", "a_r4", 22, 8, 0), npc(4, "驯兽师", "a_r5", 20, 8, 0),
                        npc(5, "炼丹师", "a_r6", 18, 8, 0), npc(6, "黄巾贼", "a_r8", 10, 10, 1),
                        npc(7, "守关人", "a_r3", 6, 10, 0), npc(9, "驿站", "a_r7", 26, 8, 0),
                        obj(8, "驯兽人", "a_r9", 14, 6, 1, 5, 1, 2, 2, trainer))
                .get();
        // On entry, objects 6 and 7 are hidden again when their vars are 1, so the defeated bandit
        // and the opened gate stay gone on later visits.
        map(2, "黑风林", 0, cols, rows, "t2", tiles, objects,
                -2, seq(music(3), ifVar(6, 1, 1, hide(6)), ifVar(7, 1, 1, hide(7))),
                -1, sys(8),
                1, warp(1, 2, 25),
                2, seq(ifVar(2, 1, 2, say(2, "替我问候猎户。")), ifVar(2, 1, 0, say(2, "林子里很危险。")),
                        ifVar(2, 1, 1, say(2, "猎户的信？多谢，这是谢礼。"), endQuest(1), give(-1, 300, 0), setVar(2, 2))),
                3, seq(say(3, "一颗小还丹换一个捕兽网如何？"),
                        choice("交换吗？", "换", L(check(71, -1, ok(check(53, 1, ok(trade(71, 1, 53, 1), msg("交换成功！")),
                                fail(say(3, "你的捕兽网太多，装不下了。")))), fail(say(3, "你没有小还丹。")))), "不换", L())),
                4, seq(say(4, "能送我一只小白虎吗？"),
                        handOver(3, ok(say(4, "太好了，这只小青龙和这个徽章送给你。"), give(601, 1, 0), beast(1)),
                                fail(say(4, "那就算了。")))),
                5, seq(say(5, "我懂得神兽合成之术。"),
                        choice("做什么？", "学配方", L(sys(4), sys(5)), "配方书", L(sys(6)), "合成石", L(give(740, 2, 0)),
                                "合成", L(sys(20)), "离开", L())),
                6, seq(say(6, "此路是我开！"),
                        battle(4, 6, "a_r8s", 1, 2, 5, ok(say(6, "好厉害……我走了。"), give(-1, 20000, 0), hide(6),
                                setVar(6, 1), sys(19)), fail(say(6, "哈哈，再练练吧！")))),
                7, seq(say(7, "前方是完整版的地界。"), gate("激活完整版，继续冒险？", 10,
                        ok(say(7, "请过。"), hide(7), setVar(7, 1)), fail(say(7, "未激活，无法通过。")))),
                9, seq(say(9, "要去哪里？"), sys(2)));
    }

    /** TileMap.load: name, region, cloud flag, scene block (table + bodies), layout, collision, objects. */
    static void map(int id, String name, int cloud, int cols, int rows, String tileset, byte[] tiles, byte[] objects,
            Object... scenes) {
        // The table is an s8 count, then per scene an s8 key and s32 body length. Bodies are
        // concatenated after the table in the same order. Keys must fit a signed byte, which -2
        // and the small object ids do.
        B table = new B().b(scenes.length / 2), bodies = new B();
        for (int i = 0; i < scenes.length; i += 2) {
            byte[] body = (byte[]) scenes[i + 1];
            table.b((Integer) scenes[i]).i(body.length);
            bodies.raw(body);
        }
        // block must be complete before the header is built, because its length is written ahead
        // of it.
        byte[] block = table.raw(bodies.get()).get();
        // cols and rows go out as single bytes, so values above 255 would be truncated. The tile
        // sheet record is its name, 4 tiles of 16x16, then further zero and empty fields before
        // the raw layout.
        B m = new B().u(name).b(0, cloud).i(block.length).i(0).raw(block)
                .b(1, cols, rows, 1).u(tileset).b(4).s(16, 16).b(0).u("").b(0).raw(tiles);
        // One bit per tile, low bit first in each byte, rounded up to whole bytes: 840 tiles need
        // 105 bytes and 600 need 75. Tile 9, for instance, sets bit 1 of byte 1.
        byte[] bits = new byte[(rows * cols + 7) / 8];
        for (int i = 0; i < tiles.length; i++)
            if (tiles[i] == 1 || tiles[i] == 3)
                bits[i / 8] |= 1 << i % 8;
        // File order is header and layout, then collision bits, then the object block.
        write(id + ".m", m.raw(bits, objects).get());
    }

    /** A talking NPC: visible and active (flags 5), talked to with key 5 (trigger 1). */
    static byte[] npc(int id, String name, String set, int x, int y, int style) {
        // Facing 2 and kind 1 with no tail; only the id, name, set, position and style vary.
        return obj(id, name, set, x, y, 1, 5, style, 2, 1, null);
    }

    /** MapObject.readFrom: id, name, sprite, portrait, tile, trigger, 4 ranges, flags, wander range, style,
     *  direction, kind, then the trainer (kind 2) or chest (kind 3) tail. */
    static byte[] obj(int id, String name, String set, int x, int y, int trigger, int flags, int style, int dir,
            int kind, byte[] tail) {
        // Position is written as single bytes after a leading 0, followed by four zero ranges. A
        // null tail writes nothing, so kind 1 objects end right after the kind byte.
        return new B().s(id).u(name, set).b(0, x, y, trigger, 0, 0, 0, 0, flags, 0, 0, style, dir, kind)
                .raw(tail == null ? new byte[0] : tail).get();
    }

    // ---- script nodes, as ScriptAction.read reads them ----

    static byte[][] L(byte[]... n) { return n; }

    static byte[] list(byte[]... n) {
        // An s16 node count followed by the nodes back to back; nesting works because each node is
        // already fully encoded.
        B w = new B().s(n.length);
        for (byte[] x : n)
            w.raw(x);
        return w.get();
    }

    /** op 2: prompt, then n options (op 3: label, s16 count, nodes). */
    static byte[] choice(String prompt, Object... opts) {
        // opts alternates label and node array, so an odd trailing element is ignored by the
        // division and loop bounds.
        B w = new B().b(2).u(prompt).b(opts.length / 2);
        for (int i = 0; i < opts.length; i += 2)
            w.b(3).u((String) opts[i]).raw(list((byte[][]) opts[i + 1]));
        return w.get();
    }

    static byte[] seq(byte[]... n) { return new B().b(4).raw(list(n)).get(); }
    /**
     * who is the speaking object's id. sayAs instead uses 127 with flag 1 and appends the
     * speaker's name.
     */
    static byte[] say(int who, String text) { return new B().b(1).u(text).b(who, 0).get(); }
    static byte[] sayAs(String name, String text) { return new B().b(1).u(text).b(127, 1).u(name).get(); }
    /**
     * Opcode 16, a 0 byte, the var number, the comparison mode and an s16 value, then the body
     * list.
     */
    static byte[] ifVar(int var, int cmp, int value, byte[]... n) {
        return new B().b(16, 0, var, cmp).s(value).raw(list(n)).get();
    }
    static byte[] setVar(int var, int value) { return new B().b(12, var, value, 2).get(); }
    static byte[] ok(byte[]... n) { return new B().b(19).raw(list(n)).get(); }
    static byte[] fail(byte[]... n) { return new B().b(20).raw(list(n)).get(); }
    static byte[] msg(String text) { return new B().b(26).u(text).b(0).get(); }
    static byte[] sys(int sub) { return new B().b(80, sub).get(); }
    /**
     * The trailing -1 is written as byte 0xFF.
     */
    static byte[] music(int song) { return new B().b(34, song, -1).get(); }
    /**
     * The map is s16, then a 0 byte, then s16 coordinates.
     */
    static byte[] warp(int map, int x, int y) { return new B().b(9).s(map).b(0).s(x, y).get(); }
    static byte[] give(int item, int n, int precious) { return new B().b(38).s(item, n).b(precious).get(); }
    static byte[] shop(int... ids) { return new B().b(40).s(ids.length).s(ids).get(); }
    static byte[] picture(String title, String image) { return new B().b(62).u(title, image).b(0).get(); }
    static byte[] trade(int out, int n, int in, int m) { return new B().b(69).s(out, n, in, m).get(); }
    /** op 77 mode 1 with a selector >= 0: GameWorld.addBeastByType(species, level 5), then its 19/20 branch. */
    static byte[] beast(int id) {
        // The ok and fail nodes go in a list after the species, 0 and level 5.
        return new B().b(77, 1).s(id, 0, 5).raw(list(ok(msg("得到了神兽！")), fail(msg("身上的神兽已满。")))).get();
    }
    static byte[] check(int item, int delta, byte[]... branches) { return new B().b(43).s(item, delta).raw(list(branches)).get(); }
    /**
     * Same opcode and mode as beast(), but with selector -1 and level 0; kind is the species asked
     * for (3 in map 2).
     */
    static byte[] handOver(int kind, byte[]... branches) { return new B().b(77, 1).s(kind, -1, 0).raw(list(branches)).get(); }
    static byte[] quest(int id, boolean main, String title, String text) { return new B().b(78, id).z(main).u(title, text).get(); }
    static byte[] endQuest(int id) { return new B().b(79, id).get(); }
    static byte[] gate(String text, int feature, byte[]... branches) { return new B().b(49).u(text).b(feature).raw(list(branches)).get(); }
    static byte[] save() { return new B().b(70).get(); }
    /** op 35: the c.dat character joins the player as a follower. */
    static byte[] companion(int id) { return new B().b(35, id, 0).get(); }
    /** op 14: object invisible, walk-through, inactive; position, facing, wander, sprite and scene kept. */
    static byte[] hide(int obj) { return new B().b(14).s(obj).b(2).s(-1, -1).b(4, 2).u("").b(-1).get(); }
    /** op 31: one enemy, no allies, background, flags (bit0 flee, bit1 may lose, bit2 capture), music. */
    static byte[] battle(int monster, int level, String trainer, int bg, int flags, int song, byte[]... branches) {
        // The two -1 shorts are the unused ally slots and the two zero bytes follow the level; the
        // false precedes background, flags and song.
        return new B().b(31).s(monster, -1, -1).b(level, 0, 0).u(trainer).z(false).b(bg, flags, song)
                .raw(list(branches)).get();
    }

    // ---- i.dat records ----

    static B rec(int type, int code, String name, String desc, int power) {
        // The trailing s16 is the price for potions, nets and badges, and 0 for families, skills
        // and special items.
        return new B().b(type).s(code).u(name, desc).s(power);
    }
    static void family(Map<Integer, byte[]> m, int code, String name, String desc) {
        m.put(code, rec(5, code, name, desc, 0).get());
    }
    static void special(Map<Integer, byte[]> m, int code, String name, String desc) {
        m.put(code, rec(4, code, name, desc, 0).get());
    }
    static void capture(Map<Integer, byte[]> m, int code, String name, String desc, int price, int rate) {
        // The rate byte is 20, 50 or 100 for the three nets.
        m.put(code, rec(3, code, name, desc, price).b(rate).get());
    }
    static void badge(Map<Integer, byte[]> m, int code, String name, String desc, int price, int c, int a, int d, int s) {
        m.put(code, rec(1, code, name, desc, price).b(c, a, d, s).get());
    }
    /** Skill: anim a_m<index>; element; damage%; value = mp cost; target 1 one / 2 all; range 1 melee, 2 all. */
    static void skill(Map<Integer, byte[]> m, int code, String name, String desc, int index, int element,
            int damage, int mp, int target, int range) {
        // The record is the index, then the element byte, then damage and mp cost as shorts, fixed
        // fields, the target byte, an s16 0, and 0 with the range. For example, 2005 (龙卷) gives
        // anim 5, element 2, 10% damage, 8 mp and target 2.
        m.put(code, rec(2, code, name, desc, 0).s(index).b(element).s(damage, mp).b(1).s(0).b(0, 0, target)
                .s(0).b(0, range).get());
    }
    /** Recovery item: target, hp, hp%, mp, mp%, status cured (64 all), favour 0, growth 0, uses the turn. */
    static void potion(Map<Integer, byte[]> m, int code, String name, String desc, int price, int target, int hp,
            int hpPct, int mp, int mpPct, int status) {
        // Defaults the last flag to true; only item 92 passes false.
        potion(m, code, name, desc, price, target, hp, hpPct, mp, mpPct, status, true);
    }
    static void potion(Map<Integer, byte[]> m, int code, String name, String desc, int price, int target, int hp,
            int hpPct, int mp, int mpPct, int status, boolean turn) {
        // hp and mp are shorts, percentages and status are bytes, and the two zeros precede the
        // turn boolean.
        m.put(code, rec(6, code, name, desc, price).b(target).s(hp).b(hpPct).s(mp).b(mpPct, status, 0, 0).z(turn).get());
    }

    // ---- sprite sets (SpriteLibrary.readBank) and frame sheets (Sprite.load) ----

    /** One sheet (clip 0 = whole image), two frames (foot-anchored), animations 0..6 of 3 steps, hit on step 1. */
    static void set(String name, int w, int h) {
        boolean open = name.equals("a_open");
        // a_open alone declares two sheets and adds the extra sheet cg8 as the second.
        B s = new B().b(open ? 2 : 1).b(0).u(name);
        if (open)
            s.b(1).u("cg8");
        // Frame anchors are centred horizontally and sit at the image bottom, with the second
        // frame one pixel higher. For 16x24 this gives -8,-24 and -8,-25. Then comes the animation
        // count of 7.
        s.b(2).b(0, 1, 0, 0, -w / 2, -h, 0).b(1, 1, 0, 0, -w / 2, -h - 1, 0).b(7);
        for (int a = 0; a < 7; a++)
            s.b(a).s(3).b(1, 1).b(0, 2, 1, 2, 0, 2);
        sprites.put(name + ".s", s.get());
        // The frame sheet is one clip at 0,0 covering the whole image, followed by the PNG bytes.
        sprites.put(name + ".f", new B().b(1).b(0, 0, 0, w, h).raw(png(name, w, h)).get());
        if (open)
            sprites.put("cg8.f", new B().b(1).b(0, 0, 0, 10, 60).raw(png("cg8", 10, 60)).get());
    }

    // ---- packs, images, music, files ----

    /** ResourcePack: s16 count; count x (UTF name, s32 size); the blobs. */
    static byte[] packBytes(Map<String, byte[]> entries) {
        // Header sizes are computed from the same byte arrays appended to the body, so offsets
        // derived from them stay consistent.
        B head = new B().s(entries.size()), body = new B();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            head.u(e.getKey()).i(e.getValue().length);
            body.raw(e.getValue());
        }
        return head.raw(body.get()).get();
    }

    static void pack(String file, Object... images) {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; i < images.length; i += 3)
            m.put(images[i] + ".png", png((String) images[i], (Integer) images[i + 1], (Integer) images[i + 2]));
        write(file, packBytes(m));
    }

    /** A plain placeholder: a colour picked from the name, with a darker outline. */
    static byte[] png(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // hashCode & 255 maps a name to one of 256 hues. String.hashCode is specified, so each
        // name gets the same colour on every run, though different names can share one.
        Color c = Color.getHSBColor((name.hashCode() & 255) / 255f, 0.45f, 0.9f);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        // w - 1 and h - 1 keep the outline inside the image bounds.
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bo.toByteArray();
    }

    /** A format-0 MIDI file: four quarter notes on a piano, pitch set by the song number. */
    static byte[] midi(int song) {
        // Delta 0, then program change 0xC0 to program 0.
        B track = new B().b(0, 0xC0, 0);
        for (int k = 0; k < 4; k++)
            track.b(0, 0x90, 55 + song * 2 + k * 2, 80, 0x60, 0x80, 55 + song * 2 + k * 2, 0);
        // The end-of-track meta event, required before the track length is taken.
        byte[] t = track.b(0, 0xFF, 0x2F, 0).get();
        // Header length 6, format 0, one track and 96 ticks per quarter, so each 96-tick note
        // lasts one quarter.
        return new B().raw("MThd".getBytes()).i(6).s(0, 1, 96).raw("MTrk".getBytes()).i(t.length).raw(t).get();
    }

    static void write(String name, byte[] data) {
        // Creates or overwrites the file in out.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/** DataOutputStream with chainable writes (big-endian, as DataInputStream reads them). */
class B {
    private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
    private final DataOutputStream d = new DataOutputStream(bo);

    interface Op { void run() throws IOException; }

    /**
     * Converts the checked IOException from DataOutputStream into UncheckedIOException so writes
     * can chain.
     */
    private B go(Op op) {
        try {
            op.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /**
     * writeByte keeps the low 8 bits, so -1 becomes 0xFF. Likewise s keeps the low 16 bits, so -1
     * becomes 0xFFFF.
     */
    B b(int... v) { return go(() -> { for (int x : v) d.writeByte(x); }); }
    B s(int... v) { return go(() -> { for (int x : v) d.writeShort(x); }); }
    B i(int v) { return go(() -> d.writeInt(v)); }
    B z(boolean v) { return go(() -> d.writeBoolean(v)); }
    /**
     * writeUTF writes an s16 byte length and modified UTF-8, so each CJK character takes three
     * bytes. Strings over 65535 encoded bytes fail with UncheckedIOException.
     */
    B u(String... v) { return go(() -> { for (String x : v) d.writeUTF(x); }); }
    B raw(byte[]... v) { return go(() -> { for (byte[] x : v) d.write(x); }); }
    /**
     * Bytes written so far, which the callers use as record offsets in i.dat and monster.dat.
     */
    int size() { return d.size(); }
    /**
     * Returns a fresh copy of everything written; further writes do not change arrays already
     * returned.
     */
    byte[] get() { return bo.toByteArray(); }
}
