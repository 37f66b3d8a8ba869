/*
 * Data holder for one unit, grouping the fields of its state with the byte codes for orientation
 * and cell contents; it has no methods.
 */
package com.fenteza.seawar;

import com.fenteza.sprite.Sprite;

import java.util.Vector;

/**
 * Plain state holder. CELL_ values 0..8 are the codes stored in aiCodes. ORIENT_ values are 0..2.
 */
public class Battle {
   public static final byte ORIENT_HORIZONTAL = 0;
   public static final byte ORIENT_VERTICAL = 1;
   public static final byte ORIENT_DIAGONAL = 2;

   public static final byte CELL_EMPTY = 0;
   public static final byte CELL_HIT = 1;
   public static final byte CELL_MISS = 2;
   public static final byte CELL_SUNK = 3;
   public static final byte CELL_SHIP = 4;
   public static final byte CELL_MARK = 5;
   public static final byte CELL_FLAG = 6;
   public static final byte CELL_CURSOR = 7;
   public static final byte CELL_BORDER = 8;

   /**
    * Fields are package-private with no accessors, so code in com.fenteza.seawar reads and writes
    * them directly.
    */
   Player unitClass;
   Sprite sprite;
   ShipType shipType;
   Battle[] aiUnits;
   byte[] aiCodes;
   int[] ammo;
   byte facing;
   int index;
   int col;
   int status;
   int hitPoints;
   Vector hold;
   byte firesLeft;
   byte state;
   byte side;
   byte movesLeft;
   int row;
   byte carrier;
   byte launchesLeft;
}
