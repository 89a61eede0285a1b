/*
 * Holds 201 constant int arrays of hexadecimal id values and nothing else: there are no methods,
 * no instance state and no code that changes the arrays after they are built. The fields are
 * arrays, not compile-time constants, so the first read of any field runs the class initializer,
 * which allocates all 201 arrays together; beyond that, no call order is needed. Every non-empty
 * array lists its values in ascending order, so within one array the values beginning 0x101 come
 * before those beginning 0x7f04. Many values recur across arrays, and several arrays hold exactly
 * the same contents while remaining separate objects.
 */
package app.styleable;

/**
 * Declared final with no declared constructor, so Java supplies a public no-argument constructor,
 * but an instance carries no fields of its own and every member is reached through the class name.
 * Each field is final only as a reference: the elements of the array it points to can still be
 * assigned, and such a store is seen by every reader of that field, because all readers share the
 * one array built at class initialization. A value's index in any array is just its position in
 * the initializer, counted from zero.
 */
public final class StyleableAttrs {

  /**
   * Twenty-nine values, indices 0 to 28, all beginning 0x7f04. Because the list is ascending,
   * inserting a value in its sorted place shifts every later index by one. For example, 0x7f04019d
   * now sits at index 12, and adding a value between 0x7f040134 and 0x7f04015c would move it to
   * index 13. attrIds5 repeats five of these values, so the same value has different indices in
   * the two arrays.
   */
  public static final int[] attrIds1 = new int[] {
    0x7f040050,
    0x7f040057,
    0x7f040058,
    0x7f04012f,
    0x7f040130,
    0x7f040131,
    0x7f040132,
    0x7f040133,
    0x7f040134,
    0x7f04015c,
    0x7f04017a,
    0x7f04017b,
    0x7f04019d,
    0x7f040218,
    0x7f04021f,
    0x7f040227,
    0x7f040228,
    0x7f04022c,
    0x7f040240,
    0x7f040258,
    0x7f0402d6,
    0x7f04035c,
    0x7f04039b,
    0x7f0403ae,
    0x7f0403af,
    0x7f040443,
    0x7f040447,
    0x7f0404d7,
    0x7f0404e5
};
  /**
   * A single element, so its only valid index is 0. The same value 0x10100b3 also opens attrIds54,
   * attrIds90 and attrIds136, where it is likewise at index 0 because it is the smallest value in
   * each of those arrays.
   */
  public static final int[] attrIds2 = new int[] {
    0x10100b3
};
  /**
   * One element. 0x101013f recurs in larger arrays at other positions, for example index 0 of
   * attrIds34 and index 11 of attrIds47, so its index depends on which array is read.
   */
  public static final int[] attrIds3 = new int[] {
    0x101013f
};
  /**
   * Empty, with length 0, so a loop over it runs no iterations and reading any index throws
   * ArrayIndexOutOfBoundsException. attrIds18, attrIds81, attrIds82 and attrIds83 are empty in the
   * same way, each a separate zero-length array object.
   */
  public static final int[] attrIds4 = new int[] {

};
  /**
   * Six values. Five of them (0x7f040050, 0x7f040057, 0x7f040218, 0x7f040447, 0x7f0404e5) also
   * appear in attrIds1, and 0x7f0400ec is the only one attrIds1 lacks. As a worked shift,
   * 0x7f040218 is at index 3 here but at index 13 in attrIds1, because attrIds1 has thirteen
   * smaller values before it.
   */
  public static final int[] attrIds5 = new int[] {
    0x7f040050,
    0x7f040057,
    0x7f0400ec,
    0x7f040218,
    0x7f040447,
    0x7f0404e5
};
  public static final int[] attrIds6 = new int[] {
    0x7f0401bb,
    0x7f040246
};
  public static final int[] attrIds7 = new int[] {
    0x7f040027,
    0x7f040029
};
  /**
   * Five values: the first from the 0x101 range and the other four from the 0x7f04 range. The
   * leading value 0x1010003 is the whole of attrIds57 and attrIds73, and it is index 0 in
   * attrIds71, attrIds72 and attrIds127, being the smallest value in each array that holds it.
   */
  public static final int[] attrIds8 = new int[] {
    0x1010003,
    0x7f040002,
    0x7f040160,
    0x7f040161,
    0x7f040476
};
  public static final int[] attrIds9 = new int[] {
    0x7f04003b
};
  /**
   * Three consecutive values, 0x7f04002a to 0x7f04002c, so index i holds 0x7f04002a + i. attrIds88
   * keeps only the first and last, which moves 0x7f04002c from index 2 here to index 1 there.
   */
  public static final int[] attrIds10 = new int[] {
    0x7f04002a,
    0x7f04002b,
    0x7f04002c
};
  public static final int[] attrIds11 = new int[] {
    0x10100f2,
    0x7f040095,
    0x7f040098,
    0x7f0402cb,
    0x7f0402cc,
    0x7f040357,
    0x7f0403fe,
    0x7f04040e
};
  /**
   * Six values, all beginning 0x101. attrIds172 holds exactly these six in the same order, but the
   * two fields refer to different arrays. A == comparison between them is therefore false while
   * java.util.Arrays.equals returns true, and a store into one leaves the other unchanged.
   */
  public static final int[] attrIds12 = new int[] {
    0x101011c,
    0x1010194,
    0x1010195,
    0x1010196,
    0x101030c,
    0x101030d
};
  /**
   * Two values. 0x1010199, at index 1 here, is index 0 of attrIds14 and the sole element of
   * attrIds173.
   */
  public static final int[] attrIds13 = new int[] {
    0x10100d0,
    0x1010199
};
  public static final int[] attrIds14 = new int[] {
    0x1010199,
    0x1010449,
    0x101044a,
    0x101044b
};
  public static final int[] attrIds15 = new int[] {
    0x10100d4,
    0x101048f,
    0x1010540,
    0x7f04019d,
    0x7f0401bc,
    0x7f0402c1,
    0x7f0402c2,
    0x7f040439
};
  public static final int[] attrIds16 = new int[] {
    0x7f04042f,
    0x7f040430,
    0x7f040434,
    0x7f040435
};
  public static final int[] attrIds17 = new int[] {
    0x7f0402bc,
    0x7f0402bd,
    0x7f0402be
};
  public static final int[] attrIds18 = new int[] {

};
  public static final int[] attrIds19 = new int[] {
    0x1010119,
    0x7f040425,
    0x7f0404d5,
    0x7f0404d6
};
  public static final int[] attrIds20 = new int[] {
    0x1010142,
    0x7f0404d0,
    0x7f0404d1,
    0x7f0404d2
};
  /**
   * Seven values, all from the 0x101 range. Its first value 0x1010034 also opens attrIds22,
   * attrIds38, attrIds111, attrIds187 and attrIds190, sitting at index 0 in each because nothing
   * smaller occurs in any of them.
   */
  public static final int[] attrIds21 = new int[] {
    0x1010034,
    0x101016d,
    0x101016e,
    0x101016f,
    0x1010170,
    0x1010392,
    0x1010393
};
  /**
   * Twenty-two values: index 0 is the only 0x101 value and indices 1 to 21 are 0x7f04 values. Runs
   * of adjacent ids appear, such as 0x7f040049 to 0x7f04004d at indices 1 to 5 and 0x7f040187 to
   * 0x7f04018a at indices 6 to 9. The next value then skips 0x7f04018b, so index 10 holds
   * 0x7f04018c; a run's first value does not fix the indices that follow it.
   */
  public static final int[] attrIds22 = new int[] {
    0x1010034,
    0x7f040049,
    0x7f04004a,
    0x7f04004b,
    0x7f04004c,
    0x7f04004d,
    0x7f040187,
    0x7f040188,
    0x7f040189,
    0x7f04018a,
    0x7f04018c,
    0x7f04018d,
    0x7f04018e,
    0x7f04018f,
    0x7f0401a1,
    0x7f0401dd,
    0x7f040201,
    0x7f04020a,
    0x7f040274,
    0x7f0402c4,
    0x7f04047b,
    0x7f0404b3
};
  /**
   * The largest array, with 127 values at indices 0 to 126. 0x1010057 and 0x10100ae are at indices
   * 0 and 1, followed by 125 values beginning 0x7f04 that end with 0x7f040538 at index 126. The
   * 0x7f04 part starts at 0x7f040003 and skips some neighbours, such as 0x7f040010 between
   * 0x7f04000f and 0x7f040011, so a position found by counting up from the start holds only until
   * the first gap.
   */
  public static final int[] attrIds23 = new int[] {
    0x1010057,
    0x10100ae,
    0x7f040003,
    0x7f040004,
    0x7f040005,
    0x7f040006,
    0x7f040007,
    0x7f040008,
    0x7f040009,
    0x7f04000a,
    0x7f04000b,
    0x7f04000c,
    0x7f04000d,
    0x7f04000e,
    0x7f04000f,
    0x7f040011,
    0x7f040012,
    0x7f040013,
    0x7f040014,
    0x7f040015,
    0x7f040016,
    0x7f040017,
    0x7f040018,
    0x7f040019,
    0x7f04001a,
    0x7f04001b,
    0x7f04001c,
    0x7f04001d,
    0x7f04001e,
    0x7f04001f,
    0x7f040020,
    0x7f040021,
    0x7f040022,
    0x7f040023,
    0x7f040028,
    0x7f040030,
    0x7f040031,
    0x7f040032,
    0x7f040033,
    0x7f040048,
    0x7f040079,
    0x7f04008d,
    0x7f04008e,
    0x7f04008f,
    0x7f040090,
    0x7f040091,
    0x7f04009a,
    0x7f04009b,
    0x7f0400b6,
    0x7f0400c1,
    0x7f0400f9,
    0x7f0400fa,
    0x7f0400fb,
    0x7f0400fd,
    0x7f0400fe,
    0x7f0400ff,
    0x7f040100,
    0x7f040112,
    0x7f040114,
    0x7f04011f,
    0x7f04013e,
    0x7f040171,
    0x7f040176,
    0x7f040177,
    0x7f04017d,
    0x7f040182,
    0x7f040193,
    0x7f040194,
    0x7f040199,
    0x7f04019a,
    0x7f04019c,
    0x7f040227,
    0x7f04023a,
    0x7f0402c7,
    0x7f0402c8,
    0x7f0402c9,
    0x7f0402ca,
    0x7f0402cd,
    0x7f0402ce,
    0x7f0402cf,
    0x7f0402d0,
    0x7f0402d1,
    0x7f0402d2,
    0x7f0402d3,
    0x7f0402d4,
    0x7f0402d5,
    0x7f04037a,
    0x7f04037b,
    0x7f04037c,
    0x7f04039a,
    0x7f04039c,
    0x7f0403b7,
    0x7f0403b9,
    0x7f0403ba,
    0x7f0403bb,
    0x7f0403dd,
    0x7f0403e2,
    0x7f0403e4,
    0x7f0403e5,
    0x7f040419,
    0x7f04041a,
    0x7f040455,
    0x7f040492,
    0x7f040494,
    0x7f040495,
    0x7f040496,
    0x7f040498,
    0x7f040499,
    0x7f04049a,
    0x7f04049b,
    0x7f0404a7,
    0x7f0404a8,
    0x7f0404e9,
    0x7f0404ea,
    0x7f0404ec,
    0x7f0404ed,
    0x7f040520,
    0x7f04052f,
    0x7f040530,
    0x7f040531,
    0x7f040532,
    0x7f040533,
    0x7f040534,
    0x7f040535,
    0x7f040536,
    0x7f040537,
    0x7f040538
};
  public static final int[] attrIds24 = new int[] {
    0x7f0403c7,
    0x7f04050e,
    0x7f04050f
};
  /**
   * Two values, one from each range. Its second value 0x7f0403e4 also appears among the 0x7f04
   * values of attrIds23.
   */
  public static final int[] attrIds25 = new int[] {
    0x101030e,
    0x7f0403e4
};
  public static final int[] attrIds26 = new int[] {
    0x7f040051,
    0x7f04005b,
    0x7f04005c,
    0x7f04005e,
    0x7f04005f,
    0x7f040060,
    0x7f040229,
    0x7f04022a,
    0x7f04030b,
    0x7f040364,
    0x7f04051e,
    0x7f04051f
};
  public static final int[] attrIds27 = new int[] {
    0x1010139,
    0x7f04021d,
    0x7f040241,
    0x7f04031f,
    0x7f0403f6,
    0x7f0403f8,
    0x7f0404f6,
    0x7f0404f9,
    0x7f0404fe
};
  public static final int[] attrIds28 = new int[] {
    0x7f040075,
    0x7f040122
};
  public static final int[] attrIds29 = new int[] {
    0x7f040059,
    0x7f04019d,
    0x7f0401cd,
    0x7f0401ce,
    0x7f0401cf,
    0x7f0401d0,
    0x7f0401d1,
    0x7f0401d2,
    0x7f0401d3,
    0x7f040220,
    0x7f040319,
    0x7f04035b,
    0x7f040373,
    0x7f040375,
    0x7f040376,
    0x7f0403c5
};
  public static final int[] attrIds30 = new int[] {
    0x1010140,
    0x7f040252
};
  /**
   * Twenty-two values. Indices 13 to 19 hold 0x7f0402db, 0x7f0402dc, 0x7f0402dd, 0x7f040373,
   * 0x7f040375, 0x7f040376 and 0x7f040379, which is exactly the content of attrIds78. Position k
   * in attrIds78 therefore matches position k + 13 here; for example, 0x7f040373 is index 3 there
   * and index 16 here. The closing pair 0x7f0403e9, 0x7f0403f1 at indices 20 and 21 is the whole
   * of attrIds108.
   */
  public static final int[] attrIds31 = new int[] {
    0x101011f,
    0x1010120,
    0x1010440,
    0x7f040059,
    0x7f040069,
    0x7f04006a,
    0x7f04006b,
    0x7f04006c,
    0x7f04006d,
    0x7f04006f,
    0x7f040070,
    0x7f040071,
    0x7f040211,
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f040373,
    0x7f040375,
    0x7f040376,
    0x7f040379,
    0x7f0403e9,
    0x7f0403f1
};
  public static final int[] attrIds32 = new int[] {
    0x7f040037
};
  public static final int[] attrIds33 = new int[] {
    0x7f0403b6,
    0x7f0403f4
};
  /**
   * Thirteen values: 0x101013f and 0x1010140 at indices 0 and 1, then eleven 0x7f04 values. The
   * last five run from 0x7f040135 to 0x7f04013b but skip 0x7f040137 and 0x7f04013a, which
   * attrIds162 does contain. The two arrays share those five values at different indices; for
   * example, 0x7f040135 is index 8 here and index 0 there.
   */
  public static final int[] attrIds34 = new int[] {
    0x101013f,
    0x1010140,
    0x7f04009e,
    0x7f04009f,
    0x7f0400a0,
    0x7f0400a2,
    0x7f0400a3,
    0x7f0400a4,
    0x7f040135,
    0x7f040136,
    0x7f040138,
    0x7f040139,
    0x7f04013b
};
  /**
   * Ten consecutive values with no gaps, so index i holds 0x7f0400a6 + i: index 0 is 0x7f0400a6
   * and index 9 is 0x7f0400af.
   */
  public static final int[] attrIds35 = new int[] {
    0x7f0400a6,
    0x7f0400a7,
    0x7f0400a8,
    0x7f0400a9,
    0x7f0400aa,
    0x7f0400ab,
    0x7f0400ac,
    0x7f0400ad,
    0x7f0400ae,
    0x7f0400af
};
  /**
   * Six values. attrIds179 and attrIds180 contain all six plus 0x101036b, 0x101036c, 0x7f040457
   * and 0x7f040458. The two extra 0x101 values are larger than 0x10101f1 but smaller than
   * 0x7f040179, so they push 0x7f040179 from index 3 here to index 5 there.
   */
  public static final int[] attrIds36 = new int[] {
    0x10101ef,
    0x10101f0,
    0x10101f1,
    0x7f040179,
    0x7f04044d,
    0x7f04044e
};
  public static final int[] attrIds37 = new int[] {
    0x1010108,
    0x7f0400b3,
    0x7f0400b4,
    0x7f0400b5
};
  /**
   * Forty-two values: seven beginning 0x101 at indices 0 to 6, then 35 beginning 0x7f04 from index
   * 7. It ends with the pairs 0x7f0403e9, 0x7f0403f1 and then 0x7f0403fa, 0x7f0404a9, 0x7f0404b9,
   * so those last values sit at indices 37 to 41.
   */
  public static final int[] attrIds38 = new int[] {
    0x1010034,
    0x1010095,
    0x1010098,
    0x10100ab,
    0x101011f,
    0x101014f,
    0x10101e5,
    0x7f0400b9,
    0x7f0400ba,
    0x7f0400be,
    0x7f0400bf,
    0x7f0400c2,
    0x7f0400c3,
    0x7f0400c4,
    0x7f0400c6,
    0x7f0400c7,
    0x7f0400c8,
    0x7f0400c9,
    0x7f0400ca,
    0x7f0400cb,
    0x7f0400cc,
    0x7f0400d1,
    0x7f0400d2,
    0x7f0400d3,
    0x7f0400d5,
    0x7f0400e5,
    0x7f0400e6,
    0x7f0400e7,
    0x7f0400e8,
    0x7f0400e9,
    0x7f0400ea,
    0x7f0400eb,
    0x7f0401ad,
    0x7f04021e,
    0x7f04022d,
    0x7f040232,
    0x7f0403cb,
    0x7f0403e9,
    0x7f0403f1,
    0x7f0403fa,
    0x7f0404a9,
    0x7f0404b9
};
  public static final int[] attrIds39 = new int[] {
    0x7f0400b8,
    0x7f0400cd,
    0x7f0400ce,
    0x7f0400cf,
    0x7f0403e6,
    0x7f04040f,
    0x7f040411
};
  public static final int[] attrIds40 = new int[] {
    0x7f040242,
    0x7f040244,
    0x7f040245
};
  public static final int[] attrIds41 = new int[] {
    0x7f0400e1,
    0x7f0400e4
};
  public static final int[] attrIds42 = new int[] {
    0x7f0400e2,
    0x7f0402fa,
    0x7f0403e7
};
  public static final int[] attrIds43 = new int[] {
    0x7f0400f0,
    0x7f0400f1,
    0x7f0400f2,
    0x7f04013c,
    0x7f0401be,
    0x7f0401bf,
    0x7f0401c0,
    0x7f0401c1,
    0x7f0401c2,
    0x7f0401c3,
    0x7f0401c4,
    0x7f0401c5,
    0x7f0401cc,
    0x7f04020c,
    0x7f04030e,
    0x7f0403d3,
    0x7f0403d5,
    0x7f04043a,
    0x7f0404d7,
    0x7f0404d9,
    0x7f0404da,
    0x7f0404e1,
    0x7f0404e4,
    0x7f0404e8
};
  public static final int[] attrIds44 = new int[] {
    0x7f04027e,
    0x7f04027f
};
  public static final int[] attrIds45 = new int[] {
    0x10101a5,
    0x101031f,
    0x1010647,
    0x7f040038,
    0x7f040270
};
  public static final int[] attrIds46 = new int[] {
    0x1010107,
    0x7f040092,
    0x7f04009c,
    0x7f04009d
};
  /**
   * Holds 124 values. Indices 0 to 26 are the 27 values beginning 0x101, and 0x7f04003c starts the
   * 0x7f04 part at index 27. attrIds51 has the same first 34 values, through 0x7f040128 at index
   * 33, then differs at index 34: 0x7f040129 here but 0x7f040186 there, because attrIds51 omits
   * 0x7f040129. Much of the long run from 0x7f040280 to 0x7f0402bf is shared with attrIds48,
   * attrIds52 and attrIds87.
   */
  public static final int[] attrIds47 = new int[] {
    0x10100c4,
    0x10100d0,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103b5,
    0x10103b6,
    0x10103fa,
    0x1010440,
    0x7f04003c,
    0x7f04003d,
    0x7f040064,
    0x7f040065,
    0x7f040066,
    0x7f0400b1,
    0x7f040128,
    0x7f040129,
    0x7f040186,
    0x7f0401ed,
    0x7f0401ee,
    0x7f0401ef,
    0x7f0401f0,
    0x7f0401f1,
    0x7f0401f2,
    0x7f0401f3,
    0x7f0401f4,
    0x7f0401f5,
    0x7f0401f6,
    0x7f0401f7,
    0x7f0401f8,
    0x7f0401f9,
    0x7f0401fb,
    0x7f0401fc,
    0x7f0401fd,
    0x7f0401fe,
    0x7f0401ff,
    0x7f040214,
    0x7f040280,
    0x7f040281,
    0x7f040282,
    0x7f040283,
    0x7f040284,
    0x7f040285,
    0x7f040286,
    0x7f040287,
    0x7f040288,
    0x7f040289,
    0x7f04028a,
    0x7f04028b,
    0x7f04028c,
    0x7f04028d,
    0x7f04028e,
    0x7f04028f,
    0x7f040290,
    0x7f040291,
    0x7f040292,
    0x7f040293,
    0x7f040294,
    0x7f040295,
    0x7f040296,
    0x7f040297,
    0x7f040298,
    0x7f040299,
    0x7f04029a,
    0x7f04029b,
    0x7f04029c,
    0x7f04029d,
    0x7f04029e,
    0x7f04029f,
    0x7f0402a0,
    0x7f0402a1,
    0x7f0402a2,
    0x7f0402a3,
    0x7f0402a4,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402a8,
    0x7f0402a9,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b4,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bf,
    0x7f040351,
    0x7f040352,
    0x7f040382,
    0x7f04038a,
    0x7f040393,
    0x7f0403b1,
    0x7f0403b2,
    0x7f0403b3,
    0x7f040501,
    0x7f040503,
    0x7f040505,
    0x7f040525
};
  /**
   * Holds 115 values, 25 of them beginning 0x101, so 0x7f040064 sits at index 25 here. In
   * attrIds47 the same value is at index 29, because that array has 27 such values plus 0x7f04003c
   * and 0x7f04003d before it. 0x7f040125 here is also the whole of attrIds200.
   */
  public static final int[] attrIds48 = new int[] {
    0x10100c4,
    0x10100d5,
    0x10100d6,
    0x10100d7,
    0x10100d8,
    0x10100d9,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f6,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x10103b3,
    0x10103b4,
    0x10103b5,
    0x10103b6,
    0x1010440,
    0x101053b,
    0x101053c,
    0x7f040064,
    0x7f040065,
    0x7f040066,
    0x7f0400b1,
    0x7f0400d9,
    0x7f0400da,
    0x7f0400db,
    0x7f0400dc,
    0x7f0400dd,
    0x7f040125,
    0x7f040128,
    0x7f040129,
    0x7f0401ed,
    0x7f0401ee,
    0x7f0401ef,
    0x7f0401f0,
    0x7f0401f1,
    0x7f0401f2,
    0x7f0401f3,
    0x7f0401f4,
    0x7f0401f5,
    0x7f0401f6,
    0x7f0401f7,
    0x7f0401f8,
    0x7f0401f9,
    0x7f0401fb,
    0x7f0401fc,
    0x7f0401fd,
    0x7f0401fe,
    0x7f0401ff,
    0x7f040214,
    0x7f040278,
    0x7f040280,
    0x7f040281,
    0x7f040282,
    0x7f040283,
    0x7f040284,
    0x7f040285,
    0x7f040286,
    0x7f040287,
    0x7f040288,
    0x7f040289,
    0x7f04028a,
    0x7f04028b,
    0x7f04028c,
    0x7f04028d,
    0x7f04028e,
    0x7f04028f,
    0x7f040290,
    0x7f040291,
    0x7f040292,
    0x7f040293,
    0x7f040294,
    0x7f040295,
    0x7f040296,
    0x7f040297,
    0x7f040298,
    0x7f040299,
    0x7f04029a,
    0x7f04029b,
    0x7f04029c,
    0x7f04029d,
    0x7f04029e,
    0x7f04029f,
    0x7f0402a0,
    0x7f0402a1,
    0x7f0402a2,
    0x7f0402a3,
    0x7f0402a4,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402a8,
    0x7f0402a9,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b4,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bb,
    0x7f0402bf
};
  public static final int[] attrIds49 = new int[] {
    0x7f0403bc,
    0x7f0403bd,
    0x7f0403be,
    0x7f0403bf
};
  public static final int[] attrIds50 = new int[] {
    0x7f04012b,
    0x7f04038f
};
  /**
   * Holds 108 values. Besides the index-34 difference from attrIds47, it leaves out more members
   * of the 0x7f040280 to 0x7f0402bf run, for example 0x7f040283 to 0x7f040285, so the value after
   * 0x7f040282 is 0x7f040286. It also adds 0x7f040353, which attrIds47 lacks.
   */
  public static final int[] attrIds51 = new int[] {
    0x10100c4,
    0x10100d0,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103b5,
    0x10103b6,
    0x10103fa,
    0x1010440,
    0x7f04003c,
    0x7f04003d,
    0x7f040064,
    0x7f040065,
    0x7f040066,
    0x7f0400b1,
    0x7f040128,
    0x7f040186,
    0x7f0401ed,
    0x7f0401ee,
    0x7f0401ef,
    0x7f0401f0,
    0x7f0401f1,
    0x7f0401f2,
    0x7f0401f3,
    0x7f0401f4,
    0x7f0401f5,
    0x7f0401f6,
    0x7f0401f7,
    0x7f0401f8,
    0x7f0401f9,
    0x7f0401fb,
    0x7f0401fc,
    0x7f0401fd,
    0x7f0401fe,
    0x7f0401ff,
    0x7f040214,
    0x7f040280,
    0x7f040281,
    0x7f040282,
    0x7f040286,
    0x7f04028a,
    0x7f04028b,
    0x7f04028c,
    0x7f04028f,
    0x7f040290,
    0x7f040291,
    0x7f040292,
    0x7f040293,
    0x7f040294,
    0x7f040295,
    0x7f040296,
    0x7f040297,
    0x7f040298,
    0x7f040299,
    0x7f04029a,
    0x7f04029d,
    0x7f0402a2,
    0x7f0402a3,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402a8,
    0x7f0402a9,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b4,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bf,
    0x7f040351,
    0x7f040352,
    0x7f040353,
    0x7f040382,
    0x7f04038a,
    0x7f040393,
    0x7f0403b1,
    0x7f0403b2,
    0x7f0403b3,
    0x7f040501,
    0x7f040503,
    0x7f040505,
    0x7f040525
};
  /**
   * Holds 122 values. It inserts 0x10101b5 and 0x10101b6 after 0x1010140, giving 29 values
   * beginning 0x101, so its 0x7f04 part starts two places later than in attrIds47: 0x7f04003c is
   * index 29 here and index 27 there. Further in, it adds 0x7f040124 and 0x7f04016f, so the offset
   * between the two arrays changes again beyond that point.
   */
  public static final int[] attrIds52 = new int[] {
    0x10100c4,
    0x10100d0,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x10101b5,
    0x10101b6,
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103b5,
    0x10103b6,
    0x10103fa,
    0x1010440,
    0x7f04003c,
    0x7f04003d,
    0x7f040064,
    0x7f040065,
    0x7f040066,
    0x7f0400b1,
    0x7f040124,
    0x7f040128,
    0x7f040129,
    0x7f04016f,
    0x7f040186,
    0x7f0401ed,
    0x7f0401ee,
    0x7f0401ef,
    0x7f0401f0,
    0x7f0401f1,
    0x7f0401f2,
    0x7f0401f3,
    0x7f0401f4,
    0x7f0401f5,
    0x7f0401f6,
    0x7f0401f7,
    0x7f0401f8,
    0x7f0401f9,
    0x7f0401fb,
    0x7f0401fc,
    0x7f0401fd,
    0x7f0401fe,
    0x7f0401ff,
    0x7f040214,
    0x7f040280,
    0x7f040281,
    0x7f040282,
    0x7f040283,
    0x7f040284,
    0x7f040285,
    0x7f040286,
    0x7f040287,
    0x7f040288,
    0x7f040289,
    0x7f04028a,
    0x7f04028b,
    0x7f04028c,
    0x7f04028d,
    0x7f04028e,
    0x7f04028f,
    0x7f040290,
    0x7f040291,
    0x7f040293,
    0x7f040294,
    0x7f040295,
    0x7f040296,
    0x7f040297,
    0x7f040298,
    0x7f040299,
    0x7f04029a,
    0x7f04029b,
    0x7f04029c,
    0x7f04029d,
    0x7f04029e,
    0x7f04029f,
    0x7f0402a0,
    0x7f0402a1,
    0x7f0402a2,
    0x7f0402a3,
    0x7f0402a4,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402a8,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b4,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bf,
    0x7f040351,
    0x7f040352,
    0x7f040382,
    0x7f04038a,
    0x7f040393,
    0x7f0403b3,
    0x7f040503,
    0x7f040505
};
  public static final int[] attrIds53 = new int[] {
    0x7f04026f,
    0x7f040438
};
  public static final int[] attrIds54 = new int[] {
    0x10100b3,
    0x7f04027b,
    0x7f04027c,
    0x7f04027d,
    0x7f0402ae,
    0x7f0402b8,
    0x7f0402b9
};
  public static final int[] attrIds55 = new int[] {
    0x7f040046,
    0x7f040156,
    0x7f040157,
    0x7f040158,
    0x7f040159,
    0x7f04015a,
    0x7f04015b,
    0x7f04015d,
    0x7f04015e,
    0x7f04015f,
    0x7f04031b
};
  /**
   * Fourteen values, each of which also appears in attrIds140, which adds nine more among them.
   * attrIds175 is in turn attrIds140 plus 0x7f04003f, 0x7f040405 and 0x7f040407. Each insertion
   * shifts indices, so 0x7f040514, the last value in all three arrays, is index 13 here, 22 in
   * attrIds140 and 25 in attrIds175.
   */
  public static final int[] attrIds56 = new int[] {
    0x7f04002d,
    0x7f04002e,
    0x7f040062,
    0x7f040063,
    0x7f04008c,
    0x7f040390,
    0x7f040391,
    0x7f0403d6,
    0x7f0403d7,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403da,
    0x7f0404f4,
    0x7f040514
};
  /**
   * One element, 0x1010003. attrIds73 holds the same single value in a separate array object.
   */
  public static final int[] attrIds57 = new int[] {
    0x1010003
};
  public static final int[] attrIds58 = new int[] {
    0x10101f2,
    0x10101f3,
    0x10101f4,
    0x10101f5,
    0x10101f6,
    0x10101f7,
    0x7f040172,
    0x7f040173,
    0x7f040174,
    0x7f040178,
    0x7f04035f,
    0x7f04039d
};
  public static final int[] attrIds59 = new int[] {
    0x7f040196
};
  public static final int[] attrIds60 = new int[] {
    0x7f040044,
    0x7f040045,
    0x7f040061,
    0x7f0400f8,
    0x7f04018b,
    0x7f040210,
    0x7f040418,
    0x7f0404c1
};
  public static final int[] attrIds61 = new int[] {
    0x7f04019d
};
  /**
   * Single value 0x7f04051a, which is also the last value of attrIds93, at index 4.
   */
  public static final int[] attrIds62 = new int[] {
    0x7f04051a
};
  public static final int[] attrIds63 = new int[] {
    0x7f0400ef,
    0x7f04019d,
    0x7f0401c6,
    0x7f04021e,
    0x7f0403fa,
    0x7f040408
};
  /**
   * Two consecutive values; attrIds66 holds only the first, 0x7f040067.
   */
  public static final int[] attrIds64 = new int[] {
    0x7f040067,
    0x7f040068
};
  public static final int[] attrIds65 = new int[] {
    0x101000e,
    0x7f040059,
    0x7f04005a,
    0x7f040078,
    0x7f04019d,
    0x7f0401ad,
    0x7f0401d4,
    0x7f0401d5,
    0x7f04021e,
    0x7f04022b,
    0x7f04030d,
    0x7f0403ac,
    0x7f0403cb,
    0x7f0403e9,
    0x7f0403f1,
    0x7f0403fa,
    0x7f040518
};
  public static final int[] attrIds66 = new int[] {
    0x7f040067
};
  public static final int[] attrIds67 = new int[] {
    0x7f040263,
    0x7f0402c5
};
  /**
   * Seven consecutive values with no gap, so index i holds 0x7f040202 + i and index 6 is
   * 0x7f040208.
   */
  public static final int[] attrIds68 = new int[] {
    0x7f040202,
    0x7f040203,
    0x7f040204,
    0x7f040205,
    0x7f040206,
    0x7f040207,
    0x7f040208
};
  public static final int[] attrIds69 = new int[] {
    0x1010532,
    0x1010533,
    0x101053f,
    0x101056f,
    0x1010570,
    0x7f040200,
    0x7f040209,
    0x7f04020a,
    0x7f04020b,
    0x7f04050a
};
  public static final int[] attrIds70 = new int[] {
    0x1010109,
    0x1010200,
    0x7f04020d
};
  /**
   * Three values. attrIds72 drops 0x10100d0 and attrIds73 keeps only 0x1010003, so 0x10100d1 is
   * index 2 here but index 1 in attrIds72.
   */
  public static final int[] attrIds71 = new int[] {
    0x1010003,
    0x10100d0,
    0x10100d1
};
  public static final int[] attrIds72 = new int[] {
    0x1010003,
    0x10100d1
};
  public static final int[] attrIds73 = new int[] {
    0x1010003
};
  public static final int[] attrIds74 = new int[] {
    0x101019d,
    0x101019e,
    0x10101a1,
    0x10101a2,
    0x10101a3,
    0x10101a4,
    0x1010201,
    0x101020b,
    0x1010510,
    0x1010511,
    0x1010512,
    0x1010513
};
  public static final int[] attrIds75 = new int[] {
    0x10101a5,
    0x1010514
};
  public static final int[] attrIds76 = new int[] {
    0x7f040073,
    0x7f040074
};
  public static final int[] attrIds77 = new int[] {
    0x7f04003a,
    0x7f040072,
    0x7f04008b,
    0x7f04013d,
    0x7f040153,
    0x7f04023b,
    0x7f04023c,
    0x7f04023d,
    0x7f04023e,
    0x7f040371,
    0x7f0403cd,
    0x7f0403ce,
    0x7f0403d0,
    0x7f040527
};
  public static final int[] attrIds78 = new int[] {
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f040373,
    0x7f040375,
    0x7f040376,
    0x7f040379
};
  public static final int[] attrIds79 = new int[] {
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f040155,
    0x7f04020f,
    0x7f040351,
    0x7f040353,
    0x7f040501,
    0x7f040503,
    0x7f040505
};
  /**
   * Twenty-one values. Its first 16, from 0x101031f through 0x7f040505, match the first 16 of
   * attrIds85 in order, and the arrays differ only at the end. From index 16 this array holds
   * 0x7f040529 to 0x7f04052d, while attrIds85 holds 0x7f040528 to 0x7f04052c. The shared values
   * 0x7f040529 to 0x7f04052c are therefore one index lower here than there.
   */
  public static final int[] attrIds80 = new int[] {
    0x101031f,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f040155,
    0x7f04020f,
    0x7f040351,
    0x7f040353,
    0x7f040503,
    0x7f040505,
    0x7f040529,
    0x7f04052a,
    0x7f04052b,
    0x7f04052c,
    0x7f04052d
};
  /**
   * Empty, as are attrIds82 and attrIds83 that follow. With length 0, iteration does nothing and
   * any index access throws.
   */
  public static final int[] attrIds81 = new int[] {

};
  public static final int[] attrIds82 = new int[] {

};
  public static final int[] attrIds83 = new int[] {

};
  public static final int[] attrIds84 = new int[] {
    0x7f040155,
    0x7f040186,
    0x7f04020f,
    0x7f04026d,
    0x7f040353,
    0x7f040382,
    0x7f040384,
    0x7f040385,
    0x7f040386,
    0x7f040387,
    0x7f040412,
    0x7f040503
};
  public static final int[] attrIds85 = new int[] {
    0x101031f,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f040155,
    0x7f04020f,
    0x7f040351,
    0x7f040353,
    0x7f040503,
    0x7f040505,
    0x7f040528,
    0x7f040529,
    0x7f04052a,
    0x7f04052b,
    0x7f04052c
};
  public static final int[] attrIds86 = new int[] {
    0x7f04020f,
    0x7f040353,
    0x7f040354,
    0x7f040355,
    0x7f040367,
    0x7f040369,
    0x7f04036a,
    0x7f040507,
    0x7f040508,
    0x7f040509,
    0x7f040522,
    0x7f040523,
    0x7f040524
};
  /**
   * Seventy-six values: nine beginning 0x101, then a 0x7f04 part. That part shares much of the
   * 0x7f040280 to 0x7f0402bf run with attrIds47 and attrIds48, but it leaves out 0x7f0402a2. It
   * ends with 0x7f04030c, 0x7f040310, 0x7f04031e and 0x7f040322 at indices 72 to 75.
   */
  public static final int[] attrIds87 = new int[] {
    0x10100c4,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x10103b5,
    0x10103b6,
    0x7f040064,
    0x7f040065,
    0x7f040066,
    0x7f0400b1,
    0x7f040128,
    0x7f040129,
    0x7f040214,
    0x7f040280,
    0x7f040281,
    0x7f040282,
    0x7f040283,
    0x7f040284,
    0x7f040285,
    0x7f040286,
    0x7f040287,
    0x7f040288,
    0x7f040289,
    0x7f04028a,
    0x7f04028b,
    0x7f04028c,
    0x7f04028d,
    0x7f04028e,
    0x7f04028f,
    0x7f040290,
    0x7f040291,
    0x7f040292,
    0x7f040293,
    0x7f040294,
    0x7f040295,
    0x7f040296,
    0x7f040297,
    0x7f040298,
    0x7f040299,
    0x7f04029a,
    0x7f04029b,
    0x7f04029c,
    0x7f04029d,
    0x7f04029e,
    0x7f04029f,
    0x7f0402a0,
    0x7f0402a1,
    0x7f0402a3,
    0x7f0402a4,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402a8,
    0x7f0402a9,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b4,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bf,
    0x7f04030c,
    0x7f040310,
    0x7f04031e,
    0x7f040322
};
  public static final int[] attrIds88 = new int[] {
    0x7f04002a,
    0x7f04002c
};
  public static final int[] attrIds89 = new int[] {
    0x10100af,
    0x10100c4,
    0x1010126,
    0x1010127,
    0x1010128,
    0x7f04017b,
    0x7f040180,
    0x7f040317,
    0x7f0403f9
};
  public static final int[] attrIds90 = new int[] {
    0x10100b3,
    0x10100f4,
    0x10100f5,
    0x1010181
};
  public static final int[] attrIds91 = new int[] {
    0x7f04023f,
    0x7f040243
};
  public static final int[] attrIds92 = new int[] {
    0x10102ac,
    0x10102ad
};
  /**
   * Five values. Dropping the last one, 0x7f04051a, leaves exactly attrIds125, so both arrays hold
   * the same values at indices 0 to 3.
   */
  public static final int[] attrIds93 = new int[] {
    0x10100b2,
    0x10101f8,
    0x7f0401af,
    0x7f0401b0,
    0x7f04051a
};
  public static final int[] attrIds94 = new int[] {
    0x7f0402c0,
    0x7f0403ca,
    0x7f040450
};
  public static final int[] attrIds95 = new int[] {
    0x7f0400d6,
    0x7f040238,
    0x7f040239
};
  public static final int[] attrIds96 = new int[] {
    0x7f040052,
    0x7f040053,
    0x7f040054,
    0x7f040055
};
  public static final int[] attrIds97 = new int[] {
    0x7f0402de,
    0x7f0402df,
    0x7f0402e0,
    0x7f0402e1,
    0x7f0402e2,
    0x7f0402e3
};
  public static final int[] attrIds98 = new int[] {
    0x1010220,
    0x101048c,
    0x7f04040a,
    0x7f04040b,
    0x7f04040c,
    0x7f04040d
};
  public static final int[] attrIds99 = new int[] {
    0x10100d4,
    0x10101b7,
    0x10101b8,
    0x10101b9,
    0x10101ba,
    0x10101e5,
    0x7f040059,
    0x7f04005a,
    0x7f040147,
    0x7f04019d,
    0x7f04022c,
    0x7f04022e,
    0x7f04022f,
    0x7f040230,
    0x7f040233,
    0x7f040234,
    0x7f0403cb,
    0x7f0403e9,
    0x7f0403f1,
    0x7f04043b,
    0x7f04043c,
    0x7f0404e6
};
  public static final int[] attrIds100 = new int[] {
    0x7f0400b7,
    0x7f0403e6,
    0x7f040411
};
  public static final int[] attrIds101 = new int[] {
    0x101020d,
    0x7f040162,
    0x7f040163,
    0x7f040164,
    0x7f040165,
    0x7f040362,
    0x7f0403b8,
    0x7f040539,
    0x7f04053a,
    0x7f04053b
};
  public static final int[] attrIds102 = new int[] {
    0x10101b7,
    0x10101b8,
    0x10101b9,
    0x10101ba,
    0x7f040250,
    0x7f04025c,
    0x7f04025d,
    0x7f040264,
    0x7f040265,
    0x7f040269
};
  public static final int[] attrIds103 = new int[] {
    0x10101e5,
    0x7f0400a1,
    0x7f0400b9,
    0x7f0400bb,
    0x7f0400bc,
    0x7f0400bd,
    0x7f0400be,
    0x7f0403cb,
    0x7f0403e9,
    0x7f0403f1,
    0x7f040431,
    0x7f04043b,
    0x7f04043c
};
  public static final int[] attrIds104 = new int[] {
    0x1010107,
    0x7f040092,
    0x7f040094,
    0x7f040096,
    0x7f040097,
    0x7f04009c,
    0x7f0400b0,
    0x7f0400c0,
    0x7f0401b1,
    0x7f0401b7,
    0x7f040519
};
  public static final int[] attrIds105 = new int[] {
    0x7f040432,
    0x7f040433
};
  public static final int[] attrIds106 = new int[] {
    0x7f04017c,
    0x7f04017e,
    0x7f04017f,
    0x7f040181,
    0x7f040275
};
  public static final int[] attrIds107 = new int[] {
    0x7f04009c,
    0x7f040519
};
  /**
   * The pair 0x7f0403e9, 0x7f0403f1. Both values also appear side by side in several larger
   * arrays, for example at indices 20 and 21 of attrIds31 and at indices 17 and 18 of attrIds99.
   */
  public static final int[] attrIds108 = new int[] {
    0x7f0403e9,
    0x7f0403f1
};
  public static final int[] attrIds109 = new int[] {
    0x7f0404c4,
    0x7f0404c5,
    0x7f0404c6,
    0x7f0404fa,
    0x7f0404fb,
    0x7f0404fc
};
  public static final int[] attrIds110 = new int[] {
    0x10104b6,
    0x101057f,
    0x7f0402c4
};
  /**
   * Three values that differ from attrIds110 only at index 0, which holds 0x1010034 here and
   * 0x10104b6 there. Indices 1 and 2 hold the same values in both arrays.
   */
  public static final int[] attrIds111 = new int[] {
    0x1010034,
    0x101057f,
    0x7f0402c4
};
  public static final int[] attrIds112 = new int[] {
    0x7f0400e3,
    0x7f04026e
};
  public static final int[] attrIds113 = new int[] {
    0x7f0402d7,
    0x7f0402d9,
    0x7f04035b,
    0x7f040444,
    0x7f0404d8
};
  public static final int[] attrIds114 = new int[] {
    0x101000e,
    0x10100d0,
    0x1010194,
    0x10101de,
    0x10101df,
    0x10101e0
};
  /**
   * Twenty-three values: thirteen from the 0x101 range at indices 0 to 12 and ten from the 0x7f04
   * range. It contains every value of attrIds114 except 0x10101e0, but at other positions; for
   * example, 0x10101df is index 4 in attrIds114 and index 6 here.
   */
  public static final int[] attrIds115 = new int[] {
    0x1010002,
    0x101000e,
    0x10100d0,
    0x1010106,
    0x1010194,
    0x10101de,
    0x10101df,
    0x10101e1,
    0x10101e2,
    0x10101e3,
    0x10101e4,
    0x10101e5,
    0x101026f,
    0x7f040010,
    0x7f040024,
    0x7f040026,
    0x7f040039,
    0x7f04012c,
    0x7f040233,
    0x7f040234,
    0x7f040365,
    0x7f0403f7,
    0x7f0404ef
};
  public static final int[] attrIds116 = new int[] {
    0x10100ae,
    0x101012c,
    0x101012d,
    0x101012e,
    0x101012f,
    0x1010130,
    0x1010131,
    0x7f0403ab,
    0x7f04043d
};
  public static final int[] attrIds117 = new int[] {
    0x7f040323,
    0x7f040324,
    0x7f040325,
    0x7f040326,
    0x7f040327,
    0x7f040328
};
  public static final int[] attrIds118 = new int[] {
    0x7f04003c,
    0x7f04003d,
    0x7f040186,
    0x7f040350,
    0x7f040352,
    0x7f040382,
    0x7f0403b1,
    0x7f0403b2,
    0x7f0403b3,
    0x7f040503
};
  /**
   * Eight consecutive values, 0x7f040346 to 0x7f04034d, so index i holds 0x7f040346 + i.
   */
  public static final int[] attrIds119 = new int[] {
    0x7f040346,
    0x7f040347,
    0x7f040348,
    0x7f040349,
    0x7f04034a,
    0x7f04034b,
    0x7f04034c,
    0x7f04034d
};
  public static final int[] attrIds120 = new int[] {
    0x7f040368,
    0x7f04036b
};
  public static final int[] attrIds121 = new int[] {
    0x1010095,
    0x1010096,
    0x1010097,
    0x1010098,
    0x10100af,
    0x101014f,
    0x1010164,
    0x10103ac,
    0x1010535,
    0x7f040076,
    0x7f040077,
    0x7f0403d1,
    0x7f0404a1,
    0x7f0404a2,
    0x7f0404a3,
    0x7f0404a4,
    0x7f0404a5,
    0x7f0404b4,
    0x7f0404b5,
    0x7f0404b6,
    0x7f0404b7,
    0x7f0404bb,
    0x7f0404bc,
    0x7f0404bd,
    0x7f0404be
};
  public static final int[] attrIds122 = new int[] {
    0x7f040041,
    0x7f040154,
    0x7f040278,
    0x7f040329,
    0x7f040351,
    0x7f0403fb
};
  public static final int[] attrIds123 = new int[] {
    0x7f040166,
    0x7f040279
};
  public static final int[] attrIds124 = new int[] {
    0x7f040477,
    0x7f040478,
    0x7f040479
};
  public static final int[] attrIds125 = new int[] {
    0x10100b2,
    0x10101f8,
    0x7f0401af,
    0x7f0401b0
};
  public static final int[] attrIds126 = new int[] {
    0x10100d0,
    0x7f040170,
    0x7f0401ae,
    0x7f0401ba,
    0x7f040276,
    0x7f040394,
    0x7f040395,
    0x7f040396,
    0x7f040397,
    0x7f040398,
    0x7f0403c8
};
  public static final int[] attrIds127 = new int[] {
    0x1010003,
    0x10101ed,
    0x7f040043,
    0x7f040363
};
  public static final int[] attrIds128 = new int[] {
    0x10104ee,
    0x7f040002,
    0x7f04031c,
    0x7f040517
};
  public static final int[] attrIds129 = new int[] {
    0x7f040428
};
  public static final int[] attrIds130 = new int[] {
    0x7f040358
};
  public static final int[] attrIds131 = new int[] {
    0x7f040167
};
  public static final int[] attrIds132 = new int[] {
    0x7f040213
};
  public static final int[] attrIds133 = new int[] {
    0x1010155,
    0x1010159,
    0x10101a5,
    0x7f0402da,
    0x7f0403e9
};
  public static final int[] attrIds134 = new int[] {
    0x7f040059,
    0x7f04019d,
    0x7f04024e,
    0x7f04024f,
    0x7f040254,
    0x7f040255,
    0x7f040259,
    0x7f04025a,
    0x7f04025b,
    0x7f040267,
    0x7f040268,
    0x7f040269,
    0x7f040273,
    0x7f040318
};
  public static final int[] attrIds135 = new int[] {
    0x7f040217,
    0x7f040257,
    0x7f04031a,
    0x7f040373,
    0x7f040379
};
  public static final int[] attrIds136 = new int[] {
    0x10100b3,
    0x10100d4,
    0x10100dd,
    0x101011f,
    0x7f04007b,
    0x7f04017e,
    0x7f04017f,
    0x7f040191,
    0x7f04019d,
    0x7f040217,
    0x7f04024f,
    0x7f040251,
    0x7f040253,
    0x7f040254,
    0x7f040255,
    0x7f040256,
    0x7f04025b,
    0x7f04025c,
    0x7f04025d,
    0x7f04025e,
    0x7f04025f,
    0x7f040260,
    0x7f040261,
    0x7f040262,
    0x7f040266,
    0x7f040269,
    0x7f04026a,
    0x7f040318,
    0x7f0403e9,
    0x7f0403f1,
    0x7f04043e,
    0x7f04043f,
    0x7f040440,
    0x7f040441,
    0x7f0404f0
};
  public static final int[] attrIds137 = new int[] {
    0x1010001,
    0x10100d0,
    0x7f0403cf
};
  public static final int[] attrIds138 = new int[] {
    0x7f0400e0,
    0x7f040475
};
  public static final int[] attrIds139 = new int[] {
    0x7f040047,
    0x7f040183,
    0x7f040184,
    0x7f040185,
    0x7f0402c3,
    0x7f040308,
    0x7f04030f,
    0x7f040356,
    0x7f040360,
    0x7f04036d,
    0x7f0403cc,
    0x7f040420,
    0x7f040421,
    0x7f040422,
    0x7f040423,
    0x7f040424,
    0x7f0404f1,
    0x7f0404f2,
    0x7f0404f3
};
  public static final int[] attrIds140 = new int[] {
    0x7f04002d,
    0x7f04002e,
    0x7f040062,
    0x7f040063,
    0x7f04008c,
    0x7f04013f,
    0x7f040390,
    0x7f040391,
    0x7f0403c6,
    0x7f0403d6,
    0x7f0403d7,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403da,
    0x7f040400,
    0x7f040401,
    0x7f040402,
    0x7f040403,
    0x7f040404,
    0x7f040406,
    0x7f0404d4,
    0x7f0404f4,
    0x7f040514
};
  /**
   * Thirty values. attrIds176 is this array plus 0x7f04003f, 0x7f040062, 0x7f040405 and
   * 0x7f040407, which gives its 34. 0x7f04004f is index 2 here but index 3 there, because
   * 0x7f04003f is inserted before it.
   */
  public static final int[] attrIds141 = new int[] {
    0x7f04002d,
    0x7f04002e,
    0x7f04004f,
    0x7f040063,
    0x7f04008c,
    0x7f04013f,
    0x7f04016b,
    0x7f040221,
    0x7f040222,
    0x7f04026b,
    0x7f040390,
    0x7f040391,
    0x7f040392,
    0x7f0403c6,
    0x7f0403c7,
    0x7f0403d6,
    0x7f0403d7,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403da,
    0x7f0403ff,
    0x7f040404,
    0x7f040406,
    0x7f040409,
    0x7f04044f,
    0x7f0404d4,
    0x7f0404f4,
    0x7f040514,
    0x7f04051b,
    0x7f04051c
};
  public static final int[] attrIds142 = new int[] {
    0x1010176,
    0x10102c9,
    0x7f040370
};
  public static final int[] attrIds143 = new int[] {
    0x7f04042e
};
  /**
   * Thirty-six values, sixteen beginning 0x101, so 0x7f040034 opens the 0x7f04 part at index 16.
   */
  public static final int[] attrIds144 = new int[] {
    0x1010002,
    0x101000d,
    0x101000e,
    0x10100f2,
    0x10101e1,
    0x10101e6,
    0x10101e8,
    0x10101e9,
    0x10101ea,
    0x10101eb,
    0x10101ec,
    0x10101ed,
    0x10101ee,
    0x10102e3,
    0x101055c,
    0x1010561,
    0x7f040034,
    0x7f040036,
    0x7f04016a,
    0x7f04016e,
    0x7f0401a2,
    0x7f0401a4,
    0x7f04020e,
    0x7f04022c,
    0x7f040231,
    0x7f04024d,
    0x7f04026c,
    0x7f040277,
    0x7f04036e,
    0x7f040389,
    0x7f0403e3,
    0x7f0403f5,
    0x7f040410,
    0x7f04044c,
    0x7f0404d7,
    0x7f04052e
};
  public static final int[] attrIds145 = new int[] {
    0x10100f2,
    0x1010129,
    0x101012a,
    0x7f040035
};
  /**
   * Same four values in the same order as attrIds145, but in a separate array, so == is false
   * while an element-wise comparison is true.
   */
  public static final int[] attrIds146 = new int[] {
    0x10100f2,
    0x1010129,
    0x101012a,
    0x7f040035
};
  public static final int[] attrIds147 = new int[] {
    0x10101e7,
    0x7f040247,
    0x7f04036f
};
  public static final int[] attrIds148 = new int[] {
    0x101011f,
    0x1010120,
    0x7f04030c,
    0x7f040310
};
  public static final int[] attrIds149 = new int[] {
    0x7f0400b2,
    0x7f040175,
    0x7f040195,
    0x7f04019b,
    0x7f04039e,
    0x7f04039f,
    0x7f0403a0,
    0x7f0403a1,
    0x7f0403a2,
    0x7f0403a3,
    0x7f0403a4,
    0x7f0403a5,
    0x7f0403a6,
    0x7f0403a7,
    0x7f0403e1,
    0x7f040453,
    0x7f040454
};
  public static final int[] attrIds150 = new int[] {
    0x10100dc,
    0x101031f,
    0x7f0402a2,
    0x7f040351,
    0x7f040525
};
  public static final int[] attrIds151 = new int[] {
    0x7f0402fa
};
  public static final int[] attrIds152 = new int[] {
    0x7f040320,
    0x7f04051d
};
  public static final int[] attrIds153 = new int[] {
    0x7f040372,
    0x7f040378
};
  public static final int[] attrIds154 = new int[] {
    0x10100c4,
    0x10100eb,
    0x10100f1,
    0x7f0401d6,
    0x7f0401d7,
    0x7f0401d8,
    0x7f0401d9,
    0x7f0401da,
    0x7f04027a,
    0x7f0403c9,
    0x7f040417,
    0x7f040426
};
  public static final int[] attrIds155 = new int[] {
    0x7f040141
};
  public static final int[] attrIds156 = new int[] {
    0x7f040366,
    0x7f0403b0,
    0x7f04047a,
    0x7f0404a6,
    0x7f0404b8,
    0x7f0404ba,
    0x7f0404c0
};
  public static final int[] attrIds157 = new int[] {
    0x7f040248
};
  public static final int[] attrIds158 = new int[] {
    0x7f04006e
};
  public static final int[] attrIds159 = new int[] {
    0x10100da,
    0x101011f,
    0x1010220,
    0x1010264,
    0x7f0400e5,
    0x7f040123,
    0x7f040168,
    0x7f040212,
    0x7f040235,
    0x7f040277,
    0x7f0403b4,
    0x7f0403b5,
    0x7f0403db,
    0x7f0403dc,
    0x7f040442,
    0x7f04044b,
    0x7f040526
};
  public static final int[] attrIds160 = new int[] {
    0x10100f2,
    0x1010136,
    0x7f04002f,
    0x7f04031d,
    0x7f0403e0,
    0x7f0403fc,
    0x7f040516
};
  /**
   * Ten values from 0x7f040142 to 0x7f04014c with 0x7f040147 missing. Index i equals 0x7f040142 +
   * i only for i up to 4; index 5 holds 0x7f040148, not 0x7f040147.
   */
  public static final int[] attrIds161 = new int[] {
    0x7f040142,
    0x7f040143,
    0x7f040144,
    0x7f040145,
    0x7f040146,
    0x7f040148,
    0x7f040149,
    0x7f04014a,
    0x7f04014b,
    0x7f04014c
};
  public static final int[] attrIds162 = new int[] {
    0x7f040135,
    0x7f040136,
    0x7f040137,
    0x7f040138,
    0x7f040139,
    0x7f04013a,
    0x7f04013b,
    0x7f0403e9,
    0x7f0403f1,
    0x7f04043b,
    0x7f04043c
};
  public static final int[] attrIds163 = new int[] {
    0x7f040099,
    0x7f040118,
    0x7f0403d2
};
  public static final int[] attrIds164 = new int[] {
    0x101000e,
    0x1010024,
    0x1010146,
    0x10102de,
    0x10102df,
    0x7f040215,
    0x7f040216,
    0x7f040271,
    0x7f040272,
    0x7f0404c2,
    0x7f0404c3,
    0x7f0404c7,
    0x7f0404c8,
    0x7f0404c9,
    0x7f0404cd,
    0x7f0404ce,
    0x7f0404cf,
    0x7f0404d3,
    0x7f0404f6,
    0x7f0404f7,
    0x7f0404f8,
    0x7f0404fd
};
  public static final int[] attrIds165 = new int[] {
    0x7f040414,
    0x7f040415,
    0x7f040416
};
  public static final int[] attrIds166 = new int[] {
    0x101011f,
    0x7f040025,
    0x7f04003e,
    0x7f040056,
    0x7f040059,
    0x7f04005a,
    0x7f04019d,
    0x7f040309,
    0x7f0403e9,
    0x7f0403f1
};
  public static final int[] attrIds167 = new int[] {
    0x10100b2,
    0x1010176,
    0x101017b,
    0x1010262,
    0x7f04039b
};
  public static final int[] attrIds168 = new int[] {
    0x7f0403ad,
    0x7f0403de,
    0x7f0403df
};
  /**
   * Seven values. The last four, 0x7f04041b to 0x7f04041e, are also the last four of attrIds170,
   * at indices 3 to 6 here and 1 to 4 there.
   */
  public static final int[] attrIds169 = new int[] {
    0x7f0400de,
    0x7f0401db,
    0x7f0401dc,
    0x7f04041b,
    0x7f04041c,
    0x7f04041d,
    0x7f04041e
};
  public static final int[] attrIds170 = new int[] {
    0x7f04038b,
    0x7f04041b,
    0x7f04041c,
    0x7f04041d,
    0x7f04041e
};
  public static final int[] attrIds171 = new int[] {
    0x10100d0,
    0x7f04012a
};
  /**
   * Identical in content and order to attrIds12, but held in a separate array object.
   */
  public static final int[] attrIds172 = new int[] {
    0x101011c,
    0x1010194,
    0x1010195,
    0x1010196,
    0x101030c,
    0x101030d
};
  public static final int[] attrIds173 = new int[] {
    0x1010199
};
  public static final int[] attrIds174 = new int[] {
    0x7f040169
};
  public static final int[] attrIds175 = new int[] {
    0x7f04002d,
    0x7f04002e,
    0x7f04003f,
    0x7f040062,
    0x7f040063,
    0x7f04008c,
    0x7f04013f,
    0x7f040390,
    0x7f040391,
    0x7f0403c6,
    0x7f0403d6,
    0x7f0403d7,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403da,
    0x7f040400,
    0x7f040401,
    0x7f040402,
    0x7f040403,
    0x7f040404,
    0x7f040405,
    0x7f040406,
    0x7f040407,
    0x7f0404d4,
    0x7f0404f4,
    0x7f040514
};
  public static final int[] attrIds176 = new int[] {
    0x7f04002d,
    0x7f04002e,
    0x7f04003f,
    0x7f04004f,
    0x7f040062,
    0x7f040063,
    0x7f04008c,
    0x7f04013f,
    0x7f04016b,
    0x7f040221,
    0x7f040222,
    0x7f04026b,
    0x7f040390,
    0x7f040391,
    0x7f040392,
    0x7f0403c6,
    0x7f0403c7,
    0x7f0403d6,
    0x7f0403d7,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403da,
    0x7f0403ff,
    0x7f040404,
    0x7f040405,
    0x7f040406,
    0x7f040407,
    0x7f040409,
    0x7f04044f,
    0x7f0404d4,
    0x7f0404f4,
    0x7f040514,
    0x7f04051b,
    0x7f04051c
};
  public static final int[] attrIds177 = new int[] {
    0x1010124,
    0x1010125,
    0x1010142,
    0x7f0403fd,
    0x7f04041f,
    0x7f040451,
    0x7f040452,
    0x7f040456,
    0x7f0404ca,
    0x7f0404cb,
    0x7f0404cc,
    0x7f0404f5,
    0x7f0404ff,
    0x7f040500
};
  public static final int[] attrIds178 = new int[] {
    0x7f040519
};
  public static final int[] attrIds179 = new int[] {
    0x10101ef,
    0x10101f0,
    0x10101f1,
    0x101036b,
    0x101036c,
    0x7f040179,
    0x7f04044d,
    0x7f04044e,
    0x7f040457,
    0x7f040458
};
  /**
   * Same ten values in the same order as attrIds179, held in a distinct array.
   */
  public static final int[] attrIds180 = new int[] {
    0x10101ef,
    0x10101f0,
    0x10101f1,
    0x101036b,
    0x101036c,
    0x7f040179,
    0x7f04044d,
    0x7f04044e,
    0x7f040457,
    0x7f040458
};
  public static final int[] attrIds181 = new int[] {
    0x1010002,
    0x10100f2,
    0x101014f
};
  /**
   * Twenty-six values. The first 22 run without gaps from 0x7f040459 to 0x7f04046e, so index i
   * holds 0x7f040459 + i for i from 0 to 21. After that, 0x7f04046f and 0x7f040471 are missing, so
   * index 22 is 0x7f040470 and index 23 is 0x7f040472.
   */
  public static final int[] attrIds182 = new int[] {
    0x7f040459,
    0x7f04045a,
    0x7f04045b,
    0x7f04045c,
    0x7f04045d,
    0x7f04045e,
    0x7f04045f,
    0x7f040460,
    0x7f040461,
    0x7f040462,
    0x7f040463,
    0x7f040464,
    0x7f040465,
    0x7f040466,
    0x7f040467,
    0x7f040468,
    0x7f040469,
    0x7f04046a,
    0x7f04046b,
    0x7f04046c,
    0x7f04046d,
    0x7f04046e,
    0x7f040470,
    0x7f040472,
    0x7f040473,
    0x7f040474
};
  public static final int[] attrIds183 = new int[] {
    0x1010095,
    0x1010096,
    0x1010097,
    0x1010098,
    0x101009a,
    0x101009b,
    0x1010161,
    0x1010162,
    0x1010163,
    0x1010164,
    0x10103ac,
    0x1010585,
    0x7f040201,
    0x7f04020a,
    0x7f04047b,
    0x7f0404b3
};
  public static final int[] attrIds184 = new int[] {
    0x1010095,
    0x1010096,
    0x1010097,
    0x101014f,
    0x1010161,
    0x1010162,
    0x1010163,
    0x1010164,
    0x10103ac,
    0x7f040076,
    0x7f040077,
    0x7f0404aa,
    0x7f0404b4,
    0x7f0404b5
};
  public static final int[] attrIds185 = new int[] {
    0x7f0404ae
};
  /**
   * Sixty-seven values, seven of them beginning 0x101 at indices 0 to 6, so the 0x7f04 part starts
   * with 0x7f040080 at index 7. The pair 0x7f0403e9, 0x7f0403f1 from attrIds108 sits inside the
   * 0x7f04 part, followed by further values up to 0x7f04044a at index 66.
   */
  public static final int[] attrIds186 = new int[] {
    0x101000e,
    0x101009a,
    0x101011f,
    0x101013f,
    0x1010150,
    0x1010157,
    0x101015a,
    0x7f040080,
    0x7f040081,
    0x7f040082,
    0x7f040083,
    0x7f040084,
    0x7f040085,
    0x7f040086,
    0x7f040087,
    0x7f040088,
    0x7f040089,
    0x7f04008a,
    0x7f04014d,
    0x7f04014e,
    0x7f04014f,
    0x7f040150,
    0x7f040151,
    0x7f040152,
    0x7f0401a5,
    0x7f0401a6,
    0x7f0401a7,
    0x7f0401a8,
    0x7f0401a9,
    0x7f0401aa,
    0x7f0401b2,
    0x7f0401b3,
    0x7f0401b4,
    0x7f0401b5,
    0x7f0401b6,
    0x7f0401b8,
    0x7f0401b9,
    0x7f0401bd,
    0x7f040219,
    0x7f04021a,
    0x7f04021b,
    0x7f04021c,
    0x7f040223,
    0x7f040224,
    0x7f040225,
    0x7f040226,
    0x7f04037d,
    0x7f04037e,
    0x7f04037f,
    0x7f040380,
    0x7f040381,
    0x7f04038c,
    0x7f04038d,
    0x7f04038e,
    0x7f0403a8,
    0x7f0403a9,
    0x7f0403aa,
    0x7f0403e9,
    0x7f0403f1,
    0x7f040429,
    0x7f04042a,
    0x7f04042b,
    0x7f04042c,
    0x7f04042d,
    0x7f040448,
    0x7f040449,
    0x7f04044a
};
  public static final int[] attrIds187 = new int[] {
    0x1010034,
    0x7f0401ab,
    0x7f0401ac
};
  public static final int[] attrIds188 = new int[] {
    0x7f04012d,
    0x7f04012e,
    0x7f040436,
    0x7f0404e7
};
  public static final int[] attrIds189 = new int[] {
    0x10100af,
    0x1010140,
    0x7f040093,
    0x7f0400ed,
    0x7f0400ee,
    0x7f04012f,
    0x7f040130,
    0x7f040131,
    0x7f040132,
    0x7f040133,
    0x7f040134,
    0x7f0402d6,
    0x7f0402d8,
    0x7f04030a,
    0x7f040318,
    0x7f040359,
    0x7f04035a,
    0x7f04039b,
    0x7f040443,
    0x7f040445,
    0x7f040446,
    0x7f0404d7,
    0x7f0404db,
    0x7f0404dc,
    0x7f0404dd,
    0x7f0404de,
    0x7f0404df,
    0x7f0404e0,
    0x7f0404e2,
    0x7f0404e3
};
  public static final int[] attrIds190 = new int[] {
    0x1010034,
    0x1010098,
    0x10100d5,
    0x10100f6,
    0x101013f,
    0x1010140,
    0x101014f,
    0x7f040059
};
  public static final int[] attrIds191 = new int[] {
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f040501
};
  public static final int[] attrIds192 = new int[] {
    0x10100d0,
    0x7f04004e,
    0x7f040126,
    0x7f040127,
    0x7f040197,
    0x7f040279,
    0x7f04034e,
    0x7f040382,
    0x7f040427,
    0x7f040502,
    0x7f040504
};
  public static final int[] attrIds193 = new int[] {
    0x7f04012a,
    0x7f0403c1,
    0x7f0403c2,
    0x7f0403c3,
    0x7f0403c4
};
  public static final int[] attrIds194 = new int[] {
    0x1010000,
    0x10100da,
    0x7f040374,
    0x7f040377,
    0x7f0404bf
};
  public static final int[] attrIds195 = new int[] {
    0x10100d4,
    0x7f040059,
    0x7f04005a
};
  public static final int[] attrIds196 = new int[] {
    0x10100c4
};
  public static final int[] attrIds197 = new int[] {
    0x10100d0,
    0x10100f2,
    0x10100f3
};
  public static final int[] attrIds198 = new int[] {
    0x10100d0,
    0x7f040000,
    0x7f040001,
    0x7f0400df,
    0x7f040197,
    0x7f040236,
    0x7f040237,
    0x7f04034e,
    0x7f040353,
    0x7f04036c,
    0x7f040382,
    0x7f0403e8,
    0x7f040502,
    0x7f040515,
    0x7f040521
};
  /**
   * Nine consecutive values, so index i holds 0x7f04053c + i and index 8 is 0x7f040544.
   */
  public static final int[] attrIds199 = new int[] {
    0x7f04053c,
    0x7f04053d,
    0x7f04053e,
    0x7f04053f,
    0x7f040540,
    0x7f040541,
    0x7f040542,
    0x7f040543,
    0x7f040544
};
  /**
   * Single value 0x7f040125, which also appears in attrIds48.
   */
  public static final int[] attrIds200 = new int[] {
    0x7f040125
};
  /**
   * Six values: 0x7f04050b to 0x7f04050d at indices 0 to 2, then 0x7f040510 to 0x7f040512 at
   * indices 3 to 5. The two values between them, 0x7f04050e and 0x7f04050f, are absent here but
   * are the last two values of attrIds24.
   */
  public static final int[] attrIds201 = new int[] {
    0x7f04050b,
    0x7f04050c,
    0x7f04050d,
    0x7f040510,
    0x7f040511,
    0x7f040512
};
}
