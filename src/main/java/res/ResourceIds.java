/*
 * Holds public static attribute id arrays, grouped by size, with index constants naming each
 * position in the five-, seven- and ten-entry arrays, so an entry is read as
 * fiveAttrIds[fiveAttrIndex3].
 */
package res;

/** Attribute id arrays and the index constants into them. */
public abstract class ResourceIds {
   /**
    * Has no initializer, so it takes Java's default of 0, the first slot; sevenAttrIndex0 and
    * tenAttrIndex0 work the same way.
    */
   public static int fiveAttrIndex0;
   public static int fiveAttrIndex1 = 1;
   public static int fiveAttrIndex2 = 2;
   public static int fiveAttrIndex3 = 3;
   public static int fiveAttrIndex4 = 4;
   public static int sevenAttrIndex0;
   public static int sevenAttrIndex1 = 1;
   public static int sevenAttrIndex2 = 2;
   public static int sevenAttrIndex3 = 3;
   public static int sevenAttrIndex4 = 4;
   public static int sevenAttrIndex5 = 5;
   public static int sevenAttrIndex6 = 6;
   public static int tenAttrIndex0;
   public static int tenAttrIndex1 = 1;
   public static int tenAttrIndex2 = 2;
   public static int tenAttrIndex3 = 3;
   public static int tenAttrIndex4 = 4;
   public static int tenAttrIndex5 = 5;
   public static int tenAttrIndex6 = 6;
   public static int tenAttrIndex7 = 7;
   public static int tenAttrIndex8 = 8;
   public static int tenAttrIndex9 = 9;
   /**
    * Each index constant must stay below its array's length; for example, tenAttrIndex9 is 9, the
    * last slot of the ten-entry tenAttrIds.
    */
   public static int[] appPairAttrIds = new int[]{2130968783, 2130968795};
   public static int[] pairAttrIds = new int[]{16843173, 16844052};
   public static int[] fiveAttrIds = new int[]{16843173, 16843551, 16844359, 2130968617, 2130968737};
   public static int[] sevenAttrIds = new int[]{2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716};
   public static int[] tenAttrIds = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968708, 2130968717, 2130968718, 2130968719, 2130968858};
   /**
    * The two-entry arrays and twelveAttrIds have no matching index constants in this class.
    */
   public static int[] twelveAttrIds = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
}
