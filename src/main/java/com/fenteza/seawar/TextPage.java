/*
 * Data holder for text lines with a count and a position.
 */
package com.fenteza.seawar;

public class TextPage {
    int col;
    int row;
    String[] lines;
    int lineCount;
}
