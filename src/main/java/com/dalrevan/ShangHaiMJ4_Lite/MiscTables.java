/*
 * Parses the resource misc.dat into static lookup tables: twenty stage boards of raw 12-byte rows,
 * a stage configuration table, a tag-30 record table and four flat int arrays. loadMiscData first
 * uses a header of 26 two-byte section offsets, one per table, where header slot n sits at byte
 * 2n. It then reads the sections in a fixed order, so each slot always feeds the same field.
 * Record sections stop early when a record's tag does not match, which leaves the remaining rows
 * null. The flat arrays read a fixed number of values. Every loaded table is null until
 * loadMiscData runs, and each call replaces all of them, because the fields are static and shared
 * by every instance.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import app.engine.ByteReader;

/**
 * Exposes the tables only as public static fields, which callers read directly. Before
 * loadMiscData has run, every field except ORDINAL_NAMES is null, and nothing here checks for
 * that.
 */
public class MiscTables {
    /**
     * Stage boards 0 to 19 (the board of stage n+1) each hold up to 255 rows of 12 raw bytes. Values above 127 read back
     * negative unless a reader masks them with 0xFF.
     */
    public static byte[][] stageBoard0;
    public static byte[][] stageBoard1;
    public static byte[][] stageBoard2;
    public static byte[][] stageBoard3;
    public static byte[][] stageBoard4;
    public static byte[][] stageBoard5;
    public static byte[][] stageBoard6;
    public static byte[][] stageBoard7;
    public static byte[][] stageBoard8;
    public static byte[][] stageBoard9;
    public static byte[][] stageBoard10;
    public static byte[][] stageBoard11;
    public static byte[][] stageBoard12;
    public static byte[][] stageBoard13;
    public static byte[][] stageBoard14;
    public static byte[][] stageBoard15;
    public static byte[][] stageBoard16;
    public static byte[][] stageBoard17;
    public static byte[][] stageBoard18;
    public static byte[][] stageBoard19;
    /**
     * One row per tag-2 record, each of 12 ints. Element 0 is a signed 16-bit value. Elements 1 to
     * 11 are single bytes, sign-extended, so they range from -128 to 127.
     */
    public static int[][] stageConfig;
    /**
     * Twenty 32-bit values from the section at header slot 21. That is the same count as the stage
     * boards.
     */
    public static int[] values0;
    /**
     * Three signed 16-bit values from header slot 22, read at the odd positions +5, +7 and +9 of
     * their section.
     */
    public static int[] hintSettings;
    /**
     * Rows of 10 ints from tag-30 records. Elements 4 to 7 and element 9 are signed 16-bit values.
     * Elements 0 to 3 and element 8 are single bytes, sign-extended.
     */
    public static int[][] intTable1;
    /**
     * Five 32-bit values from header slot 24, the same count as ORDINAL_NAMES.
     */
    public static int[] defaultChartScores;
    /**
     * Five 32-bit values from header slot 25, the last header slot that loadMiscData reads.
     */
    public static int[] values3;
    /**
     * Five fixed labels, set when the class is initialised and never touched by loadMiscData.
     */
    public static final String[] ORDINAL_NAMES = {"1ST", "2ND", "3RD", "4TH", "5TH"};

    // The file starts with one 16-bit section offset per table; each section has a
    // count byte at +2, followed by records that each begin with a 16-bit tag.
    void loadMiscData(ByteReader store) {
        // The whole file is held in this one array, and every field below is read from it at
        // section offset plus a running index. Whatever byte order ByteReader.readShort and
        // readInt use applies to every multi-byte field.
        byte[] bs = store.loadResource("misc.dat");
        // Slot 0 at byte 0 points at the stageBoard0 section. A section's position comes only from
        // its header offset, so sections need not lie in header order inside the file.
        short offset0 = ByteReader.readShort(bs, 0);
        // unsignedByte maps the count byte to 0 to 255. A count byte above 127 therefore still
        // gives a positive array length, rather than a negative one that would throw
        // NegativeArraySizeException.
        int count_i = ByteReader.unsignedByte(bs[offset0 + 2]);
        // Only the outer array is allocated here. Rows are created inside the loop, so any rows
        // past an early break stay null while the array keeps length count_i.
        stageBoard0 = new byte[count_i][];
        // The first tag comes after the section's three leading bytes, +0 to +2, where +2 is the
        // count byte.
        int idx0 = 3;
        // Record k has its tag at +3+14k and its data at +5+14k. For example, with k=2 the tag is
        // at +31 and the 12 data bytes run from +33 to +44.
        for (int i = 0; i < count_i; i++) {
            short tag0 = ByteReader.readShort(bs, offset0 + idx0);
            idx0 += 2;
            // Any tag other than 1 ends this section. For example, with a count of 5 and a bad tag
            // on record 3, rows 0 to 2 are filled and rows 3 and 4 stay null.
            if (tag0 != 1)
                break;
            // Each row is a new 12-byte array filled byte by byte from bs, so the table does not
            // share storage with the file buffer.
            stageBoard0[i] = new byte[12];
            // If a count promises more records than the data holds, these direct bs reads throw
            // ArrayIndexOutOfBoundsException. Fields assigned earlier in the call keep their new
            // values, and later ones keep whatever they held before.
            stageBoard0[i][0] = bs[offset0 + idx0 + 0];
            stageBoard0[i][1] = bs[offset0 + idx0 + 1];
            stageBoard0[i][2] = bs[offset0 + idx0 + 2];
            stageBoard0[i][3] = bs[offset0 + idx0 + 3];
            stageBoard0[i][4] = bs[offset0 + idx0 + 4];
            stageBoard0[i][5] = bs[offset0 + idx0 + 5];
            stageBoard0[i][6] = bs[offset0 + idx0 + 6];
            stageBoard0[i][7] = bs[offset0 + idx0 + 7];
            stageBoard0[i][8] = bs[offset0 + idx0 + 8];
            stageBoard0[i][9] = bs[offset0 + idx0 + 9];
            stageBoard0[i][10] = bs[offset0 + idx0 + 10];
            stageBoard0[i][11] = bs[offset0 + idx0 + 11];
            // The 12 data bytes plus the 2-byte tag give a 14-byte stride between records.
            idx0 += 12;
        }
        // Slot 1 at byte 2 feeds stageBoard1. count_i is shared but overwritten from this
        // section's own count byte before use, so no section depends on an earlier section's
        // count.
        short offset1 = ByteReader.readShort(bs, 2);
        count_i = ByteReader.unsignedByte(bs[offset1 + 2]);
        stageBoard1 = new byte[count_i][];
        // Each board section has its own running index, restarted at 3 and relative to its own
        // offset.
        int idx1 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag1 = ByteReader.readShort(bs, offset1 + idx1);
            idx1 += 2;
            if (tag1 != 1)
                break;
            stageBoard1[i] = new byte[12];
            stageBoard1[i][0] = bs[offset1 + idx1 + 0];
            stageBoard1[i][1] = bs[offset1 + idx1 + 1];
            stageBoard1[i][2] = bs[offset1 + idx1 + 2];
            stageBoard1[i][3] = bs[offset1 + idx1 + 3];
            stageBoard1[i][4] = bs[offset1 + idx1 + 4];
            stageBoard1[i][5] = bs[offset1 + idx1 + 5];
            stageBoard1[i][6] = bs[offset1 + idx1 + 6];
            stageBoard1[i][7] = bs[offset1 + idx1 + 7];
            stageBoard1[i][8] = bs[offset1 + idx1 + 8];
            stageBoard1[i][9] = bs[offset1 + idx1 + 9];
            stageBoard1[i][10] = bs[offset1 + idx1 + 10];
            stageBoard1[i][11] = bs[offset1 + idx1 + 11];
            idx1 += 12;
        }
        // Slot 2 at byte 4 feeds stageBoard2 with the same tag-1, 14-byte record walk.
        short offset2 = ByteReader.readShort(bs, 4);
        count_i = ByteReader.unsignedByte(bs[offset2 + 2]);
        stageBoard2 = new byte[count_i][];
        int idx2 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag2 = ByteReader.readShort(bs, offset2 + idx2);
            idx2 += 2;
            if (tag2 != 1)
                break;
            stageBoard2[i] = new byte[12];
            stageBoard2[i][0] = bs[offset2 + idx2 + 0];
            stageBoard2[i][1] = bs[offset2 + idx2 + 1];
            stageBoard2[i][2] = bs[offset2 + idx2 + 2];
            stageBoard2[i][3] = bs[offset2 + idx2 + 3];
            stageBoard2[i][4] = bs[offset2 + idx2 + 4];
            stageBoard2[i][5] = bs[offset2 + idx2 + 5];
            stageBoard2[i][6] = bs[offset2 + idx2 + 6];
            stageBoard2[i][7] = bs[offset2 + idx2 + 7];
            stageBoard2[i][8] = bs[offset2 + idx2 + 8];
            stageBoard2[i][9] = bs[offset2 + idx2 + 9];
            stageBoard2[i][10] = bs[offset2 + idx2 + 10];
            stageBoard2[i][11] = bs[offset2 + idx2 + 11];
            idx2 += 12;
        }
        // Slot 3 at byte 6 feeds stageBoard3.
        short offset3 = ByteReader.readShort(bs, 6);
        count_i = ByteReader.unsignedByte(bs[offset3 + 2]);
        stageBoard3 = new byte[count_i][];
        int idx3 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag3 = ByteReader.readShort(bs, offset3 + idx3);
            idx3 += 2;
            if (tag3 != 1)
                break;
            stageBoard3[i] = new byte[12];
            stageBoard3[i][0] = bs[offset3 + idx3 + 0];
            stageBoard3[i][1] = bs[offset3 + idx3 + 1];
            stageBoard3[i][2] = bs[offset3 + idx3 + 2];
            stageBoard3[i][3] = bs[offset3 + idx3 + 3];
            stageBoard3[i][4] = bs[offset3 + idx3 + 4];
            stageBoard3[i][5] = bs[offset3 + idx3 + 5];
            stageBoard3[i][6] = bs[offset3 + idx3 + 6];
            stageBoard3[i][7] = bs[offset3 + idx3 + 7];
            stageBoard3[i][8] = bs[offset3 + idx3 + 8];
            stageBoard3[i][9] = bs[offset3 + idx3 + 9];
            stageBoard3[i][10] = bs[offset3 + idx3 + 10];
            stageBoard3[i][11] = bs[offset3 + idx3 + 11];
            idx3 += 12;
        }
        // Slot 4 at byte 8 feeds stageBoard4. A count of 0 yields an empty array, not null, and
        // its loop reads no tag.
        short offset4 = ByteReader.readShort(bs, 8);
        count_i = ByteReader.unsignedByte(bs[offset4 + 2]);
        stageBoard4 = new byte[count_i][];
        int idx4 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag4 = ByteReader.readShort(bs, offset4 + idx4);
            idx4 += 2;
            if (tag4 != 1)
                break;
            stageBoard4[i] = new byte[12];
            stageBoard4[i][0] = bs[offset4 + idx4 + 0];
            stageBoard4[i][1] = bs[offset4 + idx4 + 1];
            stageBoard4[i][2] = bs[offset4 + idx4 + 2];
            stageBoard4[i][3] = bs[offset4 + idx4 + 3];
            stageBoard4[i][4] = bs[offset4 + idx4 + 4];
            stageBoard4[i][5] = bs[offset4 + idx4 + 5];
            stageBoard4[i][6] = bs[offset4 + idx4 + 6];
            stageBoard4[i][7] = bs[offset4 + idx4 + 7];
            stageBoard4[i][8] = bs[offset4 + idx4 + 8];
            stageBoard4[i][9] = bs[offset4 + idx4 + 9];
            stageBoard4[i][10] = bs[offset4 + idx4 + 10];
            stageBoard4[i][11] = bs[offset4 + idx4 + 11];
            idx4 += 12;
        }
        // Slot 5 at byte 10 feeds stageBoard5.
        short offset5 = ByteReader.readShort(bs, 10);
        count_i = ByteReader.unsignedByte(bs[offset5 + 2]);
        stageBoard5 = new byte[count_i][];
        int idx5 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag5 = ByteReader.readShort(bs, offset5 + idx5);
            idx5 += 2;
            if (tag5 != 1)
                break;
            stageBoard5[i] = new byte[12];
            stageBoard5[i][0] = bs[offset5 + idx5 + 0];
            stageBoard5[i][1] = bs[offset5 + idx5 + 1];
            stageBoard5[i][2] = bs[offset5 + idx5 + 2];
            stageBoard5[i][3] = bs[offset5 + idx5 + 3];
            stageBoard5[i][4] = bs[offset5 + idx5 + 4];
            stageBoard5[i][5] = bs[offset5 + idx5 + 5];
            stageBoard5[i][6] = bs[offset5 + idx5 + 6];
            stageBoard5[i][7] = bs[offset5 + idx5 + 7];
            stageBoard5[i][8] = bs[offset5 + idx5 + 8];
            stageBoard5[i][9] = bs[offset5 + idx5 + 9];
            stageBoard5[i][10] = bs[offset5 + idx5 + 10];
            stageBoard5[i][11] = bs[offset5 + idx5 + 11];
            idx5 += 12;
        }
        // Slot 6 at byte 12 feeds stageBoard6.
        short offset6 = ByteReader.readShort(bs, 12);
        count_i = ByteReader.unsignedByte(bs[offset6 + 2]);
        stageBoard6 = new byte[count_i][];
        int idx6 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag6 = ByteReader.readShort(bs, offset6 + idx6);
            idx6 += 2;
            if (tag6 != 1)
                break;
            stageBoard6[i] = new byte[12];
            stageBoard6[i][0] = bs[offset6 + idx6 + 0];
            stageBoard6[i][1] = bs[offset6 + idx6 + 1];
            stageBoard6[i][2] = bs[offset6 + idx6 + 2];
            stageBoard6[i][3] = bs[offset6 + idx6 + 3];
            stageBoard6[i][4] = bs[offset6 + idx6 + 4];
            stageBoard6[i][5] = bs[offset6 + idx6 + 5];
            stageBoard6[i][6] = bs[offset6 + idx6 + 6];
            stageBoard6[i][7] = bs[offset6 + idx6 + 7];
            stageBoard6[i][8] = bs[offset6 + idx6 + 8];
            stageBoard6[i][9] = bs[offset6 + idx6 + 9];
            stageBoard6[i][10] = bs[offset6 + idx6 + 10];
            stageBoard6[i][11] = bs[offset6 + idx6 + 11];
            idx6 += 12;
        }
        // Slot 7 at byte 14 feeds stageBoard7.
        short offset7 = ByteReader.readShort(bs, 14);
        count_i = ByteReader.unsignedByte(bs[offset7 + 2]);
        stageBoard7 = new byte[count_i][];
        int idx7 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag7 = ByteReader.readShort(bs, offset7 + idx7);
            idx7 += 2;
            if (tag7 != 1)
                break;
            stageBoard7[i] = new byte[12];
            stageBoard7[i][0] = bs[offset7 + idx7 + 0];
            stageBoard7[i][1] = bs[offset7 + idx7 + 1];
            stageBoard7[i][2] = bs[offset7 + idx7 + 2];
            stageBoard7[i][3] = bs[offset7 + idx7 + 3];
            stageBoard7[i][4] = bs[offset7 + idx7 + 4];
            stageBoard7[i][5] = bs[offset7 + idx7 + 5];
            stageBoard7[i][6] = bs[offset7 + idx7 + 6];
            stageBoard7[i][7] = bs[offset7 + idx7 + 7];
            stageBoard7[i][8] = bs[offset7 + idx7 + 8];
            stageBoard7[i][9] = bs[offset7 + idx7 + 9];
            stageBoard7[i][10] = bs[offset7 + idx7 + 10];
            stageBoard7[i][11] = bs[offset7 + idx7 + 11];
            idx7 += 12;
        }
        // Slot 8 at byte 16 feeds stageBoard8.
        short offset8 = ByteReader.readShort(bs, 16);
        count_i = ByteReader.unsignedByte(bs[offset8 + 2]);
        stageBoard8 = new byte[count_i][];
        int idx8 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag8 = ByteReader.readShort(bs, offset8 + idx8);
            idx8 += 2;
            if (tag8 != 1)
                break;
            stageBoard8[i] = new byte[12];
            stageBoard8[i][0] = bs[offset8 + idx8 + 0];
            stageBoard8[i][1] = bs[offset8 + idx8 + 1];
            stageBoard8[i][2] = bs[offset8 + idx8 + 2];
            stageBoard8[i][3] = bs[offset8 + idx8 + 3];
            stageBoard8[i][4] = bs[offset8 + idx8 + 4];
            stageBoard8[i][5] = bs[offset8 + idx8 + 5];
            stageBoard8[i][6] = bs[offset8 + idx8 + 6];
            stageBoard8[i][7] = bs[offset8 + idx8 + 7];
            stageBoard8[i][8] = bs[offset8 + idx8 + 8];
            stageBoard8[i][9] = bs[offset8 + idx8 + 9];
            stageBoard8[i][10] = bs[offset8 + idx8 + 10];
            stageBoard8[i][11] = bs[offset8 + idx8 + 11];
            idx8 += 12;
        }
        // Slot 9 at byte 18 feeds stageBoard9.
        short offset9 = ByteReader.readShort(bs, 18);
        count_i = ByteReader.unsignedByte(bs[offset9 + 2]);
        stageBoard9 = new byte[count_i][];
        int idx9 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag9 = ByteReader.readShort(bs, offset9 + idx9);
            idx9 += 2;
            if (tag9 != 1)
                break;
            stageBoard9[i] = new byte[12];
            stageBoard9[i][0] = bs[offset9 + idx9 + 0];
            stageBoard9[i][1] = bs[offset9 + idx9 + 1];
            stageBoard9[i][2] = bs[offset9 + idx9 + 2];
            stageBoard9[i][3] = bs[offset9 + idx9 + 3];
            stageBoard9[i][4] = bs[offset9 + idx9 + 4];
            stageBoard9[i][5] = bs[offset9 + idx9 + 5];
            stageBoard9[i][6] = bs[offset9 + idx9 + 6];
            stageBoard9[i][7] = bs[offset9 + idx9 + 7];
            stageBoard9[i][8] = bs[offset9 + idx9 + 8];
            stageBoard9[i][9] = bs[offset9 + idx9 + 9];
            stageBoard9[i][10] = bs[offset9 + idx9 + 10];
            stageBoard9[i][11] = bs[offset9 + idx9 + 11];
            idx9 += 12;
        }
        // Slot 10 at byte 20 feeds stageBoard10.
        short offset10 = ByteReader.readShort(bs, 20);
        count_i = ByteReader.unsignedByte(bs[offset10 + 2]);
        stageBoard10 = new byte[count_i][];
        int idx10 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag10 = ByteReader.readShort(bs, offset10 + idx10);
            idx10 += 2;
            if (tag10 != 1)
                break;
            stageBoard10[i] = new byte[12];
            stageBoard10[i][0] = bs[offset10 + idx10 + 0];
            stageBoard10[i][1] = bs[offset10 + idx10 + 1];
            stageBoard10[i][2] = bs[offset10 + idx10 + 2];
            stageBoard10[i][3] = bs[offset10 + idx10 + 3];
            stageBoard10[i][4] = bs[offset10 + idx10 + 4];
            stageBoard10[i][5] = bs[offset10 + idx10 + 5];
            stageBoard10[i][6] = bs[offset10 + idx10 + 6];
            stageBoard10[i][7] = bs[offset10 + idx10 + 7];
            stageBoard10[i][8] = bs[offset10 + idx10 + 8];
            stageBoard10[i][9] = bs[offset10 + idx10 + 9];
            stageBoard10[i][10] = bs[offset10 + idx10 + 10];
            stageBoard10[i][11] = bs[offset10 + idx10 + 11];
            idx10 += 12;
        }
        // Slot 11 at byte 22 feeds stageBoard11.
        short offset11 = ByteReader.readShort(bs, 22);
        count_i = ByteReader.unsignedByte(bs[offset11 + 2]);
        stageBoard11 = new byte[count_i][];
        int idx11 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag11 = ByteReader.readShort(bs, offset11 + idx11);
            idx11 += 2;
            if (tag11 != 1)
                break;
            stageBoard11[i] = new byte[12];
            stageBoard11[i][0] = bs[offset11 + idx11 + 0];
            stageBoard11[i][1] = bs[offset11 + idx11 + 1];
            stageBoard11[i][2] = bs[offset11 + idx11 + 2];
            stageBoard11[i][3] = bs[offset11 + idx11 + 3];
            stageBoard11[i][4] = bs[offset11 + idx11 + 4];
            stageBoard11[i][5] = bs[offset11 + idx11 + 5];
            stageBoard11[i][6] = bs[offset11 + idx11 + 6];
            stageBoard11[i][7] = bs[offset11 + idx11 + 7];
            stageBoard11[i][8] = bs[offset11 + idx11 + 8];
            stageBoard11[i][9] = bs[offset11 + idx11 + 9];
            stageBoard11[i][10] = bs[offset11 + idx11 + 10];
            stageBoard11[i][11] = bs[offset11 + idx11 + 11];
            idx11 += 12;
        }
        // Slot 12 at byte 24 feeds stageBoard12.
        short offset12 = ByteReader.readShort(bs, 24);
        count_i = ByteReader.unsignedByte(bs[offset12 + 2]);
        stageBoard12 = new byte[count_i][];
        int idx12 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag12 = ByteReader.readShort(bs, offset12 + idx12);
            idx12 += 2;
            if (tag12 != 1)
                break;
            stageBoard12[i] = new byte[12];
            stageBoard12[i][0] = bs[offset12 + idx12 + 0];
            stageBoard12[i][1] = bs[offset12 + idx12 + 1];
            stageBoard12[i][2] = bs[offset12 + idx12 + 2];
            stageBoard12[i][3] = bs[offset12 + idx12 + 3];
            stageBoard12[i][4] = bs[offset12 + idx12 + 4];
            stageBoard12[i][5] = bs[offset12 + idx12 + 5];
            stageBoard12[i][6] = bs[offset12 + idx12 + 6];
            stageBoard12[i][7] = bs[offset12 + idx12 + 7];
            stageBoard12[i][8] = bs[offset12 + idx12 + 8];
            stageBoard12[i][9] = bs[offset12 + idx12 + 9];
            stageBoard12[i][10] = bs[offset12 + idx12 + 10];
            stageBoard12[i][11] = bs[offset12 + idx12 + 11];
            idx12 += 12;
        }
        // Slot 13 at byte 26 feeds stageBoard13.
        short offset13 = ByteReader.readShort(bs, 26);
        count_i = ByteReader.unsignedByte(bs[offset13 + 2]);
        stageBoard13 = new byte[count_i][];
        int idx13 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag13 = ByteReader.readShort(bs, offset13 + idx13);
            idx13 += 2;
            if (tag13 != 1)
                break;
            stageBoard13[i] = new byte[12];
            stageBoard13[i][0] = bs[offset13 + idx13 + 0];
            stageBoard13[i][1] = bs[offset13 + idx13 + 1];
            stageBoard13[i][2] = bs[offset13 + idx13 + 2];
            stageBoard13[i][3] = bs[offset13 + idx13 + 3];
            stageBoard13[i][4] = bs[offset13 + idx13 + 4];
            stageBoard13[i][5] = bs[offset13 + idx13 + 5];
            stageBoard13[i][6] = bs[offset13 + idx13 + 6];
            stageBoard13[i][7] = bs[offset13 + idx13 + 7];
            stageBoard13[i][8] = bs[offset13 + idx13 + 8];
            stageBoard13[i][9] = bs[offset13 + idx13 + 9];
            stageBoard13[i][10] = bs[offset13 + idx13 + 10];
            stageBoard13[i][11] = bs[offset13 + idx13 + 11];
            idx13 += 12;
        }
        // Slot 14 at byte 28 feeds stageBoard14.
        short offset14 = ByteReader.readShort(bs, 28);
        count_i = ByteReader.unsignedByte(bs[offset14 + 2]);
        stageBoard14 = new byte[count_i][];
        int idx14 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag14 = ByteReader.readShort(bs, offset14 + idx14);
            idx14 += 2;
            if (tag14 != 1)
                break;
            stageBoard14[i] = new byte[12];
            stageBoard14[i][0] = bs[offset14 + idx14 + 0];
            stageBoard14[i][1] = bs[offset14 + idx14 + 1];
            stageBoard14[i][2] = bs[offset14 + idx14 + 2];
            stageBoard14[i][3] = bs[offset14 + idx14 + 3];
            stageBoard14[i][4] = bs[offset14 + idx14 + 4];
            stageBoard14[i][5] = bs[offset14 + idx14 + 5];
            stageBoard14[i][6] = bs[offset14 + idx14 + 6];
            stageBoard14[i][7] = bs[offset14 + idx14 + 7];
            stageBoard14[i][8] = bs[offset14 + idx14 + 8];
            stageBoard14[i][9] = bs[offset14 + idx14 + 9];
            stageBoard14[i][10] = bs[offset14 + idx14 + 10];
            stageBoard14[i][11] = bs[offset14 + idx14 + 11];
            idx14 += 12;
        }
        // Slot 15 at byte 30 feeds stageBoard15.
        short offset15 = ByteReader.readShort(bs, 30);
        count_i = ByteReader.unsignedByte(bs[offset15 + 2]);
        stageBoard15 = new byte[count_i][];
        int idx15 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag15 = ByteReader.readShort(bs, offset15 + idx15);
            idx15 += 2;
            if (tag15 != 1)
                break;
            stageBoard15[i] = new byte[12];
            stageBoard15[i][0] = bs[offset15 + idx15 + 0];
            stageBoard15[i][1] = bs[offset15 + idx15 + 1];
            stageBoard15[i][2] = bs[offset15 + idx15 + 2];
            stageBoard15[i][3] = bs[offset15 + idx15 + 3];
            stageBoard15[i][4] = bs[offset15 + idx15 + 4];
            stageBoard15[i][5] = bs[offset15 + idx15 + 5];
            stageBoard15[i][6] = bs[offset15 + idx15 + 6];
            stageBoard15[i][7] = bs[offset15 + idx15 + 7];
            stageBoard15[i][8] = bs[offset15 + idx15 + 8];
            stageBoard15[i][9] = bs[offset15 + idx15 + 9];
            stageBoard15[i][10] = bs[offset15 + idx15 + 10];
            stageBoard15[i][11] = bs[offset15 + idx15 + 11];
            idx15 += 12;
        }
        // Slot 16 at byte 32 feeds stageBoard16.
        short offset16 = ByteReader.readShort(bs, 32);
        count_i = ByteReader.unsignedByte(bs[offset16 + 2]);
        stageBoard16 = new byte[count_i][];
        int idx16 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag16 = ByteReader.readShort(bs, offset16 + idx16);
            idx16 += 2;
            if (tag16 != 1)
                break;
            stageBoard16[i] = new byte[12];
            stageBoard16[i][0] = bs[offset16 + idx16 + 0];
            stageBoard16[i][1] = bs[offset16 + idx16 + 1];
            stageBoard16[i][2] = bs[offset16 + idx16 + 2];
            stageBoard16[i][3] = bs[offset16 + idx16 + 3];
            stageBoard16[i][4] = bs[offset16 + idx16 + 4];
            stageBoard16[i][5] = bs[offset16 + idx16 + 5];
            stageBoard16[i][6] = bs[offset16 + idx16 + 6];
            stageBoard16[i][7] = bs[offset16 + idx16 + 7];
            stageBoard16[i][8] = bs[offset16 + idx16 + 8];
            stageBoard16[i][9] = bs[offset16 + idx16 + 9];
            stageBoard16[i][10] = bs[offset16 + idx16 + 10];
            stageBoard16[i][11] = bs[offset16 + idx16 + 11];
            idx16 += 12;
        }
        // Slot 17 at byte 34 feeds stageBoard17.
        short offset17 = ByteReader.readShort(bs, 34);
        count_i = ByteReader.unsignedByte(bs[offset17 + 2]);
        stageBoard17 = new byte[count_i][];
        int idx17 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag17 = ByteReader.readShort(bs, offset17 + idx17);
            idx17 += 2;
            if (tag17 != 1)
                break;
            stageBoard17[i] = new byte[12];
            stageBoard17[i][0] = bs[offset17 + idx17 + 0];
            stageBoard17[i][1] = bs[offset17 + idx17 + 1];
            stageBoard17[i][2] = bs[offset17 + idx17 + 2];
            stageBoard17[i][3] = bs[offset17 + idx17 + 3];
            stageBoard17[i][4] = bs[offset17 + idx17 + 4];
            stageBoard17[i][5] = bs[offset17 + idx17 + 5];
            stageBoard17[i][6] = bs[offset17 + idx17 + 6];
            stageBoard17[i][7] = bs[offset17 + idx17 + 7];
            stageBoard17[i][8] = bs[offset17 + idx17 + 8];
            stageBoard17[i][9] = bs[offset17 + idx17 + 9];
            stageBoard17[i][10] = bs[offset17 + idx17 + 10];
            stageBoard17[i][11] = bs[offset17 + idx17 + 11];
            idx17 += 12;
        }
        // Slot 18 at byte 36 feeds stageBoard18.
        short offset18 = ByteReader.readShort(bs, 36);
        count_i = ByteReader.unsignedByte(bs[offset18 + 2]);
        stageBoard18 = new byte[count_i][];
        int idx18 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag18 = ByteReader.readShort(bs, offset18 + idx18);
            idx18 += 2;
            if (tag18 != 1)
                break;
            stageBoard18[i] = new byte[12];
            stageBoard18[i][0] = bs[offset18 + idx18 + 0];
            stageBoard18[i][1] = bs[offset18 + idx18 + 1];
            stageBoard18[i][2] = bs[offset18 + idx18 + 2];
            stageBoard18[i][3] = bs[offset18 + idx18 + 3];
            stageBoard18[i][4] = bs[offset18 + idx18 + 4];
            stageBoard18[i][5] = bs[offset18 + idx18 + 5];
            stageBoard18[i][6] = bs[offset18 + idx18 + 6];
            stageBoard18[i][7] = bs[offset18 + idx18 + 7];
            stageBoard18[i][8] = bs[offset18 + idx18 + 8];
            stageBoard18[i][9] = bs[offset18 + idx18 + 9];
            stageBoard18[i][10] = bs[offset18 + idx18 + 10];
            stageBoard18[i][11] = bs[offset18 + idx18 + 11];
            idx18 += 12;
        }
        // Slot 19 at byte 38 feeds stageBoard19, the last of the board sections.
        short offset19 = ByteReader.readShort(bs, 38);
        count_i = ByteReader.unsignedByte(bs[offset19 + 2]);
        stageBoard19 = new byte[count_i][];
        int idx19 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag19 = ByteReader.readShort(bs, offset19 + idx19);
            idx19 += 2;
            if (tag19 != 1)
                break;
            stageBoard19[i] = new byte[12];
            stageBoard19[i][0] = bs[offset19 + idx19 + 0];
            stageBoard19[i][1] = bs[offset19 + idx19 + 1];
            stageBoard19[i][2] = bs[offset19 + idx19 + 2];
            stageBoard19[i][3] = bs[offset19 + idx19 + 3];
            stageBoard19[i][4] = bs[offset19 + idx19 + 4];
            stageBoard19[i][5] = bs[offset19 + idx19 + 5];
            stageBoard19[i][6] = bs[offset19 + idx19 + 6];
            stageBoard19[i][7] = bs[offset19 + idx19 + 7];
            stageBoard19[i][8] = bs[offset19 + idx19 + 8];
            stageBoard19[i][9] = bs[offset19 + idx19 + 9];
            stageBoard19[i][10] = bs[offset19 + idx19 + 10];
            stageBoard19[i][11] = bs[offset19 + idx19 + 11];
            idx19 += 12;
        }
        // Slot 20 at byte 40 starts the stageConfig section, the first one after the twenty
        // boards. Its records carry tag 2 and a 24-byte payload instead of 12.
        short offset20 = ByteReader.readShort(bs, 40);
        count_i = ByteReader.unsignedByte(bs[offset20 + 2]);
        stageConfig = new int[count_i][];
        // Record k has its tag at +3+26k and its payload at +5+26k. For example, with k=1 the tag
        // is at +29 and element 0 comes from +31 and +32.
        int idx20 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag20 = ByteReader.readShort(bs, offset20 + idx20);
            idx20 += 2;
            // Any tag other than 2 stops the loop, leaving later rows null as in the board
            // sections.
            if (tag20 != 2)
                break;
            stageConfig[i] = new int[12];
            // Element 0 is the 16-bit value at payload +0 and +1, widened from short to int with
            // its sign kept.
            stageConfig[i][0] = ByteReader.readShort(bs, offset20 + idx20 + 0);
            // Elements 1 to 11 each take the single byte at an even payload position from +2 to
            // +22, and the odd byte after each is not read. Each byte is sign-extended, so 0xC8
            // becomes -56.
            stageConfig[i][1] = bs[offset20 + idx20 + 2];
            stageConfig[i][2] = bs[offset20 + idx20 + 4];
            stageConfig[i][3] = bs[offset20 + idx20 + 6];
            stageConfig[i][4] = bs[offset20 + idx20 + 8];
            stageConfig[i][5] = bs[offset20 + idx20 + 10];
            stageConfig[i][6] = bs[offset20 + idx20 + 12];
            stageConfig[i][7] = bs[offset20 + idx20 + 14];
            stageConfig[i][8] = bs[offset20 + idx20 + 16];
            stageConfig[i][9] = bs[offset20 + idx20 + 18];
            stageConfig[i][10] = bs[offset20 + idx20 + 20];
            stageConfig[i][11] = bs[offset20 + idx20 + 22];
            // The 24 payload bytes plus the 2-byte tag give a 26-byte stride.
            idx20 += 24;
        }
        // Slot 21 at byte 42 feeds values0. This section has no per-record tags, and the loop
        // length is the constant 20.
        short offset21 = ByteReader.readShort(bs, 42);
        byte count21 = bs[offset21 + 2];
        values0 = new int[20];
        // Values start at +5, past the two bytes at +3 and +4. Value i is read at +5+4i, so value
        // 19 occupies +81 to +84.
        int idx_i = 5;
        for (int i = 0; i < 20; i++) {
            values0[i] = ByteReader.readInt(bs, offset21 + idx_i);
            idx_i += 4;
        }
        // Slot 22 at byte 44 feeds hintSettings.
        short offset22 = ByteReader.readShort(bs, 44);
        byte count22 = bs[offset22 + 2];
        hintSettings = new int[3];
        // idx_i is shared by the flat sections and reset here. It is advanced by 2 before each
        // read, so the reads land at +5, +7 and +9, and the last value ends at +10.
        idx_i = 3;
        for (int i = 0; i < 3; i++) {
            idx_i += 2;
            hintSettings[i] = ByteReader.readShort(bs, offset22 + idx_i);
        }
        // Slot 23 at byte 46 feeds intTable1, using the same unsigned count byte and stop-on-tag
        // rule as the earlier record sections.
        short offset23 = ByteReader.readShort(bs, 46);
        count_i = ByteReader.unsignedByte(bs[offset23 + 2]);
        intTable1 = new int[count_i][];
        // Records take 22 bytes each. Record k has its tag at +3+22k and its payload at +5+22k;
        // for example, with k=1 the tag is at +25 and the payload runs from +27 to +46.
        int idx23 = 3;
        for (int i = 0; i < count_i; i++) {
            short tag23 = ByteReader.readShort(bs, offset23 + idx23);
            idx23 += 2;
            // This section's records must carry tag 30. The stage boards use tag 1 and stageConfig
            // uses tag 2.
            if (tag23 != 30)
                break;
            intTable1[i] = new int[10];
            // Elements 0 to 3 take the single bytes at payload +0, +2, +4 and +6, sign-extended.
            // The odd bytes between them are not read.
            intTable1[i][0] = bs[offset23 + idx23 + 0];
            intTable1[i][1] = bs[offset23 + idx23 + 2];
            intTable1[i][2] = bs[offset23 + idx23 + 4];
            intTable1[i][3] = bs[offset23 + idx23 + 6];
            // Elements 4 to 7 are 16-bit values covering +8 to +15, each widened with its sign, so
            // a stored 0xFFFF reads back as -1.
            intTable1[i][4] = ByteReader.readShort(bs, offset23 + idx23 + 8);
            intTable1[i][5] = ByteReader.readShort(bs, offset23 + idx23 + 10);
            intTable1[i][6] = ByteReader.readShort(bs, offset23 + idx23 + 12);
            intTable1[i][7] = ByteReader.readShort(bs, offset23 + idx23 + 14);
            // Element 8 is the single byte at +16. Element 9 is the 16-bit value at +18 and +19,
            // so the byte at +17 is not read.
            intTable1[i][8] = bs[offset23 + idx23 + 16];
            intTable1[i][9] = ByteReader.readShort(bs, offset23 + idx23 + 18);
            // The 20 payload bytes plus the tag give the 22-byte stride.
            idx23 += 20;
        }
        // Slot 24 at byte 48 feeds defaultChartScores. Its five 32-bit values sit at +5, +9, +13,
        // +17 and +21, ending at +24.
        short offset24 = ByteReader.readShort(bs, 48);
        byte count24 = bs[offset24 + 2];
        defaultChartScores = new int[5];
        idx_i = 5;
        for (int i = 0; i < 5; i++) {
            // Each value takes four bytes starting at +5+4i, and i stops at 4 whatever the
            // section's count byte holds.
            defaultChartScores[i] = ByteReader.readInt(bs, offset24 + idx_i);
            idx_i += 4;
        }
        // Slot 25 at byte 50 is the last header slot read, so the header spans bytes 0 to 51.
        short offset25 = ByteReader.readShort(bs, 50);
        byte count25 = bs[offset25 + 2];
        values3 = new int[5];
        // Same layout as defaultChartScores: five ints starting at +5.
        idx_i = 5;
        for (int i = 0; i < 5; i++) {
            // These reads are the last access to bs. Once they finish, all 26 loaded tables have
            // been replaced.
            values3[i] = ByteReader.readInt(bs, offset25 + idx_i);
            idx_i += 4;
        }
    }
}
