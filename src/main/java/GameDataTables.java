/**
 * 游戏数据表 - 物品、魔法、地形等数据
 */
public final class GameDataTables {

    // ========================================================================
    // 物品数据 (77种)
    // ========================================================================

    /** 物品价格 */
    public static final int[] ITEM_PRICES = {2, 5, 10, 15, 30, 5, 12, 25, 30, 40, 5, 10, 25, 50, 60, 80, 500, 20, 2,
            13, 50, 200, 300, 400, 150, 250, 300, 1, 2, 17, 50, 180, 250, 190, 260, 310, 1, 2, 30, 70, 120, 150, 200,
            240, 280, 130, 190, 270, 320, 1, 1, 2, 14, 80, 120, 180, 250, 1, 1, 1, 13, 80, 170, 180, 260, 350, 1, 1, 1,
            40, 120, 190, 260, 310, 400, 1, 1};

    /** 物品数值 */
    public static final int[] ITEM_VALUES = {40, 80, 120, 160, 300, 10, 15, 30, 60, 100, 10, 20, 30, 50, 80, 1, 1, 1,
            2, 7, 13, 20, 28, 36, 44, 60, 70, 80, 2, 7, 15, 22, 30, 38, 45, 52, 65, 1, 5, 10, 15, 20, 25, 30, 30, 40,
            45, 50, 50, 60, 60, 3, 10, 20, 30, 40, 50, 60, 80, 4, 10, 25, 37, 50, 65, 80, 150, 3, 8, 13, 18, 23, 28, 28,
            33, 50, 50};

    /** 物品适用单位 */
    public static final byte[] ITEM_USER_CLASSES = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 3, 4, 5, 3, 4, 5, 4, 3, 1, 1, 1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 3, 4, 5, 3, 4};

    /** 物品类别 */
    public static final byte[] ITEM_KINDS = {2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 6, 7, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** 物品名称 */
    public static final String[] ITEM_NAMES = {"\u7c97\u9762\u5305", "\u5c0f\u9ea6\u9762\u5305", "\u767d\u7cd6\u86cb\u7cd5",
            "\u9ec4\u6cb9\u86cb\u7cd5", "\u87f9\u9ec4\u7cd5", "\u5c71\u679c\u6c41", "\u8349\u8393\u6c41",
            "\u523a\u68a8\u6c41", "\u6930\u5b50\u6c41", "\u897f\u74dc\u6c41", "\u679c\u6c41\u8c46\u7cd5",
            "\u86cb\u83b2\u5b50\u7cd5", "\u674f\u4ec1\u828b\u7cd5", "\u832f\u82d3\u7cd5", "\u7fe1\u7fe0\u7cd5",
            "\u6c34\u6676\u5305", "\u7ea2\u70e7\u8089", "\u8725\u8734\u5e72", "\u7c97\u5236\u8863",
            "\u7cbe\u5236\u8863", "\u76ae\u7532", "\u539a\u76ae\u7532", "\u9489\u76ae\u7532", "\u9576\u76ae\u7532",
            "\u6d77\u86c7\u7532", "\u9b54\u6cd5\u7532", "\u5bd2\u51b0\u58f3", "\u60e8\u767d\u8863",
            "\u94c1\u80cc\u5fc3", "\u94c1\u7532", "\u94a2\u7532", "\u7cbe\u94a2\u7532", "\u8f6f\u9501\u7532",
            "\u523a\u732c\u7532", "\u9540\u91d1\u7532", "\u6b4c\u7279\u7532", "\u6597\u795e\u7532",
            "\u5b66\u5f92\u888d", "\u98d8\u9038\u888d", "\u5965\u6cd5\u888d", "\u523a\u7ee3\u888d",
            "\u7070\u6697\u888d", "\u821e\u52a8\u888d", "\u6df1\u84dd\u888d", "\u8d64\u7ea2\u888d",
            "\u9707\u8361\u888d", "\u9b54\u5bfc\u888d", "\u5927\u5730\u888d", "\u7a7a\u95f4\u888d",
            "\u51e4\u5929\u821e", "\u5c24\u91cc\u8d21", "\u9752\u94dc\u5251", "\u94c1\u5251", "\u94a2\u5251",
            "\u96d5\u82b1\u5251", "\u7b26\u6587\u5251", "\u65a9\u94c1\u5251", "\u51b0\u4e4b\u5203", "\u7d2b\u714c",
            "\u6728\u6746\u67aa", "\u94c1\u67aa", "\u9a91\u58eb\u67aa", "\u94a9\u9570\u67aa", "\u9501\u543c\u67aa",
            "\u76d8\u86c7\u67aa", "\u900f\u9f99", "\u9ec4\u91d1\u51e4", "\u6a61\u6728\u6756", "\u9489\u5934\u6756",
            "\u9576\u5d4c\u6756", "\u6c34\u6676\u6756", "\u5b9d\u77f3\u6756", "\u5927\u6cd5\u6756",
            "\u8d24\u8005\u4ed7", "\u5c01\u9b54\u6756", "\u6df1\u84dd", "\u6731\u8d64"};

    // ========================================================================
    // 魔法数据 (43种)
    // ========================================================================

    /** 魔法名称 */
    public static final String[] SKILL_NAMES = {"\u8fdc\u65a9\u5251", "\u6b8b\u50cf\u65a9", "\u98ce\u96f7\u65a9",
            "\u51b0\u4e4b\u5203", "\u51b0\u4e4b\u67aa\u6797", "\u5251\u7075\u5929\u821e", "\u5c01\u714c\u65a9",
            "\u5251\u5723\u9886\u57df", "\u661f\u8f89\u95ea", "\u788e\u7389\u51fb", "\u65cb\u6708\u523a",
            "\u94bb\u9f99\u67aa", "\u795e\u8f89\u65a9", "\u5723\u7597\u672f", "\u5723\u7532\u672f",
            "\u5723\u6d6e\u672f", "\u5723\u7075\u672f", "\u795e\u5492\u672f", "\u795e\u8a00\u672f",
            "\u795e\u8d23\u672f", "\u7ea2\u6708\u672f", "\u708e\u53f6\u98d8\u96f6", "\u98de\u706b\u71ce\u539f",
            "\u66b4\u70c8\u4e4b\u7403", "\u98ce\u4e4b\u5203", "\u98ce\u4e4b\u821e", "\u98ce\u4e4b\u5f69",
            "\u91cd\u529b\u65e0\u8fb9", "\u6b8b\u50cf\u65a9", "\u65ad\u5c71\u5d29\u67aa", "\u91cd\u529b\u65e0\u8fb9",
            "\u7ea2\u6708\u672f", "\u708e\u53f6\u98d8\u96f6", "\u5723\u7597\u672f", "\u66b4\u70c8\u4e4b\u7403",
            "\u6b8b\u50cf\u65a9", "\u65ad\u5c71\u5d29\u67aa", "\u5723\u7597\u672f", "\u708e\u53f6\u98d8\u96f6",
            "\u9f99\u606f", "\u6697\u4e4b\u9f99\u5f71", "\u6697\u98ce\u6078\u54ed", "\u5927\u55b7\u706b"};

    /** 魔法施放距离 */
    public static final byte[] SKILL_RANGES = {0, 1, 3, 3, 3, 3, 1, 0, 2, 0, 0, 1, 0, 3, 3, 3, 3, 4, 4, 4, 3, 4, 4,
            5, 4, 4, 4, 2, 1, 2, 4, 3, 4, 3, 5, 1, 4, 3, 4, 5, 4, 4, 1};

    /** 魔法作用范围 */
    public static final byte[] SKILL_AREAS = {0, 0, 1, 0, 1, 1, 0, 0, 0, 3, 4, 0, 4, 0, 0, 0, 2, 1, 1, 0, 0, 1, 1,
            1, 0, 1, 2, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 2, 3};

    /** 魔法威力 */
    public static final byte[] SKILL_POWER = {10, 10, 6, 7, 7, 8, 15, 20, 10, 8, 8, 15, 15, 50, 20, 1, 80, 10, 10, 30,
            14, 9, 10, 18, 10, 17, 10, 8, 9, 10, 1, 10, 8, 80, 14, 6, 6, 100, 8, 8, 9, 10, 10};

    /** 魔法地形效果 */
    public static final byte[] SKILL_TERRAIN_EFFECTS = {0, 0, 1, 0, 3, 1, 0, 0, 0, 3, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 2, 1,
            2, 1, 1, 2, 0, 0, 0, 0, 2, 2, 0, 2, 0, 0, 0, 2, 2, 0, 0, 1};

    /** 魔法目标类型 */
    public static final byte[] SKILL_TARGET_TYPES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 2, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2};

    /** 魔法效果类型 */
    public static final byte[] SKILL_EFFECT_KINDS = {6, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 1, 2, 4, 1, 5, 7, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 7, 0, 0};

    /** 魔法消耗 */
    public static final byte[] SKILL_MP_COSTS = {5, 6, 12, 10, 30, 35, 20, 20, 3, 9, 12, 20, 50, 5, 15, 20, 30, 10, 30,
            10, 6, 20, 25, 35, 8, 30, 50, 40, 30, 60, 14, 5, 20, 15, 30, 60, 60, 1, 1, 1, 1, 1, 1};

    /** 魔法图像索引 */
    public static final byte[] SKILL_GRAPHIC_INDEX = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24, 25, 26, 27, 0, 8, 27, 20, 21, 13, 23, 1, 8, 13, 38, 39, 18, 26, 28};

    // ========================================================================
    // 描述表
    // ========================================================================

    /** 物品描述 */
    public static final String[] ITEM_DESCRIPTIONS = {"\u5fae\u91cf\u6062\u590d\u751f\u547d", "\u5c11\u91cf\u6062\u590d\u751f\u547d",
            "\u4e2d\u91cf\u6062\u590d\u751f\u547d", "\u5927\u91cf\u6062\u590d\u751f\u547d",
            "\u6781\u6548\u6062\u590d\u751f\u547d", "\u5fae\u91cf\u6062\u590d\u9b54\u529b",
            "\u5c11\u91cf\u6062\u590d\u9b54\u529b", "\u4e2d\u91cf\u6062\u590d\u9b54\u529b",
            "\u5927\u91cf\u6062\u590d\u9b54\u529b", "\u6781\u6548\u6062\u590d\u9b54\u529b",
            "\u5fae\u91cf\u56de\u547d\u56de\u9b54", "\u5c11\u91cf\u56de\u547d\u56de\u9b54",
            "\u4e2d\u91cf\u56de\u547d\u56de\u9b54", "\u5927\u91cf\u56de\u547d\u56de\u9b54",
            "\u6781\u6548\u56de\u547d\u56de\u9b54", "\u5b8c\u5168\u6062\u590d", "\u7b49\u7ea7\u63d0\u5347",
            "\u5582\u517b\u7eff\u513f\u7684\u96f6\u98df", "\u51e0\u4e4e\u6ca1\u6709\u9632\u5fa1\u529b",
            "\u6bd4\u7c97\u5236\u8863\u66f4\u8010\u78e8", "\u6709\u5fae\u5f31\u7684\u9632\u5fa1\u529b",
            "\u6709\u5f88\u5c11\u7684\u9632\u5fa1\u529b", "\u6709\u4e00\u5b9a\u7684\u9632\u5fa1\u529b",
            "\u6709\u8f83\u5f3a\u7684\u9632\u5fa1\u529b", "\u6709\u5f3a\u5927\u7684\u9632\u5fa1\u529b",
            "\u6709\u6781\u5f3a\u7684\u9632\u5fa1\u529b", "\u8574\u6db5\u5bd2\u51b0\u4e4b\u529b",
            "\u4f17\u795e\u7684\u5916\u8863", "\u7834\u7834\u70c2\u70c2\u7684\u94c1\u80cc\u5fc3",
            "\u843d\u9b44\u6b66\u58eb\u7684\u88c5\u5907", "\u4e00\u822c\u58eb\u5175\u7684\u88c5\u5907",
            "\u5e73\u5eb8\u7684\u6b66\u8005\u88c5\u5907", "\u4f18\u79c0\u7684\u9632\u8eab\u88c5\u5907",
            "\u7cbe\u826f\u7684\u62a4\u8eab\u7528\u54c1", "\u9ad8\u7ea7\u9a91\u58eb\u7684\u6700\u7231",
            "\u4f20\u8bf4\u4e2d\u7684\u9a91\u58eb\u88c5\u5907", "\u4e0d\u53ef\u64bc\u52a8",
            "\u7834\u65e7\u7684\u5e03\u888d", "\u6750\u8d28\u5f88\u8f7b\u7684\u7ef8\u888d",
            "\u5f88\u4e00\u822c\u7684\u888d\u5b50", "\u505a\u5de5\u7cbe\u7ec6\u7684\u6cd5\u888d",
            "\u66f4\u7cbe\u7ec6\u7684\u523a\u7ee3\u888d", "\u968f\u98ce\u821e\u52a8",
            "\u96e8\u88f3\u4e13\u7528\u7684\u6cd5\u888d", "\u6c99\u82e5\u4e13\u7528\u7684\u6cd5\u888d",
            "\u632f\u8361\u7740\u9b54\u6cd5\u7684\u529b\u91cf", "\u9b54\u5bfc\u5e08\u7684\u6cd5\u888d",
            "\u8574\u85cf\u7740\u5927\u5730\u7684\u529b\u91cf", "\u8fde\u63a5\u7740\u7a7a\u95f4\u7684\u529b\u91cf",
            "\u88c5\u9970\u7740\u51e4\u51f0\u7684\u7fbd\u6bdb", "\u88c5\u9970\u7740\u72ec\u89d2\u517d\u7684\u89d2",
            "\u9752\u94dc\u6253\u9020\u7684\u949d\u5251", "\u8f83\u950b\u5229\u7684\u94c1\u5251",
            "\u7cbe\u94a2\u6253\u9020\u7684\u5229\u5251", "\u96d5\u9970\u7740\u7cbe\u7f8e\u7684\u82b1\u7eb9",
            "\u8574\u6db5\u7740\u7b26\u6587\u4e4b\u529b", "\u65a9\u94c1\u5982\u6ce5\u7684\u5b9d\u5251",
            "\u827e\u7c73\u8001\u7238\u7684\u5de8\u5251", "\u6563\u53d1\u7740\u7d2b\u8272\u7684\u5149\u8292",
            "\u5f88\u5bb9\u6613\u6298\u65ad", "\u58eb\u5175\u7528\u7684\u5e38\u89c4\u5175\u5668",
            "\u9a91\u58eb\u7684\u6807\u914d", "\u5e26\u6709\u56de\u94a9\u7684\u5229\u5668",
            "\u89c1\u8840\u5c01\u5589\u7684\u5b9d\u67aa", "\u73af\u7ed5\u7740\u9752\u86c7\u7684\u88c5\u9970",
            "\u4f20\u8bf4\u53ef\u4ee5\u4e00\u67aa\u900f\u9f99", "\u9f99\u65cf\u795e\u5668",
            "\u8d28\u5730\u5f88\u786c\u7684\u6cd5\u6756", "\u6709\u4e00\u5b9a\u7684\u9632\u8eab\u80fd\u529b",
            "\u9576\u5d4c\u7740\u91d1\u5c5e\u5916\u58f3", "\u9876\u7aef\u9576\u5d4c\u7740\u6c34\u6676",
            "\u9876\u7aef\u9576\u5d4c\u7740\u5b9d\u77f3", "\u96e8\u88f3\u4e13\u7528\u6cd5\u6756",
            "\u6c99\u82e5\u4e13\u7528\u7684\u6cd5\u6756", "\u5c01\u5370\u7740\u5de8\u5927\u7684\u9b54\u529b",
            "\u901a\u4f53\u5e7d\u84dd", "\u901a\u4f53\u8d64\u7ea2"};

    /** 魔法描述 */
    public static final String[] SKILL_DESCRIPTIONS = {"\u589e\u52a0\u653b\u8ddd\u4f4e\u9b54\u8017",
            "\u5355\u4f53\u653b\u51fb\u4f4e\u9b54\u8017", "\u7fa4\u4f53\u653b\u51fb\u4e2d\u9b54\u8017",
            "\u5355\u4f53\u653b\u51fb\u4e2d\u9b54\u8017", "\u7fa4\u4f53\u653b\u51fb\u9ad8\u9b54\u8017",
            "\u7fa4\u4f53\u653b\u51fb\u9ad8\u9b54\u8017", "\u5355\u4f53\u653b\u51fb\u9ad8\u9b54\u8017",
            "\u589e\u52a0\u5a01\u529b\u4e2d\u9b54\u8017", "\u5355\u4f53\u653b\u51fb\u4f4e\u9b54\u8017",
            "\u76f4\u7ebf\u653b\u51fb\u4e2d\u9b54\u8017", "\u76f4\u7ebf\u653b\u51fb\u4e2d\u9b54\u8017",
            "\u5355\u4f53\u653b\u51fb\u9ad8\u9b54\u8017", "\u5341\u5b57\u653b\u51fb\u9ad8\u9b54\u8017",
            "\u5c11\u91cf\u6062\u590d\u4f4e\u9b54\u8017", "\u589e\u52a0\u9632\u5fa1\u4f4e\u9b54\u8017",
            "\u589e\u52a0\u79fb\u52a8\u4e2d\u9b54\u8017", "\u8303\u56f4\u6062\u590d\u9ad8\u9b54\u8017",
            "\u635f\u9b54\u8bc5\u5492\u4f4e\u9b54\u8017", "\u635f\u547d\u8bc5\u5492\u9ad8\u9b54\u8017",
            "\u5355\u4f53\u653b\u51fb\u4f4e\u9b54\u8017", "\u5355\u4f53\u653b\u51fb\u4f4e\u9b54\u8017",
            "\u7fa4\u4f53\u653b\u51fb\u4e2d\u9b54\u8017", "\u7fa4\u4f53\u653b\u51fb\u4e2d\u9b54\u8017",
            "\u7fa4\u4f53\u653b\u51fb\u9ad8\u9b54\u8017", "\u5355\u4f53\u653b\u51fb\u4f4e\u9b54\u8017",
            "\u7fa4\u4f53\u653b\u51fb\u9ad8\u9b54\u8017", "\u7fa4\u4f53\u653b\u51fb\u9ad8\u9b54\u8017",
            "\u8303\u56f4\u653b\u51fb\u9ad8\u9b54\u8017", "\u76d7\u8d3c\u7684\u9632\u8eab\u6280",
            "\u9a91\u58eb\u7684\u5f97\u610f\u6280", "\u7f3a", "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5",
            "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5", "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5",
            "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5", "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5",
            "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5", "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5",
            "\u6124\u6012\u5730\u70c8\u708e", "\u711a\u706d\u4e00\u5207\u7684\u6c14\u606f",
            "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5", "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5",
            "\u7cbe\u7075\u7684\u57fa\u7840\u9b54\u6cd5"};

    /** 魔法基础索引 */
    public static final int[] SKILL_BASE_INDEX = {0, 1, 2, 3, 4, 1, 6, 0, 8, 8, 8, 11, 0, 0, 0, 0, 0, 0, 0, 19, 25, 22,
            22, 22, 8, 25, 25, 0, 1, 8, 0, 25, 22, 0, 0, 1, 25, 0, 22, 39, 0, 0, 0};

    /** 单位经验倍率 */
    public static final int[] UNIT_EXP_RATES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 23, 51, 46, 46, 51, 69, 35, 35, 40, 42, 42,
            46, 1, 1, 1};

    // ========================================================================
    // 地形数据 (三套地形表)
    // ========================================================================

    /** 地形移动消耗 - 第1套 */
    public static final int[] TERRAIN_MOVE_COST_1 = {0, 0, 9, 2, 9, 1, 9, 9, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 9, 9, 9, 9,
            0, 9, 1, 1, 2, 3, 3, 2, 9, 9, 1, 1, 0, 1, 1};

    /** 地形移动消耗 - 第2套 */
    public static final int[] TERRAIN_MOVE_COST_2 = {9, 9, 0, 0, 0, 1, 0, 9, 9, 0, 9, 9, 1, 1, 9, 9, 9, 9, 2, 0, 0, 0,
            0, 9, 3, 2, 9, 1, 1};

    /** 地形移动消耗 - 第3套 */
    public static final int[] TERRAIN_MOVE_COST_3 = {9, 9, 0, 0, 1, 9, 0, 9, 0, 0, 0, 0, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 9, 0, 0, 9, 0, 0, 0, 3, 2, 3, 2, 9, 9, 9, 9, 1, 1};

    /** 地形攻击修正 - 第1套 */
    public static final int[] TERRAIN_ATTACK_MODIFIER_1 = {0, 0, 0, -5, 0, -10, 0, 0, 0, 0, -10, 0, 0, 0, 0, -10, 0, 0,
            0, 0, 0, 0, 0, 0, -10, -10, -20, -10, -10, -20, 0, 0, 0, 0, 0, -20, -20};

    /** 地形攻击修正 - 第2套 */
    public static final int[] TERRAIN_ATTACK_MODIFIER_2 = {0, 0, 0, -5, 0, -10, 0, 0, 0, 0, 0, 0, -10, -10, 0, -10, 0,
            0, -5, -10, -10, -10, -10, 0, -10, -20, 0, -5, -20};

    /** 地形攻击修正 - 第3套 */
    public static final int[] TERRAIN_ATTACK_MODIFIER_3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -10, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, -10, 0, 0, 0, 0, 0, -10, -20, -10, -20, 0, 0, 0, 0, -20, -20};

    /** 地形防御修正 - 第1套 */
    public static final int[] TERRAIN_DEFENSE_MODIFIER_1 = {0, 0, 0, 5, 0, 10, 0, 0, 0, 0, -10, 0, 0, 0, 0, 10, 0, 0, 0,
            0, 0, 0, 0, 0, 10, 10, -10, -20, -20, -10, 0, 0, 15, 15, 0, -10, -10};

    /** 地形防御修正 - 第2套 */
    public static final int[] TERRAIN_DEFENSE_MODIFIER_2 = {0, 0, 0, 5, 0, 10, 0, 0, 0, 0, 0, 0, 10, 10, 0, 10, 0, 0, 5,
            -10, -10, -10, -10, 0, -20, -10, 0, 5, -10};

    /** 地形防御修正 - 第3套 */
    public static final int[] TERRAIN_DEFENSE_MODIFIER_3 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 10, 0, 0, 0, 0, 0, -20, -10, -20, -10, 0, 0, 0, 0, -10, -10};

    /** 地形关联表 - 第1套 (-1 表示无) */
    public static final int[] TERRAIN_LINK_FIRST_1 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Second set-1 association table, read by terrain index, with -1 for no link. It holds 42
     * entries, while the set-1 cost and modifier tables hold 37. Its non-negative entries (23 at
     * index 0 and 19, 26 at 9, 32 at 23, 33 at 26) all lie in 0..36, so they can index those
     * tables: entry 0 gives 23, and TERRAIN_MOVE_COST_1[23] is 9. Positions 27 and 34 hold -2
     * instead of -1, so a test for exactly -1 and a test for any negative value treat them
     * differently.
     */
    public static final int[] TERRAIN_LINK_SECOND_1 = {23, -1, -1, -1, -1, -1, -1, -1, -1, 26, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 23, -1, -1, -1, 32, -1, -1, 33, -2, -1, -1, -1, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Third set-1 association table, read by terrain index, with -1 for no link. It holds only 34
     * entries, so valid reads stop at index 33, three short of the 37 set-1 terrain codes. Its
     * only non-negative values are 24 and 25, the two positions where TERRAIN_LINK_FIRST_1 holds
     * 0. Traced through the set-1 tables, entry 0 gives 24, with move cost 1, attack modifier -10
     * and defense modifier +10. At indices 32 and 33 this table has a link (24, 25) while
     * TERRAIN_LINK_SECOND_1 has -1.
     */
    public static final int[] TERRAIN_LINK_THIRD_1 = {24, -1, -1, -1, -1, -1, -1, -1, -1, 25, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 24, -1, -1, -1, 24, -1, -1, 25, -1, -1, -1, -1, -1, 24, 25};

    /** 地形关联表 - 第2套 (-1 表示无) */
    public static final int[] TERRAIN_LINK_FIRST_2 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1};

    /**
     * Second set-2 association table, 29 entries, matching TERRAIN_MOVE_COST_2 and the other set-2
     * tables one for one. Entries 2 to 5, 12, 13 and 28 hold 25, 24 holds 2 and 25 holds 28; every
     * value lies in 0..28, so it indexes the set-2 tables directly. Index 24 holds 2 here and in
     * TERRAIN_LINK_FIRST_2 alike. Traced through: index 2 gives 25, with move cost 2, attack
     * modifier -20 and defense modifier -10.
     */
    public static final int[] TERRAIN_LINK_SECOND_2 = {-1, -1, 25, 25, 25, 25, -1, -1, -1, -1, -1, -1, 25, 25, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, 2, 28, -1, -1, 25};

    /**
     * Third set-2 association table, 29 entries like the other set-2 tables. Its only non-negative
     * value is 24, at indices 0, 2 to 5, 12, 13, 18 and 27. At indices 2 to 5, 12 and 13 the
     * second table gives 25 while this one gives 24, so those terrains carry two different links.
     * Traced through the set-2 tables, terrain 24 has move cost 3, attack modifier -10 and defense
     * modifier -20, against cost 2, -20 and -10 for terrain 25.
     */
    public static final int[] TERRAIN_LINK_THIRD_2 = {24, -1, 24, 24, 24, 24, -1, -1, -1, -1, -1, -1, 24, 24, -1, -1, -1,
            -1, 24, -1, -1, -1, -1, -1, -1, -1, -1, 24, -1};

    /** 地形关联表 - 第3套 (-1 表示无) */
    public static final int[] TERRAIN_LINK_FIRST_3 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 6, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 6, -1, 3, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Second set-3 association table, 40 entries, one per set-3 terrain, and every non-negative
     * value lies in 0..39. Most terrains link to 31 or 33. In the set-3 tables these two share
     * cost 2, attack -20 and defense -10, so both links give the same numbers. Indices 0 and 1
     * link to 4 (cost 1). The linked terrains 30 and 32 here point to 6, while 31 and 33 point to
     * 38 and 39, whose cost is 1.
     */
    public static final int[] TERRAIN_LINK_SECOND_3 = {4, 4, 31, 33, 31, -1, 31, -1, 31, 31, 31, 31, 31, -1, 31, 31, 33,
            -1, 31, 31, 31, 31, -1, -1, 31, 31, -1, 31, 31, 31, 6, 38, 6, 39, -1, -1, -1, -1, 31, 33};

    /**
     * Third set-3 association table, 40 entries. Where TERRAIN_LINK_SECOND_3 gives 31 this table
     * mostly gives 30, and where it gives 33 this table gives 32. Indices 12, 38 and 39 have a
     * second link but -1 here, and indices 30 to 39 all hold -1. Traced through: index 2 gives 31
     * in the second table (cost 2, attack -20, defense -10) and 30 here (cost 3, attack -10,
     * defense -20).
     */
    public static final int[] TERRAIN_LINK_THIRD_3 = {-1, -1, 30, 32, 30, -1, 30, -1, 30, 30, 30, 30, -1, -1, 30, 30, 32,
            -1, 30, 30, 30, 30, -1, -1, 30, 30, -1, 30, 30, 30, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
}
